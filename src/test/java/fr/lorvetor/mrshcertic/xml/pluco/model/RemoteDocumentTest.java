/*
 * Runs remote XML resources against a test BaseX server. Each test builds a resource from
 * properties as the plugin would, then drives it through TOC reading, locking by extraction,
 * update, insertion, removal or unlocking. It then reads the server's copy of doc1.xml with XPath
 * to check what was stored. The server starts once per class, the sample data is reloaded before
 * every test, and the shared LockManager is told unlocked after each test. Edition keys select the
 * acting user: KEY-ALICE acts as alice, and KEY-NOBODY gets no edit rights. Further tests cover
 * availability checks, template lookup under web start and property prefixes.
 */
package fr.lorvetor.mrshcertic.xml.pluco.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.lorvetor.mrshcertic.xml.db.BaseXTestServer;
import fr.lorvetor.mrshcertic.xml.pluco.PluCoPlugin;
import fr.lorvetor.mrshcertic.xml.pluco.exception.LockConccurencyException;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.viaf.ViafIndex;
import fr.lorvetor.mrshcertic.xml.pluco.model.lock.LockManager;
import fr.lorvetor.mrshcertic.xml.pluco.model.service.UpdateService.Insertion.InsertionType;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.AbstractTocableXMLDocument;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.EntriesModelAdapter;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.EntryNode;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceFactory;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceProperties;

import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

/**
 * Remote documents built by TocableResourceFactory against the test BaseX (database "corpus").
 */
class RemoteDocumentTest
{
    /**
     * Server address returned by start, set once for the class and used as every resource's host.
     */
    private static String host;

    @BeforeAll
    static void server() throws Exception
    {
        // Starts the test server once for all tests of the class.
        host = BaseXTestServer.start();
    }

    @BeforeEach
    void sample() throws Exception
    {
        // Reloads the sample documents before each test, so locks and edits from an earlier test
        // are gone.
        BaseXTestServer.load();
    }

    @AfterEach
    void stopLockTimer()
    {
        // LockManager is a shared singleton, so each test ends by calling unlocked on it, keeping
        // its state from reaching the next test.
        LockManager.getInstance().unlocked();
    }

    /** Builds the resource as the plugin does, then checks permissions (isEditable). */
    private static RemoteXMLDocument open(String type, String key) throws Exception
    {
        // Default template: at insertion %AUTHOR% becomes the user's full name, giving Par Alice
        // Martin for KEY-ALICE.
        return open(type, key, "<head>Par %AUTHOR%</head>");
    }

    /** Same, the new fragment template holding the given content. */
    private static RemoteXMLDocument open(String type, String key, String newContent) throws Exception
    {
        // Every key carries the prefix doc, the resource id passed to TocableResourceProperties
        // below.
        Properties p = new Properties();
        p.setProperty("doc.label", "Doc 1");
        p.setProperty("doc.resourceType", type);
        p.setProperty("doc.host", host);
        p.setProperty("doc.dbName", BaseXTestServer.DB);
        p.setProperty("doc.documentPath", "doc1.xml");
        p.setProperty("doc.login", BaseXTestServer.LOGIN);
        p.setProperty("doc.password", BaseXTestServer.PASSWORD);
        p.setProperty("doc.editionKey", key);
        p.setProperty("doc.entriesTag", "div");
        p.setProperty("doc.listTag", "body");
        p.setProperty("doc.newFragment.type", "XML_STRING");
        p.setProperty("doc.newFragment.idPrefix", "n");
        // Template for inserted fragments: a TEI div whose %GENERATE_ID% becomes a fresh id
        // starting with the idPrefix n.
        p.setProperty("doc.newFragment.xml", "<div xmlns='http://www.tei-c.org/ns/1.0' type='section'"
                + " xml:id='%GENERATE_ID%'>" + newContent + "</div>");
        RemoteXMLDocument d = (RemoteXMLDocument) TocableResourceFactory
                .buildTocableResourceFromProperties(new TocableResourceProperties(p, "doc"));
        // The result is discarded; the call makes the returned document check its rights first,
        // and a wrong key leaves it read-only.
        d.isEditable();
        return d;
    }

