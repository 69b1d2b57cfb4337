/*
 * Builds entry trees from one small toc document and checks three things. An ordered model keeps
 * document order, ids, attributes and parent links. An unordered model sorts the top-level entries
 * without regard to accents or case, putting numbers first in numeric order. A filtered copy keeps
 * only the entries that have a matching descendant and leaves the source model as it was.
 */
package fr.lorvetor.mrshcertic.xml.pluco.model.toc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class EntriesModelAdapterTest {

    /**
     * Entry c2 has text followed by a nested entry, so its label is its first child node, and c2s1
     * is the only entry the filter matches. The top-level document order is the reverse of the
     * sorted order.
     */
    private static final String TOC = "<toc>"
            + "<entry xml:id='c2' file='a.xml'>Élise<entry xml:id='c2s1'>Zèbre</entry></entry>"
            + "<entry xml:id='c1' file='a.xml'>Chapitre 10</entry>"
            + "<entry xml:id='c3' file='b.xml'>alpha</entry>"
            + "</toc>";

    private static String label(EntryNode n)
    {
        return n.getNode().getFirstChild().getTextContent();
    }

    @Test
    void orderedModelKeepsDocumentOrderAndIds() throws Exception
    {
        EntriesModelAdapter model = EntriesModelAdapter.buildEntriesModelFromXML(TOC, true);
        EntryNode root = (EntryNode) model.getRoot();
        assertEquals(3, model.getChildCount(root));
        EntryNode first = (EntryNode) model.getChild(root, 0);
        assertEquals("c2", first.getID());
        assertEquals("Élise", label(first));
        assertEquals("a.xml", first.getAttributeValue("file"));
        EntryNode sub = first.child(0);
        assertEquals("c2s1", sub.getRealID());
        assertEquals("c2", sub.getParent().getID());
        assertEquals(sub, model.findByID("c2s1"));
        // The path holds root, c2 and c2s1, so its length minus one is the depth of c2s1, which is
        // 2.
        assertEquals(2, model.getPathToRoot(sub).length - 1);
    }

    @Test
    void unorderedModelSortsRootEntriesWithoutAccents() throws Exception
    {
        EntriesModelAdapter model = EntriesModelAdapter.buildEntriesModelFromXML(TOC, false);
        EntryNode root = (EntryNode) model.getRoot();
        // Compared without accents or case, Élise sorts as elise, after alpha and Chapitre 10,
        // even though an uppercase C comes before a lowercase a in raw character order.
        assertEquals("alpha", label(root.child(0)));
        assertEquals("Chapitre 10", label(root.child(1)));
        assertEquals("Élise", label(root.child(2)));
        // numbers among labels: in numeric order, before the other labels
        root = (EntryNode) EntriesModelAdapter.buildEntriesModelFromXML("<toc><entry xml:id='a'>1er</entry>"
                + "<entry xml:id='b'>2</entry><entry xml:id='c'>10</entry></toc>", false).getRoot();
        // 2 and 10 are compared as numbers, so 2 comes first. 1er is not a number and goes after
        // both.
        assertEquals("2", label(root.child(0)));
        assertEquals("10", label(root.child(1)));
        assertEquals("1er", label(root.child(2)));
    }

    @Test
    void filteredCopyKeepsEntriesWithAMatchingDescendant() throws Exception
    {
        EntriesModelAdapter model = EntriesModelAdapter.buildEntriesModelFromXML(TOC, true);
        // "zèb" matches only c2s1, and its parent c2 is kept for it. c1 and c3 have no match and
        // are dropped.
        EntriesModelAdapter filtered = model.buildFilteredCopy("zèb");
        EntryNode root = (EntryNode) filtered.getRoot();
        assertEquals(1, root.childCount());
        assertEquals("c2", root.child(0).getID());
        // the original model is left whole
        assertEquals(3, ((EntryNode) model.getRoot()).childCount());
        // The copy has its own id lookup, which no longer finds the dropped entries.
        assertNull(filtered.findByID("c3"));
    }
}
