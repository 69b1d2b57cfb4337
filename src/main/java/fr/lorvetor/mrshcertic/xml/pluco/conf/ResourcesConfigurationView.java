package fr.lorvetor.mrshcertic.xml.pluco.conf;

import fr.lorvetor.mrshcertic.xml.pluco.exception.BadConfigurationException;
import fr.lorvetor.mrshcertic.xml.pluco.gui.ListItem;
import fr.lorvetor.mrshcertic.xml.pluco.gui.ResourceListCellRenderer;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResource;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceProperties;
import fr.lorvetor.mrshcertic.xml.utils.I18n;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Vue d'édition de la liste des ressources tocables.
 */
public class ResourcesConfigurationView extends JPanel implements ActionListener, ListSelectionListener {

    private final JList<ListItem> resourcesList;
    private final DefaultListModel<ListItem> resourcesListModel;
    private JButton addResourceButton;
    private JButton removeResourceButton;
    private JPanel noPanel;
    private JToolBar toolBar;        // non utilise
    private PlucoConfigurationController controller;
    private ResourceConfigurationView currentResourceView;   // vue de la ressource sélectionnée
    private JSplitPane splitPane;

    /**
     * Constructeur.
     *
     * @param controller le controller de la vue globale.
     */
    public ResourcesConfigurationView(PlucoConfigurationController controller) {
        this.controller = controller;

        setLayout(new BorderLayout());

        resourcesListModel = new DefaultListModel<>();
        resourcesList = new JList<>(resourcesListModel);

        // ------------------------------------------------------------
        // creation de la "toolBar".
        final JPanel leftPanel = new JPanel(new BorderLayout());
        final JPanel buttonsPanel = new JPanel();
        // boutons "+" et "-"
        addResourceButton = new JButton("+");
        removeResourceButton = new JButton("-");
        // Disabled until a resource is selected in the list.
        removeResourceButton.setEnabled(false);

        buttonsPanel.add(removeResourceButton);
        buttonsPanel.add(addResourceButton);

        leftPanel.add(new JScrollPane(resourcesList), BorderLayout.CENTER);
        leftPanel.add(buttonsPanel, BorderLayout.SOUTH);

        // enregistrement des listeners sur les boutons
        addResourceButton.addActionListener(this);
        addResourceButton.setBackground(PlucoConfigurationView.BUTTONS_COLOR);
        removeResourceButton.addActionListener(this);
        removeResourceButton.setBackground(PlucoConfigurationView.BUTTONS_COLOR);

        // ------------------------------------------------------------
        // creation du panneau de détail des propriétés d'une ressource
        final JLabel noResourceLabel = new JLabel("<html><i>Aucune ressource.</i></html>");
        noResourceLabel.setBorder(BorderFactory.createEmptyBorder(20, 20, 5, 5));
        noPanel = new JPanel(new BorderLayout());
        noPanel.add(noResourceLabel, BorderLayout.NORTH);


        resourcesList.addListSelectionListener(this);
        resourcesList.setCellRenderer(new ResourceListCellRenderer());
        resourcesList.setFixedCellHeight(25);
        // Single selection lets the removal and resourceRemoved act on getSelectedValue as the one
        // chosen resource.
        resourcesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // ajout du panneau principal dans la zone centrale
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, noPanel);
        // A proportional divider location only takes effect once the split pane has a size, which
        // is why clearCurrentResourceView sets it again.
        splitPane.setDividerLocation(0.15);