    /** XPath 1 on the server copy of doc1.xml. */
    private static String server(String xpath) throws Exception
    {
        // Evaluates to a string: a node set gives the string value of its first node, a number
        // such as a count gives text like 0 or 1, and a missing node gives an empty string.
        return XPathFactory.newInstance().newXPath().evaluate(xpath,
            new InputSource(new StringReader(BaseXTestServer.get("corpus/doc1.xml"))));
    }

    private static final String TEI = "http://www.tei-c.org/ns/1.0";

    /**
     * Matches by the local name of any attribute, so xml:id is found without binding a prefix. The
     * tests match element names by local-name() for the same reason.
     */
    private static String byId(String id)
    {
        return "//*[@*[local-name()='id']='" + id + "']";
    }

    private static String content(XMLFragment f) throws Exception
    {
        // Reads the fragment's whole byte stream as UTF-8.
        return new String(f.getXMLContent().getByteStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void tocListsTheDivisionsWithTheirLabels() throws Exception
    {
        // Expects two top-level divisions, d1 and d2, with d1.1 nested under d1; an entry's label
        // is the text of its node's first child.
        EntriesModelAdapter toc = open("REMOTE_TEI_XML", "KEY-ALICE").getTOC();
        EntryNode root = (EntryNode) toc.getRoot();
        assertEquals(2, root.childCount());
        assertEquals("d1", root.child(0).getID());
        assertEquals("Chapter one", root.child(0).getNode().getFirstChild().getTextContent());
        assertEquals("d1.1", root.child(0).child(0).getID());
        assertEquals("d2", root.child(1).getID());
    }

    @Test
    void extractLocksOnTheServerAndReadsTheFragment() throws Exception
    {
        RemoteXMLDocument d = open("REMOTE_TEI_XML", "KEY-ALICE");
        // Extraction writes the user's name into a lock attribute and an expiry into time, which
        // must lie in the future.
        XMLFragment f = d.extractFragment("d1");
        assertEquals("alice", server(byId("d1") + "/@lock"));
        assertTrue(OffsetDateTime.parse(server(byId("d1") + "/@time")).isAfter(OffsetDateTime.now()));
        String xml = content(f);
        // The extracted content holds the teiHeader as well as the division, but not the sibling
        // chapter.
        assertTrue(xml.contains("Victor Hugo wrote here.") && xml.contains("teiHeader"), xml);
        assertFalse(xml.contains("Chapter two"), xml);
    }

    @Test
    void aSecondUserIsRefusedWithOwnerAndEndTime() throws Exception
    {
        // Alice holds d1, so Bob is refused even on d1.1, which lies inside it.
        open("REMOTE_TEI_XML", "KEY-ALICE").extractFragment("d1");
        RemoteXMLDocument bob = open("REMOTE_TEI_XML", "KEY-BOB");
        // assertThrows returns the exception, so its fields can be checked.
        LockConccurencyException e = assertThrows(LockConccurencyException.class,
            () -> bob.extractFragment("d1.1"));
        assertEquals("alice", e.getLocker());
        // The exception reports the lock owner and the time value stored on d1.
        assertEquals(server(byId("d1") + "/@time"), e.getEndTime());
        // The owner's login is resolved through the document to a full name.
        assertEquals("Alice Martin", bob.getLockUser(e.getLocker()).getPrettyName());
    }

    @Test
    void updateReplacesTheFragmentAndAddsARevision() throws Exception
    {
        RemoteXMLDocument d = open("REMOTE_TEI_XML", "KEY-ALICE");
        // Replaces the paragraph text with mixed content split over two hi elements.
        String xml = content(d.extractFragment("d2")).replace("More text.", "<hi>Edited</hi> <hi>text.</hi>");
        // Started before the update, so the helper thread is already waiting when the revision
        // dialog opens.
        answerNextDialog("Relecture");
        d.updateCurrentFragment(xml);
        // The string value of p joins the text of both hi elements and the space between them.
        assertEquals("Edited text.", server(byId("d2") + "/*[local-name()='p']"));
        // The lock stays with alice after saving.
        assertEquals("alice", server(byId("d2") + "/@lock"));
        // The message typed into the dialog is stored in a revisionDesc entry whose who is alice.
        assertEquals("Relecture", server("//*[local-name()='revisionDesc']/*[@who='alice']"));
    }

    @Test
    void aPrefixedTeiDocumentKeepsItsNamespaceOnSaveAndRevision() throws Exception
    {
        // A TEI document written with a tei: prefix, whose d2 already carries alice's lock with a
        // time long past.
        String start = "<tei:TEI xmlns:tei='" + TEI + "'><tei:teiHeader/><tei:text><tei:body>"
                + "<tei:div type='chapter' xml:id='d2' lock='alice' time='2000-01-01T00:00:00Z'><tei:p>";
        String end = "</tei:p></tei:div></tei:body></tei:text></tei:TEI>";
        // PUT replaces doc1.xml on the server with this prefixed version.
        BaseXTestServer.send("PUT", "corpus/doc1.xml", (start + "More text." + end).getBytes(StandardCharsets.UTF_8));
        RemoteXMLDocument d = open("REMOTE_TEI_XML", "KEY-ALICE");
        d.extractFragment("d2");
        answerNextDialog("Relecture");
        d.updateCurrentFragment(start + "Edited text." + end);
        // The edited paragraph, the revisionDesc and the new revision entry must all lie in the
        // TEI namespace.
        assertEquals("Edited text.", server("//*[namespace-uri()='" + TEI + "' and local-name()='p']"));
        assertEquals(TEI, server("namespace-uri(//*[local-name()='revisionDesc'])"));
        assertEquals(TEI, server("namespace-uri(//*[@who='alice'])"));
    }

    @Test
    void aSavedFragmentWithoutItsIdIsRefusedAndLeftUnchanged() throws Exception
    {
        RemoteXMLDocument d = open("REMOTE_TEI_XML", "KEY-ALICE");
        // Changing the root id from d2 to d3 means the saved text no longer holds the extracted
        // fragment's id.
        String xml = content(d.extractFragment("d2")).replace("xml:id=\"d2\"", "xml:id=\"d3\"");
        answerNextDialog("Relecture");
        // The save fails with IOException, and d2's paragraph keeps its original text.
        assertThrows(IOException.class, () -> d.updateCurrentFragment(xml));
        assertEquals("More text.", server(byId("d2") + "/*[local-name()='p']"));
    }

    @Test
    void bracesInSavedInsertedAndAppendedContentAreStoredAsText() throws Exception
    {
        // Braces appear both in the saved text and in the insertion template, and each must be
        // stored as literal characters.
        RemoteXMLDocument d = open("REMOTE_XML", "KEY-ALICE", "<head>a {1+1} b</head>");
        d.updateCurrentFragment(content(d.extractFragment("d2")).replace("More text.", "a {1+1} b"));
        assertEquals("a {1+1} b", server(byId("d2") + "/*[local-name()='p']"));
        // Inserts after the current fragment d2; the returned id is used to read the stored head.
        String inserted = d.insertFragment(InsertionType.INSERT_AFTER);
        assertEquals("a {1+1} b", server(byId(inserted) + "/*"));
        // An unordered resource appends instead of inserting, and the same literal text must
        // result.
        String appended = open("REMOTE_UNORDERED_XML", "KEY-ALICE", "<head>a {1+1} b</head>")
                .insertFragment(InsertionType.INSERT_AFTER);
        assertEquals("a {1+1} b", server(byId(appended) + "/*"));
    }

    @Test
    void anInsertedDocumentKeepsItsBracesAndMayStartWithADeclaration() throws Exception
    {
        RemoteXMLDocument d = open("REMOTE_XML", "KEY-ALICE");
        // One new document holds braces and the other starts with an XML declaration; both go into
        // the same database under new names.
        d.getUpdateService().insertDocument("<TEI xmlns='" + TEI + "'><text><p>a {1+1} b</p></text></TEI>", "doc3.xml");
        d.getUpdateService().insertDocument("<?xml version='1.0' encoding='UTF-8'?>\n<TEI xmlns='" + TEI
                + "'><text><p>c</p></text></TEI>", "doc4.xml");
        // Each stored document's root string value is read back.
        assertEquals("a {1+1} b", XPathFactory.newInstance().newXPath().evaluate("/*",
            new InputSource(new StringReader(BaseXTestServer.get("corpus/doc3.xml")))));
        assertEquals("c", XPathFactory.newInstance().newXPath().evaluate("/*",
            new InputSource(new StringReader(BaseXTestServer.get("corpus/doc4.xml")))));
    }

    @Test
    void aUserLocksAnElementAboveHisOwnLock() throws Exception
    {
        // Alice first locks the inner d1.1, then through a second instance the enclosing d1, which
        // her own inner lock does not block.
        open("REMOTE_TEI_XML", "KEY-ALICE").extractFragment("d1.1");
        open("REMOTE_TEI_XML", "KEY-ALICE").extractFragment("d1");
        assertEquals("alice", server(byId("d1") + "/@lock"));
        assertEquals("alice", server(byId("d1.1") + "/@lock"));
    }

    @Test
    void insertBeforeAndAfterTheCurrentFragment() throws Exception
    {
        RemoteXMLDocument d = open("REMOTE_TEI_XML", "KEY-ALICE");
        d.extractFragment("d2");
        // Inserts after and then before the current fragment d2.
        String after = d.insertFragment(InsertionType.INSERT_AFTER);
        Thread.sleep(5);
        String before = d.insertFragment(InsertionType.INSERT_BEFORE);
        // Both ids carry the prefix n and differ from each other.
        assertTrue(after.startsWith("n") && !after.equals(before));
        // The new fragments sit directly after and directly before d2.
        assertEquals("d2", server(byId(after) + "/preceding-sibling::*[1]/@*[local-name()='id']"));
        assertEquals("d2", server(byId(before) + "/following-sibling::*[1]/@*[local-name()='id']"));
        // The %AUTHOR% placeholder was filled with alice's full name.
        assertEquals("Par Alice Martin", server(byId(after) + "/*"));
    }

    @Test
    void removeDeletesTheCurrentFragment() throws Exception
    {
        RemoteXMLDocument d = open("REMOTE_TEI_XML", "KEY-ALICE");
        d.extractFragment("d1.1");
        // Only d1.1 is deleted, and its parent d1 stays.
        d.removeCurrentFragment();
        assertEquals("0", server("count(" + byId("d1.1") + ")"));
        assertEquals("1", server("count(" + byId("d1") + ")"));
    }

    @Test
    void unlockRemovesTheLockAttributes() throws Exception
    {
        RemoteXMLDocument d = open("REMOTE_TEI_XML", "KEY-ALICE");
        d.extractFragment("d1");
        d.unlockCurrentFragment();
        // Neither a lock nor a time attribute remains on d1, under any prefix.
        assertEquals("0", server("count(" + byId("d1") + "/@*[local-name()='lock' or local-name()='time'])"));
    }

    @Test
    void aWrongEditionKeyLeavesTheDocumentReadOnly() throws Exception
    {
        // An unknown key still allows reading but not editing.
        RemoteXMLDocument d = open("REMOTE_TEI_XML", "KEY-NOBODY");
        assertFalse(d.isEditable());
        assertTrue(d.isReadable());
    }

    @Test
    void splittedResourceCoversEveryDocumentOfTheDatabase() throws Exception
    {
        // A split resource covers every document of the database rather than a single path.
        RemoteXMLDocument d = open("REMOTE_SPLITTED_XML", "KEY-ALICE");
        EntriesModelAdapter toc = d.getTOC();
        toc.getRoot();
        EntryNode d1 = toc.findByID("d1.1");
        assertNotNull(d1);
        // An entry found this way records its source document in a file attribute.
        assertEquals("doc1.xml", d1.getAttributeValue("file"));
        // Extraction by id reaches d2 in doc1.xml, and the lock is written there.
        d.extractFragment("d2");
        assertEquals("alice", server(byId("d2") + "/@lock"));
    }

    @Test
    void unorderedResourceAppendsUnderItsListTagWithoutSelection() throws Exception
    {
        RemoteXMLDocument d = open("REMOTE_UNORDERED_XML", "KEY-ALICE");
        assertFalse(d.isOrdered());
        // Although INSERT_BEFORE is asked for and nothing is extracted, the new fragment must end
        // up as the last child of body.
        String id = d.insertFragment(InsertionType.INSERT_BEFORE);
        assertEquals(id, server("//*[local-name()='body']/*[last()]/@*[local-name()='id']"));
    }

    /** Answers the revision message dialog (JOptionPane input) once it shows. */
    private static void answerNextDialog(String text)
    {
        // Polls all windows every 50 ms until a showing dialog holds an input-taking JOptionPane
        // as its first content component.
        Thread t = new Thread(() ->
        {
            while (true)
            {
                for (Window w : Window.getWindows())
                    if (w.isShowing() && w instanceof JDialog
                            && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane
                            && ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getWantsInput())
                    {
                        JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                        // The answer is set on the event thread; setting the pane's value to OK
                        // ends the dialog with the given text.
                        SwingUtilities.invokeLater(() ->
                        {
                            pane.setInputValue(text);
                            pane.setValue(JOptionPane.OK_OPTION);
                        });
                        // The thread stops after answering one dialog.
                        return;
                    }
                try
                {
                    Thread.sleep(50);
                } catch (InterruptedException e)
                {
                    // An interrupt ends the polling without answering.
                    return;
                }
            }
        });
        // A daemon thread, so a dialog that never appears cannot keep the JVM running.
        t.setDaemon(true);
        t.start();
    }

    @Test
    void availabilityCheckGivesItsCredentialsToItsOwnConnectionOnly() throws Exception
    {
        // First a real check against the test server, for which the resource holds credentials.
        assertTrue(open("REMOTE_TEI_XML", "KEY-ALICE").isAvailable());
        // another server asking for credentials
        List<String> seen = new ArrayList<>();
        // A second server on the loopback address and a system-chosen port. It answers every
        // request with 401 and a Basic challenge, and records the Authorization header it
        // received.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", ex ->
        {
            seen.add(ex.getRequestHeaders().getFirst("Authorization"));
            ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"other\"");
            ex.sendResponseHeaders(401, -1);
            ex.close();
        });
        other.start();
        try
        {
            URL url = new URL("http://127.0.0.1:" + other.getAddress().getPort() + "/");
            // A plain connection to that server gets 401 and sends no Authorization header, so the
            // first check's credentials were not offered to it.
            assertEquals(401, ((HttpURLConnection) url.openConnection()).getResponseCode());
            assertEquals(Collections.singletonList(null), seen);
            // a check without credentials reports the resource unavailable
            ViafIndex index = new ViafIndex();
            // Starts as available, so the check's effect can be seen.
            index.setAvailable(true);
            // join waits for the asynchronous check to finish before the state is read.
            ResourceAvailabilityChecker.checkAndUpdateResourceAvailability(index, url).join();
            // The 401 answer marks the index unavailable.
            assertFalse(index.isAvailable());
        } finally
        {
            // Stops the second server at once, whatever the outcome.
            other.stop(0);
        }
    }

