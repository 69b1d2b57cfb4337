/*
 * Runs indexAction of an App opened by XXEHost on a two-paragraph TEI document, with
 * AuthorityStubServer answering the authority requests. start moves user.home to a temporary
 * directory, writes a PluCo configuration with two index resources and a marker stylesheet, and
 * opens the document on the event thread; stop restores user.home. Each test selects text or an
 * element, then index chooses the first entry of an index and confirms, and the assertion reads
 * the serialized document. All tests edit the same document.
 */
package fr.lorvetor.mrshcertic.xml.xxe.pluco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xmlmind.util.SystemUtil;
import com.xmlmind.xml.doc.Element;
import com.xmlmind.xml.doc.Node;
import com.xmlmind.xml.doc.Text;
import com.xmlmind.xmledit.edit.MarkManager;
import com.xmlmind.xmledit.edit.TextLocation;
import com.xmlmind.xmleditapp.kit.App;
import com.xmlmind.xmleditapp.kit.AppAction;

import fr.lorvetor.mrshcertic.xml.pluco.PluCoPlugin;
import fr.lorvetor.mrshcertic.xml.pluco.gui.indexing.IndexingView;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.EntryNode;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.authorities.AuthorityStubServer;
import stubs.host.XXEHost;

/**
 * The index action of the XXE stand-in window on a TEI document, against the local authority
 * services: VIAF (index 0) and Opentheso (index 1).
 */
class IndexActionTest
{
    /**
     * The reference the first entry of index 0 is expected to carry, either in ref on a new
     * element or in corresp on an existing one.
     */
    private static final String BNF = "http://catalogue.bnf.fr/ark:/12148/cb11907966";
    private static App app;
    private static AuthorityStubServer stub;
    private static String home;

