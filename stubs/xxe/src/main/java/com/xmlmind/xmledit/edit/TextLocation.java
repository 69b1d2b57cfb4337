// Plain stand-in for the XXE class of this name (com.xmlmind.xmledit.edit.TextLocation), written from the project's callers.
package com.xmlmind.xmledit.edit;

import com.xmlmind.xml.doc.Text;

/**
 * A position in a text node.
 */
public class TextLocation
{
    private final Text textNode;
    private final int offset;

    public TextLocation(Text textNode, int offset)
    {
        this.textNode = textNode;
        this.offset = offset;
    }

    public Text getTextNode()
    {
        return textNode;
    }

    public int getOffset()
    {
        return offset;
    }
}
