/*
 * Supplies the default key/value template for a new resource configuration. The keys are
 * unprefixed; buildDefaultConfigProperties prefixes each one with the resource name and replaces
 * the empty label. The defaults select a remote XML resource backed by a "basex" database.
 */
package fr.lorvetor.mrshcertic.xml.pluco.conf;

import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceFactory;

public class ResourceConfigurationProperties {
    
    private static final String DEFAULT_DB_TYPE = "basex";
    private static final String DEFAULT_RESOURCE_TYPE = TocableResourceFactory.TocableResourceType.REMOTE_XML.name();
    
    public static LinkedProperties getDefaultResourceConfigurationProperties(){
        // A new instance is built on every call, so callers may modify it freely.
        LinkedProperties defaultRP = new LinkedProperties();
        defaultRP.put("label", "");
        defaultRP.put("resourceType", DEFAULT_RESOURCE_TYPE);
        defaultRP.put("dbType", DEFAULT_DB_TYPE);
        defaultRP.put("documentPath", "");
        // Only the scheme is prefilled; the rest of the host address is left for the user.
        defaultRP.put("host", "http://");
        defaultRP.put("dbName", "");
        defaultRP.put("login", "");
        defaultRP.put("password", "");
        defaultRP.put("newFragment.type", "XML_STRING");
        defaultRP.put("newFragment.xml", "");
        defaultRP.put("newFragment.idPrefix", "");
        /* Table_of_Content information here */
        defaultRP.put("entriesTag", "div,c");
        defaultRP.put("editionKey", "");
        defaultRP.put("indexingMode", "");
        defaultRP.put("onInsert", "");
        // Stored as the string "false", like every other value here.
        defaultRP.put("autoIncrement", "false");
        return(defaultRP);
    }
    
}
