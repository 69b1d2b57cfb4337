package fr.lorvetor.mrshcertic.xml.utils;

import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;

import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Textes de l'interface, cherchés dans tous les fichiers de traduction ajoutés.
 */
public class I18n
{

    private static Logger logger = LoggerManager.getLogger();

    private static final List<ResourceBundle> bundles = new CopyOnWriteArrayList<ResourceBundle>();

    /**
     * @param bundle nom du fichier de traduction, éventuellement suffixé par une locale
     *            ("resources.gui.XML_EditorGUI_fr_FR"). Sans fichier pour cette locale, on retire
     *            le suffixe jusqu'à trouver un fichier.
     */
    public static void addI18File(String bundle)
    {
        String name = bundle;
        while (true)
        {
            try
            {
                bundles.add(ResourceBundle.getBundle(name));
                return;
            }
            catch (MissingResourceException ex)
            {
                String shorter = name.replaceFirst("_([a-z]{2,3}|[A-Z]{2}|[0-9]{3})$", "");
                if (shorter.equals(name))
                {
                    logger.error("Traductions introuvables : " + bundle);
                    return;
                }
                name = shorter;
            }
        }
    }

    /**
     * @return le texte de la clé, ou la clé elle-même si aucun fichier ne la définit
     */
    public static String getString(String key)
    {
        for (ResourceBundle b : bundles)
        {
            if (b.containsKey(key))
            {
                return b.getString(key);
            }
        }
        return key;
    }
}
