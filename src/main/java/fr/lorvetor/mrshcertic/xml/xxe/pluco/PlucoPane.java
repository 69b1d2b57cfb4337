/*
 * Editor side pane that shows the PluCoPlugin view with a validity-check checkbox below it, linked
 * to the editor through a PlucoConnector. initApp builds the pane: it sets the log file and log
 * level, connects the plugin singleton to the connector and lays out the view. After that, when
 * the active editor changes, the pane fires a document event on the connector if no document is
 * open. If the active document is a RemoteOpenedDocumentFragment and the checkbox is ticked, it
 * runs the editor's checkValidityAction instead. Most other AppPane callbacks are empty.
 */
package fr.lorvetor.mrshcertic.xml.xxe.pluco;

import com.xmlmind.xmleditapp.kit.App;
import com.xmlmind.xmleditapp.kit.OpenedDocument;

import fr.lorvetor.mrshcertic.xml.log.Level;
import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;
import fr.lorvetor.mrshcertic.xml.pluco.PluCoPlugin;
import fr.lorvetor.mrshcertic.xml.utils.FileUtils;
import fr.lorvetor.mrshcertic.xml.utils.I18n;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;

public class PlucoPane extends XMLMindEditorPluginPane {

    private static final Logger logger = LoggerManager.getLogger();

    /** Help id */
    private String helpId;
    /** Checkbox perform validity check or not */
    private JCheckBox checkValidityCBox;

    /**
     * Default constructor
     */
    public PlucoPane() {
        // Replaces the default connector set by the superclass constructor, so that connect also
        // registers the restQuery command.
        connector = new PlucoConnector();
    }

    @Override
    public void setLabel(String s) {
    }

    @Override
    public String getLabel() {
        return this.id;
    }

    @Override
    public void setIcon(Icon icon) {
    }

    /**
     * Reads the icon resource again on each call; if the resource cannot be read, this returns
     * null and no icon is shown.
     */
    @Override
    public Icon getIcon() {
        try {
            try (InputStream in = FileUtils.getInputStream("/resources/images/icons/lemon.png")) {
                return new ImageIcon(ImageIO.read(in));
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void setHelpId(String s) {
        this.helpId = s;
    }

    @Override
    public String getHelpId() {
        return this.helpId;
    }

    /**
     * Overrides the superclass behaviour, so a document event fires only when no document is
     * active.
     */
    @Override
    public void activeEditorChanged() {
        if (app.getActiveDocument() == null) {
            connector.fireDocumentEvent();
        } else {
            OpenedDocument od = app.getActiveOpenedDocument();
            if (od instanceof RemoteOpenedDocumentFragment) {
                if (checkValidityCBox.isSelected())
                    app.getAction("checkValidityAction").doIt();
            }
        }
    }

    @Override
    public void applyPreferences() {
    }

    @Override
    public void flushPreferences() {
    }

    @Override
    public void namespacePrefixesChanged() {
    }

    @Override
    public void saveStateChanged() {
    }

    @Override
    public void validityStateChanged() {
    }

    @Override
    public void undoStateChanged() {
    }

    @Override
    public boolean isEditingContextSensitive() {
        return true;
    }

    @Override
    public void destroyApp() {
        plugin.destroy();
    }

    @Override
    public void initApp(App app, String name) {
        super.initApp(app, name);

        // Runs after super.initApp, which has already passed the app and the id to the connector.
        LoggerManager.LOG_FILE = connector.getResourcesDir() + System.getProperty("file.separator") + ".pluco.log";
        LoggerManager.setGeneralLevel(Level.DEBUG);

        logger.info("Init " + name);
        try {
            // Turns off the TLS SNI extension only when the lowercased OS name contains win.
            if (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0) {
                System.setProperty("jsse.enableSNIExtension", "false");
            }

            plugin = PluCoPlugin.getInstance();
            connector.connect(plugin);
            this.setLayout(new BorderLayout());
            this.add(plugin.getView(), BorderLayout.CENTER);
            checkValidityCBox = new JCheckBox(I18n.getString("pluco.checkValidity"));
            checkValidityCBox.setToolTipText(I18n.getString("pluco.checkValidityTooltip"));
            this.add(checkValidityCBox, BorderLayout.SOUTH);
        } catch (Exception e) {
            logger.error(e);
        }

    }
}
