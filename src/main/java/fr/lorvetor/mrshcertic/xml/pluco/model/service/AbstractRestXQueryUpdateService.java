/*
 * Builds lock, permission and lock-owner XQuery strings from the templates below, filling
 * placeholders with escaped values before sending them. Document queries and locks go through the
 * shared RestQueryClient. Permission checks, the maximum lock duration and lock-owner lookups are
 * posted by a new XMLDBRestModule to the permissions URL with the login and password. The
 * inherited parameters and the client both hold the PlucoConnectionParameters, so
 * setConnectionParameters must run before any of these methods, which read those parameters
 * directly.
 */
package fr.lorvetor.mrshcertic.xml.pluco.model.service;

import fr.lorvetor.mrshcertic.xml.db.RestQueryClient;
import fr.lorvetor.mrshcertic.xml.db.XMLDBRestModule;
import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;
import fr.lorvetor.mrshcertic.xml.pluco.model.PlucoConnectionParameters;
import fr.lorvetor.mrshcertic.xml.pluco.model.User;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Common XQuery code for Rest Services.
 *
 * @param <T> Type of connection parameters object storing connection parameters.
 */
public abstract class AbstractRestXQueryUpdateService<T> extends XQueryUpdateService<PlucoConnectionParameters> {

    /**
     * Locks the element whose id is %ID% for key %KEY% for %LOCK_DURATION% seconds. A conflict is
     * a lock attribute on that element, an ancestor or a descendant that differs from the key and
     * whose time is still ahead of now. With no live conflict, an existing lock and time pair on
     * the element is overwritten, otherwise the pair is inserted. If refused, the query raises
     * error lock with the text owner|deadline.
     */
    public static final String XQUERY_UPDATE_FACILITY_CHECK_AND_LOCK_FRAGMENT_TEMPLATE = ""
            + "let $lockDuration:= xs:dayTimeDuration('PT%LOCK_DURATION%S')"
            + "let $userKey := '%KEY%' "
            + "let $id := '%ID%' "
            + "(:gets locked node if exists: a node is locked if it contains a lock attribute, or one of its ancestors, of one of its descendants :) "
            + "let $lockedNode := //*[@*:id=$id and @*:lock ] | //*[@*:id=$id]/ancestor::*[@*:lock] | //*[@*:id=$id]/descendant::*[@*:lock] "
            + "(:gets user lock owner if exists:) "
            + "let $lock := $lockedNode/@*:lock "
            + "(: checks if lock attribute exists and if lock's owner id an other user :) "
            + "let $locked := $lock and not($lock=$userKey) "
            + "(:gets lock dead line if exists:) "
            + "let $lockDate :=$lockedNode/@*:time "
            + " let $now := current-dateTime() "
            + "let $lockIsValid :=  $now < $lockDate "
            + "let $newLockTime := $now + $lockDuration "
            + "let $canLock := not($locked) or ($locked and not($lockIsValid)) "
            + "return if($canLock) "
            + "then (if(//*[@*:id=$id]/@*:lock) "
            + "then (replace value of node //*[@*:id=$id]/@*:lock with $userKey, "
            + "replace value of node //*[@*:id=$id]/@*:time with $newLockTime )"
            + "else (insert node attribute {'lock'} {$userKey} into //*[@*:id=$id], insert node attribute {'time'} {$newLockTime} into //*[@*:id=$id] ) ) "
            + "else error(QName('', 'lock'),concat($lock,'|',$lockDate))";

    /**
     * Same check, but for the document root element only: any existing lock (the user's own, or
     * another user's that has expired) is overwritten, and a root without one gets new lock and
     * time attributes.
     */
    public static final String XQUERY_UPDATE_FACILITY_CHECK_AND_LOCK_ROOT_FRAGMENT_TEMPLATE = ""
            + "let $lockDuration:= xs:dayTimeDuration('PT%LOCK_DURATION%S')"
            + "let $userKey := '%KEY%' "
            + "(:gets locked node if exists:) "
            + "let $lockedNode := /*[@*:lock ]"
            + "(:gets user lock owner if exists:) "
            + "let $lock := $lockedNode/@*:lock "
            + "(: checks if lock attribute exists and if lock's owner id an other user :) "
            + "let $locked := $lock and not($lock=$userKey) "
            + "(:gets lock dead line if exists:) "
            + "let $lockDate :=$lockedNode/@*:time "
            + " let $now := current-dateTime() "
            + "let $lockIsValid :=  $now < $lockDate "
            + "let $newLockTime := $now + $lockDuration "
            + "let $canLock := not($locked) or ($locked and not($lockIsValid)) "
            + "return if($canLock) "
            + "then (if($locked or $lock=$userKey) "
            + "then (replace value of node /*/@*:lock with $userKey, "
            + "replace value of node /*/@*:time with $newLockTime )"
            + "else (insert node attribute {'lock'} {$userKey} into /*, insert node attribute {'time'} {$newLockTime} into /* ) ) "
            + "else error(QName('', 'lock'),concat($lock,'|',$lockDate))";