    @BeforeAll
    static void start() throws Exception
    {
        home = System.getProperty("user.home");
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        stub = AuthorityStubServer.start(0);
        stub.configureClients();
        Path dir = new File(SystemUtil.userPreferencesDir(), "addon").toPath();
        Files.createDirectories(dir);
        Files.copy(IndexActionTest.class.getResourceAsStream("/resources/opentheso_marker.xsl"), dir.resolve("marker.xsl"));
        // resources fixes the list order the tests use as indexes: viaf is 0 and th is 1. th.host
        // points at AuthorityStubServer's port, and th.xsl names the stylesheet copied just above.
        Files.writeString(dir.resolve("pluco.properties"), "resources=viaf,th\nviaf.resourceType=VIAF\nviaf.viafType=PERSON\n"
                + "th.resourceType=fr.lorvetor.mrshcertic.xml.pluco.model.indexing.opentheso.OpenthesoIndex\nth.xsl=marker.xsl\n"
                + "th.host=http://127.0.0.1:" + stub.getPort() + "/opentheso/\n");
        Path doc = Files.createTempFile("tei", ".xml");
        Files.writeString(doc, "<TEI xmlns=\"http://www.tei-c.org/ns/1.0\"><p>Victor Hugo vit un vase.</p><p><name>Hugo</name></p></TEI>");
        // The App and the document are opened on the event thread; a checked failure is rethrown
        // unchecked so that setup fails.
        SwingUtilities.invokeAndWait(() -> {
            try
            {
                app = XXEHost.open();
                app.getOpenDocumentService().openDocument(doc.toUri().toURL(), false, null);
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        });
    }

    @AfterAll
    static void stop() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            app.destroyPanes();
            app.dispose();
        });
        stub.stop();
        System.setProperty("user.home", home);
    }

    @Test
    void selectedTextIsWrappedInTheModesTag() throws Exception
    {
        selectText("Victor Hugo");
        assertTrue(action().isEnabled());
        index(0);
        // The selected words get a new name element with ref around them, and the rest of the text
        // stays outside it.
        assertTrue(xml().contains("<p><name ref=\"" + BNF + "\">Victor Hugo</name> vit un vase"), xml());
    }

    @Test
    void selectedElementIsSynchronised() throws Exception
    {
        // The second p holds the name element. With the p selected the action must be disabled.
        // With name itself selected it is enabled, and the reference goes into corresp on that
        // element with no new wrapper.
        Element name = (Element) ((Element) root().getChildren().get(1)).getFirstChild();
        SwingUtilities.invokeAndWait(() -> select(name.getParentElement()));
        assertFalse(action().isEnabled());
        SwingUtilities.invokeAndWait(() -> select(name));
        assertTrue(action().isEnabled());
        index(0);
        assertTrue(xml().contains("<p><name corresp=\"" + BNF + "\">Hugo</name></p>"), xml());
    }

    @Test
    void openthesoMarkerIsPastedAfterTheText() throws Exception
    {
        selectText("vase");
        index(1);
        String base = "http://127.0.0.1:" + stub.getPort() + "/opentheso/ark/";
        // The Opentheso entry must be pasted right after the selected word as three nested index
        // levels. Each level has one term carrying its ark reference and key, and the innermost
        // term is vase.
        assertTrue(xml().contains(" vit un vase<index indexName=\"PACTOLS(TH_1)\"><term ref=\"" + base + "100\" key=\"100\">objets"
                + "</term><index><term ref=\"" + base + "110\" key=\"110\">céramique</term><index><term ref=\"" + base
                + "111\" key=\"111\">vase</term></index></index></index>.</p>"), xml());
    }

    @Test
    void aSecondRunReplacesTheDialogsPanels() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            action().doIt();
            action().doIt();
            // After two runs the content pane must hold two components, so a second run replaces
            // the panels rather than adding to them; the dialog is then hidden.
            JDialog dialog = field(action(), "dialog");
            assertEquals(2, dialog.getContentPane().getComponentCount());
            dialog.setVisible(false);
        });
    }

    /** Runs the action, chooses the first entry found in the index at that position, then OK. */
    private static void index(int list) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            action().doIt();
            IndexingView gui = PluCoPlugin.getInstance().getIndexGui();
            JList<?> indexes = field(gui, "list");
            indexes.setSelectedIndex(list);
            // tocChanged is called directly with the resource at the same position, so the tree is
            // built before its first entry is chosen.
            gui.tocChanged((TocableResource) PluCoPlugin.getInstance().getIndexResources().get(list));
            JTree tree = field(gui, "documentTree");
            EntryNode root = (EntryNode) tree.getModel().getRoot();
            // Selecting the root and then its first child picks the first entry; the IndexOKButton
            // click applies it to the document.
            tree.setSelectionPath(new TreePath(new Object[] { root, root.child(0) }));
            IndexOKButton ok = field(gui, "selectionListener");
            ok.doClick();
        });
    }

    private static void selectText(String s) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            Text t = text(root(), s);
            int o = t.getText().indexOf(s);
            // The text range spans exactly the matched characters. The node selection is then
            // cleared, leaving only text selected.
            mm().setTextSelection(new TextLocation(t, o), new TextLocation(t, o + s.length()));
            mm().setSelection(null, null);
        });
    }

    private static Text text(Element e, String s)
    {
        for (Node n : e.getChildren())
        {
            // Depth-first search for the first Text containing s. Any other child is cast to
            // Element, so the tree may hold only texts and elements.
            Text t = n instanceof Text ? (((Text) n).getText().contains(s) ? (Text) n : null) : text((Element) n, s);
            if (t != null)
                return t;
        }
        return null;
    }

    /** Selects the element, the caret at the start of its text as a click would put it. */
    private static void select(Element e)
    {
        // When the element starts with a child element, as the second p starts with name, the
        // caret goes into that child's first text.
        Text t = (Text) (e.getFirstChild() instanceof Text ? e.getFirstChild() : ((Element) e.getFirstChild()).getFirstChild());
        mm().setTextSelection(new TextLocation(t, 0), new TextLocation(t, 0));
        mm().setSelection(e, null);
    }

    private static MarkManager mm()
    {
        return app.getActiveDocumentView().getMarkManager();
    }

    private static Element root()
    {
        return app.getActiveDocument().getRootElement();
    }

    private static String xml()
    {
        return app.getActiveDocument().toXML();
    }

    private static AppAction action()
    {
        return app.getAction("indexAction");
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name)
    {
        // Walks from the object's class up through its superclasses; a name found in none of them
        // ends in IllegalStateException.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            }
            catch (NoSuchFieldException e)
            {
                continue;
            }
            catch (IllegalAccessException e)
            {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException(name);
    }
}
