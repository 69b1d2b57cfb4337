package fr.lorvetor.mrshcertic.xml.xxe.docx;

import com.xmlmind.util.SystemUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Un filtre d'extraction docx2xml
 **/
public class FlatXMLFilter {

    // ID du filtre
    private String id;

    // Label du filtre
    private String label;

    // Chemin du filtre
    private String path;

    // Autorisation de créer un onglet 1+ pour permettre plusieurs extractions
    // pour une seule méthode
    private boolean multiple;

    /**
     * Construction d'un filtre
     *
     * @param id
     * @param label
     * @param path
     * @param multiple
     */
    public FlatXMLFilter(String id, String label, String path, boolean multiple) {
        this.id = id;
        this.label = label;
        // On Windows each run of slashes becomes one backslash, so "a//b/c" gives "a\b\c"; the
        // replacement needs four escaped backslashes to yield one.
        this.path = SystemUtil.IS_WINDOWS ? path.replaceAll("/+", "\\\\") : path;
        this.multiple = multiple;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "id=" + id + " / label=" + label + " / path=" + path;
    }

    /**
     * Construit les filtres depuis les paramètres de XXE
     *
     * @param buildString
     */
    protected static Map<String, FlatXMLFilter> buildFromPropertyStringValue(String buildString) {
        Map<String, FlatXMLFilter> filters = new HashMap<String, FlatXMLFilter>();

        System.err.println(buildString);
        String[] blocs = buildString.split(";");

        for (String bloc : blocs) {

            String id = bloc.split("\\(")[0];
            // Each bloc must contain path='…' and label='…', or indexing [1] throws; values cannot
            // hold a quote or ';'.
            String path = bloc.split("path='")[1].split("'")[0];
            String label = bloc.split("label='")[1].split("'")[0];
            Boolean multiple = false;
            try {
                // A missing multiple attribute throws on [1] and leaves false; any value other
                // than "true", ignoring case, also gives false.
                multiple = Boolean.parseBoolean(bloc.split("multiple='")[1].split("'")[0]);
            } catch (Exception e) {
                // attribut multiple absent : le filtre reste simple
            }
            // A repeated id replaces the earlier filter.
            filters.put(id, new FlatXMLFilter(id, label, path, multiple));
        }

        return filters;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getPath() {
        return path;
    }

    public boolean isMultiple() {
        return multiple;
    }

}
