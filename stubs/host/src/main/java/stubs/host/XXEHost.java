// Replaces the XXE host's start-up: opens the XXE stand-in window, creates the project's add-ons
// by class name as XXE does from its configuration, calls their initApp and shows them. With
// main, it first starts what they need on loopback: the BaseX HTTP server with the sample database
// and the authority services' replacement, and writes a pluco.properties pointing at them into the
// add-on folder (~/.xxe/addon).
package stubs.host;

import com.xmlmind.util.SystemUtil;
import com.xmlmind.xmledit.cmd.RecordableCommand;
import com.xmlmind.xmledit.edit.Commands;
import com.xmlmind.xmledit.view.DocumentView;
import com.xmlmind.xmleditapp.config.Configuration;
import com.xmlmind.xmleditapp.kit.App;
import com.xmlmind.xmleditapp.kit.AppAction;
import com.xmlmind.xmleditapp.kit.AppPane;
import com.xmlmind.xmleditapp.kit.AppPreferencesSheet;

import fr.lorvetor.mrshcertic.xml.db.BaseXTestServer;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.opentheso.OpenthesoIndex;
import fr.lorvetor.mrshcertic.xml.xxe.zotero.ZoteroIndex;
import fr.lorvetor.mrshcertic.xml.xxe.docx.DocxConvertAction;
import fr.lorvetor.mrshcertic.xml.xxe.docx.DocxConvertMenuItems;
import fr.lorvetor.mrshcertic.xml.xxe.docx.DocxOptions;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import stubs.authorities.AuthorityStubServer;

public class XXEHost
{
    /** The add-ons XXE creates from its configuration: class name and pane id. */
    public static final String[][] ADDONS = {
        { "fr.lorvetor.mrshcertic.xml.xxe.pluco.PlucoPane", "PluCo" },
        { "fr.lorvetor.mrshcertic.xml.xxe.graph.SVGPane", "svgGraph" },
        { "fr.lorvetor.mrshcertic.xml.xxe.pluco.search.PluCoSearchReplacePaneImpl", "pddnSearch" },
    };

    /** The commands XXE's configuration names: command name and class name. */
    public static final String[][] COMMANDS = {
        { "persistantPick", "fr.lorvetor.mrshcertic.xml.xxe.pdn.command.PersistantPick" },
        { "httpPost", "fr.lorvetor.mrshcertic.xml.xxe.pdn.command.HTTPPostCommand" },
        { "jsonToXML", "fr.lorvetor.mrshcertic.xml.xxe.pdn.command.JSONToXMLCommand" },
        { "jfxBrowser", "fr.lorvetor.mrshcertic.xml.xxe.pdn.command.jfxbrowser.JFXBrowerCommand" },
        { "docxConvert", "fr.lorvetor.mrshcertic.xml.xxe.docx.DocxConvertCommand" },
    };

    /** The actions XXE's configuration names: action name and class name (menu "Actions"). */
    public static final String[][] ACTIONS = {
        { "addCustomEditViewAction", "fr.lorvetor.mrshcertic.xml.xxe.customeditview.AddCustomEditViewAction" },
        { "indexAction", "fr.lorvetor.mrshcertic.xml.xxe.pluco.IndexAction" },
    };

    /** The docx import's XSL pipeline, in the add-on folder. */
    public static final String DOCX_PIPELINE = "odt2tei.xsl";

