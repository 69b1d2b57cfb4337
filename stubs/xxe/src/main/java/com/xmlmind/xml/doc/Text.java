// Plain stand-in for the XXE class of this name (com.xmlmind.xml.doc.Text), written from the project's callers.
package com.xmlmind.xml.doc;

/**
 * A text node.
 */
public class Text extends Node
{
    private String text;

    public Text(String text)
    {
        this.text = text;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
        changed();
    }

    @Override
    public Node deepCopy()
    {
        return new Text(text);
    }

    @Override
    void write(StringBuilder out, String defaultNs)
    {
        out.append(Element.escape(text, false));
    }
}