    @Test
    void webStartKeepsTheTemplateFileOverTheDefaultOne() throws Exception
    {
        // A template file in a temporary directory that serves as the plugin directory.
        Path dir = Files.createTempDirectory("plugin");
        Files.writeString(dir.resolve("person.xml"), "<person xml:id='%GENERATE_ID%'/>");
        // The static plugin settings are changed for this test and restored in finally, since
        // other tests read them.
        String pluginPath = PluCoPlugin.pluginPath;
        PluCoPlugin.isInWebStart = true;
        // The plugin path is given as the directory's URI.
        PluCoPlugin.pluginPath = dir.toUri().toString();
        try
        {
            Properties p = new Properties();
            p.setProperty("pers.resourceType", "REMOTE_XML_PDDN_PERSONS_INDEX");
            p.setProperty("pers.host", host);
            p.setProperty("pers.dbName", BaseXTestServer.DB);
            p.setProperty("pers.login", BaseXTestServer.LOGIN);
            p.setProperty("pers.password", BaseXTestServer.PASSWORD);
            p.setProperty("pers.editionKey", "");
            p.setProperty("pers.newFragment.type", "XML_FILE");
            p.setProperty("pers.newFragment.xml", "person.xml");
            AbstractTocableXMLDocument d = (AbstractTocableXMLDocument) TocableResourceFactory
                    .buildTocableResourceFromProperties(new TocableResourceProperties(p, "pers"));
            // The template must be the file's content, unchanged.
            assertEquals("<person xml:id='%GENERATE_ID%'/>", d.getNewXMLFragment());
        } finally
        {
            PluCoPlugin.isInWebStart = false;
            PluCoPlugin.pluginPath = pluginPath;
        }
    }

    @Test
    void resourcePropertiesTakeOnlyTheResourcesOwnKeys() throws Exception
    {
        Properties p = new Properties();
        p.setProperty("doc.label", "Doc 1");
        p.setProperty("doc2.label", "Doc 2");
        // doc2.label begins with doc but not with doc., so only label is kept, without its prefix.
        assertEquals(Collections.singleton("label"), new TocableResourceProperties(p, "doc").keySet());
    }
}
