/*
 * Base editor pane that stores the App and the pane id and passes editing-context and
 * active-editor notifications to a connector as editing and document events.
 */
package fr.lorvetor.mrshcertic.xml.xxe.pluco;

import com.xmlmind.xmleditapp.kit.App;
import com.xmlmind.xmleditapp.kit.AppPane;

import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;
import fr.lorvetor.mrshcertic.xml.plugin.PDDNPlugin;
import fr.lorvetor.mrshcertic.xml.xxe.XMLMindEditorConnector;

import javax.swing.JPanel;

public abstract class XMLMindEditorPluginPane extends JPanel implements AppPane {

    /**
     * Null until initApp runs; getApp returns it as it is.
     */
    protected App app;

    protected PDDNPlugin plugin;

    /** the pane id */
    protected String id;

    /** the plugin connector */
    protected XMLMindEditorConnector connector;

    /** the class logger */
    private static final Logger logger = LoggerManager.getLogger();

    /**
     * Subclasses may replace this connector in their constructors; it must be set before initApp,
     * which calls it.
     */
    public XMLMindEditorPluginPane() {
        //init connector by default
        connector = new XMLMindEditorConnector();
    }

    @Override
    public void initApp(App app, String id) {
        this.app = app;
        this.id = id;

        connector.initApp(app, id);
    }

    public App getApp() {
        return app;
    }

    @Override
    public void editingContextChanged() {
        connector.fireEditingEvent();
    }

    @Override
    public void activeEditorChanged() {
        connector.fireDocumentEvent();
    }

    public String getId() {
        return id;
    }
}
