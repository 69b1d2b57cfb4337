package fr.lorvetor.mrshcertic.xml.pluco.model;

import fr.lorvetor.mrshcertic.xml.db.RestConnectionParameters;
import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class represents connection parameters to a pluco remote document.
 *
 */
public class PlucoConnectionParameters extends RestConnectionParameters {
    
    private static Logger logger = LoggerManager.getLogger();
    
    /**
     * The queries end point.
     */
    private URL endPoint;
    
    /**
     * The user edition key.
     */
    private String userEditionKey;

    private String publicKey;
    
    
    /**
     * The db file name to edit.
     */
    private String dbName;
    
    /**
     * The corresponding document.
     */
    private final RemoteXMLDocument document;
    
    
    /**
     * the url to the permissions xml file
     */
    private URL permissionsURL;
    
    /**
     *  Wildcard for document pluco property file indicating that
     * this property group should be applied for all documents
     */
    public static String ALL_DOCUMENT_WILDCARD = "*";
    
    /**
     * The name of the permissions document in the db
     */
    public static final String PERMISSIONS_DOCUMENT = "users_permissions.xml";

    /**
     * Builds the connection parameters.
     *
     * @param doc to edit
     * @param host the db server host
     * @param dbName the db document file name
     * @param login the user login
     * @param passwd the user password
     * @param publicKey the user public key
     * @param editionKey the user edition key
     *
     */
    public PlucoConnectionParameters(RemoteXMLDocument doc, URL host,
                                     String dbName, String login,
                                     String passwd, String publicKey, String editionKey) {
        // The host is also handed to the parent parameters.
        super(host, login, passwd);
        this.document = doc;
        this.dbName = dbName;
        this.userEditionKey = editionKey;
        this.publicKey = publicKey;
        try {
            // A blank document path gives the host alone. "*" gives host/dbName/, and any other
            // path gives host/dbName/path. The blank test trims the path; the wildcard test does
            // not.
            this.endPoint = new URL(host.toString() 
                    + ((doc.getDocumentPath().trim().equals("") ? 
                        "" : "/" + dbName +"/" +
                    (doc.getDocumentPath().equals(ALL_DOCUMENT_WILDCARD) ? "" : doc.getDocumentPath()))));
            // The permissions URL is always host/dbName/users_permissions.xml, whatever the
            // document path.
            this.permissionsURL = new URL(host.toString() + "/" + dbName + "/" + PERMISSIONS_DOCUMENT);
        } catch (MalformedURLException ex) {
            // If building a URL fails, the fields not yet assigned stay null.
            ex.printStackTrace();//Must never append
        }

    }
    
    /**
     * Sets the queries end point.
     *
     * @param newEndPoint the new end point
     */
    public void setEndPoint(URL newEndPoint){
        
        // newEndPoint and the document must be non-null, since both are dereferenced for logging.
        logger.debug("\nSET ENDPOINT:\n doc = "+ this.document.getId() + "\n dbName = " + this.dbName + "\n old end point = "+this.getQueriesEndPoint().toString() +"\n new end point = "+newEndPoint.toString()  +"\n");
        
        this.endPoint = newEndPoint;
    }

    public String getUserEditionKey() {
        return userEditionKey;
    }

    public void setUserEditionKey(String userEditionKey) {
        this.userEditionKey = userEditionKey;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }
    
    /**
     * Returns the URL of the permissions files.
     * @return the permission URL
     */
    public URL getPermissionsURL(){
        return this.permissionsURL;
    }

    /**
     * Returns the document corresponding to these parameters.
     *
     * @return the document
     */
    public RemoteXMLDocument getDocument() {
        return this.document;
    }

    @Override
    public URL getQueriesEndPoint() {
        return this.endPoint;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }
    
    
}
