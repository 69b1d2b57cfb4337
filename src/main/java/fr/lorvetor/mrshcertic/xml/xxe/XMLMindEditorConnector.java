package fr.lorvetor.mrshcertic.xml.xxe;

import com.xmlmind.util.SystemUtil;
import com.xmlmind.xml.doc.Document;
import com.xmlmind.xmledit.cmd.RecordableCommand;
import com.xmlmind.xmledit.edit.Commands;
import com.xmlmind.xmledit.view.DocumentView;
import com.xmlmind.xmleditapp.kit.App;
import com.xmlmind.xmleditapp.kit.OpenedDocument;

import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;
import fr.lorvetor.mrshcertic.xml.pluco.model.EventCommand;
import fr.lorvetor.mrshcertic.xml.pluco.model.XMLFragment;
import fr.lorvetor.mrshcertic.xml.plugin.PDDNPlugin;
import fr.lorvetor.mrshcertic.xml.plugin.XMLEditorConnector;
import fr.lorvetor.mrshcertic.xml.xxe.pluco.RemoteOpenedDocumentFragment;

import java.io.File;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JOptionPane;

import org.xml.sax.InputSource;

/**
 * Connects a plugin to XMLmind XML Editor: documents are opened in and read from the editor's
 * active document, commands are the editor's commands.
 */
public class XMLMindEditorConnector implements XMLEditorConnector {

    private static final Logger logger = LoggerManager.getLogger();

    private App app;

    private String id;

    private PDDNPlugin plugin;

    public void initApp(App app, String id) {
        this.app = app;
        this.id = id;
    }

    public App getApp() {
        return app;
    }

    @Override
    public void connect(PDDNPlugin p) {
        plugin = p;
        p.plugConnector(this);
    }

    @Override
    public PDDNPlugin getPDDNPlugin() {
        return plugin;
    }

    @Override
    public void fireEditingEvent() {
        if (plugin != null)
            plugin.editingEvent();
    }

    @Override
    public void fireDocumentEvent() {
        if (plugin != null)
            plugin.documentEvent();
    }

    /**
     * Runs the editor command named by the event command, with its parameters, on the active
     * document view. Boolean.FALSE when the editor has no such command, null when it cannot run.
     */
    @Override
    public Object executeCommand(EventCommand command) {
        Object cmd = Commands.getCommand(command.getClassName());
        if (!(cmd instanceof RecordableCommand)) {
            return Boolean.FALSE;
        }
        RecordableCommand rc = (RecordableCommand) cmd;
        DocumentView docView = app.getActiveDocumentView();
        if (!rc.prepare(docView, command.getOnExecuteParameters(), 0, 0)) {
            logger.debug("Command cannot run: " + command);
            return null;
        }
        return rc.execute(docView, command.getOnExecuteParameters(), 0, 0);
    }

    @Override
    public InputSource getXML() {
        String xml = getXMLAsString();
        return xml == null ? null : new InputSource(new StringReader(xml));
    }

    @Override
    public String getXMLAsString() {
        Document doc = app.getActiveDocument();
        return doc == null ? null : doc.toXML();
    }

    /**
     * Opens the document at urlStr, in place of the active one unless isNewPage. An empty URL
     * only closes the active document.
     */
    @Override
    public void loadXML(String urlStr, boolean isNewPage) {
        if (!isNewPage || urlStr.isEmpty())
            closeOpenedDocument();
        if (urlStr.isEmpty())
            return;
        try {
            app.getOpenDocumentService().openDocument(new URL(urlStr), false, null);
        } catch (MalformedURLException ex) {
            logger.error(ex);
        }
    }

    @Override
    public void loadXML(InputSource inputSource, boolean isNewPage) {
        if (!isNewPage)
            closeOpenedDocument();
        OpenedDocument od = app.createOpenedDocument();
        if (od.open(inputSource, false))
            app.addOpenedDocument(od);
    }

    /**
     * Opens the fragment's content as a remote fragment, in place of the one opened before.
     */
    @Override
    public void loadRemoteXMLFragment(XMLFragment xmlFragment) {
        closeOpenedDocument();
        if (xmlFragment == null)
            return;
        RemoteOpenedDocumentFragment od = new RemoteOpenedDocumentFragment(app);
        if (od.open(xmlFragment.getXMLContent(), xmlFragment.isReadonly())) {
            od.setReadablePaths(xmlFragment.getReadablePaths());
            app.addOpenedDocument(od);
        }
    }

    @Override
    public void closeOpenedDocument() {
        OpenedDocument od = app.getActiveOpenedDocument();
        if (od != null)
            od.close();
    }

    @Override
    public void showMessage(String title, String message) {
        JOptionPane.showMessageDialog(app == null ? null : app.getHostComponent(), message, title,
                JOptionPane.INFORMATION_MESSAGE);
    }

    @Override
    public boolean confirmMessage(String title, String message) {
        return JOptionPane.showConfirmDialog(app == null ? null : app.getHostComponent(), message, title,
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    /**
     * The add-on folder in the editor's user preferences folder.
     */
    @Override
    public String getResourcesDir() {
        return new File(SystemUtil.userPreferencesDir(), "addon").getAbsolutePath();
    }

    @Override
    public boolean isInWebStart() {
        return false;
    }
}
