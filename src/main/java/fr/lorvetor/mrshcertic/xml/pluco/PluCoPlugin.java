/*
 * Acts as the single plugin object the host XML editor talks to. It reads a properties file into
 * typed resource lists, builds the main and indexing views, and routes fragment edits between the
 * selected document and the editor connector. plugConnector must run first, because it sets the
 * connector and paths that loading, messages and the views rely on; a load then rebuilds the GUI
 * through initGUI. The five resource lists are grouped in resourceLists so configuration callbacks
 * can remove or replace a resource by id in every list at once. Lock events update the lock time
 * label, and a JVM shutdown hook releases the current lock on exit.
 */
package fr.lorvetor.mrshcertic.xml.pluco;

import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;
import fr.lorvetor.mrshcertic.xml.pluco.conf.ConfigurationListener;
import fr.lorvetor.mrshcertic.xml.pluco.conf.IndexingModePropertiesTemplates;
import fr.lorvetor.mrshcertic.xml.pluco.conf.PlucoConfigurationController;
import fr.lorvetor.mrshcertic.xml.pluco.exception.DBHostException;
import fr.lorvetor.mrshcertic.xml.pluco.gui.PluCoView;
import fr.lorvetor.mrshcertic.xml.pluco.gui.indexing.IndexingView;
import fr.lorvetor.mrshcertic.xml.pluco.model.RemoteXMLDocument;
import fr.lorvetor.mrshcertic.xml.pluco.model.XMLFragment;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.Index;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.IndexingMode;
import fr.lorvetor.mrshcertic.xml.pluco.model.lock.Lock;
import fr.lorvetor.mrshcertic.xml.pluco.model.lock.LockListener;
import fr.lorvetor.mrshcertic.xml.pluco.model.lock.LockManager;
import fr.lorvetor.mrshcertic.xml.pluco.model.lock.LockableResource;
import fr.lorvetor.mrshcertic.xml.pluco.model.service.UpdateService;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.AbstractTocableXMLDocument;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResource;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceFactory;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceProperties;
import fr.lorvetor.mrshcertic.xml.plugin.PDDNPlugin;
import fr.lorvetor.mrshcertic.xml.plugin.XMLEditorConnector;
import fr.lorvetor.mrshcertic.xml.utils.FileUtils;
import fr.lorvetor.mrshcertic.xml.utils.I18n;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;

