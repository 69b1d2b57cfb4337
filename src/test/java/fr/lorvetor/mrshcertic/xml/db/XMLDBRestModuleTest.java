/*
 * Checks XMLDBRestModule against a live local BaseX server: trimmed answers, empty answers read as
 * null, and how query errors are reported.
 */
package fr.lorvetor.mrshcertic.xml.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.lorvetor.mrshcertic.xml.pluco.exception.DBHostException;

import java.net.URL;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class XMLDBRestModuleTest
{
    private static URL permissions;
    private static final RestQueryClient CLIENT = new BaseXRestQueryClient();

    @BeforeAll
    static void server() throws Exception
    {
        // The server starts once per JVM. The sample database is reloaded before the tests, and
        // the queries are posted to the permissions resource inside it.
        permissions = new URL(BaseXTestServer.start() + "/corpus/users_permissions.xml");
        BaseXTestServer.load();
    }

    private static String post(String query) throws Exception
    {
        return new XMLDBRestModule().postToString(permissions, CLIENT.prepareQueryForPost(query),
            BaseXTestServer.LOGIN, BaseXTestServer.PASSWORD);
    }

    @Test
    void answersAreTrimmedAndAnEmptyAnswerIsNull() throws Exception
    {
        // The duration attribute of the sample permissions file.
        assertEquals("600000", post("string(/permissions/locks/@duration)"));
        // string() of an absent attribute is the empty string, which the module returns as null.
        assertNull(post("string(/permissions/locks/@none)"));
    }

    @Test
    void otherErrorsAreHostErrorsWithoutReadOrWriteRefusal() throws Exception
    {
        // error() raises a query error carrying this message. It is expected as a host error with
        // neither the read nor the write flag set.
        DBHostException e = assertThrows(DBHostException.class, () -> post("error(QName('', 'error'), 'id already exists')"));
        assertTrue(!e.isWriteException() && !e.isReadException());
        assertTrue(e.getMessage().contains("id already exists"));
    }
}
