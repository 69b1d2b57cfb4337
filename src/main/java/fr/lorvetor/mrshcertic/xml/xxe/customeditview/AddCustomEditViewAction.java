/*
 * Opens a FilteredEditor window at 800 by 600 pixels when a running application is available. The
 * action is enabled only while a document is active.
 */
package fr.lorvetor.mrshcertic.xml.xxe.customeditview;

import com.xmlmind.xmleditapp.kit.AppAction;

import javax.swing.JFrame;

public class AddCustomEditViewAction extends AppAction {
    public void updateEnabled() {
        // EMPTY
    }

    public void doIt() {

        if(getApp()==null)
            return;
        JFrame f = new FilteredEditor(getApp());
        f.setSize(800,600);
        f.setVisible(true);
    }

    public void activeEditorChanged() {

        setEnabled(app.getActiveDocument() != null);
    }

}
