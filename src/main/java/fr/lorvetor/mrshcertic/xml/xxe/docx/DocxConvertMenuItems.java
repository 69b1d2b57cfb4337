/*
 * Adds an import item to an application menu that runs its own DocxConvertAction. It passes the
 * configured stylesheet list to that action and to a static field that DocxConvertCommand reads.
 * initMenu must run before setPipeline or setLabel, because both use objects that initMenu
 * creates.
 */
package fr.lorvetor.mrshcertic.xml.xxe.docx;

import com.xmlmind.util.Localizer;
import com.xmlmind.xmleditapp.kit.App;
import com.xmlmind.xmleditapp.kit.AppMenuItems;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class DocxConvertMenuItems extends AppMenuItems {
    private Localizer localizer = new Localizer(DocxConvertAction.class);
    static List<String> pipeline;
    private JMenuItem subMenu;
    private DocxConvertAction action;


    private static final String COMMAND_ID = "ue";

    @Override
    public void initMenu(JMenu menu) {
        super.initMenu(menu);
        subMenu = new JMenuItem(localizer.msg("docx.menu_import"));
        action = new DocxConvertAction();
        subMenu.addActionListener(e -> action.doIt());
        this.menu.add(subMenu);

    }

    public void setLabel(String label){
        this.subMenu.setText(label);
    }

    public void setPipeline(String list){
        // The field is static, so this replaces the list for every instance and for every command
        // prepared afterwards.
        this.pipeline = new ArrayList<String>();
        // le param est une liste de xsl séparé par ';'
        String [] xsl = list.split(";");
        for (String p:xsl) this.pipeline.add(p);
        // délègue l'attribut à l'action concernée
        this.action.setPipeline(list);

    }

    @Override
    public void initApp(App app, String s) {
        super.initApp(app, s);
        // Shares the app with every DocxConvertAction, including the one the command creates.
        DocxConvertAction.app = app;

    }

}
