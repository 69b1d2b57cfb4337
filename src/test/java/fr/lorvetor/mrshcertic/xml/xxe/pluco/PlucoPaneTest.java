/*
 * Runs one ordered session of the PluCo pane against the BaseX test server. The @Order values fix
 * the sequence, and each step starts from what earlier steps left on the server and in the pane.
 * start redirects user.home, starts and loads the server, and writes the plugin properties for an
 * edition key with an onDelete hook. It then starts a daemon that answers option panes and opens
 * the App. The steps reach the pane's private fields by reflection, start actions on the event
 * thread, and poll the server copy of doc1.xml until the expected change shows.
 */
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
import fr.lorvetor.mrshcertic.xml.pluco.gui.PluCoView;
import fr.lorvetor.mrshcertic.xml.pluco.gui.indexing.IndexingView;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.AbstractTocableXMLDocument;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.EntriesModelAdapter;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.EntryNode;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.scene.web.WebView;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.function.Executable;

import stubs.host.XXEHost;

/**
 * The PluCo pane in the XXE stand-in, against the test BaseX: one session, step by step.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlucoPaneTest
{
    private static App app;
    /**
     * The plugin's private gui object, read once in start; the helpers read list, documentTree,
     * worker and the buttons from it.
     */
    private static Object view;
    /** When set, a daemon answers every option pane with its first button. */
    private static volatile boolean answer = true;
    /**
     * Set in stop to end the answerDialogs loop; it is volatile so the daemon thread sees the
     * change.
     */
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
        // writeProperties returns the properties file. The appended lines make deleting an entry
        // of doc1 run restQuery with an XQuery update that inserts a deleted element into the
        // root, which step 5 waits for.
        Files.writeString(XXEHost.writeProperties(rest, 0, "KEY-ALICE").toPath(),
                "doc1.onDelete=restQuery\ndoc1.onDelete.parameters=insert node <deleted/> into /*\n",
                StandardOpenOption.APPEND);
        Thread t = new Thread(PlucoPaneTest::answerDialogs);
        // As a daemon, the answering thread does not keep the JVM alive; it starts before the App
        // opens.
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
        // The tree mirrors the server's div ids: d1 with child d1.1, then d2.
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
        // Opening the entry must write a lock attribute naming the edition key's user onto that
        // div on the server.
        assertTrue(lockOf("d2").contains("lock=\"alice\""));
    }

    @Test
    @Order(4)
    void savingChangesTheServerCopy() throws Exception
    {
        // The edit goes into the open entry's text node; the click on saveButton is what must
        // bring it to the server copy.
        text(app.getActiveDocument().getRootElement(), "Chapter two").setText("Chapter 2");
        click("saveButton");
        waitFor(() -> server().contains("<head>Chapter 2</head>"));
    }

    @Test
    @Order(5)
    void insertAndDeleteReachTheServer() throws Exception
    {
        // Adding an entry must raise the div count by one. Its id is then found from the head text
        // starting with Nouveau, so that entry can be selected and deleted.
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
        // After step 5 the server document holds three div elements again. The XQuery is passed to
        // execute, and its result is compared as trimmed text.
        assertEquals("3", c.execute(app.getActiveDocumentView(), "count(//*:div)", 0, 0).toString().trim());
    }

    /**
     * Shares order 6 with the previous test, so their relative order is not fixed. It hands the
     * saved document back at the end so that later steps keep it selected.
     */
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
        // prepare is called with a null view and its result is left unchecked; the update stores
        // 12000 as the lock duration in users_permissions.xml.
        c.execute(null,
                "replace value of node doc('corpus/users_permissions.xml')//locks/@duration with 12000", 0, 0);
        // a new configuration load builds new resource objects, which read the new duration
        SwingUtilities.invokeAndWait(() -> PluCoPlugin.getInstance().loadConfigurationProperties(PluCoPlugin.pluginPath + "pluco.properties"));
        selectDocument();
        selectEntry("d2");
        String first = lockOf("d2");
        // the dialog shows 10 s before the end; its first option renews the lock
        waitFor(() -> !lockOf("d2").equals(first) && lockOf("d2").contains("lock="));
        // With answer false, the dialog stays unanswered, the countdown ends and the lock must
        // disappear; answer is set back for later steps.
        answer = false;
        waitFor(() -> !lockOf("d2").contains("lock="));
        answer = true;
    }

    @Test
    @Order(8)
    void aReadOnlyUserReadsEntriesWithoutLocking() throws Exception
    {
        // With the read-only key, opening two entries must leave no lock, and both save and delete
        // must stay disabled.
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
        // Locks d1 directly on the server for another user, for one hour from now, while d1.1
        // stays open with the edition key.
        c.execute(null, "insert node (attribute lock {'bob'}, attribute time {current-dateTime()"
                + " + xs:dayTimeDuration('PT1H')}) into //*:div[@xml:id='d1']", 0, 0);
        // invokeLater lets this thread keep polling while the event thread moves the selection to
        // d1, whose lock is refused.
        SwingUtilities.invokeLater(() -> tree().setSelectionPath(tree().getSelectionPath().getParentPath()));
        // The refusal message must name the locking user, and the tree must end with no selection,
        // since the former entry is refused too.
        waitFor(() -> messages.stream().anyMatch(m -> m.contains("Bob Durand")) && tree().getSelectionCount() == 0);
        // The extra second lets a repeated refusal appear; exactly one answered message may name
        // the locking user.
        Thread.sleep(1000);
        assertEquals(1, messages.stream().filter(m -> m.contains("Bob Durand")).count());
    }

    /**
     * Rewrites the properties for the key and reloads the configuration from pluginPath on the
     * event thread. It then selects the document again and waits for its tree.
     */
    private static void reload(String key) throws Exception
    {
        XXEHost.writeProperties(BaseXTestServer.restRoot(), 0, key);
        SwingUtilities.invokeAndWait(() -> PluCoPlugin.getInstance().loadConfigurationProperties(PluCoPlugin.pluginPath + "pluco.properties"));
        selectDocument();
    }

    /**
     * Mimics a mouse selection of item 1. The list is cleared first, so setting index 1 counts as
     * a change even when it was already selected; the index is then set while adjusting and
     * released. The wait ends when the view holds a new tree and its worker is done.
     */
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
            // The entry's full path from the root is selected. The wait ends once the active
            // document is a RemoteOpenedDocumentFragment whose XML holds that id.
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
        // Queued without waiting, so the caller can poll the server while the event thread runs
        // the action.
        SwingUtilities.invokeLater(b::doClick);
    }

    private static Text text(Element e, String content)
    {
        for (Node n : e.getChildren())
        {
            // Depth-first search for the first Text whose whole content equals content; other
            // children are cast to Element.
            Text t = n instanceof Text ? (((Text) n).getText().equals(content) ? (Text) n : null) : text((Element) n, content);
            if (t != null)
                return t;
        }
        return null;
    }

    private static String server()
    {
        // Any failure becomes unchecked, so the call fits inside BooleanSupplier lambdas.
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
        // Returns the whole start tag, or an empty string when no div has that id, so callers can
        // check for lock and compare successive values.
        Matcher m = Pattern.compile("<div[^>]*xml:id=\"" + Pattern.quote(id) + "\"[^>]*>").matcher(server());
        return m.find() ? m.group() : "";
    }

    private static int count(String s, String part)
    {
        // With limit -1, trailing empty pieces are kept, so the number of pieces minus one counts
        // the occurrences: "a<div b<div " gives three pieces, so 2.
        return s.split(Pattern.quote(part), -1).length - 1;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Polls every 200 ms and fails with timed out after 40 s.
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean())
        {
            assertFalse(System.currentTimeMillis() > end, "timed out");
            Thread.sleep(200);
        }
    }

    /**
     * Every 300 ms, unless answer is false, scans the windows on the event thread for a showing
     * JDialog holding a JOptionPane. It records that pane's message and clicks its first labelled
     * button. Exceptions are printed, and the loop goes on until done is set.
     */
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
        // Buttons with empty text are skipped, so the click goes to the first labelled one; c
        // itself is tested before its children, depth first.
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

    /** A field of o's class or of a superclass (PluCoView's for the index view). */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name)
    {
        // The loop has no end condition: it returns the field, or throws once a class with no
        // superclass lacks it.
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e)
            {
                if (c.getSuperclass() == null)
                    throw new IllegalStateException(e);
            } catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException(e);
            }
    }

    @Test
    @Order(20)
    void aDocumentChosenWithTheArrowKeysLoadsItsTableOfContentsAndADragLoadsItOnce() throws Exception
    {
        JList<ListItem> list = field(view, "list");
        JTree before = tree();
        // the arrow keys change the selection in one event, not adjusting
        SwingUtilities.invokeAndWait(() -> {
            list.clearSelection();
            list.setSelectedIndex(1);
        });
        waitFor(() -> tree() != before && ((SwingWorker<?, ?>) field(view, "worker")).isDone());
        // a mouse drag adjusts the selection until the button is released
        Object worker = field(view, "worker");
        Object[] whileDragging = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            list.clearSelection();
            list.setValueIsAdjusting(true);
            list.setSelectedIndex(1);
            whileDragging[0] = field(view, "worker");
            list.setValueIsAdjusting(false);
        });
        // While the selection is adjusting, the worker must stay the one from the previous load;
        // releasing must start a new one, which is awaited below.
        assertEquals(worker, whileDragging[0]);
        waitFor(() -> field(view, "worker") != worker && ((SwingWorker<?, ?>) field(view, "worker")).isDone());
    }

    @Test
    @Order(21)
    void theTableOfContentsIsShownOnTheEventThread() throws Throwable
    {
        assertEquals(Set.of(), repaintedOffTheEventThread(PlucoPaneTest::selectDocument));
    }

    @Test
    @Order(22)
    void theIndexViewSearchesTheSelectedIndexOnTheEventThread() throws Throwable
    {
        // PUTs a pddn database holding the persons index and a copy of the permissions document.
        // It then appends the pers resource, a remote persons index on that database, for the
        // index view to search.
        BaseXTestServer.send("PUT", "pddn", null);
        BaseXTestServer.send("PUT", "pddn/persons.xml", PlucoPaneTest.class.getResourceAsStream("/pddn/persons.xml").readAllBytes());
        BaseXTestServer.send("PUT", "pddn/users_permissions.xml",
                PlucoPaneTest.class.getResourceAsStream("/basex/corpus/users_permissions.xml").readAllBytes());
        Files.writeString(XXEHost.writeProperties(BaseXTestServer.restRoot(), 0, "KEY-ALICE").toPath(),
                "resources=doc1,pers\npers.label=Personnes PDDN\npers.resourceType=REMOTE_XML_PDDN_PERSONS_INDEX\npers.host="
                        + BaseXTestServer.restRoot() + "\npers.dbName=pddn\npers.login=" + BaseXTestServer.LOGIN
                        + "\npers.password=" + BaseXTestServer.PASSWORD + "\npers.editionKey=KEY-ALICE\n",
                StandardOpenOption.APPEND);
        SwingUtilities.invokeAndWait(() -> PluCoPlugin.getInstance().loadConfigurationProperties(PluCoPlugin.pluginPath + "pluco.properties"));
        IndexingView index = PluCoPlugin.getInstance().getIndexGui();
        JButton search = field(index, "searchButton");
        // Selecting index 0 and clicking search must build a new documentTree; the wait also needs
        // the search button to be visible.
        assertEquals(Set.of(), repaintedOffTheEventThread(() -> {
            JTree before = field(index, "documentTree");
            SwingUtilities.invokeAndWait(() -> {
                ((JList<?>) field(index, "list")).setSelectedIndex(0);
                search.doClick();
            });
            waitFor(() -> field(index, "documentTree") != before && search.isVisible());
        }));
        // a table of contents requester reads the index selected in the list
        Class<?> requester = Class.forName(PluCoView.class.getName() + "$TocRequester");
        // The constructor takes two PluCoView arguments, and the index view is given for both.
        // updateTOC must return the resource at index 0, the one selected in the list.
        Constructor<?> c = requester.getDeclaredConstructor(PluCoView.class, PluCoView.class);
        Method update = IndexingView.class.getDeclaredMethod("updateTOC", requester);
        update.setAccessible(true);
        assertEquals(PluCoPlugin.getInstance().getIndexResources().get(0), update.invoke(index, c.newInstance(index, index)));
    }

    @Test
    @Order(23)
    void aRecordOpenedAgainIsLoadedWhileTheBrowserShows() throws Exception
    {
        IndexingView index = PluCoPlugin.getInstance().getIndexGui();
        // A first record shows the browser dialog, which is then hidden; the second record must
        // load into the same dialog and show it again.
        JDialog browser = field(index, "browser");
        Method show = IndexingView.class.getDeclaredMethod("showAuthorityEntryURLJFX", URL.class);
        show.setAccessible(true);
        show.invoke(index, Files.writeString(Files.createTempFile("record", ".html"), "Victor Hugo").toUri().toURL());
        waitFor(browser::isShowing);
        SwingUtilities.invokeAndWait(() -> browser.setVisible(false));
        Path second = Files.writeString(Files.createTempFile("record", ".html"), "Adèle Hugo");
        show.invoke(index, second.toUri().toURL());
        WebView web = field(browser, "webView");
        try
        {
            waitFor(() -> {
                CompletableFuture<String> location = new CompletableFuture<>();
                Platform.runLater(() -> location.complete(web.getEngine().getLocation()));
                try
                {
                    // The location is read on the FX thread and must end with the second file's
                    // name while the dialog shows; a timeout or an error counts as not yet.
                    return browser.isShowing() && location.get(1, TimeUnit.SECONDS).endsWith(second.getFileName().toString());
                } catch (Exception e)
                {
                    return false;
                }
            });
        } finally
        {
            // Hidden even when the wait fails, so the dialog does not stay open.
            SwingUtilities.invokeAndWait(() -> browser.setVisible(false));
        }
    }

    @Test
    @Order(24)
    void thePluginToolBarHoldsNoMissingComponent()
    {
        assertFalse(PluCoPlugin.getInstance().getToolBar().contains(null));
    }

    /** The classes of the components that the steps repainted off the event thread. */
    private static Set<String> repaintedOffTheEventThread(Executable steps) throws Throwable
    {
        // The collecting manager is installed only while the steps run, and the previous one is
        // restored in finally. addDirtyRegion records the class of each component marked dirty off
        // the event thread before passing the call on.
        Set<String> off = ConcurrentHashMap.newKeySet();
        RepaintManager manager = RepaintManager.currentManager((Component) null);
        RepaintManager.setCurrentManager(new RepaintManager()
        {
            @Override
            public void addDirtyRegion(JComponent c, int x, int y, int w, int h)
            {
                if (!SwingUtilities.isEventDispatchThread())
                    off.add(c.getClass().getName());
                super.addDirtyRegion(c, x, y, w, h);
            }
        });
        try
        {
            steps.execute();
        } finally
        {
            RepaintManager.setCurrentManager(manager);
        }
        return off;
    }
}
