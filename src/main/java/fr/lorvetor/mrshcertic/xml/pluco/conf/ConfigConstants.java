/*
 * Holds the string keys under which configuration properties are stored, plus a few fixed values
 * such as the TEI namespace. IndexingModePropertiesTemplates builds property names by joining a
 * mode id, a dot and one of these keys, e.g. "modeTEIPlace" + "." + TAG gives "modeTEIPlace.tag".
 * ConfigTypes uses some of the keys to choose the type of a property's value.
 */
package fr.lorvetor.mrshcertic.xml.pluco.conf;

public class ConfigConstants {

    // Variables pour la sauvegarde de la configuration
    public static final String AUTHORIZED_HOSTS = "authorizedhosts";
    public static final String RESOURCES = "resources";
    public static final String INDEXING_MODES = "indexingModes";
    public static final String NAME_ID = "name";
    public static final String RESOURCE_TYPE = "resourceType";
    /**
     * Used as a suffix after a mode id and a dot. IMTemplate reads "<id>.label" for its display
     * name, so a template without this key makes enum initialisation fail with a
     * NullPointerException.
     */
    public static final String LABEL = "label";
    public static final String HOST_REST = "host";
    public static final String DB_NAME = "dbName";
    public static final String DB_TYPE = "dbType";
    public static final String DOCUMENT_PATH = "documentPath";
    public static final String LOGIN = "login";
    public static final String PASSWORD = "password";
    /**
     * ConfigTypes maps this key, RESOURCE_TYPE and VIAF_TYPE to enum classes and AUTO_INCREMENT to
     * Boolean. Any key not registered there is typed as String.
     */
    public static final String NEW_FRAGMENT_TYPE = "newFragment.type";
    public static final String NEW_FRAGMENT_XML = "newFragment.xml";
    public static final String NEW_FRAGMENT_PREFIX = "newFragment.idPrefix";
    public static final String LIST_TAG = "listTag";
    public static final String ENTRIES_TAG = "entriesTag";
    public static final String ENTRIES_LABEL_TAG = "entriesLabelTag";
    public static final String TAGS_TO_IGNORE = "tagsToIgnore";
    public static final String EDITION_KEY = "editionKey";
    public static final String INDEXING_MODE = "indexingMode";
    public static final String ON_INSERT = "onInsert";
    public static final String AUTO_INCREMENT = "autoIncrement";
    public static final String FORMAT = "format";
    /**
     * The TEI templates store this value under "<id>.format". TEI_NS and TEI_NS_PREFIX hold the
     * matching namespace URI and prefix.
     */
    public static final String TEI_FORMAT = "tei";
    public static final String TEI_NS = "http://www.tei-c.org/ns/1.0";
    public static final String TEI_NS_PREFIX = "tei";
    public static final String WRAP_TAG = "wrapTag";
    public static final String TAG = "tag";
    public static final String REF_ATTRIBUTE = "refAttribute";
    public static final String NAMESPACE = "namespace";
    public static final String NAMESPACE_PREFIX = "namespacePrefix";
    /**
     * The value is a comma-separated list of attribute names. Each name N has its own value under
     * "<id>.attributes.N", e.g. "modeTEIPlace.attributes.type" = "lieu".
     */
    public static final String ATTRIBUTES = "attributes";
    public static final String ALIAS = "alias";
    /**
     * The NONE indexing template uses this as its label, and
     * IndexingModePropertiesTemplates.getIDFromName maps it back to the id "none".
     */
    public static final String NONE = "Aucun";
    public static final String NETWORK = "network";
    public static final String NEW_HOST = "newHost";
    public static final String VIAF_TYPE = "viafType";
    public static final String RESOURCE_ID = "resourceID";
    public static final String NEW_RESOURCE = "newResource";
    public static final String EXPORT = "export";
    public static final String SAVE = "save";
    public static final String CANCEL = "cancel";
    public static final String LOAD = "load";
    public static final String APPLY = "apply";
    public static final String LOAD_TOOLTIP = "load.tooltip";
    public static final String EXPORT_TOOLTIP = "export.tooltip";
    public static final String APPLY_TOOLTIP = "apply.tooltip";

    public static final String INDEXING_MODE_ID = "IMID";

    public static final String NEW_INDEXING_MODE = "newIM";

}
