/*
 * Holder of four mutable lists: hosts, resource IDs, indexing mode IDs and per-resource
 * properties. The getters return the lists themselves, so callers fill and change them in place;
 * there is no other logic.
 */
package fr.lorvetor.mrshcertic.xml.pluco.conf;

import java.util.ArrayList;
import java.util.List;

public class PluCoConfigurationProperties {

    private List<String> authorizedHosts = new ArrayList<String>();
    private List<String> resources = new ArrayList<String>();
    private List<String> indexingModes = new ArrayList<String>();
    private List<ResourceConfigurationProperties> resourcesProperties = new ArrayList<ResourceConfigurationProperties>();

    public List<String> getAuthorizedHosts() {
        return authorizedHosts;
    }

    public List<String> getResources() {
        return resources;
    }

    public List<String> getIndexingModes() {
        return indexingModes;
    }

    public List<ResourceConfigurationProperties> getResourcesProperties() {
        return resourcesProperties;
    }
}
