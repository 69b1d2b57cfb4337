/*
 * In-memory configuration holding resources with their properties, per-mode LinkedProperties keyed
 * by mode ID, and authorized hosts. saveConfiguration flattens all of it into one properties file.
 * That file has comma lists under "authorizedhosts", "resources" and "indexingModes", then each
 * resource's keys prefixed with its ID, then each mode's keys as they are. loadConfiguration reads
 * that layout back, rebuilding modes from templates and resources through the factory, and reports
 * each to the controller. Getters return the live collections, so the views edit this state
 * directly.
 */
package fr.lorvetor.mrshcertic.xml.pluco.conf;

import fr.lorvetor.mrshcertic.xml.pluco.SSLUtil;
import fr.lorvetor.mrshcertic.xml.pluco.exception.DBHostException;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.IndexingMode;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResource;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceFactory;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PluCoConfiguration {

    /**
     * LinkedHashMap keeps insertion order, which also fixes the order of the saved resource list.
     */
    private Map<TocableResource, TocableResourceProperties> resources;
    /**
     * Keyed by mode ID; each value's keys carry the ID as prefix, such as ID + "." + LABEL for the
     * label.
     */
    private Map<String, LinkedProperties> indexingModesProperties;
    private List<String> authorizedHosts;
    private PlucoConfigurationController controller;

    public PluCoConfiguration(PlucoConfigurationController controller) {
        this.controller = controller;
        resources = new LinkedHashMap<TocableResource, TocableResourceProperties>();
        indexingModesProperties = new LinkedHashMap<String, LinkedProperties>();
        authorizedHosts = new ArrayList<String>();
    }

    public void addResource(TocableResource tr, TocableResourceProperties props) {
        resources.put(tr, props);
    }

    public void removeResource(TocableResource tr) {
        resources.remove(tr);
    }

    public TocableResourceProperties getResourceProperties(TocableResource tr) {
        return resources.get(tr);
    }

    public Map<TocableResource, TocableResourceProperties> getResources() {
        return this.resources;
    }

    public void addIndexingModeProperties(String id) {
        if (id == null || id.trim().equals("")) {
            return;
        }
        // Blank IDs are ignored; an existing ID is replaced by a fresh template.
        indexingModesProperties.put(id, IndexingModePropertiesTemplates.getNewTemplate(id));

    }

    /**
     * Réinitialise les propriétés des modes d'indexation par défaut.
     */
    protected void loadDefaultIndexingModes() {

        for (IndexingModePropertiesTemplates.IMTemplate imt : IndexingModePropertiesTemplates.IMTemplate.values()) {

            // Overwrites any current properties for each predefined ID and reports each one to the
            // controller.
            indexingModesProperties.put(imt.id, imt.template);
            controller.indexingModePropertiesChanged(imt.id);
        }



    }

    /**
     * Ajoute les propriétés des modes d'indexation définis par l'utilisateur
     * qui n'en ont pas encore.
     */
    protected void loadCustomIndexingModes() {

        for (IndexingMode im : IndexingMode.INDEXING_MODES.values()) {
            // Only modes without properties get a template, using the mode name as the ID.
            if (getIndexingModePropertiesByID(im.getName()) == null) {
                addIndexingModeProperties(im.getName());

            }

        }

    }

    public Collection<String> getIndexingModeLabels() {
        Collection<String> c = new ArrayList<String>();
        for (Object o : indexingModesProperties.keySet()) {

            // Reads the label under ID + "." + LABEL, e.g. ID "m" reads "m." + LABEL.
            c.add(indexingModesProperties.get(o).get(o.toString() + "." + ConfigConstants.LABEL).toString());

        }
        return c;
    }

    /**
     * Returns the first mode whose label equals name, in insertion order, or null when none matches.
     */
    public LinkedProperties getIndexingModePropertiesByName(String name) {

        for (Object k : indexingModesProperties.keySet()) {
            LinkedProperties lp = indexingModesProperties.get(k);
            if (lp.get(k.toString() + "." + ConfigConstants.LABEL).equals(name)) {
                return lp;
            }
        }
        return null;



    }

    /**
     * Returns the ID of the first mode whose label equals name, in insertion order, or null when
     * none matches.
     */
    public String getIndexingModeIDByName(String name) {
        for (String k : indexingModesProperties.keySet()) {
            if (indexingModesProperties.get(k).get(k + "." + ConfigConstants.LABEL).equals(name)) {
                return k;
            }
        }
        return null;
    }

    public LinkedProperties getIndexingModePropertiesByID(String id) {

        return indexingModesProperties.get(id);
    }

    public List<String> getAuthorizedHosts() {
        return authorizedHosts;
    }

    public void saveConfiguration(File selectedFile) {
        try {
            LinkedProperties props = new LinkedProperties();
            String hosts = "";
            for (String s : authorizedHosts) {
                // Each list ends with a trailing comma, e.g. hosts a and b give "a,b,".
                hosts += s + ",";
            }
            props.put("authorizedhosts", hosts);

            String resourceList = "";
            for (TocableResource tr : resources.keySet()) {
                resourceList += tr.getId() + ",";

            }
            props.put("resources", resourceList);
            String imList = "";
            for (String s : indexingModesProperties.keySet()) {
                imList += s + ",";
            }
            props.put("indexingModes", imList);
            for (TocableResourceProperties trp : resources.values()) {
                for (Object key : trp.keySet()) {
                    // Resource keys get the resource ID as prefix, e.g. key "k" of resource "r1"
                    // becomes "r1.k".
                    props.put(trp.getResourceId() + "." + key, trp.get(key));
                }
            }
            for (String k : indexingModesProperties.keySet()) {

                // Mode keys already start with their ID, so they are copied unchanged.
                props.putAll(indexingModesProperties.get(k));

            }

            // The writer is closed by try-with-resources; an IOException is only printed.
            try (FileWriter w = new FileWriter(selectedFile)) {
                props.store(w, "");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    public void loadConfiguration(File selectedFile, boolean fire) {
        // Resets hosts and resources only; loaded modes overwrite entries with the same ID, and
        // other modes stay.
        clear();

        try {
            LinkedProperties props = new LinkedProperties();
            props.load(new InputStreamReader(new FileInputStream(selectedFile)));
            // Java's split drops trailing empty strings, so "a,b," gives a and b; an empty value
            // yields one empty host.
            for (String h : props.getProperty("authorizedhosts", "").split(",")) {
                authorizedHosts.add(h.trim());
            }
            try {
                // The same raw host list configures SSL trust; a failure is printed and loading
                // goes on.
                SSLUtil.configureTrustManager(props.getProperty("authorizedhosts", "").split(","));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            for (String im : props.getProperty("indexingModes", "").split(",")) {

                // Blank entries, such as from an empty list, are skipped.
                if (!im.trim().equals("")) {
                    indexingModesProperties.put(im, IndexingModePropertiesTemplates.loadNewTemplate(im, props));
                    controller.indexingModePropertiesChanged(im);
                }
            }

            for (String resourceID : props.getProperty("resources").split(",")) {
                // Each resource reads its own entries from the whole properties set; a
                // DBHostException skips only that resource.
                TocableResourceProperties tocProps = new TocableResourceProperties(props, resourceID);
                try {
                    TocableResource r = TocableResourceFactory.buildTocableResourceFromProperties(tocProps);
                    resources.put(r, tocProps);
                    // fire decides whether the controller hears about each loaded resource.
                    if (fire) {
                        controller.fireResourceAdded(r);
                    }
                } catch (DBHostException ex) {
                    ex.printStackTrace();
                }
            }


        } catch (FileNotFoundException ex) {
            Logger.getLogger(PluCoConfiguration.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(PluCoConfiguration.class.getName()).log(Level.SEVERE, null, ex);
        }


    }

    private void clear() {
        authorizedHosts.clear();
        resources.clear();
    }

    public void resourceModified(TocableResource currentResource) {
    }

    /**
     * Builds a new resource from the stored properties of tr; returns null after an IOException.
     */
    public TocableResource rebuildResource(TocableResource tr) {
        try {
            return TocableResourceFactory.buildTocableResourceFromProperties(resources.get(tr));
        } catch (IOException ex) {
            Logger.getLogger(PluCoConfiguration.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    public void removeIndexingMode(String id) {
        indexingModesProperties.remove(id);
    }

    void resourceMuted(TocableResource resource, TocableResourceProperties properties) {
        // Replaces the properties stored for the resource, or adds the resource if absent.
        resources.put(resource, properties);
    }
}
