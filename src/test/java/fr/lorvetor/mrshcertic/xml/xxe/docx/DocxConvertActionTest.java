/*
 * Converts a .docx, made by LibreOffice from a test file, into TEI through DocxConvertAction with
 * the odt2tei.xsl pipeline. The tests check the TEI text, where it is written, and that it opens
 * in the app. They cover a direct call, the menu command with its file chooser, and the prompt
 * shown when the target already exists. Each test has a temporary folder that also serves as
 * user.home, so the pipeline is found in that home's addon folder. answer drives the modal dialogs
 * from a Swing timer, and opened polls for the opened document.
 */
package fr.lorvetor.mrshcertic.xml.xxe.docx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xmlmind.util.Localizer;
import com.xmlmind.util.SystemUtil;
import com.xmlmind.xmleditapp.kit.App;
import com.xmlmind.xmleditapp.kit.OpenedDocument;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

// a separate thread, for a failed conversion leaves the test blocked in a modal alert
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class DocxConvertActionTest {

    /**
     * Reads the action's own messages, so the button labels match what its dialogs show in the
     * current locale.
     */
    private static final Localizer MSG = new Localizer(DocxConvertAction.class);

    @TempDir
    Path dir;
    private String home;
    private String name;
    private File docx;
    private DocxConvertAction action;
    private App app;

    @BeforeEach
    void setUp() throws Exception
    {
        // LibreOffice makes the .docx (a heading, two paragraphs, an italic word, a footnote) from the
        // flat ODT test file; the name is unique, for the flat XML goes to /tmp/<name>.xml
        name = dir.getFileName().toString();
        // The source goes in a docx subfolder. xml() reads the results from an XML folder beside
        // it.
        Path in = Files.createDirectories(dir.resolve("docx"));
        Files.copy(getClass().getResourceAsStream("docxtest.fodt"), in.resolve(name + ".fodt"));
        // waitFor makes LibreOffice finish before the .docx path is used.
        new ProcessBuilder("soffice", "--headless", "--convert-to", "docx", "--outdir", in.toString(),
                in.resolve(name + ".fodt").toString()).inheritIO().start().waitFor();
        docx = in.resolve(name + ".docx").toFile();
        // the pipeline stylesheet in the addon folder of the user preferences folder
        home = System.setProperty("user.home", dir.toString());
        Path addon = Files.createDirectories(SystemUtil.userPreferencesDir().toPath().resolve("addon"));
        Files.copy(DocxConvertAction.class.getResourceAsStream("odt2tei.xsl"), addon.resolve("odt2tei.xsl"));
        action = new DocxConvertAction();
        action.setPipeline("odt2tei.xsl");
        // The action's static app field and the test's own field are set to the same fresh App,
        // which tearDown disposes.
        DocxConvertAction.app = app = new App(null);
    }

    @AfterEach
    void tearDown()
    {
        // Puts the real user.home back for the tests that follow.
        System.setProperty("user.home", home);
        app.dispose();
    }

    private String xml(String name) throws Exception
    {
        return Files.readString(dir.resolve("XML").resolve(name));
    }

    private static void assertTei(String tei)
    {
        assertTrue(tei.contains("<TEI xmlns=\"http://www.tei-c.org/ns/1.0\">"), tei);
        assertTrue(tei.matches("(?s).*<div>\\s*<head>Titre</head>\\s*<p>Premier <hi rend=\"italic\">paragraphe</hi>."
                + "<note><p>Une note.</p></note></p>\\s*"
                + "<p>Second paragraphe.</p>\\s*</div>.*"), tei);
    }

    @Test
    void convertsDocxToTeiInXmlFolder() throws Exception
    {
        // The TEI is named after the source and written to the XML folder.
        action.callTransforms(new File[] { docx }, null);
        assertTei(xml(name + ".xml"));
        // The opened document's URL is the written file, so what opens is exactly what was
        // written.
        assertEquals(dir.resolve("XML/" + name + ".xml").toUri().toURL(), opened().getURL());
    }

    @Test
    void commandConvertsWithMenuItemsPipeline() throws Exception
    {
        DocxConvertMenuItems items = new DocxConvertMenuItems();
        items.initApp(app, "docx");
        items.initMenu(new JMenu());
        items.setPipeline("odt2tei.xsl");
        DocxConvertCommand command = new DocxConvertCommand();
        // Queued before execute so that the timer answers the file chooser: it types the .docx
        // path and presses the look and feel's Open button.
        answer(docx.getPath() + "|" + UIManager.getString("FileChooser.openButtonText"));
        command.prepare(null, null, 0, 0);
        command.execute(null, null, 0, 0);
        // Waits until the result is open before its TEI is read.
        opened();
        assertTei(xml(name + ".xml"));
    }

    /**
     * The result opens in the editor a second after it is written.
     */
    private OpenedDocument opened() throws Exception
    {
        // At most 200 checks 100 ms apart, about 20 s in all. If nothing opens, reading element
        // [0] throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 200 && app.getOpenedDocuments().length == 0; i++)
        {
            Thread.sleep(100);
        }
        return app.getOpenedDocuments()[0];
    }

    @Test
    void existingTargetIsErasedRenamedOrKept() throws Exception
    {
        Files.createDirectories(dir.resolve("XML"));
        Files.writeString(dir.resolve("XML/" + name + ".xml"), "old");

        // Each answer is queued before the call that shows its dialog. Cancelling leaves the
        // existing file untouched.
        answer(MSG.msg("docx.cancel"));
        action.callTransforms(new File[] { docx }, null);
        assertEquals("old", xml(name + ".xml"));

        // Rename types a new base name and presses OK. The TEI goes to <name>-2.xml and a
        // <name>-2.docx appears beside the source, while the old XML keeps its text.
        answer(MSG.msg("docx.rename"), name + "-2|" + UIManager.getString("OptionPane.okButtonText"));
        action.callTransforms(new File[] { docx }, null);
        assertEquals("old", xml(name + ".xml"));
        assertTei(xml(name + "-2.xml"));
        assertTrue(new File(docx.getParentFile(), name + "-2.docx").exists());

        // Erase replaces the existing XML with the new TEI.
        answer(MSG.msg("docx.erase"));
        action.callTransforms(new File[] { docx }, null);
        assertTei(xml(name + ".xml"));
    }

    /**
     * Answers the next modal dialogs in turn, each step "button label" or "typed text|button label";
     * a dialog is answered one tick after it shows, once JOptionPane has reset its value.
     */
    private static void answer(String... steps)
    {
        // left holds the unused steps. A dialog is answered only from the second tick on which it
        // is seen, because seen.add fails then, and only once, because done.add succeeds just the
        // first time.
        Deque<String> left = new ArrayDeque<>(List.of(steps));
        Set<Window> seen = new HashSet<>();
        Set<Window> done = new HashSet<>();
        new Timer(100, e -> {
            for (Window w : Window.getWindows())
            {
                if (w instanceof JDialog && w.isShowing() && !left.isEmpty() && !seen.add(w) && done.add(w))
                {
                    // A step without | is a button label alone. With one, the text before it goes
                    // into every text field of the dialog.
                    String[] step = left.poll().split("\\|");
                    for (Component c : components(w))
                    {
                        if (step.length > 1 && c instanceof JTextField)
                        {
                            ((JTextField) c).setText(step[0]);
                        }
                    }
                    // Every button whose text equals the last part of the step is clicked.
                    for (Component c : components(w))
                    {
                        if (c instanceof AbstractButton && step[step.length - 1].equals(((AbstractButton) c).getText()))
                        {
                            ((AbstractButton) c).doClick();
                        }
                    }
                }
            }
            // The timer stops once all steps are used, so it answers only the dialogs it was
            // given.
            if (left.isEmpty())
            {
                ((Timer) e.getSource()).stop();
            }
        }).start();
    }

    /**
     * Collects all descendants depth first, each container followed by its own children.
     */
    private static List<Component> components(Container c)
    {
        List<Component> all = new ArrayList<>();
        for (Component k : c.getComponents())
        {
            all.add(k);
            if (k instanceof Container)
            {
                all.addAll(components((Container) k));
            }
        }
        return all;
    }
}
