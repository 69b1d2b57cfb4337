/*
 * Runs the VIAF, IdRef, Opentheso and Zotero indexes against one local stub server, started once
 * for the class and stopped after all tests. The tests check searching, paging, the attributes of
 * result entries, the markup made for a selected text, and rebuilding each index from its own
 * required properties. build turns alternating key and value strings into Properties under a
 * resource id and lets TocableResourceFactory pick the index class. entry and label read the
 * result trees. The stub is started and configureClients is called in @BeforeAll, so both happen
 * before any index is built or searched.
 */
package fr.lorvetor.mrshcertic.xml.pluco.model.indexing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.lorvetor.mrshcertic.xml.pluco.PluCoPlugin;
import fr.lorvetor.mrshcertic.xml.pluco.conf.LinkedProperties;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.IndexingMode.IndexingType;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.idref.IdRefIndex;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.opentheso.OpenthesoIndex;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.viaf.ViafIndex;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.EntriesModelAdapter;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.EntryNode;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResource;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceFactory;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceProperties;
import fr.lorvetor.mrshcertic.xml.xxe.zotero.ZoteroIndex;
import fr.lorvetor.mrshcertic.xml.xxe.zotero.ZoteroSearchException;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.authorities.AuthorityStubServer;

/**
 * The authority indexes as the indexing dialog uses them, against the local authority services.
 */
class AuthorityIndexesTest
{
    /**
     * Shared by every test; the Opentheso test reads its port to build the base URL it gives as
     * host.
     */
    private static AuthorityStubServer stub;

    @BeforeAll
    static void start() throws Exception
    {
        // Port 0 asks for any free port, which getPort reports afterwards.
        stub = AuthorityStubServer.start(0);
        stub.configureClients();
    }

    @AfterAll
    static void stop()
    {
        stub.stop();
    }

    /**
     * keyValues alternate key and value, and each key is prefixed with id and a dot, so
     * build("viaf", "resourceType", "VIAF") sets viaf.resourceType=VIAF. An odd count fails with
     * ArrayIndexOutOfBoundsException on the last key. The factory reads the properties under the
     * same id.
     */
    static TocableResource build(String id, String... keyValues) throws Exception
    {
        Properties p = new Properties();
        for (int i = 0; i < keyValues.length; i += 2)
        {
            p.setProperty(id + "." + keyValues[i], keyValues[i + 1]);
        }
        return TocableResourceFactory.buildTocableResourceFromProperties(new TocableResourceProperties(p, id));
    }

    /**
     * Returns the i-th top-level entry, taking the root of the tree as an EntryNode.
     */
    static EntryNode entry(EntriesModelAdapter toc, int i)
    {
        return ((EntryNode) toc.getRoot()).child(i);
    }

    /**
     * An entry's label is the text of its first child node, which comes before any nested entries.
     */
    static String label(EntryNode n)
    {
        return n.getNode().getFirstChild().getTextContent();
    }

    @Test
    void viafSearchPagesThroughTheRecords() throws Exception
    {
        ViafIndex viaf = (ViafIndex) build("viaf", "resourceType", "VIAF", "viafType", "person");
        // getTOC runs the search and returns the first page: 11 records at 10 per page make 2
        // pages, and the second page holds only 1 entry.
        EntriesModelAdapter first = viaf.getTOC("martin");
        assertTrue(viaf.isAvailable());
        assertEquals(11, viaf.getNbItems());
        assertEquals(2, viaf.getNbPages());
        assertEquals(10, ((EntryNode) first.getRoot()).childCount());
        assertEquals("Martin, Henri, 1810-1883", label(entry(first, 0)));
        assertEquals("11914713", entry(first, 0).getAttributeValue("id"));
        assertEquals("http://catalogue.bnf.fr/ark:/12148/cb11914713", entry(first, 0).getAttributeValue("url"));
        // On page 2 the entry has no catalogue link, so its url attribute is the string "none".
        viaf.nextPage();
        assertEquals(2, viaf.getCurrentPage());
        EntryNode anne = entry(viaf.getCurrentPageEntries(), 0);
        assertEquals("Martin, Anne, 1960-....", label(anne));
        assertEquals("none", anne.getAttributeValue("url"));
        viaf.previousPage();
        // Going back returns the very model object of the first page, so the page is kept rather
        // than fetched again.
        assertSame(first, viaf.getCurrentPageEntries());
        viaf.lastPage();
        assertEquals(2, viaf.getCurrentPage());
        assertEquals(1, ((EntryNode) viaf.getCurrentPageEntries().getRoot()).childCount());
        // a new search starts again from the first record
        assertEquals("Hugo, Victor, 1802-1885", label(entry(viaf.getTOC("Victor Hugo"), 0)));
        // The page count follows the latest search: one matching record gives one page.
        assertEquals(1, viaf.getNbPages());
    }

