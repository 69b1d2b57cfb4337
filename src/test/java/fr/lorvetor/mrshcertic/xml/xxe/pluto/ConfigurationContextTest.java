/*
 * Checks how ConfigurationContext picks a context for a loaded document and how it reads contexts
 * from properties named after their configuration.
 */
package fr.lorvetor.mrshcertic.xml.xxe.pluto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.xmlmind.xml.doc.Document;
import com.xmlmind.xml.load.LoadDocument;
import com.xmlmind.xmleditapp.config.Configuration;

import java.io.StringReader;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

class ConfigurationContextTest
{
    static final String LETTER = "<TEI xmlns='http://www.tei-c.org/ns/1.0'><text><body><div type='letter'><p>Cher ami</p></div></body></text></TEI>";

    private static ConfigurationContext context(String name, String xpath)
    {
        return new ConfigurationContext(name, null, xpath, null, null, null);
    }

    @Test
    void firstMatchingContextWinsAndNoMatchGivesNull() throws Exception
    {
        Document letter = LoadDocument.load(new InputSource(new StringReader(LETTER)));
        // Order matters: poem does not match, since the letter has no lg element; letter matches;
        // and any would match every document but is never reached. With poem alone, the lookup
        // gives null.
        List<ConfigurationContext> contexts = List.of(context("poem", "//*:lg"),
                context("letter", "//*:div[@type='letter']"), context("any", "/*"));
        assertEquals("letter", ConfigurationContext.getContextForDocument(letter, contexts).getName());
        assertNull(ConfigurationContext.getContextForDocument(letter, contexts.subList(0, 1)));
    }

    @Test
    void contextsOfAConfigurationWithoutStyleSheets() throws Exception
    {
        // Keys follow the pattern configuration.contextsList and configuration.context.setting.
        // These JVM-wide properties are not removed afterwards.
        System.setProperty("nocss.contextsList", "letter");
        System.setProperty("nocss.letter.XPath", "//*:div[@type='letter']");
        System.setProperty("nocss.letter.css", "Lettre");
        List<ConfigurationContext> contexts = ConfigurationContext.buildConfigurationContextFromProperties(
                new Configuration("nocss", null), System.getProperties());
        assertEquals("letter", contexts.get(0).getName());
        // A css name is set, yet no CSS info is expected, since no css entry was put into this
        // Configuration.
        assertNull(contexts.get(0).getCssInfo());
    }
}
