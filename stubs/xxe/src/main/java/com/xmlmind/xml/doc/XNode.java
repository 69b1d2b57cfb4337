// Plain stand-in for the XXE interface of this name (com.xmlmind.xml.doc.XNode), written from the project's callers.
package com.xmlmind.xml.doc;

/**
 * A node as seen by XPath.
 */
public interface XNode
{
}