        add(splitPane, BorderLayout.CENTER);
    }

    /**
     * Gestion des actions sur les bouton "+" et "-".
     *
     * @param e l'événement.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        final Object source = e.getSource();

        // bouton "+".
        if(source == addResourceButton) {

            // Clearing the selection first detaches the form from any listed resource. The
            // selection event it fires is ignored in valueChanged because nothing is selected.
            resourcesList.clearSelection();

            final String input = JOptionPane.showInputDialog(null, I18n.getString("resourceID"), I18n.getString("newResource"), JOptionPane.PLAIN_MESSAGE);
            // Spaces are removed, so "my res" becomes "myres". A cancelled dialog gives null, and
            // nothing happens.
            final String name = input == null ? null : input.replaceAll(" ", "");
            if(name != null && !name.trim().equals("")) {
                initResourceView(name);
            }
        }
        // bouton "-"
        else if(source == removeResourceButton) {

            final int res = JOptionPane.showConfirmDialog(this, "Voulez-vous vraiment supprimer l'élément?", "Confirmation", JOptionPane.OK_CANCEL_OPTION);
            if(res == JOptionPane.OK_OPTION) {
                controller.removeResource((TocableResource) resourcesList.getSelectedValue().getItem());
            }
        }
    }

    private void initResourceView(String name) {
        final TocableResourceProperties tocProps = controller.buildDefaultConfigProperties(name);
        loadResourceView(name, tocProps, null);
    }

    private void loadResourceView(String name, TocableResourceProperties props, TocableResource tr) {
        try {
            // If construction fails, the field is null and the right side is left empty, so no
            // previous form stands for this resource.
            this.currentResourceView = new ResourceConfigurationView(name, props, this.controller, tr);
        } catch (BadConfigurationException e) {
            this.currentResourceView = null;
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Erreur de configuration. " + e.getMessage());
        }
        splitPane.setRightComponent(this.currentResourceView);
    }

    /**
     * Notification du fait que la ressource a été ajoutée.
     *
     * @param tr la nouvelle ressource.
     */
    public void resourceAdded(TocableResource tr) {

        // ajout à la liste d'affichage.
        resourcesListModel.addElement(new ListItem(tr, false, resourcesListModel.size()));

        if (currentResourceView != null) {
            clearCurrentResourceView();
        }

        resourcesList.clearSelection();
    }

    /**
     * Efface l'affichage de la ressource courante (mais n'enleve pas la ressource).
     */
    private void clearCurrentResourceView() {

        // efface l'affichage.
        splitPane.remove(currentResourceView);
        splitPane.setRightComponent(new JPanel());
        splitPane.setDividerLocation(0.15);
        this.currentResourceView = null;
    }

    /**
     * Notification du fait que la ressource a été modifiée.
     */
    public void resourceModified(TocableResource tr) {
        // Repaints the list so the renderer picks up a changed label.
        resourcesList.updateUI();
    }

    /**
     * Traitement de la selection d'une ressource dans la liste.
     *
     * @param e l'événement.
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {

        // clearSelection and removals fire this with no selected value. Those events only leave
        // "-" disabled, as there is nothing to remove.
        if(resourcesListModel.isEmpty() || resourcesList.getSelectedValue() == null) {
            removeResourceButton.setEnabled(false);
            return;
        }

        removeResourceButton.setEnabled(true);

        // initialisation de la vue à la sélection d'un structure.
        final TocableResource tr = (TocableResource) resourcesList.getSelectedValue().getItem();
        final TocableResourceProperties props = controller.getConfigurationModel().getResourceProperties(tr);
        loadResourceView(tr.getId(), props, tr);
    }


    /**
     * Efface l'affichage de la ressource courante (annulation de l'ajout).
     */
    public void cancelResource() {
        clearResourcePane();
    }

    /**
     * Suppression de la vue et de l'élément dans la liste.
     * @param tr la ressource.
     */
    public void resourceRemoved(TocableResource tr) {
        // This removes the selected item, not tr, so it expects tr to be the resource currently
        // selected.
        resourcesListModel.removeElement(resourcesList.getSelectedValue());
        clearResourcePane();
    }

    /**
     * Nettoyage du panneau de la ressource.
     */
    private void clearResourcePane() {

        // nettoyage de l'affichage courant.
        if(currentResourceView != null) {
            splitPane.remove(currentResourceView);
            currentResourceView = null;
        }
        splitPane.setRightComponent(new JPanel());
    }

    /**
     * Nettoyage de la vue et du modèle.
     */
    public void clear() {
        resourcesListModel.clear();
        clearResourcePane();
    }

    /**
     * Deselecting and then reselecting the same index fires valueChanged again, which rebuilds the
     * detail view from the changed properties.
     */
    void resourceMuted(TocableResource resource, TocableResourceProperties properties) {
        int idx = resourcesList.getSelectedIndex();
        resourcesList.clearSelection();
        resourcesList.setSelectedIndex(idx);
        resourcesList.updateUI();
    }

}
