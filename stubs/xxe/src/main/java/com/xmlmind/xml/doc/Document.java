// Plain stand-in for the XXE class of this name (com.xmlmind.xml.doc.Document), written from the project's callers.
package com.xmlmind.xml.doc;

import java.util.ArrayList;
import java.util.List;

/**
 * A document: its root element (comments and processing instructions are not kept).
 */
public class Document extends Node
{
    private Element root;
    final List<Runnable> changeListeners = new ArrayList<>();

    public Document(Element root)
    {
        setRootElement(root);
    }

    /**
     * @param listener run after each change of the document's nodes
     */
    public void addChangeListener(Runnable listener)
    {
        changeListeners.add(listener);
    }

    public void removeChangeListener(Runnable listener)
    {
        changeListeners.remove(listener);
    }

    public Element getRootElement()
    {
        return root;
    }

    public void setRootElement(Element root)
    {
        this.root = root;
        root.parent = this;
    }

    public Node getFirstChild()
    {
        return root;
    }

    @Override
    public Node deepCopy()
    {
        return new Document((Element) root.deepCopy());
    }

    /**
     * @return the document serialized as XML (with an XML declaration)
     */
    public String toXML()
    {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        write(out, "");
        return out.toString();
    }

    @Override
    void write(StringBuilder out, String defaultNs)
    {
        root.write(out, defaultNs);
    }
}
