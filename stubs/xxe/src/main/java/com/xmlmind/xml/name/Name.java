// Plain stand-in for the XXE class of this name (com.xmlmind.xml.name.Name), written from the project's callers.
package com.xmlmind.xml.name;

import java.util.Objects;

/**
 * A qualified name: a namespace URI ("" for none) and a local part.
 */
public final class Name
{
    public static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

    public final String namespace;
    public final String localPart;

    private Name(String namespace, String localPart)
    {
        this.namespace = namespace == null ? "" : namespace;
        this.localPart = localPart;
    }

    public static Name get(String namespace, String localName)
    {
        return new Name(namespace, localName);
    }

    /**
     * Parses "local", "xml:local" or "{uri}local".
     */
    public static Name fromString(String s)
    {
        if (s.startsWith("{"))
        {
            int end = s.indexOf('}');
            return new Name(s.substring(1, end), s.substring(end + 1));
        }
        if (s.startsWith("xml:"))
        {
            return new Name(XML_NS, s.substring(4));
        }
        return new Name("", s);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Name && ((Name) o).namespace.equals(namespace) && ((Name) o).localPart.equals(localPart);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(namespace, localPart);
    }

    @Override
    public String toString()
    {
        if (namespace.isEmpty())
        {
            return localPart;
        }
        return XML_NS.equals(namespace) ? "xml:" + localPart : "{" + namespace + "}" + localPart;
    }
}
