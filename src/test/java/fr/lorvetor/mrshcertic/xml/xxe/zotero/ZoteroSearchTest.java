package fr.lorvetor.mrshcertic.xml.xxe.zotero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.lorvetor.mrshcertic.xml.pluco.model.toc.EntriesModelAdapter;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.EntryNode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.authorities.AuthorityStubServer;

class ZoteroSearchTest
{
    private static AuthorityStubServer stub;

    @BeforeAll
    static void start() throws Exception
    {
        stub = AuthorityStubServer.start(0);
        stub.configureClients();
    }

    @AfterAll
    static void stop()
    {
        stub.stop();
    }

    @Test
    void searchGivesTheMatchingItemsOfTheCollection() throws Exception
    {
        String toc = ZoteroSearch.getInstance().search("123456", null, "COLL0001", "hugo");
        EntryNode root = (EntryNode) EntriesModelAdapter.buildEntriesModelFromXML(toc, true).getRoot();
        assertEquals(2, root.childCount());
        EntryNode first = root.child(0);
        assertEquals("ABCD1234", first.getID());
        assertEquals("Les Misérables", first.getNode().getFirstChild().getTextContent());
        assertEquals("Victor Hugo", first.child(0).getNode().getTextContent());
        assertEquals("Lacroix", first.child(1).getNode().getTextContent());
        // missing creators' names and publisher give "?"
        assertEquals("?", root.child(1).child(0).getNode().getTextContent());
        assertEquals("Hugo et la <censure>", root.child(1).getNode().getFirstChild().getTextContent());
    }

    @Test
    void refusedLibraryRaisesZoteroSearchException()
    {
        assertThrows(ZoteroSearchException.class, () -> ZoteroSearch.getInstance().search(null, "999", null, "hugo"));
    }
}
