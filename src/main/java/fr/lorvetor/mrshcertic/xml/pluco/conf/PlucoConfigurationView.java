/*
 * Swing panel that presents the configuration in three tabs (resources, indexing modes, network)
 * beneath a toolbar with apply, export and load buttons. The controller calls its notification
 * methods, which mostly forward to the matching tab view. Button presses are routed back to the
 * controller in actionPerformed. newConfigurationLoaded rebuilds all three tabs from the
 * controller's model. The apply button starts hidden and is shown only through
 * setApplyButtonVisible.
 */
package fr.lorvetor.mrshcertic.xml.pluco.conf;

import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResource;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceProperties;
import fr.lorvetor.mrshcertic.xml.utils.I18n;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class PlucoConfigurationView extends JPanel implements ActionListener {
    
    private JTabbedPane tabbedPane;
    private PlucoConfigurationController controller;
    private ResourcesConfigurationView resourcesView;
    private IndexingModesConfigurationView imsView;
    private NetworkConfigurationView networkView;
    private JButton applyButton;
    private JButton saveAllButton;
    private JButton loadButton;
    private JToolBar toolBar;
    
    public static final Color BUTTONS_COLOR=new Color(220,220, 220);
    
    /**
     * Each tab view receives the controller so it can call back into it directly.
     */
    public PlucoConfigurationView(PlucoConfigurationController c){
        controller=c;
        setLayout(new BorderLayout());
        
        tabbedPane = new JTabbedPane();
        resourcesView = new ResourcesConfigurationView(controller);
        imsView = new IndexingModesConfigurationView(controller);
        networkView = new NetworkConfigurationView(controller);
        
        // Tab and button labels come from the message file that the controller adds when it is
        // constructed.
        tabbedPane.addTab(I18n.getString("resources"), resourcesView);
        tabbedPane.addTab(I18n.getString("indexingModes"), imsView);
        tabbedPane.addTab(I18n.getString("network"), networkView);
        
        add(tabbedPane, BorderLayout.CENTER);
        
        toolBar = new JToolBar();
        applyButton=new JButton(I18n.getString("apply"));
        
        saveAllButton = new JButton(I18n.getString("export"));
        loadButton=new JButton(I18n.getString("load"));
        
        
        saveAllButton.setToolTipText(I18n.getString("export.tooltip"));
        loadButton.setToolTipText(I18n.getString("load.tooltip"));
        applyButton.setToolTipText(I18n.getString("apply.tooltip"));
        
        add(toolBar, BorderLayout.NORTH);
        
        toolBar.add(applyButton);
        toolBar.addSeparator();
        
        toolBar.addSeparator();
        toolBar.add(saveAllButton);
        toolBar.add(loadButton);
        
        saveAllButton.addActionListener(this);
        loadButton.addActionListener(this);
        applyButton.addActionListener(this);
        // Kept hidden until the controller finds registered listeners when the view is attached.
        applyButton.setVisible(false);
    }

    public void resourceAdded(TocableResource tr) {
        resourcesView.resourceAdded(tr);
    }

    public void cancelResource() {
        resourcesView.cancelResource();
    }

    public void resourceRemoved(TocableResource tr) {
        resourcesView.resourceRemoved(tr);
    }

    @Override
    public void actionPerformed(ActionEvent e) { 
        // Buttons are told apart by identity, since this panel listens to all three.
        Object source =e.getSource();

        if(source==saveAllButton){
            controller.saveConfiguration();
            return;
        } else if(source==loadButton){
            JFileChooser jfc = new JFileChooser();
            if(jfc.showOpenDialog(this)==JFileChooser.APPROVE_OPTION){
                // Passes true for the fire flag, unlike the controller's single-argument load,
                // which passes false.
                controller.loadConfiguration(jfc.getSelectedFile(),true);
            }
            return;
        } else if(source==applyButton){
            controller.applyConfiguration();
            // After applying, the enclosing window is hidden rather than disposed.
            SwingUtilities.getWindowAncestor(this).setVisible(false);
            return;
        }
    }

    /**
     * Clears every tab, then repopulates from the model. Resources are added in the iteration
     * order of the model's resource map, then each indexing mode label, then the authorized hosts
     * list.
     */
    public void newConfigurationLoaded() {
        resourcesView.clear();
        networkView.clear();
        imsView.clear();
        for(TocableResource tr : controller.getConfigurationModel().getResources().keySet()){
            resourceAdded(tr);
        }
        for(String imLabel : controller.getConfigurationModel().getIndexingModeLabels()){
            indexingModeAdded(imLabel);
        }
        networkView.buildHostsListView(controller.getConfigurationModel().getAuthorizedHosts());
    }

    public void resourceModified(TocableResource tr) {
        resourcesView.resourceModified(tr);
    }

    public void indexingModeAdded(String id) {
        imsView.indexingModeAdded(id);
    }

    public void indexingModeRemoved(String id) {
        imsView.indexingModeRemoved(id);
    }

    /**
     * Package-private. The controller reaches it from within the same package.
     */
    void resourceMuted(TocableResource resource, TocableResourceProperties properties) {
        resourcesView.resourceMuted(resource, properties);
    }

    public void setApplyButtonVisible(boolean b) {
      applyButton.setVisible(b);
    }

}
