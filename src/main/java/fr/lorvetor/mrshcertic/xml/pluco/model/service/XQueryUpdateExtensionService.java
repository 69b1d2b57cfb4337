/*
 * Reads fragments and replaces whole fragments with the update replace extension syntax, sending
 * both through the subclass's query methods. The new XML is bound to the external variable content
 * rather than spliced into the query text. Nine other operations throw
 * UnsupportedOperationException, and lockFragment, appendFragment and both query methods are left
 * to subclasses.
 */
package fr.lorvetor.mrshcertic.xml.pluco.model.service;

import fr.lorvetor.mrshcertic.xml.db.RestConnectionParameters;
import fr.lorvetor.mrshcertic.xml.db.XMLDBRestModule;
import fr.lorvetor.mrshcertic.xml.pluco.model.User;

import java.io.IOException;
import java.util.Collections;

import org.xml.sax.InputSource;

/**
 * Update service based on the XQuery update extension; most operations are
 * not supported.
 *
 * @param <T> Type of connection parameters object storing connection parameters.
 */
public abstract class XQueryUpdateExtensionService<T extends RestConnectionParameters> extends UpdateService<T> {

    /**
     * Replaces the element whose xml:id is %ID% with the root element parsed from content; the TEI
     * default namespace affects only unprefixed element names.
     */
    public static final String XQUERY_UPDATE_EXTENSION_UPDATE_FRAGMENT_TEMPLATE = "" +
            "declare default element namespace \"http://www.tei-c.org/ns/1.0\";" +
            "declare variable $content external;" +
            "update replace //*[@xml:id='%ID%'] with parse-xml($content)/*";

    @Override
    public InputSource getFragment(String id) throws IOException {
        // Unlike updateFragment, this lookup matches an id attribute in any namespace.
        return new InputSource(query("//*[@*:id='" + escapeLiteral(id) + "']"));
    }

    @Override
    public String updateFragment(String id, String newXML, long lockDuration) throws IOException {
        String query = XQUERY_UPDATE_EXTENSION_UPDATE_FRAGMENT_TEMPLATE;
        query = query.replace("%ID%", escapeLiteral(id));
        // Binding newXML as a variable keeps its quotes and markup out of the query text.
        return XMLDBRestModule.inputStreamToString(query(query, Collections.singletonMap("content", newXML)));
    }

    /**
     * Doubles apostrophes and turns ampersands into &amp; so the id stays inside its quoted XQuery
     * literal.
     */
    private static String escapeLiteral(String value) {
        return value.replace("&", "&amp;").replace("'", "''");
    }

    /**
     * Callers must expect UnsupportedOperationException from this and each operation below.
     */
    @Override
    public String removeFragment(String id) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public String removeDocument(String docName) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public String insertFragment(String xmlFragment, UpdateService.Insertion.InsertionType it, String id, String refId) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public String insertDocument(String xml, String docName) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public String unlockFragment(String id) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public String checkPermissions() {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public String getMaxLockDuration() {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public User getLockUser(String key) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public String updateFragmentLockTime(String id, long lockDuration) {
        throw new UnsupportedOperationException("Not supported yet."); 
    }
}
