/*
 * Opens a new document from one named template of the TEI Métopes configuration. doIt looks up
 * that configuration and picks the template entry whose name equals templateName. It creates an
 * opened document from the entry's URL, adds it to the application, and validates it when the
 * document allows. setTemplateName must be called before doIt; when no entry matches, nothing is
 * opened. Configuration names, the template name and each entry location are printed to standard
 * error along the way.
 */
package fr.lorvetor.mrshcertic.xml.xxe.edit;

import com.xmlmind.xmleditapp.config.Configuration;
import com.xmlmind.xmleditapp.config.TemplateInfo;
import com.xmlmind.xmleditapp.kit.AppAction;
import com.xmlmind.xmleditapp.kit.OpenedDocument;
import com.xmlmind.xmleditapp.validatehook.Reason;

import java.net.URL;

public class OpenMetopesTemplateAction extends AppAction {

    private static final String METOPES_ENV_NAME =  "TEI Métopes";
    private String templateName;
    
    public void doIt() {
        for (Configuration c: this.app.getConfigurations()) {
            System.err.println(c.getName());
        }
        
        Configuration metopesConfig = this.app.getConfiguration(METOPES_ENV_NAME);
        
        System.err.println(templateName);
        
        TemplateInfo metopesTemplateInfo = (TemplateInfo) metopesConfig.get("template");
        TemplateInfo.Entry targetEntry = null;
        
        for (TemplateInfo.Entry entry: metopesTemplateInfo.getEntries()) {
            System.err.println(entry.location);
            // The loop does not stop at a match, so when two entries share the name the last one
            // wins; a null templateName matches none.
            if (entry.name.equals(templateName)) {
                targetEntry = entry;
            }
        }
        
        if (targetEntry != null) {
            OpenedDocument openedDoc = this.app.createOpenedDocument();
            final URL url = targetEntry.location.url;

            // newFromTemplate runs only if creating accepts the URL; if either refuses, the
            // document is never added to the application.
            if (!openedDoc.creating(url)
                    || !openedDoc.newFromTemplate(url, null, false)) {
                return;
            }

            this.app.addOpenedDocument(openedDoc);

            if (openedDoc.canCheckValidity()
                    && openedDoc.checkingValidity(Reason.NEW, null)) {
                openedDoc.checkValidity(Reason.NEW, null);
            }
        }
    }
    public void updateEnabled() {}
    public void activeEditorChanged() {setEnabled(true);}

    public String getTemplateName() {
        return templateName;
    }
    
    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }
}
