package fr.lorvetor.mrshcertic.xml.pluco.model.toc;

import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Surcharge de TreeModel afin de permettre de gérer les différentes entrées d'un
 * fichier XML
 */
public class EntriesModelAdapter implements TreeModel {

    /**
     * Read-only tree model. Listeners are not kept and valueForPathChanged does nothing, so views
     * are never told about changes and a new model must be set to refresh them.
     */
    private static Logger logger = LoggerManager.getLogger();

    private Document document;
    private EntryNode root;
    private boolean ordered;
    private boolean asc;

    /**
     * Constructeur
     * 
     * @param document
     * @param o
     */
    public EntriesModelAdapter(Document document, boolean o, boolean asc)
    {
        this.document = document;
        this.ordered = o;
        this.asc = asc;
    }

    @Override
    public Object getRoot()
    {
        if (this.document == null)
        {
            return null;
        }
        // The whole tree is built once, on the first call. Later changes to the DOM are not
        // reflected in the EntryNode tree.
        if (this.root == null)
        {
            this.root = new EntryNode(this.document.getDocumentElement());
        }
        // When the order is not the document order, the top-level entries are re-sorted on every
        // call. Deeper levels keep document order.
        if (!ordered)
        {
            sortRootChildren();
        }
        return this.root;
    }

    @Override
    public Object getChild(Object o, int i)
    {
        EntryNode parent = (EntryNode) o;
        return parent.child(i);
    }

    @Override
    public int getChildCount(Object o)
    {
        EntryNode node = (EntryNode) o;
        return node.childCount();
    }

    @Override
    public boolean isLeaf(Object o)
    {
        EntryNode node = (EntryNode) o;
        return node.childCount() == 0;
    }

    @Override
    public void valueForPathChanged(TreePath tp, Object o)
    {

    }

    @Override
    public int getIndexOfChild(Object p, Object child)
    {
        EntryNode node = (EntryNode) p;
        return node.index((EntryNode) child);
    }

    @Override
    public void addTreeModelListener(TreeModelListener tl)
    {

    }

    @Override
    public void removeTreeModelListener(TreeModelListener tl)
    {

    }

    /**
     * Crée un EntriesModelAdapter depuis une représentation textuelle d'un
     * document
     * 
     * @param xml
     * @return
     * @throws java.lang.Exception
     */
    public static EntriesModelAdapter buildEntriesModelFromXML(String xml, boolean ordered) throws Exception
    {
        InputStream is = new ByteArrayInputStream(xml.getBytes(Charset.forName("UTF-8")));
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Pas de résolution des entités externes
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setExpandEntityReferences(false);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(is);
        // Models built from XML always sort ascending.
        return new EntriesModelAdapter(doc, ordered, true);
    }

    /**
     * Crée un EntriesModelAdapter depuis un InputStream
     * 
     * @param is
     * @return
     * @throws java.lang.Exception
     */
    public static EntriesModelAdapter buildEntriesModelFromXML(InputStream is, boolean ordered) throws Exception
    {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Pas de résolution des entités externes
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setExpandEntityReferences(false);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(is);
        return new EntriesModelAdapter(doc, ordered, true);
    }

    /**
     * Retourne l'EntryNode associé à un identifiant
     * 
     * @param id
     * @return
     */
    public EntryNode findByID(String id)
    {
        // Searches from the cached root, which exists only after getRoot has been called; before
        // that this throws NullPointerException.
        return findByID(this.root, id);
    }

    /**
     * Retourne par la méthode recursive l'EntryNode associé à un identifiant
     * 
     * @param n
     * @param id
     * @return
     */
    public EntryNode findByID(EntryNode n, String id)
    {
        // getID inherits an ancestor's id, but the node is checked before its children. The entry
        // that carries the id is therefore found before the descendants that inherit it.
        if (n.getID() != null && n.getID().equals(id))
        {
            return n;
        }
        for (int i = 0; i < n.childCount(); i++)
        {
            EntryNode res = findByID(n.child(i), id);
            if (res != null)
            {
                return res;
            }
        }
        return null;
    }

    /**
     * Retourne le chemin depuis la racine
     * 
     * @param n
     * @return
     */
    public EntryNode[] getPathToRoot(EntryNode n)
    {
        // The result goes from the root to n. A null n gives an empty array.
        List<EntryNode> path = new ArrayList<>();
        EntryNode current = n;
        while (current != null)
        {
            path.add(current);
            current = current.getParent();
        }
        Collections.reverse(path);
        return path.toArray(new EntryNode[0]);
    }

    /**
     * Retourne un nouveau modèle adapter filtré
     * 
     * @param filter
     * @return
     */
    public EntriesModelAdapter buildFilteredCopy(String filter)
    {
        // Filtering works on a deep copy, so this model's document and tree are left unchanged.
        Document copyDoc = copyDocument(this.document);
        EntriesModelAdapter filteredModel = new EntriesModelAdapter(copyDoc, this.ordered, this.asc);
        EntryNode root = (EntryNode) filteredModel.getRoot();
        List<String> filtered = new ArrayList<>();

        List<EntryNode> filteredNode = new ArrayList<>();
        // Only top-level entries are removed. An entry with any matching descendant is kept whole.
        // Removal waits until after the scan so that the child indexes stay valid during it.
        for (int i = root.childCount() - 1; i >= 0; i--)
        {
            EntryNode en = root.child(i);

            Counter counter = new Counter();
            // Compte les noeuds contenant la chaîne de caractères.
            countMatchingNodes(en, filter, counter);

            if (counter.getScore() == 0)
            {
                filtered.add(en.getID());
                filteredNode.add(en);
            }
        }
        for (EntryNode e : filteredNode)
        {
            e.getParent().removeChild(e);
        }
        return filteredModel;
    }

    /**
     * Compte les noeuds contenant la chaîne de caractères.
     *
     * @param n
     * @param f
     * @param c
     */
    private void countMatchingNodes(EntryNode n, String f, Counter c)
    {
        // Matching is a case-insensitive substring test on the first child's text content. Callers
        // only check whether the score is zero. Every node reached must have a first child.
        if (n.getNode().getFirstChild().getTextContent().toLowerCase().contains(f.toLowerCase()))
        {
            c.increment();
        }
        for (int i = 0; i < n.childCount(); i++)
        {
            // Le texte du premier noeud fils d'un noeud doit être l'information pour chaque section du document XML
            if (n.child(i).getNode().getFirstChild().getTextContent().toLowerCase().contains(f.toLowerCase()))
            {
                c.increment();
            }
            countMatchingNodes(n.child(i), f, c);
        }
    }

    /**
     * Mettre une copie du document dans un conteneur
     *
     * @param source
     * @return
     */
    public Document copyDocument(Document source)
    {
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = dbf.newDocumentBuilder();
            Document target = builder.newDocument();
            // Only the document element is copied; nodes outside it, such as the doctype, are not.
            // On configuration failure the error is logged and null is returned.
            Node node = target.importNode(source.getDocumentElement(), true);
            target.appendChild(node);
            return target;
        }
        catch (ParserConfigurationException ex)
        {
            logger.error(ex);
        }
        return null;
    }

    /**
     * Compteur : nombre de noeuds trouvés
     */
    private class Counter {

        private int n;

        Counter()
        {
            n = 0;
        }

        public void increment()
        {
            n++;
        }

        public int getScore()
        {
            return n;
        }
    }

    public void setAsc(boolean asc)
    {
        this.asc = asc;
    }

    public void sortRootChildren()
    {
        this.root.sortChildren(this.asc);
    }

}
