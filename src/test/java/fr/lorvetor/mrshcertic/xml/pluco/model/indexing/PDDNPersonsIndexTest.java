/*
 * Stores a persons file in a BaseX test database through its REST interface, builds the PDDN
 * persons index on it, and checks what the indexing dialog gets from it. A filtered search finds
 * one person, whose entry names its file. Indexing a name-form child entry yields a persName with
 * the person's ref and a nymRef to that form. Indexing a person entry that has no form chosen
 * yields ref alone, as shown for the second person.
 */
package fr.lorvetor.mrshcertic.xml.pluco.model.indexing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.lorvetor.mrshcertic.xml.db.BaseXTestServer;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.IndexingMode.IndexingType;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.EntriesModelAdapter;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.EntryNode;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/**
 * The PDDN persons index over a database of the test BaseX, as the indexing dialog uses it.
 */
class PDDNPersonsIndexTest
{
    @Test
    void personsAndNameFormsGiveFileReferences() throws Exception
    {
        // start returns the REST base URL, which is used as host. The first PUT creates the pddn
        // database and the second stores persons.xml in it, so they must run in this order.
        String rest = BaseXTestServer.start();
        BaseXTestServer.send("PUT", "pddn", null);
        BaseXTestServer.send("PUT", "pddn/persons.xml", getClass().getResourceAsStream("/pddn/persons.xml").readAllBytes());
        PDDNPersonsIndex persons = (PDDNPersonsIndex) AuthorityIndexesTest.build("pers", "resourceType",
            "REMOTE_XML_PDDN_PERSONS_INDEX", "host", rest, "dbName", "pddn", "login", BaseXTestServer.LOGIN,
            "password", BaseXTestServer.PASSWORD, "editionKey", "");
        // getTOC takes no search text here. Filtering works on a copy, so the full tree is still
        // there for the later lookup of entry 1.
        EntriesModelAdapter toc = persons.getTOC().buildFilteredCopy("hugo");
        assertEquals(1, ((EntryNode) toc.getRoot()).childCount());
        EntryNode victor = AuthorityIndexesTest.entry(toc, 0);
        assertEquals("Victor Hugo", AuthorityIndexesTest.label(victor));
        assertEquals("persons.xml", victor.getAttributeValue("file"));
        IndexingMode mode = new IndexingMode("m", "tei", "persName", "person", "ref", new ArrayList<>());
        assertEquals("<persName ref=\"persons.xml#p1\" nymRef=\"persons.xml#p1n1\">Hugo</persName>",
            mode.getIndexingPropertiesForEntry(persons, victor.child(0), IndexingType.SOURCE_NEW_ENTRY)
                    .toStringForSelection("Hugo"));
        EntryNode adele = AuthorityIndexesTest.entry(persons.getTOC(), 1);
        assertEquals("Adèle Foucher", AuthorityIndexesTest.label(adele));
        assertEquals("<persName ref=\"persons.xml#p2\">Adèle</persName>",
            mode.getIndexingPropertiesForEntry(persons, adele, IndexingType.SOURCE_NEW_ENTRY).toStringForSelection("Adèle"));
    }
}
