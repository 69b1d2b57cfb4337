/*
 * Application pane that shows whatever URL draw receives in an embedded browser filling the whole
 * panel. When the application calls initApp, the pane stores the app and its id, puts itself in
 * UpdateSVGPaneCmd's static svgPane field and registers that command. Running the command then
 * calls draw, which loads the URL in the browser. The other pane callbacks do nothing, and the
 * label and help id are one fixed string.
 */
package fr.lorvetor.mrshcertic.xml.xxe.graph;

import com.xmlmind.xmledit.edit.Commands;
import com.xmlmind.xmleditapp.kit.App;
import com.xmlmind.xmleditapp.kit.AppPane;

import fr.lorvetor.mrshcertic.xml.xxe.pdn.command.jfxbrowser.JFXBrowser;

import java.awt.BorderLayout;

import javax.swing.Icon;
import javax.swing.JPanel;

public class SVGPane extends JPanel implements AppPane {
    
    private App app;
    /**
     * Created by the field initializers, which run before the constructor body, so pane already
     * exists when it is added to the centre.
     */
    private JFXBrowser browser = new JFXBrowser();
    private JPanel pane = browser.asPanel();
    private String id;
    
    public SVGPane() {
        this.setLayout(new BorderLayout());
        this.add(pane, BorderLayout.CENTER);
        
    }
    
    public void draw(String localURL) {
        browser.loadURL(localURL);
    }
    
    @Override
    public void setLabel(String string) {
        
    }

    @Override
    public String getLabel() {
        return "SVG_PANE";
    }

    @Override
    public void setIcon(Icon icon) {
        
    }

    @Override
    public Icon getIcon() {
    return null;
    }

    @Override
    public void setHelpId(String string) {
        
    }

    @Override
    public String getHelpId() {
        return "SVG_PANE";
    }

    @Override
    public void initApp(App app, String string) {
        this.app = app;
        this.id = string;
        // This slot is static: if several panes are initialized, the command draws into the last
        // one set here.
        UpdateSVGPaneCmd.svgPane = this;
        Commands.register(UpdateSVGPaneCmd.CMD_ID, UpdateSVGPaneCmd.class.getCanonicalName());
    }

    @Override
    public App getApp() {
        return this.app;
    }

    @Override
    public void applyPreferences() {
        
    }

    @Override
    public void flushPreferences() {
        
    }

    @Override
    public String getId() {
        return this.id;
        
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
    public void editingContextChanged() {
        
    }

    @Override
    public boolean isEditingContextSensitive() {
        return false;
    }

    @Override
    public void activeEditorChanged() {
        
    }

    @Override
    public void destroyApp() {
        
    }
    
}