    /**
     * Selects the person entry whose xml:id equals %KEY%; getLockUser fills it with a lock owner
     * key.
     */
    public static final String XQUERY_UPDATE_FACILITY_LOCKER_INFOS_TEMPLATE = "//*:person[@xml:id='%KEY%']";

    public static final String XQUERY_UPDATE_FACILITY_LOCKER_INFOS_TEMPLATE_BY_IDNO = "//*:person/idno/text()[.='%KEY%']/ancestor::*:person";

    /**
     * Returns the person whose idno text equals the edition key; with no match it raises error
     * forbidden-READ instead of returning nothing.
     */
    public static final String XQUERY_PERMISSIONS_QUERY_TEMPLATE = "let $idno:=//*:person/idno/text()[.='%KEY%'] return if($idno) then //*:person/idno/text()[.='%KEY%']/ancestor::*:person else (error(QName('', 'forbidden-READ'),'Not allowed to edit this document.'))";

    public static final String XQUERY_MAX_LOCK_DURATION_TEMPLATE = "string(/permissions/locks/@duration)";

    private static Logger logger = LoggerManager.getLogger();

    /**
     * Shared client for document queries; setConnectionParameters gives it the same parameters as
     * this service.
     */
    protected RestQueryClient client;

    public AbstractRestXQueryUpdateService(RestQueryClient client) {
        this.client = client;
    }

    /**
     * Sends a query through the rest client.
     * 
     * @param query query to execute.
     * @return results of query execution if succeed.
     * @throws IOException on query execution.
     */
    @Override
    public InputStream query(String query) throws IOException {
        return client.post(query);
    }

    @Override
    public InputStream query(String query, Map<String, String> variables) throws IOException {
        return client.post(query, variables);
    }

    @Override
    public void setConnectionParameters(PlucoConnectionParameters connectionParameters) {
        super.setConnectionParameters(connectionParameters);
        // The client posts with its own copy of the parameters while the permission methods read
        // the inherited one, so both are set here to keep them on one configuration.
        client.setConnectionParameters(connectionParameters);
    }

    @Override
    public String lockFragment(String id, long duration) throws IOException {
        String query = XQUERY_UPDATE_FACILITY_CHECK_AND_LOCK_FRAGMENT_TEMPLATE;
        // The lock attribute stores the user's public key; the edition key is used only by
        // checkPermissions.
        query = query.replace("%KEY%", escapeLiteral(getConnectionParameters().getPublicKey()));
        // Milliseconds become whole seconds by integer division, so 90500 gives PT90S and anything
        // under 1000 gives PT0S.
        query = query.replaceAll("%LOCK_DURATION%", String.valueOf(duration / 1000));
        return XMLDBRestModule.inputStreamToString(query(query.replace("%ID%", escapeLiteral(id))));
    }

    @Override
    public String checkPermissions() throws IOException {
        String query = XQUERY_PERMISSIONS_QUERY_TEMPLATE;
        query = query.replace("%KEY%", escapeLiteral(getConnectionParameters().getUserEditionKey()));
        XMLDBRestModule m = new XMLDBRestModule();
        // Posted to the permissions URL rather than through the client's endpoint; the client only
        // formats the query body.
        String r= m.postToString(getConnectionParameters().getPermissionsURL(), client.prepareQueryForPost(query), getConnectionParameters().getLogin(), getConnectionParameters().getPassword());
        // Logs the URL, login and response at debug level; the password is left out.
        logger.debug("PERMISSIONS CHECKED"
                + "\nurl = " + getConnectionParameters().getPermissionsURL()
                + "\nlogin = " + getConnectionParameters().getLogin()
                + "\nresponse = "+r);
        return r;
    }

    @Override
    public String getMaxLockDuration() throws IOException {
        XMLDBRestModule m = new XMLDBRestModule();
        return m.postToString(getConnectionParameters().getPermissionsURL(), client.prepareQueryForPost(XQUERY_MAX_LOCK_DURATION_TEMPLATE), getConnectionParameters().getLogin(), getConnectionParameters().getPassword());
    }

    @Override
    public User getLockUser(String key) throws IOException {
        String query = XQUERY_UPDATE_FACILITY_LOCKER_INFOS_TEMPLATE;
        query = query.replace("%KEY%", escapeLiteral(key));
        XMLDBRestModule m = new XMLDBRestModule();
        String xml = m.postToString(getConnectionParameters().getPermissionsURL(), client.prepareQueryForPost(query), getConnectionParameters().getLogin(), getConnectionParameters().getPassword());
        // The raw response text is handed to User.fromXML.
        return User.fromXML(xml);
    }

    /**
     * Fits a value into an apostrophe-delimited XQuery string literal: apostrophes are doubled and
     * ampersands become &amp;, since XQuery literals expand entity references, so O'Neil&Co
     * becomes O''Neil&amp;Co. A null value throws NullPointerException.
     */
    private static String escapeLiteral(String value) {
        return value.replace("&", "&amp;").replace("'", "''");
    }
}
