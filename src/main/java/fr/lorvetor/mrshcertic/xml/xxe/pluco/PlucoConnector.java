package fr.lorvetor.mrshcertic.xml.xxe.pluco;

import com.xmlmind.xmledit.edit.Commands;
import com.xmlmind.xmleditapp.kit.OpenedDocument;

import fr.lorvetor.mrshcertic.xml.plugin.PDDNPlugin;
import fr.lorvetor.mrshcertic.xml.xxe.XMLMindEditorConnector;
import fr.lorvetor.mrshcertic.xml.xxe.pdn.command.RESTQueryCommand;

/**
 * Connector that also registers the restQuery command, and closes only documents opened as remote
 * fragments.
 */
public class PlucoConnector extends XMLMindEditorConnector {

    /**
     * Connect the plugin and register the restQuery command.
     * @param p the plugin to connect
     */
    @Override
    public void connect(PDDNPlugin p) {
        super.connect(p);

        Commands.register("restQuery", RESTQueryCommand.class.getCanonicalName());
    }

    /**
     * Close the active document if it was opened by pluco
     */
    @Override
    public void closeOpenedDocument() {
        OpenedDocument od = getApp().getActiveOpenedDocument();
        // Documents opened by any other means are left open.
        if (od != null && od instanceof RemoteOpenedDocumentFragment)
            getApp().getActiveOpenedDocument().close();
    }
}
