/*
 * Describes one named context of a configuration: an XPath that detects matching documents, plus
 * an optional toolbar name, style sheet entry and command to run on open.
 * buildConfigurationContextFromProperties reads the system property "<config>.contextsList" as a
 * comma list of names, and for each name reads "<config>.<name>.css", ".toolBar", ".XPath" and
 * ".onOpen". getContextForDocument returns the first context, in list order, whose XPath selects
 * at least one node. onOpen then applies that context's style sheet before running its command.
 */
package fr.lorvetor.mrshcertic.xml.xxe.pluto;

import com.xmlmind.xml.doc.Document;
import com.xmlmind.xml.doc.XNode;
import com.xmlmind.xml.xpath.EvalException;
import com.xmlmind.xml.xpath.ParseException;
import com.xmlmind.xml.xpath.XPathUtil;
import com.xmlmind.xmledit.cmd.RecordableCommand;
import com.xmlmind.xmledit.edit.Commands;
import com.xmlmind.xmledit.edit.StyleSheetInfo;
import com.xmlmind.xmleditapp.config.Configuration;
import com.xmlmind.xmleditapp.config.CssInfo;
import com.xmlmind.xmleditapp.kit.App;

import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * There can *only* be one *matching* context for a validation 
 * Once a context matches an XML document, only this choice is available. 
 * We won't have to check other "lower" (lower in position/priority) contexts
 */
public class ConfigurationContext {
	
	private static Logger logger = LoggerManager.getLogger();

	private static final String SEPARATOR = ".";
	private static final String CONTEXTS_LIST_PROPERTY = "contextsList";
	private static final String CSS_PROPERTY = "css";
	private static final String TOOLBAR_PROPERTY = "toolBar";
	private static final String XPATH_PROPERTY = "XPath";
	private static final String ONOPEN_PROPERTY = "onOpen";
		
	private String name;
	private Configuration config;
	private String toolBarName;
	private CssInfo.Entry cssInfo;
	private String matchingXPath;
	private RecordableCommand onOpenCmd;
	
	public ConfigurationContext(
			final String name, 
			final Configuration config, 
			final String matchingXPath, 
			final RecordableCommand command, 
			final String toolBarName, 
			final CssInfo.Entry cssInfo) {
		this.name = name;
		this.config = config;
		this.matchingXPath = matchingXPath;
		this.toolBarName = toolBarName;
		this.cssInfo = cssInfo;
		this.onOpenCmd = command;
	}
	
	
	public static ConfigurationContext getContextForDocument(Document doc, List<ConfigurationContext> contexts) {
		System.err.println("CONTEXTES CANDIDATS = " + contexts.size());
		try {
			// List order is priority; the first match wins and later contexts are not evaluated.
			for (ConfigurationContext cc : contexts) {
				try {
					XNode[] nodes = XPathUtil.evalAsNodeSet(cc.getMatchingXPath(), doc);
					if (nodes.length > 0) {
						logger.info("Matching context detected = " + cc.getName());
						return cc;
					}
				} catch (NullPointerException ex) {
					logger.info("No node found for xpath expression: " + cc.getMatchingXPath());
				}
			}
		}
		catch (ParseException ex) {
			logger.error(ex);
		} catch (EvalException ex) {
			logger.error(ex);
		}
		return null;
	}
	
	
	public static List<ConfigurationContext> buildConfigurationContextFromProperties(Configuration config, Properties props) {
		String debug = "Contexts for " + config.getName() + ": \n";
		
		List<ConfigurationContext> contexts = new ArrayList<ConfigurationContext>();
		
		if (System.getProperty( config.getName() + SEPARATOR + CONTEXTS_LIST_PROPERTY ) != null) {
			// Names are not trimmed; for example, config "cfg" with
			// "cfg.contextsList=article,book" gives contexts "article" then "book", whose XPath is
			// read from "cfg.article.XPath" and "cfg.book.XPath".
			String [] list = System.getProperty( config.getName() + SEPARATOR + CONTEXTS_LIST_PROPERTY ).split(",");			
			for (String cName : list) {
				debug += cName + ", ";
				
				String contextPrefix = config.getName() + SEPARATOR + cName;
				
				String cssName       = System.getProperty(contextPrefix + SEPARATOR + CSS_PROPERTY);
				String toolBarName   = System.getProperty(contextPrefix + SEPARATOR + TOOLBAR_PROPERTY);
				String mxp           = System.getProperty(contextPrefix + SEPARATOR + XPATH_PROPERTY);
				String commandName   = System.getProperty(contextPrefix + SEPARATOR + ONOPEN_PROPERTY, null);
				
				
				// Without an onOpen property, the context has no command and onOpen only applies
				// the style sheet.
				RecordableCommand cmd = (commandName != null) ? (RecordableCommand) Commands.getCommand( commandName ) : null;

				System.err.println("add context =" + cName);
				contexts.add( new ConfigurationContext(cName, config, mxp, cmd, toolBarName, getCSSInfoEntryByName(config, cssName) ) );
			}
		}
		logger.debug(debug);
		return contexts;
	}
	
	/**
	 * Names must match exactly. A null or unknown name, or a configuration without style sheets,
	 * gives null, which later makes applyCSS clear the style sheet.
	 */
	private static CssInfo.Entry getCSSInfoEntryByName(Configuration conf, String name) {
		CssInfo cssInfo = (CssInfo) conf.get("css");
		if (cssInfo == null) return null;
		for (CssInfo.Entry e : cssInfo.getEntries()) {
			if (e.name.equals(name)) return e;
		}
		return null;
	}
	
	public String getName() {
		return name;
	}

	public String getToolBarName() {
		return toolBarName;
	}

	public Configuration getConfig() {
		return config;
	}


	public CssInfo.Entry getCssInfo() {
		return cssInfo;
	}


	public String getMatchingXPath() {
		return matchingXPath;
	}


	public RecordableCommand getOnOpenCmd() {
		return onOpenCmd;
	}
	
	
	public void onOpen(App app) {		
		logger.debug(app.getActiveDocumentView());
		// The style sheet is applied before the command, so the command runs against the styled
		// view.
		applyCSS(app);
		if (getOnOpenCmd() != null) {
			logger.debug("will exec command " + getOnOpenCmd().hashCode() );
			try {
				// prepare must precede execute, which runs only if prepare accepts. Both get an empty
				// parameter string and 0, 0.
				if (getOnOpenCmd().prepare(app.getActiveDocumentView(), "", 0, 0))
					getOnOpenCmd().execute(app.getActiveDocumentView(), "", 0, 0);
			} catch (Exception e) {
				// A failing command is only printed and does not propagate to the ribbon code that
				// called onOpen.
				e.printStackTrace();
			}
		}
	}
	
    private void applyCSS(App app) {
    	// Nothing changes unless there is an active editor whose style sheet info is non-null.
    	if (app.getActiveEditor() != null && app.getActiveEditor().getStyleSheetInfo() != null) {        	
    		if (getCssInfo() == null) {
    			app.getActiveEditor().setStyleSheet(null);
    		} else {
	    		StyleSheetInfo [] ssInfos = app.getActiveOpenedDocument().getStyleSheetInfo();
	    		for (StyleSheetInfo styleSheetInfo : ssInfos) {
	    			// A style sheet is chosen when its title equals the entry name; with no match
	    			// the current style sheet stays, and when several match, the last one is set.
	    			if (styleSheetInfo.title.equals( getCssInfo().name ) ) { app.getActiveEditor().setStyleSheet( styleSheetInfo ); }
				}
    		}
    	} else {
    		logger.debug("No css to apply");
    	}
    	
    	
	}
	
	
	
	
}
