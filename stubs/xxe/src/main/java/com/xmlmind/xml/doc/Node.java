// Plain stand-in for the XXE class of this name (com.xmlmind.xml.doc.Node), written from the project's callers.
package com.xmlmind.xml.doc;

/**
 * A node of the plain document tree.
 */
public abstract class Node implements XNode
{
    Node parent;

    /**
     * @return the parent node (an Element or a Document), or null when detached
     */
    public Node getParent()
    {
        return parent;
    }

    public Element getParentElement()
    {
        return parent instanceof Element ? (Element) parent : null;
    }

    public Document getDocument()
    {
        Node n = this;
        while (n.parent != null)
        {
            n = n.parent;
        }
        return n instanceof Document ? (Document) n : null;
    }

    /**
     * Tells the change listeners of the document, if this node is in one.
     */
    void changed()
    {
        Document d = getDocument();
        if (d != null)
        {
            for (Runnable r : d.changeListeners.toArray(new Runnable[0]))
            {
                r.run();
            }
        }
    }

    /**
     * @return a detached copy of this node and its descendants
     */
    public abstract Node deepCopy();

    abstract void write(StringBuilder out, String defaultNs);
}
