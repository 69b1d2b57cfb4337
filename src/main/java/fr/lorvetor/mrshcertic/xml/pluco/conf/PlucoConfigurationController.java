/*
 * Mediates between a configuration model and a Swing configuration panel, and relays changes to
 * registered listeners. The constructor loads a locale-specific message file, creates the model
 * and loads the default indexing modes. A view must be attached through setView, buildView or
 * buildInFrame before any method that calls into the view. Resource add, remove and modify
 * operations update the model, then the view, then the listeners. Loading a file first tells
 * listeners that every current resource is gone, then rebuilds the model in a fixed order and
 * refreshes the view.
 */
package fr.lorvetor.mrshcertic.xml.pluco.conf;

import fr.lorvetor.mrshcertic.xml.pluco.exception.BadConfigurationException;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.IndexingMode;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResource;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceFactory;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceProperties;
import fr.lorvetor.mrshcertic.xml.utils.I18n;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.WindowConstants;

public class PlucoConfigurationController{

    /**
     * Stays null until a view is attached, so the view-calling methods need setView to have run
     * first.
     */
    private PlucoConfigurationView view;
    private PluCoConfiguration model;
    /**
     * Registration order is the notification order. addConfigurationListener skips duplicates by
     * equals.
     */
    private List<ConfigurationListener> listeners;

        public PlucoConfigurationController(){
            try{
                // The bundle name ends with the default locale's string form, for example
                // "Configurator_fr_FR" for French in France. A failure is only printed, so
                // construction still goes on.
                I18n.addI18File("resources.gui.Configurator_"+Locale.getDefault());
            }catch(Exception e){
                e.printStackTrace();
            }
        
            // The model is given a back-reference to this controller.
            model = new PluCoConfiguration(this);
            listeners=new ArrayList<ConfigurationListener>();
            // Default indexing modes exist before any file is loaded.
            model.loadDefaultIndexingModes();
        }
    
        public void setView(PlucoConfigurationView cv){
            view=cv;
            // The Apply button is shown only if listeners were already registered when the view
            // was attached. Listeners added later do not make it visible.
            if(getListeners().size()>0){
                view.setApplyButtonVisible(true);
            }
        }
    
        public JDialog buildView(PlucoConfigurationView cv){
            JDialog d = new JDialog();
            // setView is skipped when the same view is passed again. A new dialog is still created
            // on every call.
            if(view!=cv){
                setView(cv);
            }
            d.setSize(1000, 800);
            d.setTitle(" - Configuration - ");
            // Being modal, setVisible(true) blocks the caller until the dialog closes.
            d.setModal(true);
            d.add(cv);
            return(d);
        }
    
        public TocableResourceProperties buildDefaultConfigProperties(String name){
            try {
                LinkedProperties props = new LinkedProperties();
                LinkedProperties defaultProps = ResourceConfigurationProperties.getDefaultResourceConfigurationProperties();
                for(Object k : defaultProps.keySet()){
                    props.put(name+"."+k.toString(), defaultProps.get(k));
                }
                props.put(name+"."+ConfigConstants.LABEL, name);
                return(new TocableResourceProperties(props, name));
            } catch (BadConfigurationException ex) {
                Logger.getLogger(PlucoConfigurationController.class.getName()).log(Level.SEVERE, null, ex);
                return(null);
            }
        }
    
    
        public static void main(String[] args){
            PlucoConfigurationController c = new PlucoConfigurationController();
            // The modal dialog blocks until closed, so the file is loaded before it is shown.
            JDialog d = c.buildInFrame();
            c.loadConfiguration(new File("/home/user/Bureau/pluco_local.properties"));
            d.setVisible(true);
        }
    
        /**
         * If the factory throws, the exception propagates before the model, view or listeners are
         * touched.
         */
        public void createNewResource(TocableResourceProperties properties) throws BadConfigurationException, IOException {
            TocableResource tr = TocableResourceFactory.buildTocableResourceFromProperties(properties);
            model.addResource(tr, properties);
            view.resourceAdded(tr);
            fireResourceAdded(tr);
        }
    
        public TocableResourceProperties muteProperties(TocableResourceProperties properties, TocableResourceFactory.TocableResourceType tocableResourceType) {
            try{
                TocableResource tr = TocableResourceFactory.buildNewTocableResource(tocableResourceType);
                LinkedProperties props = new LinkedProperties();
                for(Object k : tr.getRequiredProperties().keySet()){
                    props.put(properties.getResourceId()+"."+k.toString(), (properties.get(k)!=null && !properties.get(k).equals("")?properties.get(k):tr.getRequiredProperties().get(k.toString())));
                }
                // The resource type always comes from the target type, so the old type never
                // survives.
                props.put(properties.getResourceId()+"."+ConfigConstants.RESOURCE_TYPE, tr.getRequiredProperties().get(ConfigConstants.RESOURCE_TYPE));
                return(new TocableResourceProperties(props, properties.getResourceId()));
            }catch(BadConfigurationException ex){
                ex.printStackTrace();
                return(null);
            }
        }
    