    /**
     * Opens the window and adds the add-ons' panes.
     */
    public static App open() throws ReflectiveOperationException
    {
        App app = new App(new File(SystemUtil.userPreferencesDir(), "preferences.properties"));
        for (String[] command : COMMANDS)
        {
            Commands.register(command[0], command[1]);
        }
        for (String[] addon : ADDONS)
        {
            app.addPane((AppPane) Class.forName(addon[0]).getDeclaredConstructor().newInstance(), addon[1]);
        }
        // TEI documents get the "TEI Métopes" configuration, added first (with the context tool bar
        // and ribbon and its template action); its folder too puts the filtered view's CSS at ../css.
        try
        {
            MetopesHost.install(app);
        }
        catch (MalformedURLException e)
        {
            throw new IllegalStateException(e);
        }
        // Without it, TEI documents would get this configuration; the filtered view reads ../css/default_list_element.css
        // from its folder (only the URL is used, the .xxe file itself is not needed).
        Configuration tei;
        try
        {
            tei = new Configuration("TEI", new File("stubs/xxe/config/tei/tei.xxe").toURI().toURL());
        }
        catch (MalformedURLException e)
        {
            throw new IllegalStateException(e);
        }
        tei.put("rootNamespace", "http://www.tei-c.org/ns/1.0");
        app.addConfiguration(tei);
        JMenu actions = new JMenu("Actions");
        for (String[] action : ACTIONS)
        {
            app.putAction(action[0], (AppAction) Class.forName(action[1]).getDeclaredConstructor().newInstance());
            app.getAction(action[0]).activeEditorChanged();
            actions.add(action[0]).addActionListener(e -> app.getAction(action[0]).doIt());
        }
        whenOpened(actions, () -> {
            for (int i = 0; i < ACTIONS.length; i++)
            {
                actions.getItem(i).setEnabled(app.getAction(ACTIONS[i][0]).isEnabled());
            }
        });
        if (app.getJMenuBar() == null)
        {
            app.setJMenuBar(new JMenuBar());
        }
        JMenu file = new JMenu("Fichier");
        file.add("Ouvrir...").addActionListener(e -> openFiles(app));
        app.getJMenuBar().add(file);
        app.getJMenuBar().add(actions);
        // The docx import, as a configuration adds it: its menu items with the pipeline (main
        // installs the stylesheet in the add-on folder) and its preferences sheet.
        JMenu docx = new JMenu("Import");
        DocxConvertMenuItems docxItems = new DocxConvertMenuItems();
        docxItems.initApp(app, "docxConvert");
        docxItems.initMenu(docx);
        docxItems.setPipeline(DOCX_PIPELINE);
        AppPreferencesSheet docxSheet = new DocxOptions();
        docxSheet.initApp(app);
        docx.add(docxSheet.getTitle() + "...").addActionListener(e -> showPreferences(app, docxSheet));
        app.getJMenuBar().add(docx);
        // Menu items running commands, as a configuration binds them: every registered command, listed
        // when the menu opens.
        JMenu commands = new JMenu("Commandes");
        whenOpened(commands, () -> {
            commands.removeAll();
            for (String name : Commands.getCommandNames())
            {
                commands.add(name).addActionListener(a -> runCommand(app, name));
            }
        });
        app.getJMenuBar().add(commands);
        app.setVisible(true);
        return app;
    }

    /**
     * Runs update each time the menu opens.
     */
    private static void whenOpened(JMenu menu, Runnable update)
    {
        menu.addMenuListener(new MenuListener()
        {
            @Override
            public void menuSelected(MenuEvent e)
            {
                update.run();
            }

            @Override
            public void menuDeselected(MenuEvent e)
            {
            }

            @Override
            public void menuCanceled(MenuEvent e)
            {
            }
        });
    }

    /**
     * Opens the files chosen by the user.
     */
    public static void openFiles(App app)
    {
        JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
        chooser.setMultiSelectionEnabled(true);
        if (chooser.showOpenDialog(app) != JFileChooser.APPROVE_OPTION)
        {
            return;
        }
        for (File file : chooser.getSelectedFiles())
        {
            try
            {
                app.getOpenDocumentService().openDocument(file.toURI().toURL(), false, null);
            }
            catch (MalformedURLException e)
            {
                app.showStatus(file + ": " + e.getMessage(), true);
            }
        }
    }

    /**
     * Asks for the parameter of the command name, runs it on the active document view (execute when
     * prepare accepts) and shows in the status line what execute returned.
     */
    public static void runCommand(App app, String name)
    {
        String parameter = JOptionPane.showInputDialog(app, "Paramètre :", name, JOptionPane.PLAIN_MESSAGE);
        if (parameter == null)
        {
            return;
        }
        RecordableCommand command = (RecordableCommand) Commands.getCommand(name);
        DocumentView view = app.getActiveDocumentView();
        try
        {
            if (command.prepare(view, parameter, 0, 0))
            {
                app.showStatus(name + " : " + command.execute(view, parameter, 0, 0));
            }
            else
            {
                app.showStatus(name + " : refusée par prepare", true);
            }
        }
        catch (RuntimeException e)
        {
            app.showStatus(name + " : échec, " + e, true);
        }
    }

