package fr.lorvetor.mrshcertic.xml.pluco.model;

import fr.lorvetor.mrshcertic.xml.db.BaseXRestQueryClient;
import fr.lorvetor.mrshcertic.xml.db.XMLDBRestModule;
import fr.lorvetor.mrshcertic.xml.pluco.model.service.AbstractRestXQueryUpdateService;

import java.io.IOException;
import java.util.Collections;

/**
 * Update service adapted to a BaseX document.
 *
 * @param <T> The connection parameters type parameter.
 */
public class BaseXUpdateService<T> extends AbstractRestXQueryUpdateService<PlucoConnectionParameters> {

    /**
     * Adds a new document whith the specified name and the specified content
     * into the db.
     *
     * The parameters are the database name and the document path; the content
     * is bound as the string variable $content and parsed on the server.
     *
     * */
    public static final String XQUERY_UPDATE_FACILITY_ADD_DOCUMENT = "declare variable $content external; db:add('" + QueriesContants.PATH_PROPERTY 
            + "', parse-xml($content), '" + QueriesContants.DOC_NAME_PROPERTY + "')";

    /**
     * Removes a document whith the specified name from the db.
     *
     * The parameters are the database name and the document path.
     *
     * */
    public static final String XQUERY_UPDATE_FACILITY_REMOVE_DOCUMENT = "db:delete('" + QueriesContants.PATH_PROPERTY + "','"+ QueriesContants.DOC_NAME_PROPERTY +"')";
    
    
    /**
     * Builds a new BaseXUpdate service.
     */
    public BaseXUpdateService() {
        // All queries from this service go through the BaseX REST client.
        super(new BaseXRestQueryClient());
    }

    /**
     * Inserts a new document with the given name.
     *
     * @param xml the xml to insert
     * @param docName the name of the new document
     * @return the query result
     * @throws IOException 
     */
    @Override
    public String insertDocument(String xml, String docName) throws IOException {
        // For example, db name "mydb/sub/dir" and doc "a.xml" give db:add('mydb',
        // parse-xml($content), 'sub/dir/a.xml'). The xml is bound as $content, never part of the
        // query text, so it may hold braces or an XML declaration.
        String query = XQUERY_UPDATE_FACILITY_ADD_DOCUMENT;
        String dbPath = this.getConnectionParameters().getDbName();
        String dbName = getDBRoot(dbPath);
        String docPath = getCollectionPath(dbPath) + docName;
        query = query.replace(QueriesContants.PATH_PROPERTY, escapeXQueryString(dbName));
        query = query.replace(QueriesContants.DOC_NAME_PROPERTY, escapeXQueryString(docPath));
        return XMLDBRestModule.inputStreamToString(query(query, Collections.singletonMap("content", xml)));
    }

    /**
     * Removes a document with the path passed as a parameter.
     *
     * @param docPath the path to the document to delete
     * @return the query result
     * @throws IOException
     */
    @Override
    public String removeDocument(String docPath) throws IOException {
        // For example, db name "mydb/sub/dir" and path "x.xml" give
        // db:delete('mydb','sub/dir/x.xml').
        String query = XQUERY_UPDATE_FACILITY_REMOVE_DOCUMENT;
        String dbPath = this.getConnectionParameters().getDbName();
        String dbName = getDBRoot(dbPath);
        String docName = getCollectionPath(dbPath) + docPath;
        query = query.replace(QueriesContants.PATH_PROPERTY, escapeXQueryString(dbName));
        query = query.replace(QueriesContants.DOC_NAME_PROPERTY, escapeXQueryString(docName));
        return XMLDBRestModule.inputStreamToString(query(query));
    }
        
    
    /**
     * Escapes text so that it is inserted into a single-quoted XQuery string literal.
     * @param text the text to escape
     * @return the escaped text
     */
    private String escapeXQueryString(String text){
        // & is replaced before ' is doubled. For example, "l'a&b" becomes "l''a&amp;b".
        return text.replace("&", "&amp;").replace("'", "''");
    }
    
    /**
     * Extracts the database root from a path.
     * @param dbPath the path
     * @return the db root.
     */
    private String getDBRoot(String dbPath){
        // "mydb/sub/dir" gives "mydb"; a name without a slash is returned whole.
        return dbPath.contains("/") ? dbPath.split("/")[0] : dbPath;
    }
    
    /**
     * Extracts the collection path from a path.
     * @param dbPath the path
     * @return the collection path without the root.
     */
    private String getCollectionPath(String dbPath){
        // "mydb/sub/dir" gives "sub/dir/" and a name without a slash gives "". The trailing slash
        // lets a document name be appended directly.
        return dbPath.contains("/") ? dbPath.substring(dbPath.indexOf("/")+1)+ "/" : "";
    }
    
}