    @Test
    void idrefSearchAndAuthorityReference() throws Exception
    {
        IdRefIndex idref = (IdRefIndex) build("idref", "resourceType", "IDREF");
        EntriesModelAdapter toc = idref.getTOC("hugo");
        assertEquals(3, ((EntryNode) toc.getRoot()).childCount());
        // an ampersand in a heading is kept, not a broken result
        assertEquals("Hugo & Cie", label(entry(toc, 2)));
        EntryNode victor = entry(toc, 0);
        assertEquals("Hugo, Victor (1802-1885)", label(victor));
        assertEquals("027051102", victor.getAttributeValue("id"));
        // The mode writes persName with its fixed type attribute and puts the entry's reference in
        // ref. For IdRef that reference is the IdRef URL ending in the entry id, 027051102.
        IndexingMode mode = new IndexingMode("m", "tei", "persName", "person", "ref",
            new ArrayList<>(List.of(new IndexingAttrProperties("type", "person"))));
        assertEquals("<persName type=\"person\" ref=\"http://www.idref.fr/027051102\">Hugo</persName>",
            mode.getIndexingPropertiesForEntry(idref, victor, IndexingType.SOURCE_NEW_ENTRY).toStringForSelection("Hugo"));
        // a place index searches the place headings
        IdRefIndex places = (IdRefIndex) build("idref", "resourceType", "IDREF", "type", "PLACE");
        assertEquals("Paris (France)", label(entry(places.getTOC("paris"), 0)));
    }

    @Test
    void openthesoSearchAndMarker() throws Exception
    {
        // The marker stylesheet is copied into a temporary folder that becomes the plugin path,
        // and the index's xsl property names it relative to that folder.
        Path dir = Files.createTempDirectory("plugin");
        Files.copy(getClass().getResourceAsStream("/resources/opentheso_marker.xsl"), dir.resolve("marker.xsl"));
        PluCoPlugin.pluginPath = dir + File.separator;
        String base = "http://127.0.0.1:" + stub.getPort() + "/opentheso/";
        OpenthesoIndex th = (OpenthesoIndex) build("th", "resourceType", OpenthesoIndex.class.getName(), "host", base,
            "xsl", "marker.xsl");
        // Searches carry a language prefix. The entry id is the concept number, and url is the ark
        // link under the host, URL-encoded as a whole.
        EntryNode amphora = entry(th.getTOC("en:amphora"), 0);
        assertEquals("amphore", label(amphora));
        assertEquals("112", amphora.getID());
        assertEquals(URLEncoder.encode(base + "ark/112", "UTF-8"), amphora.getAttributeValue("url"));
        // a concept without a French label is listed under the label it has
        assertEquals("krater", label(entry(th.getTOC("en:krater"), 0)));
        // The marker nests one index and term per level, from the top concept down to concept 112,
        // each with its ark ref and its key. The selected text "amphores" does not appear in it.
        assertEquals("<index xmlns=\"http://www.tei-c.org/ns/1.0\" indexName=\"PACTOLS(TH_1)\"><term ref=\"" + base
                + "ark/100\" key=\"100\">objets</term><index><term ref=\"" + base + "ark/110\" key=\"110\">céramique</term>"
                + "<index><term ref=\"" + base + "ark/112\" key=\"112\">amphore</term></index></index></index>",
            th.getIndexMarkerFor("amphores", "112"));
    }

    @Test
    void zoteroSearchGivesTheMatchingItemsOfTheCollection() throws Exception
    {
        // userId and collectionId choose the library and collection that the search runs in.
        ZoteroIndex zotero = (ZoteroIndex) build("zot", "resourceType", ZoteroIndex.class.getName(), "userId", "123456",
            "collectionId", "COLL0001");
        EntriesModelAdapter toc = zotero.getTOC("hugo");
        assertEquals(2, ((EntryNode) toc.getRoot()).childCount());
        EntryNode first = entry(toc, 0);
        assertEquals("ABCD1234", first.getID());
        assertEquals("Les Misérables", label(first));
        // The child entries of an item hold further names in order, read directly as the text of
        // their nodes.
        assertEquals("Victor Hugo", first.child(0).getNode().getTextContent());
        assertEquals("Lacroix", first.child(1).getNode().getTextContent());
        // a creator without first and last names gives "?"
        assertEquals("?", entry(toc, 1).child(0).getNode().getTextContent());
        // Angle brackets in a title come back as plain text in the label.
        assertEquals("Hugo et la <censure>", label(entry(toc, 1)));
        // With groupId 999 the search is refused, and getTOC throws ZoteroSearchException instead
        // of returning a tree.
        ZoteroIndex refused = (ZoteroIndex) build("zot", "resourceType", ZoteroIndex.class.getName(), "groupId", "999");
        assertThrows(ZoteroSearchException.class, () -> refused.getTOC("hugo"));
    }

    @Test
    void requiredPropertiesBuildTheSameIndex() throws Exception
    {
        // VIAF and IdRef are built with their constructors, while Opentheso and Zotero are built
        // through the factory.
        Index[] indexes = { new ViafIndex(), new IdRefIndex(),
            (Index) build("th", "resourceType", OpenthesoIndex.class.getName()),
            (Index) build("zot", "resourceType", ZoteroIndex.class.getName()) };
        for (Index index : indexes)
        {
            LinkedProperties required = index.getRequiredProperties();
            Properties p = new Properties();
            // Only keys with non-null values are copied, under the id r. The rebuilt index must
            // have the same class, so the required properties alone are enough to choose the index
            // type.
            for (Object k : required.keySet())
            {
                if (required.get(k) != null)
                {
                    p.put("r." + k, required.get(k));
                }
            }
            assertEquals(index.getClass(), TocableResourceFactory.buildTocableResourceFromProperties(
                new TocableResourceProperties(p, "r")).getClass());
        }
    }
}
