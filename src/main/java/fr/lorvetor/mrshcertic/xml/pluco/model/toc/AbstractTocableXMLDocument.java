package fr.lorvetor.mrshcertic.xml.pluco.model.toc;

import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;
import fr.lorvetor.mrshcertic.xml.pluco.PluCoPlugin;
import fr.lorvetor.mrshcertic.xml.pluco.model.EventCommand;
import fr.lorvetor.mrshcertic.xml.pluco.model.XMLFragment;
import fr.lorvetor.mrshcertic.xml.pluco.model.service.UpdateService;
import fr.lorvetor.mrshcertic.xml.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.JOptionPane;

/**
 * Implémentation abstraite d'une ressource XML
 */
public abstract class AbstractTocableXMLDocument implements TocableResource {

    private static Logger logger = LoggerManager.getLogger();

    public static final String TOC_QUERY_FUNCS = "declare variable $tocNames := %ENTRIES_TAG_SEQ%;\n"
            + "declare function local:dispatch($node as node()) as item()* {\n"
            + "if($tocNames=local-name($node))\n"
            + "then\n"
            + " if($node/@type or $node/@level)\n"
            + " then\n"
            + "  let $texts:=($node//text()[not(normalize-space(.)='')])[position()<10]\n"
            + "  let $label:=if(string-length($texts[1]) < 5)\n"
            + "      then substring(string-join($texts, ' / '),1,20) || ' ...'\n"
            + "      else $texts[1]\n"
            + "  let $file:=tokenize(base-uri($node),'/')[last()]\n"
            + " return <entry file='{$file}' xml:id='{$node/@*:id/string()}'>{normalize-space($label)}{local:passthru($node)}</entry>\n"
            + " else local:passthru($node)\n"
            + "else local:passthru($node)\n"
            + "};\n\n"
            + "declare function local:passthru($nodes as node()*) as item()* {\n"
            + " for $node in $nodes/node() return local:dispatch($node)\n"
            + "};\n";

    /**
     * Starts from the first element in document order under the context item, which is the root
     * element when the context is a document.
     */
    public static final String TOC_QUERY = TOC_QUERY_FUNCS
            + "<toc>{local:dispatch((.//*)[1])}</toc>";

    /**
     * Already in XQuery sequence syntax, so it can replace %ENTRIES_TAG_SEQ% without going through
     * convertToTagSequence.
     */
    public static final String DEFAULT_TOC_TAG_SEQ_PROPERTY = "('div', 'c')";

    /**
     * %DB_NAME% must be replaced before running. Each document of the collection is wrapped in an
     * entry with type='doc', which is what EntryNode.isDocumentNode tests for.
     */
    public static final String MULTI_DOC_TOC_QUERY = TOC_QUERY_FUNCS
            + "<toc>{for $d in collection('%DB_NAME%')\n"
            + "return <entry type='doc'>{local:dispatch($d)}</entry>}</toc>";

    /** Valeurs possibles pour le champ type de fragment */
    public enum FragmentType
    {
        /** Fragment XML sous forme de chaîne de catactères (brute) */
        XML_STRING("XML (brut)"),
        /** Fragment XML dans un fichier */
        XML_FILE("Fichier XML");

        private String label;

        private FragmentType(String l)
        {
            this.label = l;
        }

        @Override
        public String toString()
        {
            return label;
        }
    }

    /* Id de la ressource */
    protected String id;

    /* Base d'exécution des requêtes XQuery associées à la ressource */
    private String documentPath;

    /* Libellé de la ressource */
    protected String label;

    /* Requêtes XQuery associées à la ressource corrrespondante */
    protected String tocQuery, tocQueryFile, tocLetInfos, tocInfos;

    /* Correspondance entre tags XML et éléments de l'arbre */
    protected String tocEntriesLabelTag, tocEntriesTag, tocListTag;

    /* Tags XML à ignorer lors du parcours du fichier XML */
    protected String tocTagsToIgnore;

    /* Fragment courant */
    private XMLFragment currentFragment;

    /* Préfixe des identifiants des nouveaux fragments */
    private String newIDPrefix;

    /* IDs auto-incrémentés */
    private boolean autoIncrement;

    /* Arbre de tous les noeuds */
    protected EntriesModelAdapter entriesModel;

    /* Commandes associées aux différents évenements */
    private Map<EventCommand.CommandType, EventCommand> eventCommands;

    /* Modèle XML d'un nouveau fragment */
    protected String newXMLFragment;

    public XMLFragment getCurrentFragment()
    {
        return currentFragment;
    }

    public void setCurrentFragment(XMLFragment f)
    {
        currentFragment = f;
    }

