/*
 * Checks that JSONToXMLCommand writes an XML file for the JSON file given as a file: URI and that
 * execute returns the path of that file. Object members become elements under a json2xml root, and
 * each array item becomes its own array element. prepare must refuse a bare path to a file that
 * was never written.
 */
package fr.lorvetor.mrshcertic.xml.xxe.pdn.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JSONToXMLCommandTest
{
    /**
     * Expected at the start of every output, with nothing between it and the root element.
     */
    static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    static String convert(Path json) throws Exception
    {
        JSONToXMLCommand command = new JSONToXMLCommand();
        assertTrue(command.prepare(null, "file:" + json, 0, 0));
        return Files.readString(Path.of((String) command.execute(null, null, 0, 0)));
    }

    @Test
    void convertsAnObjectAndAnArray(@TempDir Path dir) throws Exception
    {
        Path object = Files.writeString(dir.resolve("o.json"), "{\"nom\":\"Platina\"}");
        assertEquals(HEAD + "<json2xml><nom>Platina</nom></json2xml>", convert(object));
        Path array = Files.writeString(dir.resolve("a.json"), "[{\"id\":\"2354\"},{\"id\":\"2355\"}]");
        assertEquals(HEAD + "<json2xml><array><id>2354</id></array><array><id>2355</id></array></json2xml>",
                     convert(array));
        assertFalse(new JSONToXMLCommand().prepare(null, dir.resolve("none.json").toString(), 0, 0));
    }
}
