/*
 * Draws each row of the resource list as a new JLabel, styled by whether the ListItem is a heading
 * (isLabel) or an ordinary entry. Headings get a white background, a black bottom rule and, when a
 * resources directory is known, an icon. Entries get alternating grey and white stripes, a
 * selection colour, a 20-pixel left indent and a plain font.
 */
package fr.lorvetor.mrshcertic.xml.pluco.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Renderer pour les cellules de la liste des ressources
 * Les tables des matières / index / big data sont tous désignés
 * par un intitulé et un catégorie (ou parent), ce qui donne 
 * une liste à 2 niveaux
 * 
 */
public class ResourceListCellRenderer extends JLabel 
                                      implements ListCellRenderer<ListItem> {
     
    
    /**
     * Base directory for the heading icons; when it is null, headings are drawn without an icon.
     */
    private String resourcesDir;
    
    final private Color EVEN_COLOR = new Color(230, 230, 230);
    final private Color ODD_COLOR = Color.WHITE;
    final private Color SELECTED_COLOR = new Color(143, 163, 210);;

    /**
     * Delegates with null, so this renderer never loads icons.
     */
    public ResourceListCellRenderer() {
        this(null);
    }
    
    public ResourceListCellRenderer(String resourcesPath) {
        this.resourcesDir = resourcesPath;
    }
    
    @Override
    public Component getListCellRendererComponent(JList list, 
                                                  ListItem item, 
                                                  int index, 
                                                  boolean isSelected, 
                                                  boolean cellHasFocus) {
        // A fresh label is built on every call, so the renderer's own JLabel state never shows.
        JLabel label = new JLabel(item.toString());
        label.setOpaque(true);
        if (item.isLabel()) {
            label.setBackground(ODD_COLOR);
            label.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLACK));            
            // The icon path is the directory, the platform file separator, "icons/" and a file
            // name; the heading at row 0 gets the ordered icon and every other heading the
            // unordered one.
            if (resourcesDir != null)
                label.setIcon(new ImageIcon(resourcesDir + System.getProperty("file.separator") + "icons/" + (index == 0 ? "ordered_16x16.png" : "unordered_16x16.png")));
        } else {
            // Selection wins over striping; otherwise parity comes from getWithoutLabelPosition
            // rather than the row index, so position 0 is grey and position 1 is white.
            label.setBackground(isSelected? SELECTED_COLOR : 
                                item.getWithoutLabelPosition() % 2 == 0 ? EVEN_COLOR : ODD_COLOR);
            label.setBorder(BorderFactory.createEmptyBorder(0,20, 0, 0));
            Font f = label.getFont();
            // Keeps the family and size of the current font but forces PLAIN, so entries lose any
            // bold style.
            Font f2 = new Font(f.getFamily(), Font.PLAIN, f.getSize());
            label.setFont(f2);
        }

        return label;
    }
    
}
