/*
 * Editor command for the docx import. prepare builds a new DocxConvertAction with the stylesheet
 * list from DocxConvertMenuItems, and execute starts it.
 */
package fr.lorvetor.mrshcertic.xml.xxe.docx;

import com.xmlmind.xmledit.cmd.CommandBase;
import com.xmlmind.xmledit.view.DocumentView;

public class DocxConvertCommand extends CommandBase {

    private DocxConvertAction action;

    public boolean prepare(DocumentView docView, String commandJarId, int pos0, int pos1) {
        action = new DocxConvertAction();
        // Joining on ';' and splitting again hands over the same list.
        // DocxConvertMenuItems.setPipeline must have filled the static field first.
        action.setPipeline(String.join(";", DocxConvertMenuItems.pipeline));
        return action != null;
    }

    public Object execute(DocumentView docView, String commandJarId, int pos0, int pos1) {
        action.doIt();
        return true;
    }
}
