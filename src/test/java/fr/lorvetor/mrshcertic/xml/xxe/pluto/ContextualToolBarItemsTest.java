/*
 * Checks that ContextualToolBarItems, once registered with initApp, shows the toolbar items of the
 * context that matches the document just opened. Two contexts are defined through properties, each
 * naming a toolbar spec. Opening a letter and then a poem should leave exactly the matching
 * buttons each time.
 */
package fr.lorvetor.mrshcertic.xml.xxe.pluto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.xmlmind.xmleditapp.config.Configuration;
import com.xmlmind.xmleditapp.config.CssInfo;
import com.xmlmind.xmleditapp.config.ToolBarInfo;
import com.xmlmind.xmleditapp.config.ToolBarInfo.ItemSpec;
import com.xmlmind.xmleditapp.config.ToolBarInfo.ToolBarSpec;
import com.xmlmind.xmleditapp.kit.App;
import com.xmlmind.xmleditapp.kit.OpenedDocument;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContextualToolBarItemsTest
{
    @TempDir
    Path dir;

    private String[] labels(ContextualToolBarItems items)
    {
        // Assumes every toolbar component is an AbstractButton and returns their texts in toolbar
        // order.
        return Arrays.stream(items.getToolBar().getComponents()).map(c -> ((AbstractButton) c).getText()).toArray(String[]::new);
    }

    private void open(App app, Configuration config, String xml) throws Exception
    {
        // A fresh temp file per call keeps the two documents apart within the same temporary
        // directory.
        Path file = Files.writeString(Files.createTempFile(dir, "doc", ".xml"), xml);
        OpenedDocument od = app.createOpenedDocument();
        od.newFromTemplate(file.toUri().toURL(), config, false);
        app.addOpenedDocument(od);
    }

    @Test
    void activeEditorChangedInstallsTheMatchedContextItems() throws Exception
    {
        System.setProperty("ctbi.contextsList", "letter,poem");
        System.setProperty("ctbi.letter.XPath", "//*:div[@type='letter']");
        // Each toolBar value must equal one of the ToolBarSpec names given to the configuration
        // below for the assertions to see its items.
        System.setProperty("ctbi.letter.toolBar", "letterBar");
        System.setProperty("ctbi.poem.XPath", "//*:lg");
        System.setProperty("ctbi.poem.toolBar", "poemBar");
        Configuration config = new Configuration("ctbi", null);
        config.put("css", new CssInfo());
        config.put("toolBar", new ToolBarInfo(new ToolBarSpec("letterBar", new ItemSpec("Signature", "sign", null)),
                new ToolBarSpec("poemBar", new ItemSpec("Strophe", "lg", null), new ItemSpec("Vers", "l", null))));
        App app = new App(new File(dir.toFile(), "prefs"));
        ContextualToolBarItems items = new ContextualToolBarItems();
        items.initApp(app, null);

        open(app, config, ConfigurationContextTest.LETTER);
        assertEquals(Arrays.asList("Signature"), Arrays.asList(labels(items)));
        open(app, config, "<TEI xmlns='http://www.tei-c.org/ns/1.0'><text><body><lg><l>Vers</l></lg></body></text></TEI>");
        // The poem buttons replace the letter's Signature button rather than being added after it.
        assertEquals(Arrays.asList("Strophe", "Vers"), Arrays.asList(labels(items)));
    }
}
