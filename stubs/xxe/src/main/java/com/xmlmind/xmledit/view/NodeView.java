// Plain stand-in for the XXE class of this name (com.xmlmind.xmledit.view.NodeView), written from the project's callers.
package com.xmlmind.xmledit.view;

import com.xmlmind.xml.doc.Node;

/**
 * The view of one node in a DocumentView.
 */
public class NodeView
{
    public final Node node;

    public NodeView(Node node)
    {
        this.node = node;
    }
}
