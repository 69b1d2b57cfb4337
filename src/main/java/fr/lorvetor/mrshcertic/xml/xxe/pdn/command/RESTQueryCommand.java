/*
 * Runs an XQuery against the remote XML document currently open in the PluCo plugin. prepare
 * accepts only when that document is a RemoteXMLDocument that is available and editable, and keeps
 * it. execute passes the parameter as the query to that document's update service and returns the
 * response as a string, or null after logging an IOException.
 */
package fr.lorvetor.mrshcertic.xml.xxe.pdn.command;

import com.xmlmind.xmledit.cmd.CommandBase;
import com.xmlmind.xmledit.view.DocumentView;

import fr.lorvetor.mrshcertic.xml.db.XMLDBRestModule;
import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;
import fr.lorvetor.mrshcertic.xml.pluco.PluCoPlugin;
import fr.lorvetor.mrshcertic.xml.pluco.model.RemoteXMLDocument;

import java.io.IOException;

public class RESTQueryCommand extends CommandBase {
 
    private static Logger logger = LoggerManager.getLogger();
    private RemoteXMLDocument targetResource;

    public RESTQueryCommand() {}

    @Override
    public boolean prepare(DocumentView docView, String parameter, int x, int y) {
        //pour tester si le conteneur existe et si l'éditeur est editable
        PluCoPlugin p = PluCoPlugin.getInstance();
        // Reset first so a failed check does not leave the previous document for execute to use.
        targetResource = null;
        if (p.getCurrentDocument() != null 
                && p.getCurrentDocument() instanceof RemoteXMLDocument 
                && p.getCurrentDocument().isAvailable()
                && p.getCurrentDocument().isEditable()) {
            this.targetResource = (RemoteXMLDocument) p.getCurrentDocument();
        }
        return targetResource != null;
    }

    @Override
    public Object execute(DocumentView docView, String xquery, int x, int y) {

        try {
            // targetResource is set only by a prepare that returned true, so execute depends on
            // that call.
            return XMLDBRestModule.inputStreamToString(this.targetResource.getUpdateService().query(xquery));
        } catch (IOException ex) {
            logger.error(ex);
        }
        return null;
    }

}
