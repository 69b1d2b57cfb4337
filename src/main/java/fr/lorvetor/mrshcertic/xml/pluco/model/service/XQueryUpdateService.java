/*
 * Builds XQuery Update Facility statements from string templates to read, replace, insert, append,
 * delete and unlock fragments addressed by an id attribute in any namespace. Each method
 * substitutes escaped ids into a template and sends it through the subclass's query methods. Apart
 * from getFragment, each reads the response into a string. Fragment XML is bound to the external
 * variable content. Lock deadlines are the server's current time plus an xs:dayTimeDuration
 * computed from milliseconds.
 */
package fr.lorvetor.mrshcertic.xml.pluco.model.service;

import fr.lorvetor.mrshcertic.xml.db.RestConnectionParameters;
import fr.lorvetor.mrshcertic.xml.db.XMLDBRestModule;

import java.io.IOException;
import java.util.Collections;
import java.util.regex.Matcher;

import org.xml.sax.InputSource;

/**
 * Common XQuery Update Facility code for XQuery able databases
 * (such as BaseX, eXist...).
 */
public abstract class XQueryUpdateService<T extends RestConnectionParameters> extends UpdateService<T> {

    /**
     * Returns a copy of the given element with its time attribute set to the timestamp. The
     * element must already carry a time attribute, because replacing an empty target is an XQuery
     * Update error.
     */
    public static String XQUERY_UPDATE_FACILITY_UPDATE_TIME_FUNCTION = ""
            + "declare function local:updateTime($newXML,$timestamp){ "
            + " copy $new:= $newXML "
            + "modify( "
            + "        replace node $new/@*:time with attribute time{$timestamp} "
            + "      )"
            + "return $new "
            + "};";
    /**
     * Replacing the element with the updated copy also moves its lock deadline to now plus %TIME%,
     * so saving renews the lock.
     */
    public static final String XQUERY_UPDATE_FACILITY_UPDATE_FRAGMENT_TEMPLATE = "" + "declare variable $content external;"
            + "let $x:= parse-xml($content)/*"
            + "let $d := current-dateTime() +%TIME% "
            + "return replace node //*[@*:id='%ID%'] with local:updateTime($x, $d)";
    public static final String XQUERY_UPDATE_FACILITY_DELETE_FRAGMENT_TEMPLATE
            = "delete node //*[@*:id='%ID%']";
    /**
     * Drops both lock attributes together, leaving the element unlocked; no owner is checked.
     */
    public static final String XQUERY_UPDATE_FACILITY_UNLOCK_FRAGMENT_TEMPLATE = ""
            + "delete node //*[@*:id='%ID%']/@*:lock, "
            + "delete node //*[@*:id='%ID%']/@*:time";
    /**
     * Moves only the deadline; the lock owner attribute is left as it is.
     */
    public static final String XQUERY_UPDATE_FACILITY_UPDATE_LOCK_TEMPLATE = ""
            + "replace value of node //*[@*:id='%ID%']/@*:time "
            + "with current-dateTime() +%TIME% ";
    /**
     * The first %ID% guards against duplicates: if the new element's id already exists the query
     * raises error, otherwise the parsed content goes before or after the reference element.
     */
    public static final String XQUERY_UPDATE_FACILITY_INSERT_FRAGMENT_TEMPLATE = ""
            + "declare variable $content external;"
            + "let $n := //*[@*:id='%ID%'] \nreturn "
            + "if ($n) then error(QName('','error'),'id already exists')"
            + "else insert node parse-xml($content)/* %POSITION% //*[@*:id='%ID%']";
    public static final String XQUERY_UPDATE_FACILITY_APPEND_FRAGMENT_TEMPLATE = ""
            + "declare variable $content external;"
            + "let $n := //*[@*:id='%ID%'] \nreturn "
            + "if ($n) then error(QName('','error'),'id already exists')"
            + "else insert node parse-xml($content)/* into %PATH%";
    public static final String XQUERY_UPDATE_FACILITY_GET_BY_ID = "//*[@*:id='%ID%']";
    public static final String XQUERY_UPDATE_FACILITY_GET_ROOT = "/*";

