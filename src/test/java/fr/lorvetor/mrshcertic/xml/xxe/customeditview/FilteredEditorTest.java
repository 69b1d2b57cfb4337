package fr.lorvetor.mrshcertic.xml.xxe.customeditview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xmlmind.util.FileUtil;
import com.xmlmind.xml.doc.Document;
import com.xmlmind.xml.load.LoadDocument;
import com.xmlmind.xml.name.Name;
import com.xmlmind.xmledit.styledview.StyledViewFactory;
import com.xmlmind.xmleditapp.config.Configuration;
import com.xmlmind.xmleditapp.kit.App;
import com.xmlmind.xmleditapp.kit.OpenedDocument;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

class FilteredEditorTest
{
    private static final String NS = "http://www.tei-c.org/ns/1.0";
    private static final String TEI = "<TEI xmlns='" + NS + "'><teiHeader><title>Lettres</title></teiHeader><text><body>"
            + "<p n='1'>De <persName type='author'>Jean</persName> à <persName type='recipient'>Paul</persName></p>"
            + "<p n='2'><persName type='author'>Marie</persName> <placeName>Caen</placeName></p>"
            + "</body></text></TEI>";
    /** Where the host's TEI configuration lives; FilteredEditor reads ../css/default_list_element.css from it. */
    private static final File CONFIG = new File("stubs/xxe/config/tei/tei.xxe");

    private static Document load() throws Exception
    {
        return LoadDocument.load(new InputSource(new StringReader(TEI)));
    }

    private static NameItem item(String ns, String local)
    {
        return new NameItem(Name.get(ns, local));
    }

    @Test
    void collectorListsNamesThenAttributesThenValues() throws Exception
    {
        ElementsCollector collector = new ElementsCollector();
        assertEquals("[TEI, body, p, persName, placeName, teiHeader, text, title]",
                collector.collect(load().getRootElement()).toString());
        assertEquals("{type=[author, recipient]}", collector.getAttrMap(item(NS, "persName")).toString());
        assertEquals("{n=[1, 2]}", collector.getAttrMap(item(NS, "p")).toString());
        assertTrue(collector.getAttrMap(item(NS, "placeName")).isEmpty());
    }

    /** Runs r on the event thread, then what it queued there. */
    private static void onEdt(Runnable r) throws Exception
    {
        SwingUtilities.invokeAndWait(r);
        SwingUtilities.invokeAndWait(() -> { });
    }

    private static String css(FilteredEditor fe) throws Exception
    {
        return FileUtil.loadString(new File(fe.editor.getStyleSheetInfo().url.toURI()));
    }

    @Test
    void filterCssForElementAttributeAndValue() throws Exception
    {
        App app = new App(null);
        Configuration config = new Configuration("TEI", CONFIG.toURI().toURL());
        Document doc = load();
        app.addOpenedDocument(new OpenedDocument(app)
        {
            {
                setDocument(doc, null, null, config);
            }
        });
        FilteredEditor[] fe = new FilteredEditor[1];
        onEdt(() -> fe[0] = new FilteredEditor(app));
        String defaultCss = FileUtil.loadString(new File(CONFIG.getParentFile().getParentFile(), "css/default_list_element.css"));

        onEdt(() -> fe[0].filterComboBox.setSelectedItem(item(NS, "persName")));
        String css = css(fe[0]);
        assertTrue(css.contains("TEI > *{color:white;line-height:0.5px;}persName{color:black;display: block;"), css);
        assertTrue(css.contains("persName:before{counter-increment: c;content: \"[persName n°\" counter(c)"), css);
        assertTrue(css.endsWith(defaultCss));

        onEdt(() -> fe[0].attrComboBox.setSelectedItem(item("", "type")));
        css = css(fe[0]);
        assertTrue(css.contains("}persName[type]{color:black;") && css.contains("content: \"[persName[type] n°\""), css);

        onEdt(() -> fe[0].attrValuesComboBox.setSelectedItem("author"));
        css = css(fe[0]);
        assertTrue(css.contains("}persName[type=\"author\"]{color:black;") && css.contains("content: \"[persName[type=author] n°\""), css);

        List<String> shown = new ArrayList<>();
        for (StyledViewFactory.Line line : fe[0].editor.getDocumentView().getLines())
        {
            if (!line.color.equals(java.awt.Color.white))
            {
                shown.add(line.text);
            }
        }
        assertEquals(List.of("TEI", "[persName[type=author] n°1]", "persName type=\"author\"", "Jean",
                "[persName[type=author] n°2]", "persName type=\"author\"", "Marie"), shown);
        onEdt(() -> { fe[0].dispose(); app.dispose(); });
    }
}