public class PluCoPlugin implements PDDNPlugin,
				    LockListener, ConfigurationListener {
    
    /**
     * Set by plugConnector to the resources directory plus the platform separator, e.g.
     * "/home/u/res" becomes "/home/u/res/" on Unix.
     */
    public static String pluginPath; 
    public static String userName;
    /**
     * Recorded at the end of every load, even when the file was missing or failed to parse.
     */
    private String configurationFilePath;
    private static Logger logger = LoggerManager.getLogger();
    
    public static final String PROPERTIES_FILE_NAME = "pluco.properties";
    public static final String USER_AUTHOR_PROPERTY_NAME = "authorName";
    public static final String DEFAULT_USER_AUTHOR = "UNKNOWN";
    
    public static String REMOTE_JWS_PROPERTIES_REST_CALL;
    
    
    /**
     * Assigned only by documentSelectionChanged; the fragment methods dereference it without a
     * check, so a document must be selected before they are called.
     */
    private AbstractTocableXMLDocument currentDocument;
    
    /**
     * Holds every built resource; the four lists below are subsets of it, and one resource can sit
     * in several of them.
     */
    private List<TocableResource> resources;
    private List<TocableResource> indexes;
    private List<TocableResource> editableDocuments;

    /**
     * Only AbstractTocableXMLDocument entries are split between these two lists, according to
     * isOrdered.
     */
    private List<TocableResource> orderedResources;
    private List<TocableResource> unorderedResources;

    /**
     * Holds the same list objects as the fields above, so a removal made through it changes those
     * fields too.
     */
    private List<List<TocableResource>> resourceLists;

    private PluCoView gui;
    private IndexingView indexGui;
    private PlucoConfigurationController configurationTool;
    private JDialog configurationView;
    private JButton indexingButton;
    private XMLEditorConnector appConnector;
    /**
     * Accumulates the raw key/value pairs of each successful load; exportProperties writes it back
     * out.
     */
    private Properties properties = new Properties();
    /**
     * Author name read from the last loaded configuration, or DEFAULT_USER_AUTHOR when the key is
     * absent.
     */
    private String user;

    private static PluCoPlugin instance;
    
    public static boolean isInWebStart;
    
    /**
     * On first use it registers the i18n bundle for the default locale, e.g. fr_FR gives
     * "resources.gui.XML_EditorGUI_fr_FR", before building the instance; later calls return that
     * same object.
     */
    public static PluCoPlugin getInstance() {
	if (instance == null) {
	    I18n.addI18File("resources.gui.XML_EditorGUI_" +
			    Locale.getDefault());
	    instance = new PluCoPlugin();
	}
	return instance;
    }
    
    /**
     * Builds empty lists and registers with the configuration tool, but no view; gui stays null
     * until a configuration load calls initGUI.
     */
    private PluCoPlugin() {
	resources = new ArrayList<TocableResource>();
	indexes = new ArrayList<TocableResource>();
	editableDocuments = new ArrayList<TocableResource>();
	orderedResources = new ArrayList<TocableResource>();
	unorderedResources = new ArrayList<TocableResource>();
	configurationTool = new PlucoConfigurationController();
	
	configurationTool.addConfigurationListener(this);
	
	resourceLists = new ArrayList<List<TocableResource>>();
	
	resourceLists.add(resources);
	resourceLists.add(indexes);
	resourceLists.add(editableDocuments);
	resourceLists.add(orderedResources);
	resourceLists.add(unorderedResources);
	// Only getInstance calls this private constructor, so a single shutdown hook is registered.
	Runtime.getRuntime().addShutdownHook(new JVMShutdownHook(this));
    }
    
    /**
     * Returns the Component to display in the DDN
     * @return: the Component to display in the DDN
     */
    public JComponent getView() {
	// Returns the pane of the view built by initGUI, so the plugin must be connected and a
	// configuration load must have run first.
	return gui.getPane();
    }
    
    /**
     * Returns the plugin's name
     * @return: the plugin's name
     */
    public String getName() {
	return "pluco";
    }
    
    /**
     * Returns the plugin desecription
     * @return: the plugin desecription
     */
    public String getInfos() {
	return "XML collaborative edition plugin";
    }
    
    /**
     * Returns the plugin's button in the tool bar
     * @return: the plugin's button in the tool bar
     */
    public java.util.List<JComponent> getToolBar() {
	java.util.List<JComponent> components = new ArrayList<JComponent>();
	// No indexing button is built (indexing goes through the host's action), so the list
	// stays empty rather than holding null.
	if (indexingButton != null) {
	    components.add(indexingButton);
	}
	return components;
    }
    
    /**
     * Reuses existing views but builds a fresh configuration dialog on every call. The index view
     * is refreshed only when indexes exist. Any exception is logged and not rethrown, so a failure
     * partway through leaves the parts built before it in place.
     */
    private void initGUI() {
	try {
	    if (gui == null) {
		gui = new PluCoView(this);
	    }
	    gui.resourceListChanged();
	    if (indexGui == null) {
		indexGui = new IndexingView(this);
	    }
	    if (!indexes.isEmpty()) {
		getIndexGui().resourceListChanged();
	    }
	    // The dialog is kept hidden here; the host shows it through getConfigurationView.
	    configurationView = 
		configurationTool.buildInFrame();
	    configurationView.setSize(1000, 600);
	    configurationView.setVisible(false);
	    configurationView.addWindowListener(new WindowAdapter() {
		    public void windowClosed(WindowEvent e) {
			// windowClosed fires when the dialog is disposed, which saves the edited configuration
			// to the default file.
			applyCurrentConfiguration();
		    }
		});
	} catch (Exception e) {
	    logger.error(e);
	}
    }
    
    private void configurationChanged() {
	initGUI();
    }
    
    public void loadConfigurationProperties(String path) {
	loadConfigurationProperties(path, true);
    }
    
    /**
     * With removeAll, all lists and properties are cleared before reading, so a failed read leaves
     * them empty. The path is opened as a URL under Web Start and as a file otherwise. Parsed
     * properties are built into resources first and merged into properties only if that succeeds.
     * A missing file is only logged, while other errors are also shown through the connector; the
     * GUI is rebuilt in every case.
     */
    public void loadConfigurationProperties(String path, boolean removeAll) {
	logger.info("Loads properties from: " + path);
	if (removeAll) {
	    getResources().clear();
	    indexes.clear();
	    editableDocuments.clear();
	    unorderedResources.clear();
	    orderedResources.clear();
	    getProperties().clear();
	}
	Reader r = null;
	Properties props = new Properties();
	try {
	    // Needs appConnector to be set, which plugConnector does before calling this.
	    if (appConnector.isInWebStart()) {
		URL url = new URL(path);
		InputStream in = url.openStream();
		r = new InputStreamReader(in);
		props.load(r);
	    } else {
		r = new InputStreamReader(new FileInputStream(path));
		props.load(r);
	    }
	    loadConfigurationProperties(props);
	    // Reached only when building the resources did not throw, so a half-failed load does not
	    // add its raw properties.
	    getProperties().putAll(props);
	} catch (FileNotFoundException ex) {
	    logger.info("Aucun fichier de config par défaut pour PluCo");
	} catch (Exception ex) {
	    logger.error(ex);
	    appConnector.showMessage(ex.getClass().toString(), ex.getMessage());
	} finally {
	    if (r != null) {
		try {
		    r.close();
		} catch (IOException e) {
		    e.printStackTrace();
		}
	    }
	}
	configurationFilePath = path;
	this.configurationChanged();
    }
    
    /**
     * Sets the trusted hosts from the comma-separated "authorizedhosts" value, rebuilds the shared
     * indexing-mode map, then builds one resource per name in "resources". For example, "docA,
     * idx1" is split and trimmed into "docA" and "idx1". A DBHostException skips only that
     * resource; any other exception stops the loop, and the resources added before it remain.
     */
    private void loadConfigurationProperties(Properties props)
	throws Exception {
	
	SSLUtil.configureTrustManager
	    (props.getProperty("authorizedhosts", "").split(","));
	
        // The map is static and is replaced outright, so modes from an earlier load are dropped.
        IndexingMode.INDEXING_MODES = new HashMap<String, IndexingMode>();
	for (IndexingModePropertiesTemplates.IMTemplate im: IndexingModePropertiesTemplates.IMTemplate.values()) {
            IndexingMode imode = IndexingModePropertiesTemplates.buildIndexingModeFromTemplate(im);
            logger.info("NEW INDEXING MODE. NAME or ID = "+(imode.getName())+" / HASH = "+(imode.hashCode()));
	    IndexingMode.INDEXING_MODES.put(im.getID(), imode);
        }
	// Property-defined modes are added after the templates, so one with a template's key replaces
	// that template.
	IndexingMode.INDEXING_MODES.putAll
            (IndexingMode.buildIndexingModesFromProperties(props));
	
	if (props.getProperty("resources") != null) {
	    for (String resource: props.getProperty("resources").split(",")) {
		resource = resource.trim();
		TocableResourceProperties rp = new
		    TocableResourceProperties(props, resource);
		// Read inside the loop, but it is the same value for every resource; each resource gets it
		// as its author property.
		user = props.getProperty(USER_AUTHOR_PROPERTY_NAME,
					 DEFAULT_USER_AUTHOR);
		rp.setProperty(USER_AUTHOR_PROPERTY_NAME, user);
		TocableResource r = null;
		// DÉSORMAIS, COMMENT GÉRER LES FICHIERS EN INTERNE ?
		try {
		    r = 
			TocableResourceFactory.buildTocableResourceFromProperties(rp);
		} catch (DBHostException ex) {
		    appConnector.showMessage(ex.getClass().toString(),
					     ex.getMessage());
		    continue ;
		}
		getResources().add(r);
		// Classification mirrors configurationResourceAdded, except that there editability is
		// decided by isEditable instead of by type.
		if (r instanceof Index) {
		    indexes.add(r);
		}

		if (r instanceof AbstractTocableXMLDocument) {
		    editableDocuments.add(r);
		    if (r.isOrdered()) {
			getOrderedResources().add(r);
		    } else {
			getUnorderedResources().add(r);
		    }
		}
		// Registering here lets lock events from the resource reach lockAdded, lockRemoved and
		// lockUpdated.
		if (r instanceof LockableResource) {
		    ((LockableResource) r).addLockListener(this);
		}
	    }
	}
    }
    
    /**
     * Extracts the fragment with the given id from the selected document and opens it in the
     * editor.
     */
    public void fragmentSelectionChanged(String id) throws Exception {
	XMLFragment f = currentDocument.extractFragment(id);
	appConnector.loadRemoteXMLFragment(f);
    }
    
    public void documentSelectionChanged(AbstractTocableXMLDocument doc) {
	currentDocument = doc;
    }
    
    /**
     * Pushes the editor's current XML into the selected document's current fragment and then
     * refreshes the table of contents view.
     */
    public void updateCurrentFragment() throws Exception {
	String xml = appConnector.getXMLAsString();
	currentDocument.updateCurrentFragment(xml);
	// Only reassigns the same document; the view refresh comes from tocChanged.
	this.documentSelectionChanged(currentDocument);
	gui.tocChanged(currentDocument);
    }
    
    public void removeCurrentFragment() throws Exception {
	currentDocument.removeCurrentFragment();
	this.documentSelectionChanged(currentDocument);
	
	gui.tocChanged(currentDocument);
    }
    
    /**
     * Inserts at the position given by insertionType, refreshes the table of contents and returns
     * the id the document assigned to the new fragment.
     */
    public String addNewFragment(UpdateService.Insertion.InsertionType insertionType, String... idRef)
	throws Exception {
	String newID = currentDocument.insertFragment(insertionType);
	this.documentSelectionChanged(currentDocument);
	gui.tocChanged(currentDocument);
	return newID;
    }
    
    /**
     * Runs the document's insert command through the connector. Returns null when no command is
     * set; a Boolean.FALSE result is logged as a missing command and still returned. onDelete and
     * onUpdate follow the same pattern.
     */
    public Object onInsert() {
	if (currentDocument.getOnInsertCommand() == null) {
	    return null;
	}
	Object res = getAppConnector().executeCommand
	    (currentDocument.getOnInsertCommand());
	if (res != null && res.equals(Boolean.FALSE)) {
	    logger.debug(" Command not found ... " +
			 currentDocument.getOnInsertCommand());
	}
	return res;
    }
        
    public Object onDelete() {
	if (currentDocument.getOnDeleteCommand() == null) {
	    return null;
	}
	Object res = getAppConnector().executeCommand
	    (currentDocument.getOnDeleteCommand());
	if (res != null && res.equals(Boolean.FALSE)) {
	    logger.debug(" Command not found ... " +
			 currentDocument.getOnDeleteCommand());
	}
	return res;
    }
        
    public Object onUpdate() {
	if (currentDocument.getOnUpdateCommand() == null) {
	    return null;
	}
	Object res = getAppConnector()
	    .executeCommand(currentDocument.getOnUpdateCommand());
	if (res != null && res.equals(Boolean.FALSE)) {
	    logger.debug(" Command not found ... " +
			 currentDocument.getOnUpdateCommand());
	}
	return res;
    }
	
    public List<TocableResource> getIndexResources() {
	return indexes;
    }
    
    public AbstractTocableXMLDocument getCurrentDocument() {
	return currentDocument;
    }

    /**
     * Returns null when no document is selected or when it does not support locking.
     */
    public LockableResource getCurrentLockableRessource() {
        if(getCurrentDocument() != null  && getCurrentDocument() instanceof LockableResource) {
            return ((LockableResource) getCurrentDocument());
        } else {
            return null;
        }
    }
    
    public XMLEditorConnector getAppConnector() {
	return this.appConnector;
    }
    
    /**
     * Returns null unless both a document and one of its fragments are selected.
     */
    public String getCurrentID() {
	if (currentDocument != null &&
	    currentDocument.getCurrentFragment() != null) {
	    return currentDocument.getCurrentFragment().getXmlID();
	}
	return null;
    }
    
    /**
     * Called by the host and by the shutdown hook; it only releases a lock when a remote fragment
     * is open.
     */
    public void destroy() {
	forceUnlock();
    }
    
    public void lockAdded(Lock lck) {
	gui.updateLockTimeLabel(lck.getEndTime());
    }
    
    public void lockRemoved(Lock lck) {
	// Passes -1 as the end time once the lock is gone, then closes the fragment in the view.
	gui.updateLockTimeLabel(-1l);
	gui.fragmentClosed();
    }
    
    public void lockUpdated(Lock lck) {
	gui.updateLockTimeLabel(lck.getEndTime());
    }
    
    public void editingEvent() {

    }
    
    public void documentEvent(){
        
    }
    
    /**
     * Unlocks through the LockManager singleton only when a fragment of a RemoteXMLDocument is
     * open.
     */
    private void forceUnlock() {
	if (currentDocument != null &&
	    currentDocument.getCurrentFragment() != null &&
	    currentDocument instanceof RemoteXMLDocument) {
	    LockManager.getInstance().unlock();
	}
    }
    
    /**
     * Under Web Start it logs and returns without loading anything, so gui is never built.
     * Otherwise it loads pluco.properties from the resources directory and, only when that file
     * exists, also feeds it to the configuration tool.
     */
    public void plugConnector(XMLEditorConnector app) {
	if (app != appConnector) {
	    appConnector = app;
	}
	isInWebStart = app.isInWebStart();
	// e.g. a resources dir of "/home/u/res" gives a config file of "/home/u/res/pluco.properties".
	pluginPath = appConnector.getResourcesDir() +
	    System.getProperty("file.separator");
	
        if(isInWebStart) {
	    logger.error("not implemented");
	    return ;
	} else {
	    String configFilePath = pluginPath + PROPERTIES_FILE_NAME;
	    loadConfigurationProperties(configFilePath);
	    File configurationFile = new File(configFilePath);
	    if (configurationFile.exists()) {
		configurationTool.loadConfiguration(new File(configFilePath));
	    }
	}
    }
    
    public IndexingView getIndexGui() {
	return indexGui;
    }
    
    /**
     * A null filter keeps whatever filter the view already has.
     */
    public IndexingView getIndexGui(String filter) {
	if (filter != null) {
	    getIndexGui().setFilter(filter);
	}
	return getIndexGui();
    }
    
    public List<TocableResource> getResources() {
	return resources;
    }
    
    public Component getConfigurationView() {
	return configurationView;
    }
    
    public Properties getProperties() {
	return properties;
    }
    
    /**
     * Writes the accumulated properties as UTF-8 XML with an empty comment; the stream is closed
     * by try-with-resources, and an IOException is only logged.
     */
    public void exportProperties(File configurationFile) {
	try (FileOutputStream out = new FileOutputStream(configurationFile)) {
	    getProperties().storeToXML
		(out, "", "UTF-8");
	} catch (IOException ex) {
	    logger.error(ex);
	}
    }
    
    public List<TocableResource> getOrderedResources() {
	return orderedResources;
    }
    
    public List<TocableResource> getUnorderedResources() {
	return unorderedResources;
    }
    
    public String getUser() {
	return user;
    }
    
    public void setViewTitle(String s) {
	gui.setViewTitle(s);
    }
    
    /**
     * Scans every grouped list for the id, then refreshes both views, which must already exist.
     */
    public void configurationResourceRemoved(String rID) {
	for (List<TocableResource> l: resourceLists) {
	    for (int i=0; i<l.size(); i++) {
		TocableResource curTr = l.get(i);
		if (curTr.getId().equals(rID)) {
		    l.remove(curTr);
		}
	    }
	}
	gui.resourceListChanged();
	indexGui.resourceListChanged();
    }
    
    /**
     * Each match is removed and the new object appended, so a replaced resource moves to the end
     * of its list.
     */
    public void configurationResourceChanged(TocableResource tr) {
	for (List<TocableResource> l: resourceLists) {
	    for (int i=0; i<l.size(); i++) {
		TocableResource curTr = l.get(i);
		if (curTr.getId().equals(tr.getId())) {
		    l.remove(curTr);
		    l.add(tr);
		    if (tr instanceof LockableResource) {
			((LockableResource) tr).addLockListener(this);
		    }
		}
	    }
	}
	gui.resourceListChanged();
	indexGui.resourceListChanged();
    }
    
    /**
     * Duplicates are detected with contains, i.e. by equals. An exception from isEditable is
     * logged, and the ordering and lock registration still proceed.
     */
    public void configurationResourceAdded(TocableResource tr) {
	if (resources.contains(tr)) {
	    return ;
	}
	resources.add(tr);
	if (tr instanceof Index) {
	    indexes.add(tr);
	}
	try {
	    if (tr.isEditable()) {
		editableDocuments.add(tr);
	    }
	} catch (Exception e) {
	    logger.error(e);
	}
	if (tr instanceof AbstractTocableXMLDocument) {
	    if (tr.isOrdered()) {
		orderedResources.add(tr);
	    } else {
		unorderedResources.add(tr);
	    }
	}
	if (tr instanceof LockableResource) {
	    ((LockableResource) tr).addLockListener(this);
	}
	gui.resourceListChanged();
	indexGui.resourceListChanged();
    }
    
    /**
     * Keys the shared map by mode name, then gives the new mode object to every index whose
     * current mode has the same name.
     */
    public void configurationIndexingModeChanged(IndexingMode im) {
	IndexingMode.INDEXING_MODES.put(im.getName(), im);
	for (TocableResource t: indexes) {
	    Index i = (Index) t;
	    if (i.getIndexingMode().getName().equals(im.getName())) {
		i.setIndexingMode(im);
	    }
	}
    }
    
    /**
     * Compares files by length only: it prompts to save cfile as the default when the default file
     * is missing or the sizes differ, so two files of equal size but different content do not
     * prompt. A failed copy is only logged.
     */
    public void configurationLoaded(File cfile) {
	File dest = new File(this.getAppConnector().getResourcesDir() +
			     System.getProperty("file.separator") +
			     PROPERTIES_FILE_NAME);
	if (!dest.exists() ||
	    cfile.length() != dest.length()) {
	    if (getAppConnector().confirmMessage
		("Configuration chargée", "Souhaitez-vous l'enregistrer" +
		 " en tant que configuration par défaut ?")) {
		try {
		    FileUtils.copyFile
			(cfile, dest);
		} catch (IOException ex) {
		    logger.error(ex);
		}
	    }
	}
    }
    
    /**
     * Saves to the same resources-directory file that plugConnector loads on the next start.
     */
    public void applyCurrentConfiguration() {
	configurationTool.saveConfiguration(new File
					    (getAppConnector().getResourcesDir() +
					     System.getProperty
					     ("file.separator") +
					     PROPERTIES_FILE_NAME));
    }
    
    /**
     * Unlike pluginPath, this has no trailing separator.
     */
    public String getPluginPath() {
	return appConnector.getResourcesDir();
    }
    
    // Releases the current lock when the JVM exits.
    private static class JVMShutdownHook extends Thread {
	private PluCoPlugin plugin;
	
	public JVMShutdownHook(PluCoPlugin p) {
	    plugin = p;
	}
	
	/**
	 * Runs as the JVM shuts down, after the host may already have called destroy.
	 */
	public void run() {
	    plugin.destroy();
	}
    }
    
}