        public void saveConfiguration(){
            JFileChooser jfc = new JFileChooser();
            // Saves only when the user approves. Cancelling leaves everything unchanged.
            if(jfc.showSaveDialog(view)==JFileChooser.APPROVE_OPTION){
                saveConfiguration(jfc.getSelectedFile());
            }
        }
        /**
         * Each listener is asked in registration order to apply the current configuration.
         */
        public void applyConfiguration(){
            for(ConfigurationListener cl : listeners){
                cl.applyCurrentConfiguration();
            }
        }
    
        public void saveConfiguration(File f) {
            model.saveConfiguration(f);
        }
    
        public void loadConfiguration(File f){
            loadConfiguration(f,false);
        }
        /**
         * Removal notices go out while the old resources are still in the model's map. The order
         * that follows is required: default modes, then resources, then custom modes. The view is
         * refreshed only after all three steps. The fire flag is passed only to the model;
         * listener notification here does not depend on it.
         */
        public void loadConfiguration(File f, boolean fire) {
            /* notify listeners that the former resources are removed */
            for(TocableResource tr : model.getResources().keySet()){
                fireResourceRemoved(tr);
            }
            /* 1. first we must reset and re-init the default indexingmodes */
            model.loadDefaultIndexingModes();
            /* 2. then we re-init the resources */
            model.loadConfiguration(f, fire);
            /* 3. finally the custom indexingmode */
            model.loadCustomIndexingModes();
            view.newConfigurationLoaded();
            for(ConfigurationListener cl : getListeners()){
                cl.configurationLoaded(f);
            }
        }
    
        public void cancelResource(){
            view.cancelResource();
        }
    
        /**
         * The model is updated first, then the view. Listeners receive only the removed resource's
         * id.
         */
        public void removeResource(TocableResource tocableResource) {
            model.removeResource(tocableResource);
            view.resourceRemoved(tocableResource);
            fireResourceRemoved(tocableResource);
        }
    
        /**
         * Updates the model and then the view. No listener is notified.
         */
        public void addIndexingMode(String id) {
            model.addIndexingModeProperties(id);
            view.indexingModeAdded(id);
        }
    
        public PluCoConfiguration getConfigurationModel() {
            return(model);
        }
    
        /**
         * The view is given the resource as passed in. Listeners are given the instance returned
         * by model.rebuildResource instead.
         */
        public void resourceModified(TocableResource tr) {
            model.resourceModified(tr);
            view.resourceModified(tr);
            TocableResource newTR = model.rebuildResource(tr);
            for(ConfigurationListener cl : getListeners()){
                cl.configurationResourceChanged(newTR);
            }
        }
    
        /**
         * Reuses the attached view or creates one, which buildView then attaches. The dialog is
         * disposed when closed.
         */
        public JDialog buildInFrame(){
            PlucoConfigurationView v = view==null?new PlucoConfigurationView(this):view;
            JDialog f = buildView(v);
            f.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            return(f);
        }
    
        /**
         * A listener that is already registered is ignored.
         */
        public void addConfigurationListener(ConfigurationListener cl) {
            if(!listeners.contains(cl)){
                getListeners().add(cl);
            }
        }
    
        protected void fireResourceAdded(TocableResource tr) {
            for(ConfigurationListener cl : getListeners()){
                cl.configurationResourceAdded(tr);
            }
        }
        protected void fireResourceRemoved(TocableResource tr) {
            for(ConfigurationListener cl : getListeners()){
                cl.configurationResourceRemoved(tr.getId());
            }
        }
    
        /**
         * The "none" id is skipped without notifying anyone. Any other id is turned into an
         * IndexingMode built from the model's stored properties for that id.
         */
        protected void indexingModePropertiesChanged(String imID) {
            if(imID.equals("none")){
                return;
            }
            IndexingMode im = IndexingMode.buildIndexingModeFromProperties(imID, model.getIndexingModePropertiesByID(imID));
            for(ConfigurationListener cl : getListeners()){
                cl.configurationIndexingModeChanged(im);
            }
        }
    
        /**
         * Updates the model and then the view. No listener is notified.
         */
        public void removeIndexingMode(String id){
            model.removeIndexingMode(id);
            view.indexingModeRemoved(id);
        }
    
        /**
         * Updates the model and then the view. No listener is notified.
         */
        protected void resourceMuted(TocableResource resource, TocableResourceProperties properties) {
            model.resourceMuted(resource, properties);
            view.resourceMuted(resource, properties);
        }
    
        /**
         * Returns the live list, so additions made through it bypass the duplicate check.
         */
        public List<ConfigurationListener> getListeners() {
            return listeners;
        }

}
