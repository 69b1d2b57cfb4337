package fr.lorvetor.mrshcertic.xml.xxe.docx;

import com.xmlmind.guiutil.PreferencesSheetPane;
import com.xmlmind.util.Preferences;
import com.xmlmind.util.SystemUtil;
import com.xmlmind.xmleditapp.kit.AppPreferencesSheet;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 *
 * Handles the plugin's options within the application preference of the main framework.
 *
 */
public class DocxOptions extends AppPreferencesSheet {

    private static String OS = System.getProperty("os.name").toLowerCase();
    //the fixed path to the LibreOffice executable
    JLabel libreOfficePathField;

    //Constructor of the class : specify the id of the plugin and its title
    public DocxOptions() {
        // "docx" is the sheet id; "Import docx" is its title.
        super("docx", "Import docx");
    }


    //configure the interface displayed in the preferences of the application
    protected PreferencesSheetPane createPane() {

        //create the layout with a label & a path field to the LibreOffice software
        PreferencesSheetPane form= new PreferencesSheetPane();
        form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));

        // A Swing component has only one parent, so adding label to lwrap below moves it out of
        // panel; it appears above the path row.
        JLabel label = new JLabel("Chemin de l'application LibreOffice:");
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 20));
        panel.add(label);

        JButton browse = new JButton("...");
        browse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                //specify the starting dir path for the file chooser
                String curDir = null;
                // This only sets the folder the chooser opens first.
                if ( SystemUtil.IS_MAC_OS ) {
                    curDir = "/Applications";
                }
                else if ( SystemUtil.IS_WINDOWS ) {
                    curDir = "C:";
                }
                else {  //linux path
                    curDir = "/";
                }

                JFileChooser fc = new JFileChooser(curDir);
                int result = fc.showOpenDialog(pane);
                if ( result == JFileChooser.APPROVE_OPTION ) {

                    // On macOS DocxConvertAction appends "/Contents/MacOS/soffice" to the saved
                    // path, so there the application bundle is expected; elsewhere the executable
                    // itself.
                    libreOfficePathField.setText(fc.getSelectedFile().getAbsolutePath());
                }
            }
        });

        JPanel lwrap = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 20));
        lwrap.add(label);

        form.add(lwrap);

        libreOfficePathField = new JLabel();
        Font font = libreOfficePathField.getFont();
        Font italicFont = new Font(font.getName(), Font.ITALIC, font.getSize());
        libreOfficePathField.setFont(italicFont);

        panel.add(libreOfficePathField);
        panel.add(browse);

        form.add(panel);

        return form;
    }

    public void focusPane() {
        libreOfficePathField.requestFocus();
    }

    //retrieve the LibreOffice path from the application preferences and set the path to the field
    public void fillPane(Preferences prefs) {
        // Same key as DocxConvertAction.OFFICE_PATH_PROPERTY_NAME; with no saved value the label
        // stays blank.
        String path = prefs.getString("ooffice_path", "");
        libreOfficePathField.setText(path);
    }

    //save the path of the LibreOffice executable to the preferences of the application
    public boolean validatePane(Preferences prefs) {
        // Saves the shown text as it is, even when blank; validation always succeeds.
        String path = libreOfficePathField.getText();
        prefs.putString("ooffice_path", path);
        app.flushPreferences();
        return true;
    }

}
