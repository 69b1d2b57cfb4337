// Plain stand-in for the XXE class of this name (com.xmlmind.xml.doc.Attribute), written from the project's callers.
package com.xmlmind.xml.doc;

import com.xmlmind.xml.name.Name;

/**
 * An attribute: a name and its value.
 */
public class Attribute implements XNode
{
    private final Name name;
    public String value;

    public Attribute(Name name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public Name name()
    {
        return name;
    }
}
