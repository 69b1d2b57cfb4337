// Plain stand-in for the XXE class of this name (com.xmlmind.xmledit.edit.TextEditor), written from the project's callers.
package com.xmlmind.xmledit.edit;

import com.xmlmind.xml.doc.Element;
import com.xmlmind.xml.doc.Node;
import com.xmlmind.xml.doc.Text;
import com.xmlmind.xml.name.Name;
import com.xmlmind.xml.validate.AnyField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Edits text ranges. A range runs between two locations in text nodes of the same parent.
 */
public class TextEditor
{
    private final Runnable edited;

    /**
     * @param edited run after each edit
     */
    public TextEditor(Runnable edited)
    {
        this.edited = edited;
    }

    /**
     * Replaces the range between the two locations by copies of the nodes.
     */
    public void paste(TextLocation from, TextLocation to, Node[] nodes) throws IOException
    {
        if (from.getTextNode().getParentElement() != to.getTextNode().getParentElement())
        {
            throw new IOException("the range crosses elements");
        }
        Element parent = from.getTextNode().getParentElement();
        int index = cut(from.getTextNode(), from.getOffset(), to.getTextNode(), to.getOffset(), new ArrayList<>());
        for (Node n : nodes)
        {
            parent.insertChild(index++, n.deepCopy());
        }
        edited.run();
    }

    /**
     * Wraps the range between the two locations in a new element.
     *
     * @return the new element, or null when the range crosses elements
     */
    public Element convert(Text t1, int o1, Text t2, int o2, AnyField field, Name name)
    {
        if (t1.getParentElement() != t2.getParentElement())
        {
            return null;
        }
        Element parent = t1.getParentElement();
        List<Node> content = new ArrayList<>();
        int index = cut(t1, o1, t2, o2, content);
        Element element = new Element(name);
        for (Node n : content)
        {
            element.appendChild(n);
        }
        parent.insertChild(index, element);
        edited.run();
        return element;
    }

    /**
     * Removes the range, puts what was removed in removed and returns the index where it was.
     */
    private static int cut(Text t1, int o1, Text t2, int o2, List<Node> removed)
    {
        Element parent = t1.getParentElement();
        int i1 = parent.indexOf(t1);
        int i2 = parent.indexOf(t2);
        if (i2 < i1 || (i1 == i2 && o2 < o1))
        {
            Text t = t1; t1 = t2; t2 = t;
            int o = o1; o1 = o2; o2 = o;
            int i = i1; i1 = i2; i2 = i;
        }
        String s1 = t1.getText();
        if (t1 == t2)
        {
            removed.add(new Text(s1.substring(o1, o2)));
            t1.setText(s1.substring(0, o1));
            parent.insertChild(i1 + 1, new Text(s1.substring(o2)));
            return i1 + 1;
        }
        removed.add(new Text(s1.substring(o1)));
        t1.setText(s1.substring(0, o1));
        for (int i = i1 + 1; i < i2; i++)
        {
            Node n = parent.getChildren().get(i1 + 1);
            parent.removeChild(n);
            removed.add(n);
        }
        String s2 = t2.getText();
        removed.add(new Text(s2.substring(0, o2)));
        t2.setText(s2.substring(o2));
        return i1 + 1;
    }
}
