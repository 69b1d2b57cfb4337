package fr.lorvetor.mrshcertic.xml.xxe.pluco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xmlmind.xml.doc.Element;
import com.xmlmind.xml.doc.Node;
import com.xmlmind.xml.doc.Text;
import com.xmlmind.xmledit.cmd.RecordableCommand;
import com.xmlmind.xmledit.edit.Commands;
import com.xmlmind.xmleditapp.kit.App;

import fr.lorvetor.mrshcertic.xml.db.BaseXTestServer;
import fr.lorvetor.mrshcertic.xml.pluco.PluCoPlugin;
import fr.lorvetor.mrshcertic.xml.pluco.gui.ListItem;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.AbstractTocableXMLDocument;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.EntriesModelAdapter;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.EntryNode;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.host.XXEHost;

/**
 * The PluCo pane in the XXE stand-in, against the test BaseX: one session, step by step.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlucoPaneTest
{
    private static App app;
    private static Object view;
    /** When set, a daemon answers every option pane with its first button. */
    private static volatile boolean answer = true;
    private static volatile boolean done;
    /** The messages of the option panes answered so far. */
    private static final List<String> messages = new CopyOnWriteArrayList<>();
    private static String home;

    @BeforeAll
    static void start() throws Exception
    {
        home = System.getProperty("user.home");
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        String rest = BaseXTestServer.start();
        BaseXTestServer.load();
        Files.writeString(XXEHost.writeProperties(rest, 0, "KEY-ALICE").toPath(),
                "doc1.onDelete=restQuery\ndoc1.onDelete.parameters=insert node <deleted/> into /*\n",
                StandardOpenOption.APPEND);
        Thread t = new Thread(PlucoPaneTest::answerDialogs);
        t.setDaemon(true);
        t.start();
        SwingUtilities.invokeAndWait(() -> {
            try
            {
                app = XXEHost.open();
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException(e);
            }
        });
        view = field(PluCoPlugin.getInstance(), "gui");
    }

    @AfterAll
    static void stop() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            app.destroyPanes();
            app.dispose();
        });
        done = true;
        System.setProperty("user.home", home);
    }

    @Test
    @Order(1)
    void paneListsTheResources() throws Exception
    {
        JList<ListItem> list = field(view, "list");
        assertEquals("Document 1", list.getModel().getElementAt(1).toString());
    }

    @Test
    @Order(2)
    void selectingADocumentShowsItsTableOfContents() throws Exception
    {
        selectDocument();
        EntryNode root = (EntryNode) tree().getModel().getRoot();
        assertEquals("d1", root.child(0).getID());
        assertEquals("d1.1", root.child(0).child(0).getID());
        assertEquals("d2", root.child(1).getID());
    }

    @Test
    @Order(3)
    void selectingAnEntryOpensItLocked() throws Exception
    {
        selectEntry("d2");
        assertTrue(lockOf("d2").contains("lock=\"alice\""));
    }

    @Test
    @Order(4)
    void savingChangesTheServerCopy() throws Exception
    {
        text(app.getActiveDocument().getRootElement(), "Chapter two").setText("Chapter 2");
        click("saveButton");
        waitFor(() -> server().contains("<head>Chapter 2</head>"));
    }

    @Test
    @Order(5)
    void insertAndDeleteReachTheServer() throws Exception
    {
        int divs = count(server(), "<div ");
        click("addEntryButton");
        waitFor(() -> count(server(), "<div ") == divs + 1);
        Matcher m = Pattern.compile("xml:id=\"([^\"]+)\"[^>]*><head>Nouveau").matcher(server());
        assertTrue(m.find());
        selectEntry(m.group(1));
        click("deleteButton");
        // onDelete runs the configured restQuery command, which marks the document
        waitFor(() -> count(server(), "<div ") == divs && server().contains("<deleted/>"));
    }

    @Test
    @Order(6)
    void restQueryCommandReturnsTheResult() throws Exception
    {
        RecordableCommand c = (RecordableCommand) Commands.getCommand("restQuery");
        assertTrue(c.prepare(app.getActiveDocumentView(), "", 0, 0));
        assertEquals("3", c.execute(app.getActiveDocumentView(), "count(//*:div)", 0, 0).toString().trim());
    }

    @Test
    @Order(6)
    void restQueryCommandIsRefusedOnceNoDocumentIsSelected() throws Exception
    {
        RecordableCommand c = (RecordableCommand) Commands.getCommand("restQuery");
        PluCoPlugin p = PluCoPlugin.getInstance();
        AbstractTocableXMLDocument selected = p.getCurrentDocument();
        assertTrue(c.prepare(app.getActiveDocumentView(), "", 0, 0));
        p.documentSelectionChanged(null);
        assertFalse(c.prepare(app.getActiveDocumentView(), "", 0, 0));
        p.documentSelectionChanged(selected);
    }

    @Test
    @Order(7)
    void lockIsRenewedThenReleasedWhenTheCountdownEnds() throws Exception
    {
        RecordableCommand c = (RecordableCommand) Commands.getCommand("restQuery");
        c.prepare(null, "", 0, 0);
        c.execute(null,
                "replace value of node doc('corpus/users_permissions.xml')//locks/@duration with 12000", 0, 0);
        // a new configuration load builds new resource objects, which read the new duration
        SwingUtilities.invokeAndWait(() -> PluCoPlugin.getInstance().loadConfigurationProperties(PluCoPlugin.pluginPath + "pluco.properties"));
        selectDocument();
        selectEntry("d2");
        String first = lockOf("d2");
        // the dialog shows 10 s before the end; its first option renews the lock
        waitFor(() -> !lockOf("d2").equals(first) && lockOf("d2").contains("lock="));
        answer = false;
        waitFor(() -> !lockOf("d2").contains("lock="));
        answer = true;
    }

    @Test
    @Order(8)
    void aReadOnlyUserReadsEntriesWithoutLocking() throws Exception
    {
        reload("KEY-NOBODY");
        selectEntry("d1.1");
        selectEntry("d2");
        assertFalse(server().contains("lock="));
        assertFalse(((AbstractButton) field(view, "saveButton")).isEnabled()
                || ((AbstractButton) field(view, "deleteButton")).isEnabled());
    }

    @Test
    @Order(9)
    void aRefusedEntryWhoseFormerEntryIsRefusedTooLeavesNoSelection() throws Exception
    {
        reload("KEY-ALICE");
        selectEntry("d1.1");
        // Bob locks the chapter of Alice's section
        RecordableCommand c = (RecordableCommand) Commands.getCommand("restQuery");
        c.prepare(null, "", 0, 0);
        c.execute(null, "insert node (attribute lock {'bob'}, attribute time {current-dateTime()"
                + " + xs:dayTimeDuration('PT1H')}) into //*:div[@xml:id='d1']", 0, 0);
        SwingUtilities.invokeLater(() -> tree().setSelectionPath(tree().getSelectionPath().getParentPath()));
        waitFor(() -> messages.stream().anyMatch(m -> m.contains("Bob Durand")) && tree().getSelectionCount() == 0);
        Thread.sleep(1000);
        assertEquals(1, messages.stream().filter(m -> m.contains("Bob Durand")).count());
    }

    private static void reload(String key) throws Exception
    {
        XXEHost.writeProperties(BaseXTestServer.restRoot(), 0, key);
        SwingUtilities.invokeAndWait(() -> PluCoPlugin.getInstance().loadConfigurationProperties(PluCoPlugin.pluginPath + "pluco.properties"));
        selectDocument();
    }

    private static void selectDocument() throws Exception
    {
        JList<ListItem> list = field(view, "list");
        JTree before = tree();
        SwingUtilities.invokeAndWait(() -> {
            list.clearSelection();
            list.setValueIsAdjusting(true);
            list.setSelectedIndex(1);
            list.setValueIsAdjusting(false);
        });
        waitFor(() -> tree() != before && ((SwingWorker<?, ?>) field(view, "worker")).isDone());
    }

    private static void selectEntry(String id) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            JTree t = tree();
            EntriesModelAdapter m = (EntriesModelAdapter) t.getModel();
            t.setSelectionPath(new TreePath(m.getPathToRoot(m.findByID(id))));
        });
        waitFor(() -> app.getActiveOpenedDocument() instanceof RemoteOpenedDocumentFragment
                && app.getActiveDocument().toXML().contains("xml:id=\"" + id + "\""));
    }

    private static JTree tree()
    {
        return field(view, "documentTree");
    }

    private static void click(String button) throws Exception
    {
        AbstractButton b = field(view, button);
        SwingUtilities.invokeLater(b::doClick);
    }

    private static Text text(Element e, String content)
    {
        for (Node n : e.getChildren())
        {
            Text t = n instanceof Text ? (((Text) n).getText().equals(content) ? (Text) n : null) : text((Element) n, content);
            if (t != null)
                return t;
        }
        return null;
    }

    private static String server()
    {
        try
        {
            return BaseXTestServer.get(BaseXTestServer.DB + "/doc1.xml");
        } catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The start tag of the div with that id on the server. */
    private static String lockOf(String id)
    {
        Matcher m = Pattern.compile("<div[^>]*xml:id=\"" + Pattern.quote(id) + "\"[^>]*>").matcher(server());
        return m.find() ? m.group() : "";
    }

    private static int count(String s, String part)
    {
        return s.split(Pattern.quote(part), -1).length - 1;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean())
        {
            assertFalse(System.currentTimeMillis() > end, "timed out");
            Thread.sleep(200);
        }
    }

    private static void answerDialogs()
    {
        while (!done)
        {
            try
            {
                Thread.sleep(300);
                if (!answer)
                    continue;
                SwingUtilities.invokeAndWait(() -> {
                    for (Window w : Window.getWindows())
                    {
                        JOptionPane p = w instanceof JDialog && w.isShowing() ? first(w, JOptionPane.class) : null;
                        JButton b = p == null ? null : first(p, JButton.class);
                        if (b != null)
                        {
                            messages.add(String.valueOf(p.getMessage()));
                            b.doClick();
                        }
                    }
                });
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /** The first component of that type (a button: with a text) in c. */
    private static <T> T first(Component c, Class<T> type)
    {
        if (type.isInstance(c) && !(c instanceof JButton && ((JButton) c).getText().isEmpty()))
            return type.cast(c);
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
            {
                T t = first(child, type);
                if (t != null)
                    return t;
            }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name)
    {
        try
        {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
