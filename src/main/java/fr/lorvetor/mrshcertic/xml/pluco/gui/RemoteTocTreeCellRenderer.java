package fr.lorvetor.mrshcertic.xml.pluco.gui;

import fr.lorvetor.mrshcertic.xml.pluco.model.RemoteXMLDocument;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.EntryNode;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;

import org.w3c.dom.Element;

/**
 *
 * Renderer de la TOC pour les documents distants
 */
public class RemoteTocTreeCellRenderer extends TocTreeCellRenderer {
    
    
    // Référence sur le document courant - sert à récupérer l'utilisateur
    // puis l'user ID courant
    private RemoteXMLDocument remoteDocument;

    public RemoteTocTreeCellRenderer(RemoteXMLDocument doc) {
        super();
        remoteDocument = doc;
    }    
    
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, 
                                                  boolean sel, boolean expanded, 
                                                  boolean leaf, int row, 
                                                  boolean hasFocus) {
        // L'implémentation classique
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        // value must be an EntryNode wrapping an Element, or these casts throw.
        EntryNode adapterNode = (EntryNode) value;
        Element node = (Element) adapterNode.getNode();

        // remoteDocument and its user must be non-null; the user ID is read again on every cell
        // paint.
        String userID = remoteDocument.getUser().getId();
        
        // A node counts as locked only when its lock attribute names another user; the current
        // user's own locks draw normally.
        boolean locked = (node.hasAttribute("lock") && !node.getAttribute("lock").equals(userID));
        // On gère l'éventuel blocage
        if (locked && !node.getAttribute("lock").equals(userID)) {
            // Red is set before the editability check below, so in a non-editable document locked
            // entries end up light gray.
            setForeground(Color.RED);
            // HTML wrapping shows the lock owner in italics after the usual label text.
            setText("<html>" + getText() + " <i>" + node.getAttribute("lock") + "</i></html>");
        }
        // On gère les nodes venant de documents non éditables
        if (!remoteDocument.isEditable())
            setForeground(Color.LIGHT_GRAY);
        
        return this;
    }
    
}
