/*
 * Exercises the filtering view of a TEI document. ElementsCollector must list element names,
 * attributes and values. FilteredEditor must write CSS for the element, attribute and value chosen
 * in its combo boxes, and the styled view must then draw only the matching lines in black.
 * Printing is checked through a fake print service that draws each page on an image. UI work goes
 * through onEdt, which also runs what that work queued, so the stylesheet and the view can be read
 * right after. Each editor test gives FilteredEditor an App that already holds an opened document
 * with the TEI configuration.
 */
package fr.lorvetor.mrshcertic.xml.xxe.customeditview;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xmlmind.util.FileUtil;
import com.xmlmind.xml.doc.Document;
import com.xmlmind.xml.load.LoadDocument;
import com.xmlmind.xml.name.Name;
import com.xmlmind.xmledit.styledview.StyledViewFactory;
import com.xmlmind.xmleditapp.config.Configuration;
import com.xmlmind.xmleditapp.kit.App;
import com.xmlmind.xmleditapp.kit.OpenedDocument;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

class FilteredEditorTest
{
    private static final String NS = "http://www.tei-c.org/ns/1.0";
    /**
     * Two author persNames, one recipient persName and one placeName give the collector known
     * names, attributes and values. They also give the filter exactly two author matches.
     */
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

    /**
     * Element names use the TEI namespace and attribute names the empty one, as in item("",
     * "type").
     */
    private static NameItem item(String ns, String local)
    {
        return new NameItem(Name.get(ns, local));
    }

    @Test
    void collectorListsNamesThenAttributesThenValues() throws Exception
    {
        ElementsCollector collector = new ElementsCollector();
        // Each name is listed once, by local name in plain character order, so the uppercase TEI
        // comes first.
        assertEquals("[TEI, body, p, persName, placeName, teiHeader, text, title]",
                collector.collect(load().getRootElement()).toString());
        // Values are gathered over all occurrences of an element with duplicates removed, so the
        // two author persNames give author once.
        assertEquals("{type=[author, recipient]}", collector.getAttrMap(item(NS, "persName")).toString());
        assertEquals("{n=[1, 2]}", collector.getAttrMap(item(NS, "p")).toString());
        assertTrue(collector.getAttrMap(item(NS, "placeName")).isEmpty());
    }

    /** Runs r on the event thread, then what it queued there. */
    private static void onEdt(Runnable r) throws Exception
    {
        SwingUtilities.invokeAndWait(r);
        // The event queue is first in, first out, so this empty task runs only after the events
        // that r queued.
        SwingUtilities.invokeAndWait(() -> { });
    }

