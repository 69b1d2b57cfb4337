// Plain stand-in for the XXE class of this name (com.xmlmind.xml.doc.Element), written from the project's callers.
package com.xmlmind.xml.doc;

import com.xmlmind.xml.name.Name;

import java.util.ArrayList;
import java.util.List;

/**
 * An element: a name, attributes in document order and child nodes.
 */
public class Element extends Node
{
    private final Name name;
    private final List<Attribute> attributes = new ArrayList<>();
    final List<Node> children = new ArrayList<>();

    public Element(Name name)
    {
        this.name = name;
    }

    public Name getName()
    {
        return name;
    }

    public String getNamespace()
    {
        return name.namespace;
    }

    public String getLocalName()
    {
        return name.localPart;
    }

    public Attribute[] getAllAttributes()
    {
        return attributes.toArray(new Attribute[0]);
    }

    public String getAttribute(Name attrName)
    {
        for (Attribute a : attributes)
        {
            if (a.name().equals(attrName))
            {
                return a.value;
            }
        }
        return null;
    }

    public void putAttribute(Name attrName, String value)
    {
        for (Attribute a : attributes)
        {
            if (a.name().equals(attrName))
            {
                a.value = value;
                changed();
                return;
            }
        }
        attributes.add(new Attribute(attrName, value));
        changed();
    }

    public List<Node> getChildren()
    {
        return children;
    }

    public Node getFirstChild()
    {
        return children.isEmpty() ? null : children.get(0);
    }

    public void appendChild(Node child)
    {
        insertChild(children.size(), child);
    }

    public void insertChild(int index, Node child)
    {
        child.parent = this;
        children.add(index, child);
        changed();
    }

    public void removeChild(Node child)
    {
        children.remove(child);
        child.parent = null;
        changed();
    }

    public int indexOf(Node child)
    {
        for (int i = 0; i < children.size(); i++)
        {
            if (children.get(i) == child)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the concatenated text of the descendants
     */
    public String getText()
    {
        StringBuilder b = new StringBuilder();
        for (Node n : children)
        {
            b.append(n instanceof Text ? ((Text) n).getText() : ((Element) n).getText());
        }
        return b.toString();
    }

    @Override
    public Node deepCopy()
    {
        Element copy = new Element(name);
        for (Attribute a : attributes)
        {
            copy.attributes.add(new Attribute(a.name(), a.value));
        }
        for (Node n : children)
        {
            copy.appendChild(n.deepCopy());
        }
        return copy;
    }

    @Override
    void write(StringBuilder out, String defaultNs)
    {
        out.append('<').append(name.localPart);
        if (!name.namespace.equals(defaultNs))
        {
            out.append(" xmlns=\"").append(escape(name.namespace, true)).append('"');
        }
        int prefixes = 0;
        for (Attribute a : attributes)
        {
            Name an = a.name();
            out.append(' ');
            if (Name.XML_NS.equals(an.namespace))
            {
                out.append("xml:");
            }
            else if (!an.namespace.isEmpty())
            {
                String p = "ns" + (++prefixes);
                out.append("xmlns:").append(p).append("=\"").append(escape(an.namespace, true)).append("\" ").append(p).append(':');
            }
            out.append(an.localPart).append("=\"").append(escape(a.value, true)).append('"');
        }
        if (children.isEmpty())
        {
            out.append("/>");
            return;
        }
        out.append('>');
        for (Node n : children)
        {
            n.write(out, name.namespace);
        }
        out.append("</").append(name.localPart).append('>');
    }

    static String escape(String s, boolean attr)
    {
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray())
        {
            switch (c)
            {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append(attr ? "&quot;" : "\""); break;
                case '\n': b.append(attr ? "&#10;" : "\n"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
