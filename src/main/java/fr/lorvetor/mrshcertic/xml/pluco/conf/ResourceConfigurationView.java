/*
 * Builds the Swing form that edits one resource's properties, shown on the right of the resource
 * list; a null resource marks one that is still being added. The constructor puts a fixed
 * resource-type row above a panel whose rows are rebuilt from the shared properties object. Each
 * row's listener writes edits straight back into that object and notifies the controller when the
 * resource already exists. Changing the type of a new resource lets the controller replace the
 * properties object and triggers a rebuild of the rows. Save and cancel buttons appear only for
 * new resources; save hands the properties to the controller and cancel drops the addition.
 */
package fr.lorvetor.mrshcertic.xml.pluco.conf;

import fr.lorvetor.mrshcertic.xml.pluco.exception.BadConfigurationException;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.Index;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.AbstractTocableXMLDocument;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResource;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceFactory;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceProperties;
import fr.lorvetor.mrshcertic.xml.utils.I18n;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Vue de gestion d'une ressource, appelee depuis la vue de configuration de l'ensemble des ressources.
 */
public class ResourceConfigurationView extends JPanel implements ActionListener {

    private JLabel titleLabel;
    private JButton saveButton;
    private JButton cancelButton;
    private String resourceName;
    /**
     * Holds one row per editable property; updateDynPane empties and refills it whenever the rows
     * must follow the properties.
     */
    private JPanel dynPane;
    private PlucoConfigurationController controller;
    /**
     * Null while the resource is being added; isNew tests this, and the edit listeners use it to
     * decide whether to notify the controller at once.
     */
    private TocableResource resource;
    /**
     * The object every row reads and writes. A type change on a new resource replaces it rather
     * than editing it in place, so listeners reach it through this field instead of a captured
     * reference.
     */
    private TocableResourceProperties properties;