    /**
     * Constructeur
     * 
     * @param rp
     *            Propriétés de la ressource
     */
    public AbstractTocableXMLDocument(TocableResourceProperties rp)
    {
        // With a null rp every field stays null, including eventCommands, so the getOn*Command
        // accessors then throw NullPointerException.
        if (rp == null)
        {
            return;
        }
        id = rp.getResourceId();
        documentPath = rp.getProperty("documentPath", "");
        label = rp.getProperty("label");
        // A missing property falls back to the shared default. Boolean.parseBoolean gives false
        // for any value other than "true" in any case.
        autoIncrement = Boolean.parseBoolean(rp.getProperty("autoIncrement",
                TocableResourceProperties.DEFAULT_PROPERTY_VALUES.get("autoIncrement")));
        newIDPrefix = rp.getProperty("newFragment.idPrefix", "");
        // These loaders run from the constructor. An override of loadTOCProperties therefore runs
        // before the subclass's own field initializers and must not depend on them.
        loadNewXMLFragment(rp);
        loadTOCProperties(rp);
        loadEventsProperties(rp);
    }

    /* Méthodes métier (dépendantes de la base) */
    public abstract XMLFragment readFragment(String xmlId) throws Exception;

    public abstract XMLFragment extractFragment(String xmlId) throws Exception;

    public abstract String updateFragment(String xmlId, String newXML)
            throws IOException;

    public abstract String removeFragment(String xmlId) throws IOException;

    public abstract String getDefaultInsertNodePath();

    public abstract String getDefaultTOCQueryFile();

    public abstract String getDefaultNewXMLFragment();

    /**
     * Mise à jour du fragment courant depuis le code XML (qui peut avoir été
     * modifié)
     * 
     * @param newXML
     * @return
     */
    public String updateCurrentFragment(String newXML) throws IOException
    {
        // Requires a current fragment; with none set this throws NullPointerException.
        return updateFragment(getCurrentFragment().getXmlID(), newXML);
    }

    /**
     * Insertion d'un nouveau fragment
     * 
     * @param insertionType
     * @return
     */
    public abstract String insertFragment(
            UpdateService.Insertion.InsertionType insertionType)
            throws IOException;

    public String removeCurrentFragment() throws IOException
    {
        // If removeFragment throws, the current fragment is kept.
        String res = removeFragment(getCurrentFragment().getXmlID());
        setCurrentFragment(null);
        return res;
    }

    /**
     * Construit une requête de XQuery extraire la liste des unités documentaires
     * 
     * @return
     */
    protected abstract String buildTOCQuery();

    /**
     * Permet de récupérer les propriétés définit dans la ressource pour la toc
     * 
     * @param tp
     */
    protected abstract void loadTOCProperties(TocableResourceProperties tp);

    /**
     * Permet de récupérer les propriétés définit dans la ressource pour l
     * implémentation des commandes sur les évenements
     * 
     * @param tp
     */
    protected void loadEventsProperties(TocableResourceProperties tp)
    {
        // Map d'event commandes pour cette ressource
        eventCommands = EventCommand.buildCommandsFromProperties(tp);
    }

    /* Accesseurs */
    public EventCommand getOnInsertCommand()
    {
        return eventCommands.get(EventCommand.CommandType.ON_INSERT);
    }

    public EventCommand getOnDeleteCommand()
    {
        return eventCommands.get(EventCommand.CommandType.ON_DELETE);
    }

    public EventCommand getOnUpdateCommand()
    {
        return eventCommands.get(EventCommand.CommandType.ON_UPDATE);
    }

