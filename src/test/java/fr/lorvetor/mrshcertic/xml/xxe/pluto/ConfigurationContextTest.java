package fr.lorvetor.mrshcertic.xml.xxe.pluto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.xmlmind.xml.doc.Document;
import com.xmlmind.xml.load.LoadDocument;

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
        List<ConfigurationContext> contexts = List.of(context("poem", "//*:lg"),
                context("letter", "//*:div[@type='letter']"), context("any", "/*"));
        assertEquals("letter", ConfigurationContext.getContextForDocument(letter, contexts).getName());
        assertNull(ConfigurationContext.getContextForDocument(letter, contexts.subList(0, 1)));
    }
}