    public ResourceConfigurationView(String name,
                                     TocableResourceProperties props,
                                     PlucoConfigurationController c,
                                     TocableResource tr) throws BadConfigurationException {
        this.resourceName = name;
        this.controller = c;
        this.properties = props;
        this.resource = tr;

        setLayout(new BorderLayout());
        JPanel pane = new JPanel();
        pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));

        // The type row is built once, outside dynPane, so rebuilding the property rows never
        // recreates the combo box whose listener triggers that rebuild.
        Component propType = buildPropertyEntryPane(properties, "resourceType");
        pane.add(propType);

        dynPane = new JPanel();
        dynPane.setLayout(new BoxLayout(dynPane, BoxLayout.Y_AXIS));
        pane.add(dynPane);
        // Needs dynPane to exist already; a BadConfigurationException thrown while building rows
        // aborts the whole constructor, and the caller handles it.
        updateDynPane();

        // Placing the pane in the NORTH of a BorderLayout keeps the rows at their preferred height
        // at the top of the scroll area instead of stretching them to fill it.
        JPanel w = new JPanel(new BorderLayout());
        w.add(pane, BorderLayout.NORTH);
        add(new JScrollPane(w), BorderLayout.CENTER);

        titleLabel = new JLabel(I18n.getString("newResource"));
        add(titleLabel, BorderLayout.NORTH);

        JPanel buttonsPane = new JPanel();
        saveButton = new JButton(I18n.getString("save"));
        cancelButton = new JButton(I18n.getString("cancel"));
        saveButton.setBackground(PlucoConfigurationView.BUTTONS_COLOR);
        cancelButton.setBackground(PlucoConfigurationView.BUTTONS_COLOR);

        // Only a new resource gets save and cancel buttons with listeners; edits to an existing
        // resource are reported by each row as they happen.
        if(isNew()) {
            buttonsPane.add(saveButton);
            buttonsPane.add(cancelButton);
            add(buttonsPane, BorderLayout.SOUTH);
            saveButton.addActionListener(this);
            cancelButton.addActionListener(this);
        }

        // Overwrites the new-resource text set above, so the title shows the name framed by
        // dashes, e.g. " - books - " for the name books.
        setTitle(" - " + name + " - ");
    }

    // TODO : ne pas construire le composant à chaque change de type !
    private void updateDynPane() throws BadConfigurationException {
        // For an Index with no indexingMode entry, the index's current mode name is recorded
        // first, so its row opens on the mode already in use.
        dynPane.removeAll();
        if(resource instanceof Index) {
            if (!properties.containsKey("indexingMode")) {
                Index idx = (Index) resource;
                properties.put("indexingMode", idx.getIndexingMode().getName());
            }
        }
        // Required properties the resource declares but the map lacks are added with their default
        // values; a new resource has no resource object yet, so only its existing keys get rows.
        if(resource != null) {
            for (Object key : resource.getRequiredProperties().keySet()) {
                if (!properties.keySet().contains(key)) {
                    properties.put(key.toString(), resource.getRequiredProperties().get(key).toString());
                }
            }
        }
        for (Object key : properties.keySet()) {
            // resourceType has its fixed row above, and newFragment.xml is edited inside the
            // FragmentComponent built for newFragment.type, so neither gets a row of its own here.
            if(!isFixedProperty(key.toString()) && !key.toString().equals("newFragment.xml")) {
                dynPane.add(buildPropertyEntryPane(properties, key.toString()));
            }
        }
        // Refreshes the panel so the replaced rows are laid out and painted.
        dynPane.updateUI();
    }

    /**
     * Names the properties shown outside dynPane; at present only resourceType.
     */
    private boolean isFixedProperty(String propName) {
        return propName.equals("resourceType");
    }

    /**
     * Construction d'un composant graphique de saisie d'une propriete a partir de son
     * id et de ses valeurs possibles/actuelles
     */
    private JComponent buildComponent(final TocableResourceProperties properties, final String propName) throws BadConfigurationException {
        // Checks in order: an enum type gets a combo box (or a FragmentComponent for
        // newFragment.type), then indexingMode gets a combo of mode labels, then Boolean a check
        // box, and anything else a text field.
        JComponent comp;
        Class type = ConfigTypes.getType(propName);
        // A property absent from the map falls back to its entry in the default values.
        String propValue = properties.get(propName) == null ? TocableResourceProperties.DEFAULT_PROPERTY_VALUES.get(propName)
                : properties.get(propName).toString();

        if(type.isEnum()) {
            final JComboBox cb = new JComboBox(type.getEnumConstants());
            Enum en = null;

            try {
                // Matching is case-insensitive through upper-casing, e.g. "abc" selects a constant
                // ABC. A value naming no constant selects CUSTOM, so the enum needs that constant
                // for the fallback to work.
                en = Enum.valueOf(type, propValue.toUpperCase());
            } catch (IllegalArgumentException e) {
                en = Enum.valueOf(type, "CUSTOM");
            }

            cb.setSelectedItem(en);
            // si le composant specifie le type de ressource
            if(propName.equals("resourceType")) {
                // Only a new resource may change type; for an existing one the combo is shown but
                // disabled.
                if (isNew()) {
                    // TODO : suppression ou ajout d'un observeur à l'initialisation (maj du panneau dynamique des propriétés)
                    cb.addItemListener(new ItemListener() {
                        @Override
                        public void itemStateChanged(ItemEvent e) {
                            // JComboBox sends a DESELECTED and a SELECTED event for each change,
                            // and both reach this handler. The controller mutes the current
                            // properties (those the rows edit) into an object that replaces the
                            // field, and the rows are rebuilt from it.
                            ResourceConfigurationView.this.properties = controller.muteProperties(ResourceConfigurationView.this.properties, (TocableResourceFactory.TocableResourceType) cb.getSelectedItem());
                            // Rebuilds the rows from the replaced properties; the type row
                            // survives because it lives outside dynPane.
                            try {
                                updateDynPane();
                            } catch (BadConfigurationException e1) {
                                // On failure the stack trace is printed and the user is told that
                                // the rows do not show the new type's properties.
                                e1.printStackTrace();
                                JOptionPane.showMessageDialog(ResourceConfigurationView.this, e1.getMessage(), "Erreur", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    });
                } else {
                    cb.setEnabled(false);
                }
            }
            // si le composant specifie une autre propriete enumeree
            else {
                // The fragment type is edited together with its XML content, so a composite panel
                // is returned and the combo box built above goes unused.
                if(propName.equals("newFragment.type")) {
                    return new FragmentComponent(propValue.toUpperCase(), properties.getProperty("newFragment.xml"));
                }
                cb.addItemListener(new ItemListener() {
                    @Override
                    public void itemStateChanged(ItemEvent e) {
                        Enum en = (Enum)cb.getSelectedItem();
                        // Stores the constant's upper-case name, which the upper-cased lookup
                        // above maps back to the same constant when the row is rebuilt.
                        ResourceConfigurationView.this.properties.put(propName, en.name());
                        if (!isNew()) controller.resourceModified(resource);
                    }
                });
            }
            cb.setPreferredSize(new Dimension(300, 20));
            cb.setMaximumSize(new Dimension(300, 20));
            comp = cb;
        }
        // TODO : revoir la gestion des indexingModes
        else if(propName.equals("indexingMode")) {
            Collection<String> ims = controller.getConfigurationModel().getIndexingModeLabels();
            String prettyName = "";
            try {
                // A blank or whitespace-only mode is treated as the ID none. The label is then
                // read from that mode's properties under the key formed by the ID, a dot and the
                // LABEL constant.
                propValue = propValue.trim().equals("") ? "none" : propValue;
                LinkedProperties p = controller.getConfigurationModel().getIndexingModePropertiesByID(propValue);
                prettyName = p.get(propValue + "." + ConfigConstants.LABEL).toString();
            } catch(NullPointerException e) {
                throw new BadConfigurationException(properties.getResourceId(), "indexingMode");
            }
            final JComboBox cb = new JComboBox(ims.toArray());
            // Selection is by label, since the combo box lists labels rather than IDs.
            cb.setSelectedItem(prettyName);
            cb.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    // The combo box shows names, and the ID is stored after converting the
                    // selected name back through the modes of the model.
                    ResourceConfigurationView.this.properties.put(propName, controller.getConfigurationModel().getIndexingModeIDByName(cb.getSelectedItem().toString()));
                    if (!isNew()) controller.resourceModified(resource);
                }
            });
            cb.setPreferredSize(new Dimension(300, 20));
            cb.setMaximumSize(new Dimension(300, 20));
            comp = cb;
        } else if(type == Boolean.class) {
            final JCheckBox cb = new JCheckBox();
            // parseBoolean accepts only "true" in any case, so "TRUE" gives a checked box, while
            // null or any other text gives an unchecked one.
            cb.setSelected(Boolean.parseBoolean(propValue));
            cb.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    ResourceConfigurationView.this.properties.put(propName, Boolean.toString(cb.isSelected()));
                    if (!isNew()) controller.resourceModified(resource);
                }
            });
            comp = cb;
        } else {
            // Only the property named password is masked; every other property uses a plain text
            // field.
            final JTextField tf = !propName.equals("password") ? new JTextField(propValue) : new JPasswordField(propValue);
            tf.addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent e) {
                    // The value is copied on every key release, so the map follows the field as
                    // the user types.
                    ResourceConfigurationView.this.properties.put(propName, tf.getText());
                    // evite d'avoir a relier correctement l'objet de l'arbre des "tocables" et
                    // le label dans les proprietes
                    if(propName.equals("label") && !isNew()) {
                        resource.setLabel(tf.getText());
                    }
                    // An existing resource is reported on every keystroke; a new resource waits
                    // for the save button.
                    if (!isNew()) controller.resourceModified(resource);
                }
            });
            tf.setPreferredSize(new Dimension(300, 20));
            tf.setMaximumSize(new Dimension(300, 20));
            comp = tf;
        }
        return comp;
    }

    /**
     * Construction du groupe graphiques de saisie et de libelle pour une propriete specifique
     */
    private Component buildPropertyEntryPane(TocableResourceProperties properties, final String propName) throws BadConfigurationException {

        // Each row is a 300-pixel localized label on the left with the editor beside it. The
        // editor sits in the WEST of its own panel so it keeps its preferred width instead of
        // stretching across the row.
        JPanel wraptr = new JPanel(new BorderLayout());

        JLabel l = new JLabel(I18n.getString(propName));
        l.setPreferredSize(new Dimension(300,20));
        wraptr.add(l, BorderLayout.WEST);

        JComponent comp = buildComponent(properties, propName);
        JPanel wrap2 = new JPanel(new BorderLayout());
        wrap2.add(comp, BorderLayout.WEST);
        wraptr.add(wrap2, BorderLayout.CENTER);

        wraptr.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        return wraptr;
    }

    public void setTitle(String title) {
        this.titleLabel.setText(title);
    }

    // Sauve les modifications sur la ressource courante ou annule l'ajout
    @Override
    public void actionPerformed(ActionEvent e) {
        final Object source = e.getSource();
        if(source == saveButton) {
            if(isNew()) {
                try {
                    // Hands the collected properties to the controller to create the resource;
                    // errors are handled below.
                    this.controller.createNewResource(properties);
                } catch (BadConfigurationException ex) {
                    // Configuration and I/O errors are shown to the user (I/O errors are also
                    // printed), and the form stays open in both cases.
                    JOptionPane.showMessageDialog(this, ex.getMessage(), "Erreur", JOptionPane.ERROR_MESSAGE);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(this, ex.getMessage(), "Erreur", JOptionPane.ERROR_MESSAGE);
                }
            } else {
                this.controller.resourceModified(resource);
            }
        }
        else if(source == cancelButton) {
            // Any answer other than OK, including closing the dialog, keeps the form open with its
            // entries.
            int res = JOptionPane.showConfirmDialog(this, "Souhaitez-vous annuler l'ajout de ressource ?", "Confirmation", JOptionPane.OK_CANCEL_OPTION);
            if(res == JOptionPane.OK_OPTION) {
                this.controller.cancelResource();
            }
        }
    }

    public boolean isNew() {
        // A null resource is the only thing that marks the form as adding a resource.
        return this.resource == null;
    }

    /**
     * Edits newFragment.type and newFragment.xml together. XML_FILE shows a read-only path field
     * filled from a file chooser, and any other type shows a text area for inline content. It
     * writes to the outer properties field, so it follows a replacement made by a type change.
     */
    class FragmentComponent extends JPanel {
        private JComboBox cb;
        private JFileChooser fc = new JFileChooser();
        private JTextField tf;
        private JButton fileButton;
        private JTextArea ta;
        private JScrollPane spane;

        /**
         * defaultType must be the upper-cased name of a FragmentType constant; defaultValue goes
         * into whichever editor that type selects.
         */
        FragmentComponent(String defaultType, String defaultValue) {
            JPanel b = new JPanel();
            b.setLayout(new BoxLayout(b, BoxLayout.Y_AXIS));
            setBorder(BorderFactory.createMatteBorder(0,1,0,0, Color.GRAY));
            add(b);
            JPanel wrap = new JPanel();
            wrap.setLayout(new BoxLayout(wrap, BoxLayout.X_AXIS));
            cb = new JComboBox<>(AbstractTocableXMLDocument.FragmentType.values());
            wrap.add(cb);
            fileButton = new JButton("...");
            fileButton.setMaximumSize(new Dimension(20, 20));
            fileButton.setPreferredSize(new Dimension(20, 20));
            wrap.add(Box.createRigidArea(new Dimension(5, 5)));
            wrap.add(fileButton);
            JPanel wrapWrap = new JPanel(new BorderLayout());
            wrapWrap.add(wrap, BorderLayout.WEST);
            b.add(wrapWrap);
            wrap.setMaximumSize(new Dimension(200, 20));
            wrap.setPreferredSize(new Dimension(200, 20));
            final JPanel wrapTexts = new JPanel(new BorderLayout());
            tf = new JTextField();
            tf.setEditable(false);
            tf.setMaximumSize(new Dimension(250, 20));
            tf.setPreferredSize(new Dimension(250, 20));
            ta = new JTextArea(5, 30);
            spane = new JScrollPane(ta);
            b.add(wrapTexts);
            // Swaps the path field and the text area in the same CENTER slot, so only one is
            // visible at a time, and enables the file button only for XML_FILE.
            cb.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    AbstractTocableXMLDocument.FragmentType ft = (AbstractTocableXMLDocument.FragmentType) cb.getSelectedItem();
                    if(ft.equals(AbstractTocableXMLDocument.FragmentType.XML_FILE)) {
                        fileButton.setEnabled(true);
                        wrapTexts.remove(spane);
                        wrapTexts.add(tf, BorderLayout.CENTER);
                    } else {
                        fileButton.setEnabled(false);
                        wrapTexts.remove(tf);
                        wrapTexts.add(spane, BorderLayout.CENTER);
                    }
                    wrapTexts.updateUI();
                    // Only a changed type is reported, not the selection made while building.
                    boolean changed = !ft.name().equalsIgnoreCase(properties.getProperty("newFragment.type"));
                    properties.put("newFragment.type", ft.name());
                    if (changed && !isNew()) controller.resourceModified(resource);
                }
            });
            KeyAdapter ka = new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent e) {
                    Object source = e.getSource();
                    // Only the text area takes typing; the path field is read-only and is filled
                    // by the chooser.
                    if (source == ta) {
                        properties.put("newFragment.xml", ta.getText());
                        if (!isNew()) controller.resourceModified(resource);
                    }
                }
            };
            ta.addKeyListener(ka);
            // When defaultType differs from the first constant, this selection fires the listener
            // above, which records the type; its changed check keeps this from being reported as a
            // modification.
            cb.setSelectedItem(AbstractTocableXMLDocument.FragmentType.valueOf(defaultType));
            fileButton.setBackground(PlucoConfigurationView.BUTTONS_COLOR);
            fileButton.setEnabled(AbstractTocableXMLDocument.FragmentType.valueOf(defaultType).equals(AbstractTocableXMLDocument.FragmentType.XML_FILE));
            // Adding to CENTER again replaces whatever the listener put there, so the matching
            // editor shows even when no event fired, and it receives defaultValue.
            if(AbstractTocableXMLDocument.FragmentType.valueOf(defaultType).equals(AbstractTocableXMLDocument.FragmentType.XML_FILE)) {
                wrapTexts.add(tf, BorderLayout.CENTER);
                tf.setText(defaultValue);
            } else {
                wrapTexts.add(spane, BorderLayout.CENTER);
                ta.setText(defaultValue);
            }
            fileButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Only an approved choice changes the path field and newFragment.xml;
                    // cancelling the chooser leaves both as they were.
                    if(fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                        tf.setText(fc.getSelectedFile().getAbsolutePath());
                        properties.put("newFragment.xml", fc.getSelectedFile().getAbsolutePath());
                        if (!isNew()) controller.resourceModified(resource);
                    }
                }
            });

        }
    }

}
