/*
 * Computes the text of each TOC tree row from the DOM element wrapped by the EntryNode, then hands
 * that text to DefaultTreeCellRenderer, which draws it with a square bullet as the leaf icon.
 */
package fr.lorvetor.mrshcertic.xml.pluco.gui;

import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.EntryNode;
import fr.lorvetor.mrshcertic.xml.utils.IconUtils;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *
 * Renderer de la TOC
 */
public class TocTreeCellRenderer extends DefaultTreeCellRenderer {
    
    private static Logger logger = LoggerManager.getLogger();
    
    public TocTreeCellRenderer() {
        // Set once here, so the bullet applies to every leaf this renderer draws.
        setLeafIcon(IconUtils.getBulletSquareIcon());
    }
    
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, 
                                                  boolean sel, boolean expanded, 
                                                  boolean leaf, int row, 
                                                  boolean hasFocus) {
        EntryNode adapterNode = (EntryNode) value;
        Node node = (Element) adapterNode.getNode();
        String label;
        
        // There are three cases: an "entry" element shows its first child's text; any other node
        // without an ID shows "error"; otherwise the "label" attribute is joined to the text, so
        // label "A" with text "Foo" gives "A: Foo".
        if (node.getNodeName().equals("entry")) {
            label = node.getFirstChild().getTextContent();
        } else if (adapterNode.getID() == null) {
            label = "error";
        } else {
            Element el = (Element) node;
            label = el.getAttribute("label") + ": " + node.getFirstChild().getTextContent();                
        }
        // Passing the string as the value makes the default renderer show it as the row text; the
        // renderer itself is returned.
        super.getTreeCellRendererComponent(tree, label, sel, expanded, leaf, row, hasFocus);
        return this;
    }
       
}
