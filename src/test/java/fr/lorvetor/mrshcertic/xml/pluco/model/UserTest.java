/*
 * Checks that User.fromXML turns a TEI person element into an id, an edition key and a display
 * name that toString also returns, and that an empty answer fails with IOException.
 */
package fr.lorvetor.mrshcertic.xml.pluco.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class UserTest {

    @Test
    void personAnsweredByPermissionsQueryGivesIdKeyAndName() throws Exception
    {
        // The idno sits in no namespace and still gives the edition key, and the space between
        // forename and surname is the single space in the pretty name.
        User u = User.fromXML("<person xmlns='http://www.tei-c.org/ns/1.0' xml:id='jdupont'>"
                + "<persName><forename>Jeanne</forename> <surname>Dupont</surname></persName>"
                + "<idno xmlns=''>s3cr3t</idno></person>");
        assertEquals("jdupont", u.getId());
        assertEquals("s3cr3t", u.getEditionKey());
        assertEquals("Jeanne Dupont", u.getPrettyName());
        assertEquals("Jeanne Dupont", u.toString());
    }

    @Test
    void emptyAnswerIsAnIOException()
    {
        assertThrows(IOException.class, () -> User.fromXML(""));
    }
}
