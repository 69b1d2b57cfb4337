// Replaces the XXE host's "TEI Métopes" configuration (its files are in stubs/xxe/config/metopes):
// the configuration as XXE reads it from its configuration file, the add-ons' context tool bar and
// ribbon above the documents, and the action creating a document from the "Article" template.
package stubs.host;

import com.xmlmind.xmledit.cmd.CommandBase;
import com.xmlmind.xmledit.edit.Commands;
import com.xmlmind.xmledit.view.DocumentView;
import com.xmlmind.xmleditapp.config.Configuration;
import com.xmlmind.xmleditapp.config.CssInfo;
import com.xmlmind.xmleditapp.config.TemplateInfo;
import com.xmlmind.xmleditapp.config.ToolBarInfo;
import com.xmlmind.xmleditapp.config.ToolBarInfo.ItemSpec;
import com.xmlmind.xmleditapp.config.ToolBarInfo.ToolBarSpec;
import com.xmlmind.xmleditapp.kit.App;

import fr.lorvetor.mrshcertic.xml.xxe.edit.OpenMetopesTemplateAction;
import fr.lorvetor.mrshcertic.xml.xxe.pluto.ConfigSpecificRibbonItems;
import fr.lorvetor.mrshcertic.xml.xxe.pluto.ContextualToolBarItems;

import java.awt.BorderLayout;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class MetopesHost
{
    public static final File DIR = new File("stubs/xxe/config/metopes");

    private static URL url(String file) throws MalformedURLException
    {
        return new File(DIR, file).toURI().toURL();
    }

    /**
     * @return the configuration of the TEI documents (only the URL of its .xxe file is used): a tool bar spec per context ("lettre",
     * "poeme") besides the default one, two style sheets, one template and a schema
     */
    public static Configuration configuration() throws MalformedURLException
    {
        Configuration config = new Configuration("TEI Métopes", url("metopes.xxe"));
        config.put("rootNamespace", "http://www.tei-c.org/ns/1.0");
        config.put("schema", url("tei-metopes.xsd"));
        config.put("template", new TemplateInfo(new TemplateInfo.Entry("Article", url("article.xml"))));
        config.put("css", new CssInfo(new CssInfo.Entry("Lettre", url("lettre.css")),
                new CssInfo.Entry("Poème", url("poeme.css"))));
        config.put("toolBar", new ToolBarInfo(
                new ToolBarSpec(null, new ItemSpec("Paragraphe", "status", "paragraphe")),
                new ToolBarSpec("lettre", new ItemSpec("Signature", "status", "signature"),
                        new ItemSpec("Date", "status", "date")),
                new ToolBarSpec("poeme", new ItemSpec("Strophe", "status", "strophe"),
                        new ItemSpec("Vers", "status", "vers"))));
        return config;
    }

    /**
     * Adds the configuration to app, the tool bar (with a button running the template action) and
     * the ribbon above its documents.
     */
    public static void install(App app) throws MalformedURLException
    {
        app.addConfiguration(configuration());
        Commands.register("status", StatusCommand.class.getName());

        OpenMetopesTemplateAction newArticle = new OpenMetopesTemplateAction();
        newArticle.setTemplateName("Article");
        app.putAction("newMetopesArticle", newArticle);

        ContextualToolBarItems toolBar = new ContextualToolBarItems();
        JButton button = new JButton("Nouvel article");
        button.addActionListener(e -> newArticle.doIt());
        toolBar.getToolBar().add(button);
        toolBar.initApp(app, null);
        ConfigSpecificRibbonItems ribbon = new ConfigSpecificRibbonItems();
        ribbon.initApp(app, null);

        JPanel north = new JPanel(new BorderLayout());
        north.add(toolBar.getToolBar(), BorderLayout.NORTH);
        north.add(ribbon.getRibbon(), BorderLayout.CENTER);
        app.getContentPane().add(north, BorderLayout.NORTH);
    }

    /**
     * Shows its parameter and the active document's name in the status bar.
     */
    public static class StatusCommand extends CommandBase
    {
        @Override
        public boolean prepare(DocumentView docView, String parameter, int x, int y)
        {
            return docView.getDocument() != null;
        }

        @Override
        public Object execute(DocumentView docView, String parameter, int x, int y)
        {
            App app = (App) SwingUtilities.getWindowAncestor(docView.getPanel());
            String message = "status « " + parameter + " » : " + app.getActiveOpenedDocument().getName();
            System.out.println(message);
            app.showStatus(message);
            return null;
        }
    }
}
