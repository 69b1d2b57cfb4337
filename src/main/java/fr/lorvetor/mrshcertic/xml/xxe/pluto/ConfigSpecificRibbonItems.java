/*
 * Ribbon part that, each time the active editor changes, reinstalls the toolbar of the active
 * document's configuration, picking the toolbar of the first configuration context whose XPath
 * matches the document and falling back to the default spec otherwise. Context lists are built
 * once per configuration name and kept in a static map shared by every instance. installedContext
 * must be set before installConfigSpecificFrames runs, because that method reads it to choose the
 * spec.
 */
package fr.lorvetor.mrshcertic.xml.xxe.pluto;

import com.xmlmind.xmleditapp.config.Configuration;
import com.xmlmind.xmleditapp.config.ToolBarInfo;
import com.xmlmind.xmleditapp.kit.OpenedDocument;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigSpecificRibbonItems extends com.xmlmind.xmleditapp.kit.part.ConfigSpecificRibbonItems {
	
	/**
	 * Keyed by configuration name and filled on first use, so later property changes are not seen
	 * for a name already built.
	 */
	private static Map<String, List<ConfigurationContext>> contextsByConfig = new HashMap<String, List<ConfigurationContext>>();
	
	/**
	 * Null when no document is open, no context matched, or the list of contexts is empty.
	 */
	private ConfigurationContext installedContext;
	
	
	@Override
	public void activeEditorChanged() {
		
		OpenedDocument openedDoc = app.getActiveOpenedDocument();
		// With no open document, any installed configuration's frames are removed and nothing is
		// installed.
		if (openedDoc == null) {
			if (installedConfig != null) {
				if (configSpecificActions != null) { uninstallConfigSpecificFrames(); }
				installedConfig = null;
			}
			
		} else {
			Configuration config = openedDoc.getConfiguration();
			// Reset on every call, yet only recomputed below when the configuration differs from
			// the installed one.
			installedContext = null;
			
			if (config != installedConfig) {
				if (installedConfig != null) {
					if (configSpecificActions != null) { uninstallConfigSpecificFrames(); }
					installedConfig = null;
				}
				
				if (config != null) {
					installedConfig = config;
					uninstallConfigSpecificFrames();
					// This first install runs with installedContext still null, so it uses the
					// default spec; switchContext reinstalls once a context is known.
					installConfigSpecificFrames(config);
					
					// we put it in a static field to avoid to calculate the contexts for this conf every time
					if ( contextsByConfig.get(installedConfig.getName()) == null ) {
						contextsByConfig.put( 
								installedConfig.getName(), 
								ConfigurationContext.buildConfigurationContextFromProperties(installedConfig, System.getProperties() )
								);
					}
					
					List<ConfigurationContext> contexts = contextsByConfig.get(installedConfig.getName());

					// An empty context list keeps the default toolbar and runs no onOpen.
					if (!contexts.isEmpty()) {
						installedContext = ConfigurationContext.getContextForDocument(
								app.getActiveOpenedDocument().getDocument(), 
								contexts
								);
						
						// installContextualToolBar clears installedConfig, so the next call sees
						// the configuration as changed and repeats this whole branch.
						switchContext();
						if (installedContext != null) installedContext.onOpen(app);
					} 
					
					
				}
			}
		}
		// Called on every path so the inherited editing-context handling runs after any reinstall.
		editingContextChanged();
		
		ribbon.revalidate(); ribbon.repaint(); 
	}
	
	@Override
	public void editingContextChanged() {
		super.editingContextChanged();
	}

	
	protected void installConfigSpecificFrames(Configuration config) {
		System.err.println("installed context .... =>" + installedContext);
		if (config == null) return;
		
        // The configuration's "toolBar" entry holds the named toolbar specs; without it nothing is
        // installed.
        ToolBarInfo info = (ToolBarInfo) config.get("toolBar");
        
        if (info != null) {
            // the tool bar of the matching context, if any, replaces the default one
            ToolBarInfo.ToolBarSpec spec = info.getToolBarSpec(
            		installedContext != null ? installedContext.getToolBarName() : specName
            );
            if (spec != null) {
            	installConfigSpecificItems(spec.getItems(), config);
            }
        }
	}

	
	private void switchContext() {
        installContextualToolBar();
	}

	private void installContextualToolBar() {
        // Clearing installedConfig before uninstalling makes the reinstall below start from an
        // empty ribbon.
        installedConfig = null;
        uninstallConfigSpecificFrames();
        OpenedDocument openedDoc = app.getActiveOpenedDocument();
		if (openedDoc != null) {
			Configuration config = openedDoc.getConfiguration();
			installConfigSpecificFrames(config);
	        ribbon.revalidate();
	        ribbon.repaint();
        }
	}


	
	
}
