/*
 * Swing editor for the indexing modes held by the configuration model: a list of mode labels on
 * the left and, on the right, a property editor that is rebuilt for each selected label. Selecting
 * a label fetches that mode's LinkedProperties object from the model and shows one text row per
 * plain property and one key/value row per attribute. Plain rows write each keystroke straight
 * into that shared object. Attribute rows keep their own key and value until save rewrites the
 * attribute keys and the attribute list, then reports the mode ID to the controller. The list
 * itself changes only through indexingModeAdded, indexingModeRemoved and clear; the "+" and "-"
 * buttons only call the controller.
 */
package fr.lorvetor.mrshcertic.xml.pluco.conf;

import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;
import fr.lorvetor.mrshcertic.xml.utils.I18n;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class IndexingModesConfigurationView extends JPanel implements ListSelectionListener, ActionListener {

    private static Logger logger = LoggerManager.getLogger();
    private final PlucoConfigurationController controller;
    /**
     * Holds mode labels, not IDs; getCurrentIndexingModeID maps the selected label back to an ID.
     */
    private JList<String> imList;
    private DefaultListModel<String> imListModel;
    private JSplitPane splitPane;
    private JButton addIMButton;
    private JButton addAttrButton;
    private JButton removeIMButton;
    /**
     * Attribute rows of the editor now shown. Save writes them in this order, so the order also
     * fixes the order of the generated attribute list.
     */
    private List<AttributePropertyPane> attrPanes;
    private JButton saveButton;
    /**
     * The object returned by the model's name lookup, which is the map value itself, so keystrokes
     * in plain rows change the model before save is pressed. It is set to null after save.
     */
    private LinkedProperties currentProperties;
    /**
     * Built once and re-added to each new editor; adding a Swing component to a new parent takes
     * it out of the old one.
     */
    private JPanel saveButtonPane;

    public IndexingModesConfigurationView(final PlucoConfigurationController controller) {
        this.setLayout(new BorderLayout());
        this.controller = controller;
        imListModel = new DefaultListModel<>();
        // One label per mode, in the model's insertion order.
        for (String im : controller.getConfigurationModel().getIndexingModeLabels()) {
            imListModel.addElement(im);
        }
        imList = new JList<>(imListModel);

        /**
         * panel gauche
         */
        splitPane = new JSplitPane();
        JPanel leftPane = new JPanel(new BorderLayout());
        JPanel buttonsPane = new JPanel();
        addIMButton = new JButton("+");
        addIMButton.setBackground(PlucoConfigurationView.BUTTONS_COLOR);
        addIMButton.addActionListener(this);
        removeIMButton = new JButton("-");
        removeIMButton.setBackground(PlucoConfigurationView.BUTTONS_COLOR);
        buttonsPane.add(removeIMButton);
        // Stays disabled until a non-predefined mode is selected (see valueChanged).
        removeIMButton.setEnabled(false);
        removeIMButton.addActionListener(this);
        buttonsPane.add(addIMButton);
        leftPane.add(new JScrollPane(imList), BorderLayout.CENTER);

        leftPane.add(buttonsPane, BorderLayout.SOUTH);
        splitPane.setLeftComponent(leftPane);
        // Empty placeholder until a mode is selected.
        splitPane.setRightComponent(new JPanel());
        this.add(splitPane, BorderLayout.CENTER);
        imList.addListSelectionListener(this);
        imList.setCellRenderer(new IMListCellRenderer());
        imList.setFixedCellHeight(25);
        saveButtonPane = new JPanel();
        saveButton = new JButton("save");
        saveButtonPane.add(saveButton);
        saveButton.addActionListener(this);
        saveButton.setBackground(PlucoConfigurationView.BUTTONS_COLOR);
        attrPanes = new ArrayList<>();
        splitPane.setDividerLocation(0.25);
        // When the pane is resized, the list side takes a quarter of the extra space.
        splitPane.setResizeWeight(0.25);


    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Clearing the selection (before adding a mode, after saving or removing) fires this
        // listener with a null value; returning here keeps the editor from being rebuilt for no
        // selection, and "-" has nothing left to remove.
        if (imListModel.isEmpty() || imList.getSelectedValue() == null) {
            removeIMButton.setEnabled(false);
            return;
        }
        // Predefined modes cannot be removed, so "-" is enabled only for custom IDs.
        removeIMButton.setEnabled(!IndexingModePropertiesTemplates.isPredefined(this.getCurrentIndexingModeID()));
        currentProperties = controller.getConfigurationModel().getIndexingModePropertiesByName(imList.getSelectedValue());
        // Rows of the previously shown mode must go, or the next save would write them into this
        // mode.
        attrPanes.clear();
        initPropertiesView(currentProperties);


    }

    /**
     * Builds the right-hand editor in this order: plain properties, an attributes header with its
     * "+" button, a hint line, the attribute rows, and the save button at the bottom.
     */
    private void initPropertiesView(LinkedProperties props) {
        JPanel pane = new JPanel();
        pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
        List<Object> attributeKeys = new ArrayList<>();
        for (Object key : props.keySet()) {
            // Matches attribute entries such as "m.attributes.lang", which are held back so they
            // appear below the header.
            if (key.toString().contains("attributes.")) {//les attributs sont affichés après les autres propriétés
                attributeKeys.add(key);
                continue;
            }
            // Skips the key that holds the attribute list itself, such as "m.attributes"; save
            // regenerates it from the rows, so it is not edited by hand.
            if (key.toString().endsWith("attributes")) {
                continue;
            }
            // A key without a value is logged and gets no row.
            if (props.get(key) != null) {
                pane.add(buildPropertyPane(key.toString(), props.get(key).toString()));
            } else {
                logger.error("Erreur de configuration. Valeur manquante pour la clé : " + key);
            }
        }
        JPanel wrap = new JPanel(new BorderLayout());
        JLabel attrLab = new JLabel(I18n.getString("attributes"));
        wrap.add(attrLab, BorderLayout.WEST);
        wrap.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        addAttrButton = new JButton("+");
        addAttrButton.setBackground(PlucoConfigurationView.BUTTONS_COLOR);
        addAttrButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // The new row's key has the same ID.ATTRIBUTES.name form that save filters on; the
                // row strips everything up to "attributes." so only the placeholder name shows in
                // its key field.
                AttributePropertyPane ap = new AttributePropertyPane(getCurrentIndexingModeID() + "." + ConfigConstants.ATTRIBUTES + "." + "Nom de l'attribut", " valeur de l'attribut");
                pane.add(ap);
                attrPanes.add(ap);
                // Re-lays out the editor so the row added at runtime becomes visible.
                pane.updateUI();
            }
        });
        wrap.add(addAttrButton, BorderLayout.EAST);
        pane.add(wrap);
        JLabel infoAttr = new JLabel("Si la valeur d'un attribut n'est pas renseignée, celle-ci sera demandée lors de l'indexation.");
        infoAttr.setFont(new Font("Arial", Font.PLAIN, 10));
        wrap = new JPanel(new BorderLayout());
        wrap.add(infoAttr, BorderLayout.WEST);
        infoAttr.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        pane.add(wrap);
        for (Object key : attributeKeys) {
            // A missing value shows as an empty field, which is the case the hint line describes.
            AttributePropertyPane ap = new AttributePropertyPane(key.toString(), props.get(key) == null ? "" : props.get(key).toString());
            pane.add(ap);
            attrPanes.add(ap);
        }
        wrap = new JPanel(new BorderLayout());
        // NORTH keeps the rows at their preferred height at the top, with save pinned below.
        wrap.add(pane, BorderLayout.NORTH);
        wrap.add(saveButtonPane, BorderLayout.SOUTH);

        // Replacing the right component drops the previous editor along with its rows.
        splitPane.setRightComponent(wrap);
    }

    /**
     * Maps the displayed label to a mode ID through the modes of the model. When the model knows
     * no ID for that name, the name itself is used as the ID.
     */
    private String getCurrentIndexingModeID() {
        String n = imList.getSelectedValue();
        if (n != null) {
            String id = controller.getConfigurationModel().getIndexingModeIDByName(n);
            return id == null ? n : id;
        } else {
            return null;
        }

    }

    private JComponent buildPropertyPane(final String key, String value) {
        JPanel wrap = new JPanel(new BorderLayout());
        // With ID "m", the key "m.label" is looked up in I18n as "label".
        JComponent comp = new JLabel(I18n.getString(key.replace(getCurrentIndexingModeID() + ".", "")));//libellé traduit sans le préfixe de l'identifiant
        comp.setPreferredSize(new Dimension(250, 20));
        comp.setMaximumSize(new Dimension(250, 20));
        wrap.add(comp, BorderLayout.WEST);
        comp = new JTextField(value);
        // The label stays read-only: it is the text the list shows and the value that the lookups
        // by name compare against.
        if (key.endsWith(".label")) {
            ((JTextField) comp).setEditable(false);
        }
        comp.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent ke) {
                // Writes on every key release, so there is no separate commit step for plain
                // properties.
                currentProperties.put(key, ((JTextField) ke.getSource()).getText());
            }
        });
        comp.setPreferredSize(new Dimension(250, 20));
        comp.setMaximumSize(new Dimension(250, 20));
        JPanel wrap2 = new JPanel(new BorderLayout());
        wrap2.add(comp, BorderLayout.WEST);
        wrap.add(wrap2, BorderLayout.CENTER);
        wrap.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        return wrap;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == addIMButton) {
            // Clearing fires valueChanged with no selection, which disables "-" while the dialog
            // is open.
            imList.clearSelection();

            String input = JOptionPane.showInputDialog(null, I18n.getString("IMID"), I18n.getString("newIM"), JOptionPane.PLAIN_MESSAGE);
            // Cancel returns null and nothing is added.
            if (input == null) {
                return;
            }
            // Removes spaces, so "my mode" becomes "mymode"; other characters pass through.
            String id = input.replaceAll(" ", "");
            controller.addIndexingMode(id);
            return;
        }
        if (source == removeIMButton) {
            int res = JOptionPane.showConfirmDialog(this, "Voulez-vous vraiment supprimer l'élément?", "Confirmation", JOptionPane.OK_CANCEL_OPTION);
            if (res == JOptionPane.OK_OPTION) {
                // The ID is resolved from the selected label before the controller removes it.
                controller.removeIndexingMode(this.getCurrentIndexingModeID());
                // Drops the editor of the removed mode.
                splitPane.setRightComponent(new JPanel());
            }
            return;
        }
        if (source == saveButton) {
            // Builds a comma list with a trailing comma from the key fields, e.g. rows "lang" and
            // "date" give "lang,date,". The attribute keys are rewritten from the rows, so a
            // renamed row leaves no key under its former name.
            String listAttr = "";
            for (Object k : currentProperties.keySet()) {
                if (k.toString().startsWith(getCurrentIndexingModeID() + "." + ConfigConstants.ATTRIBUTES + ".")) {
                    currentProperties.remove(k);
                }
            }
            for (AttributePropertyPane a : attrPanes) {
                currentProperties.put(a.getKey(), a.getValue());
                listAttr = listAttr + a.getSimpleKey() + ",";
            }
            // Stores the generated list under ID.ATTRIBUTES, the key that initPropertiesView
            // skips.
            currentProperties.put(getCurrentIndexingModeID() + "." + ConfigConstants.ATTRIBUTES, listAttr);
            controller.indexingModePropertiesChanged(getCurrentIndexingModeID());
            // Clearing the selection and dropping the editor means the next selection rebuilds it
            // from the saved properties.
            imList.clearSelection();
            splitPane.setRightComponent(new JPanel());
            currentProperties = null;

            return;
        }
    }

    public void indexingModeAdded(String id) {
        // "Aucun" is never added to the list.
        if (id.equals("Aucun")) {
            return;
        }
        imListModel.addElement(id);
        // Selecting the new entry fires valueChanged, which looks the entry up as a label and
        // opens its editor.
        imList.setSelectedValue(id, true);
    }

    public void indexingModeRemoved(String id) {
        // The list holds labels: the removed mode is the selected one (see removeIMButton).
        imListModel.removeElement(imList.getSelectedValue());
    }

    /**
     * Empties the list only; the right-hand editor is left as it is.
     */
    public void clear() {
        imListModel.clear();
    }

    /**
     * One editable attribute row with a key field, a value field and a "-" button. The row tracks
     * its full key and value on each key release, and save reads them back.
     */
    private class AttributePropertyPane extends JPanel {

        private String key;
        private String value;
        private String prefix;
        private JTextField keyField;
        private JTextField valueField;

        public AttributePropertyPane(String k, String v) {

            key = k;
            value = v;
            // Greedy match up to the last "attributes.", so "m.attributes.lang" gives the suffix
            // "lang" and the prefix "m.attributes" (the key minus the suffix and its dot).
            String suffix = k.replaceFirst(".*attributes\\.", "");
            keyField = new JTextField(suffix);
            prefix = key.substring(0, key.length() - suffix.length() - 1);
            valueField = new JTextField(v);
            this.add(keyField);
            this.add(valueField);
            this.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
            keyField.setPreferredSize(new Dimension(200, 20));
            keyField.setMaximumSize(new Dimension(200, 20));
            valueField.setPreferredSize(new Dimension(200, 20));
            valueField.setMaximumSize(new Dimension(200, 20));
            valueField.addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent ke) {
                    value = valueField.getText();
                }
            });
            keyField.addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent ke) {
                    // Rebuilds the full key from the fixed prefix, e.g. typing "date" gives
                    // "m.attributes.date".
                    key = prefix + "." + keyField.getText();
                }
            });
            JButton removeButton = new JButton("-");
            removeButton.setBackground(PlucoConfigurationView.BUTTONS_COLOR);
            removeButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {

                    // Removes the row from the editor, from attrPanes so save skips it, and its
                    // current key from the shared properties.
                    JPanel parent = (JPanel) AttributePropertyPane.this.getParent();
                    parent.remove(AttributePropertyPane.this);
                    parent.updateUI();
                    attrPanes.remove(AttributePropertyPane.this);
                    currentProperties.remove(key);
                }
            });

            this.add(removeButton);
        }

        public String getKey() {
            return key;
        }

        /**
         * The bare key field text used in the comma list, e.g. "lang".
         */
        public String getSimpleKey() {
            return keyField.getText();
        }

        public String getValue() {
            return value;
        }

        public String getPrefix() {
            return prefix;
        }
    }

    /**
     * Renders each label on a fresh JLabel with alternating backgrounds: even indexes use
     * EVEN_COLOR, odd ones ODD_COLOR, and the selected row SELECTED_COLOR. Each label gets a
     * 20-pixel left padding and a plain font.
     */
    class IMListCellRenderer extends JLabel implements ListCellRenderer<String> {

        private final Color EVEN_COLOR = new Color(230, 230, 230);
        private final Color ODD_COLOR = Color.WHITE;
        private final Color SELECTED_COLOR = new Color(143, 163, 210);

        @Override
        public Component getListCellRendererComponent(JList<? extends String> list, String value, int index, boolean isSelected, boolean cellHasFocus) {

            JLabel label = new JLabel(value);
            label.setOpaque(true);
            label.setBackground(isSelected ? SELECTED_COLOR : (index % 2 == 0 ? EVEN_COLOR : ODD_COLOR));
            label.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
            final Font oldFont = label.getFont();
            final Font newFont = new Font(oldFont.getFamily(), Font.PLAIN, oldFont.getSize());
            label.setFont(newFont);
            return label;
        }
    }
}