    /**
     * The preferences dialog of one sheet: filled from the preferences, validated back on OK.
     */
    public static void showPreferences(App app, AppPreferencesSheet sheet)
    {
        Component pane = sheet.getPane();
        sheet.fillPane(app.getPreferences());
        sheet.focusPane();
        if (JOptionPane.showConfirmDialog(app, pane, sheet.getTitle(), JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
        {
            sheet.validatePane(app.getPreferences());
        }
    }

    /**
     * Writes the add-ons' pluco.properties: the sample TEI document of the BaseX server at rest
     * (the users' file of the same database grants editionKey), and, when authorityPort is above 0,
     * the VIAF and IdRef person indexes (reached through the replacement set as the JVM's proxy),
     * the PDDN persons index of the database pddn (whose users' file grants editionKey too), an
     * Opentheso index (with its marker XSL) and a Zotero collection.
     */
    public static File writeProperties(String rest, int authorityPort, String editionKey) throws IOException
    {
        File dir = new File(SystemUtil.userPreferencesDir(), "addon");
        dir.mkdirs();
        String props = "authorizedhosts=127.0.0.1\nauthorName=Alice Martin\n"
                + "doc1.label=Document 1\ndoc1.resourceType=REMOTE_TEI_XML\ndoc1.dbType=basex\ndoc1.host=" + rest
                + "\ndoc1.dbName=" + BaseXTestServer.DB + "\ndoc1.documentPath=doc1.xml\ndoc1.login=" + BaseXTestServer.LOGIN
                + "\ndoc1.password=" + BaseXTestServer.PASSWORD + "\ndoc1.editionKey=" + editionKey
                + "\ndoc1.newFragment.type=XML_STRING\ndoc1.newFragment.xml=<div xmlns=\"http://www.tei-c.org/ns/1.0\""
                + " type=\"chapter\" xml:id=\"%GENERATE_ID%\"><head>Nouveau</head></div>\n";
        props += authorityPort > 0
                ? "resources=doc1,viaf,idref,pers,th,zotero\nviaf.label=VIAF personnes\nviaf.resourceType=VIAF\nviaf.viafType=PERSON"
                        + "\nviaf.indexingMode=modeTEIPerson\nidref.label=IdRef personnes\nidref.resourceType=IDREF"
                        + "\nidref.type=PERSON\nidref.indexingMode=modeTEIPerson\n"
                        + "pers.label=Personnes PDDN"
                        + "\npers.resourceType=REMOTE_XML_PDDN_PERSONS_INDEX\npers.host=" + rest + "\npers.dbName=pddn"
                        + "\npers.login=" + BaseXTestServer.LOGIN + "\npers.password=" + BaseXTestServer.PASSWORD
                        + "\npers.editionKey=" + editionKey + "\nth.label=PACTOLS\nth.resourceType=" + OpenthesoIndex.class.getName()
                        + "\nth.host=http://127.0.0.1:" + authorityPort + "/opentheso/\nth.xsl=opentheso_marker.xsl"
                        + "\nzotero.label=Zotero\nzotero.resourceType=" + ZoteroIndex.class.getName()
                        + "\nzotero.userId=123456\nzotero.collectionId=COLL0001\n"
                : "resources=doc1\n";
        if (authorityPort > 0)
        {
            Files.copy(XXEHost.class.getResourceAsStream("/resources/opentheso_marker.xsl"),
                    new File(dir, "opentheso_marker.xsl").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        File file = new File(dir, "pluco.properties");
        Files.writeString(file.toPath(), props, StandardCharsets.UTF_8);
        return file;
    }

    public static void main(String[] args) throws Exception
    {
        String rest = BaseXTestServer.start();
        BaseXTestServer.load();
        BaseXTestServer.send("PUT", "pddn", null);
        BaseXTestServer.send("PUT", "pddn/persons.xml", XXEHost.class.getResourceAsStream("/pddn/persons.xml").readAllBytes());
        BaseXTestServer.send("PUT", "pddn/users_permissions.xml",
                XXEHost.class.getResourceAsStream("/basex/corpus/users_permissions.xml").readAllBytes());
        AuthorityStubServer authorities = AuthorityStubServer.start(0);
        authorities.configureClients();
        writeProperties(rest, authorities.getPort(), "KEY-ALICE");
        File addon = new File(SystemUtil.userPreferencesDir(), "addon");
        Files.copy(DocxConvertAction.class.getResourceAsStream(DOCX_PIPELINE), new File(addon, DOCX_PIPELINE).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        System.out.println("BaseX REST: " + rest + ", authority services: 127.0.0.1:" + authorities.getPort());
        SwingUtilities.invokeAndWait(() -> {
            try
            {
                App app = open();
                app.addWindowListener(new WindowAdapter()
                {
                    @Override
                    public void windowClosed(WindowEvent e)
                    {
                        app.flushPreferences();
                        app.destroyPanes();
                        System.exit(0);
                    }
                });
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException(e);
            }
        });
    }
}