    private static String css(FilteredEditor fe) throws Exception
    {
        // Reads the stylesheet file the editor uses at the moment, so each call sees the CSS
        // written for the latest choice.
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
                // The instance initializer sets the document and the TEI configuration before the
                // opened document is added to the app.
                setDocument(doc, null, null, config);
            }
        });
        // A one-slot array lets the lambda that runs on the event thread hand the editor back.
        FilteredEditor[] fe = new FilteredEditor[1];
        onEdt(() -> fe[0] = new FilteredEditor(app));
        // The written CSS must end with this default list stylesheet, found two folders above the
        // configuration file.
        String defaultCss = FileUtil.loadString(new File(CONFIG.getParentFile().getParentFile(), "css/default_list_element.css"));

        onEdt(() -> fe[0].filterComboBox.setSelectedItem(item(NS, "persName")));
        String css = css(fe[0]);
        // Choosing an element makes the root's children white and tiny and the element black and
        // block. Each matching element gets a counted label such as [persName n°1].
        assertTrue(css.contains("TEI > *{color:white;line-height:0.5px;}persName{color:black;display: block;"), css);
        assertTrue(css.contains("persName:before{counter-increment: c;content: \"[persName n°\" counter(c)"), css);
        assertTrue(css.endsWith(defaultCss));

        onEdt(() -> fe[0].attrComboBox.setSelectedItem(item("", "type")));
        css = css(fe[0]);
        // An attribute narrows the selector to elements that carry it, and the label shows the
        // selector.
        assertTrue(css.contains("}persName[type]{color:black;") && css.contains("content: \"[persName[type] n°\""), css);

        onEdt(() -> fe[0].attrValuesComboBox.setSelectedItem("author"));
        css = css(fe[0]);
        // A value is tested exactly in the selector, but the label writes it without quotes.
        assertTrue(css.contains("}persName[type=\"author\"]{color:black;") && css.contains("content: \"[persName[type=author] n°\""), css);

        List<String> shown = new ArrayList<>();
        // Lines drawn in any color but white are the ones the filter shows. Here that is the root,
        // then for each author persName its counter label, its tag line and its text. The
        // recipient and the other elements stay white.
        for (StyledViewFactory.Line line : fe[0].editor.getDocumentView().getLines())
        {
            if (!line.color.equals(java.awt.Color.white))
            {
                shown.add(line.text);
            }
        }
        assertEquals(List.of("TEI", "[persName[type=author] n°1]", "persName type=\"author\"", "Jean",
                "[persName[type=author] n°2]", "persName type=\"author\"", "Marie"), shown);

        // the first name in the list filters as the others do
        onEdt(() -> fe[0].filterComboBox.setSelectedIndex(0));
        css = css(fe[0]);
        assertTrue(css.contains("}TEI{color:black;") && css.contains("content: \"[TEI n°\""), css);
        onEdt(() -> { fe[0].dispose(); app.dispose(); });
    }

    /** Pages printed by the print service "images", each on an image. */
    private static final List<BufferedImage> printed = new ArrayList<>();
    /**
     * Page format that the job got for page 0 and used for every page it drew.
     */
    private static PageFormat printedFormat;

    private static Object none(Class<?> type)
    {
        // Default answer for proxy methods that the fakes do not handle: false for boolean, 0 for
        // int, null for any other type.
        return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : null;
    }

    /**
     * Registers the print service "images", which prints the pages it is given on images, and
     * approves the next print dialog as a user would.
     */
    private static void printOnImages()
    {
        // The job asks the Pageable for page after page, drawing each on a white image the size of
        // page 0's format, until a page answers NO_SUCH_PAGE. That last page is not kept.
        DocPrintJob job = (DocPrintJob) Proxy.newProxyInstance(FilteredEditorTest.class.getClassLoader(), new Class<?>[] { DocPrintJob.class }, (p, m, args) -> {
            if (m.getName().equals("print"))
            {
                Pageable book = (Pageable) ((Doc) args[0]).getPrintData();
                printedFormat = book.getPageFormat(0);
                for (int i = 0; ; i++)
                {
                    BufferedImage page = new BufferedImage((int) printedFormat.getWidth(), (int) printedFormat.getHeight(), BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = page.createGraphics();
                    g.setColor(Color.white);
                    g.fillRect(0, 0, page.getWidth(), page.getHeight());
                    if (book.getPrintable(i).print(g, printedFormat, i) == Printable.NO_SUCH_PAGE)
                    {
                        return null;
                    }
                    printed.add(page);
                }
            }
            // Any job method other than print gets the default answer.
            return none(m.getReturnType());
        });
        // The registered service takes every flavor, reports PAGEABLE as supported and always
        // hands out the same job under the name images. equals is by identity and hashCode is
        // fixed, so one proxy equals only itself.
        PrintServiceLookup.registerService((PrintService) Proxy.newProxyInstance(FilteredEditorTest.class.getClassLoader(), new Class<?>[] { PrintService.class }, (p, m, args) -> {
            switch (m.getName())
            {
                case "getName": return "images";
                case "createPrintJob": return job;
                case "isDocFlavorSupported": return true;
                case "getSupportedDocFlavors": return new DocFlavor[] { DocFlavor.SERVICE_FORMATTED.PAGEABLE };
                case "getAttributes": return new HashPrintServiceAttributeSet();
                case "getSupportedAttributeCategories": return new Class<?>[0];
                case "equals": return p == args[0];
                case "hashCode": return 1;
                default: return none(m.getReturnType());
            }
        }));
        // Checks every 100 ms for a showing dialog with a default button, clicks that button on
        // the event thread, then stops. An interrupt also ends the loop. As a daemon, the thread
        // does not keep the JVM alive if no dialog ever shows.
        Thread approve = new Thread(() -> {
            while (true)
            {
                for (Window w : Window.getWindows())
                {
                    if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getRootPane().getDefaultButton() != null)
                    {
                        SwingUtilities.invokeLater(((JDialog) w).getRootPane().getDefaultButton()::doClick);
                        return;
                    }
                }
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        });
        approve.setDaemon(true);
        approve.start();
    }

    @Test
    void printedFooterEndsWithThePageNumber() throws Exception
    {
        App app = new App(null);
        Document doc = LoadDocument.load(new InputSource(new StringReader(
                "<TEI xmlns='" + NS + "'><text><body>" + "<p>Paragraphe</p>".repeat(40) + "</body></text></TEI>")));
        app.addOpenedDocument(new OpenedDocument(app)
        {
            {
                setDocument(doc, null, null, new Configuration("TEI", CONFIG.toURI().toURL()));
            }
        });
        FilteredEditor[] fe = new FilteredEditor[1];
        onEdt(() -> fe[0] = new FilteredEditor(app));
        printOnImages();
        // printOnImages has already run, so the service and the watcher are in place when the
        // print dialog shows.
        onEdt(() -> fe[0].printButton.doClick());
        onEdt(() -> { fe[0].dispose(); app.dispose(); });

        // the default footer, below its rule: the short label on the left, the same on every page,
        // and the page number (%P) on the right
        assertTrue(printed.size() > 1, printed.size() + " pages");
        // The checks read two 40 by 16 px strips at the bottom of the printable area, one at its
        // left edge and one ending at its right edge. For example, with an imageable x of 72 and a
        // width of 468, right is 72 + 468 − 40 = 500.
        int left = (int) printedFormat.getImageableX(), right = left + (int) printedFormat.getImageableWidth() - 40;
        int bottom = (int) (printedFormat.getImageableY() + printedFormat.getImageableHeight()) - 16;
        // Pages 1 and 2 are enough: the left strip must be identical on both, and the right strip
        // must differ.
        assertArrayEquals(printed.get(0).getRGB(left, bottom, 40, 16, null, 0, 40), printed.get(1).getRGB(left, bottom, 40, 16, null, 0, 40));
        assertFalse(Arrays.equals(printed.get(0).getRGB(right, bottom, 40, 16, null, 0, 40), printed.get(1).getRGB(right, bottom, 40, 16, null, 0, 40)));
    }
}