    /* Charge le nouveau fragment depuis la propriété, un fichier ou la valeur par défaut */
    protected boolean loadNewXMLFragment(TocableResourceProperties props)
    {
        boolean loaded = false;

        // A missing property means XML_FILE. The value is upper-cased, so case does not matter,
        // but any other name makes valueOf throw IllegalArgumentException.
        FragmentType type = FragmentType.valueOf(props.getProperty("newFragment.type", "XML_FILE").toUpperCase());

        switch (type)
        {

            // Returns at once, so the default template is not consulted even when newFragment.xml
            // is absent.
            case XML_STRING:
                newXMLFragment = props.getProperty("newFragment.xml");
                return true;

            case XML_FILE:
                // Permet de récupérer le nouveau template XML
                String newFrag = props.getProperty("newFragment.xml");
                if (newFrag != null)
                {
                    if (PluCoPlugin.isInWebStart)
                    {

                        URL url;
                        try
                        {
                            url = new URL(PluCoPlugin.pluginPath + props.getProperty("newFragment.xml"));

                            InputStream in;
                            in = url.openStream();
                            newXMLFragment = FileUtils.getStringFromInputStream(in);
                            loaded = newXMLFragment != null;
                        }
                        catch (MalformedURLException ex)
                        {
                            java.util.logging.Logger.getLogger(AbstractTocableXMLDocument.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        catch (IOException ex)
                        {
                            java.util.logging.Logger.getLogger(AbstractTocableXMLDocument.class.getName()).log(Level.SEVERE, null, ex);
                        }

                    }
                    else
                    {
                        // Spécifier le nom complet du fichier dans l'url du service
                        File f = new File(PluCoPlugin.pluginPath + props.getProperty("newFragment.xml"));
                        // En mode dev, les fichiers sont dans le dossier base
                        if (!f.exists())
                        {
                            f = new File(props.getProperty("newFragment.xml"));
                        }
                        newXMLFragment = FileUtils.readFile(f);
                        // Only a non-null read counts as loaded; otherwise the default template
                        // below is tried.
                        loaded = newXMLFragment != null;
                    }
                }
                break;

            default:
                break;
        }
        if (loaded)
        {
            return true;
        }
        else
        {
            // Without a default template this returns false and leaves newXMLFragment as it was.
            if (getDefaultNewXMLFragment() == null)
            {
                return false;
            }
            // Charge le nouveau template XML depuis la chaîne codée dans le
            // code du plugin
            try
            {
                InputStream is = FileUtils.getInputStream(getDefaultNewXMLFragment());
                newXMLFragment = FileUtils.getStringFromInputStream(is);
            }
            catch (FileNotFoundException e)
            {
                // Affiche le contenu de l'exception
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                // Shows a modal dialog with the stack trace and blocks until it is closed.
                JOptionPane.showMessageDialog(null, errors.toString());
                newXMLFragment = null;
            }
            return newXMLFragment != null;
        }
    }

    @Override
    public String getId()
    {
        return this.id;
    }

    public String getLabel()
    {
        return label;
    }

    @Override
    public void setLabel(String l)
    {
        this.label = l;
    }

    public String getTocQuery()
    {
        // buildTOCQuery is expected to assign tocQuery itself, because its return value is ignored
        // here. If it does not, this returns the null or empty value.
        if (this.tocQuery == null || this.tocQuery.equals(""))
        {
            buildTOCQuery();
        }
        return tocQuery;
    }

    @Override
    public String toString()
    {
        return this.label;
    }

    public String getNewXMLFragment()
    {
        return newXMLFragment;
    }

    /**
     * Construit l'identifiant du nouveau fragment.
     * 
     * @return
     */
    protected String generateID()
    {
        if (this.autoIncrement)
        {
            return generateAutoIncrementID();
        }
        else
        {
            return generateTimeStampID();
        }
    }

    protected String generateTimeStampID()
    {
        // The prefix is followed by epoch milliseconds, so two ids made within the same
        // millisecond are equal.
        return getNewIDPrefix() + String.valueOf(new java.util.Date().getTime());
    }

    protected abstract String generateAutoIncrementID();

    /**
     * @return the documentPath
     */
    public String getDocumentPath()
    {
        return documentPath;
    }

    /**
     * @param dp
     *            the documentPath to set
     */
    public void setDocumentPath(String dp)
    {
        documentPath = dp;
    }

    public String getNewIDPrefix()
    {
        return newIDPrefix;
    }

    /**
     * @return the tocLetInfos
     */
    public String getTocLetInfos()
    {
        return tocLetInfos;
    }

    /**
     * @return the tocInfos
     */
    public String getTocInfos()
    {
        return tocInfos;
    }

    /**
     * @return the tocEntriesLabelTag
     */
    public String getTocEntriesLabelTag()
    {
        return tocEntriesLabelTag;
    }

    /**
     * @return the tocEntriesTag
     */
    public String getTocEntriesTag()
    {
        return tocEntriesTag;
    }

    /**
     * @return the tocListTag
     */
    public String getTocListTag()
    {
        return tocListTag;
    }

    /**
     * @return the tocTagsToIgnore
     */
    public String getTocTagsToIgnore()
    {
        return tocTagsToIgnore;
    }

    /**
     * Convertit une liste de tags séparés par des virgules en séquence XQuery
     * (ex. "div,c" devient "('div','c')")
     *
     * @param prop
     * @return
     */
    public String convertToTagSequence(String prop)
    {
        // Tags are neither trimmed nor escaped: "div, c" gives "('div',' c')". Trailing empty
        // items are dropped by split, so "div,c," gives the same result as "div,c". A null prop
        // throws NullPointerException.
        String seq = "(";
        String[] tags = prop.split(",");
        for (int i = 0; i < tags.length - 1; i++)
        {
            seq += "'" + tags[i] + "',";
        }
        seq += "'" + tags[tags.length - 1] + "')";
        return seq;
    }

}