    @Override
    public InputSource getFragment(String id) throws IOException {
        String q = XQUERY_UPDATE_FACILITY_GET_BY_ID;
        q = q.replace("%ID%", escapeLiteral(id));
        InputSource is = new InputSource(query(q));
        // The system id gives a parser a base URI for resolving relative references in the result.
        is.setSystemId(getConnectionParameters().getQueriesEndPoint().toString());
        return is;
    }

    @Override
    public String updateFragment(String id, String newXML, long lockDuration) throws IOException {
        String query = XQUERY_UPDATE_FACILITY_UPDATE_TIME_FUNCTION + XQUERY_UPDATE_FACILITY_UPDATE_FRAGMENT_TEMPLATE;
        // lockDuration is in milliseconds: 30000 becomes xs:dayTimeDuration('PT30S'), and any
        // remainder under a second is dropped.
        query = query.replace("%TIME%", "xs:dayTimeDuration('PT" + lockDuration / 1000 + "S')");
        return XMLDBRestModule.inputStreamToString(query(query.replace("%ID%", escapeLiteral(id)),
            Collections.singletonMap("content", newXML)));
    }

    @Override
    public String removeFragment(String id) throws IOException {
        String query = XQUERY_UPDATE_FACILITY_DELETE_FRAGMENT_TEMPLATE;
        query = query.replace("%ID%", escapeLiteral(id));
        return XMLDBRestModule.inputStreamToString(query(query));
    }

    @Override
    public String insertFragment(String xmlFragment, UpdateService.Insertion.InsertionType it, String id, String refId) throws IOException {
        String query = XQUERY_UPDATE_FACILITY_INSERT_FRAGMENT_TEMPLATE;
        // the first %ID% is the new element's id, the remaining one the reference element's id
        query = query.replaceFirst("%ID%", Matcher.quoteReplacement(escapeLiteral(id)));
        // Position is the keyword before or after. Order matters: for id p2 and refId p1 the check
        // tests p2 and the insert targets p1, but running the general replace first would put p1
        // in both.
        query = query.replace("%POSITION%", it.getPosition());
        query = query.replace("%ID%", escapeLiteral(refId));
        return XMLDBRestModule.inputStreamToString(query(query, Collections.singletonMap("content", xmlFragment)));
    }

    @Override
    public String appendFragment(String xmlFragment, String id, String refPath) throws IOException {
        String query = XQUERY_UPDATE_FACILITY_APPEND_FRAGMENT_TEMPLATE;
        // quoteReplacement stops a $ or backslash in the id from being read as a group reference;
        // this template has only one %ID%.
        query = query.replaceFirst("%ID%", Matcher.quoteReplacement(escapeLiteral(id)));
        // refPath goes in without escaping and must be a valid path expression naming the parent
        // that receives the content as a child.
        query = query.replace("%PATH%", refPath);
        return XMLDBRestModule.inputStreamToString(query(query, Collections.singletonMap("content", xmlFragment)));
    }
 @Override
    public String unlockFragment(String id) throws IOException {
        String query = XQUERY_UPDATE_FACILITY_UNLOCK_FRAGMENT_TEMPLATE;
        return XMLDBRestModule.inputStreamToString(query(query.replace("%ID%", escapeLiteral(id))));
    }
    
    @Override
    public String updateFragmentLockTime(String id, long lockDuration) throws IOException {
        String query = XQUERY_UPDATE_FACILITY_UPDATE_LOCK_TEMPLATE;
        query = query.replace("%ID%", escapeLiteral(id));
        // Same conversion as updateFragment: 120000 ms gives PT120S added to the current time.
        return XMLDBRestModule.inputStreamToString(query(query.replace("%TIME%", "xs:dayTimeDuration('PT" + lockDuration / 1000 + "S')")));
    }

    /**
     * Doubles apostrophes and turns ampersands into &amp;, so an id fits inside an
     * apostrophe-quoted literal.
     */
    private static String escapeLiteral(String value) {
        return value.replace("&", "&amp;").replace("'", "''");
    }
}
