/*
 * Checks the search-and-replace pane inside a running App. One test opens a one-paragraph
 * document, fills the pane's replace form with a regular expression and two options, and runs
 * start(). It checks both the command a document-view listener hears and the text that ends up
 * selected. It then drives the save dialog from the test thread and checks the form's serialized
 * history. The other test loads a history into one App, flushes and disposes it, and expects a
 * second App on the same preferences file to show the same history.
 */
package fr.lorvetor.mrshcertic.xml.xxe.pluco.search;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xmlmind.xmleditapp.kit.App;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluCoSearchReplacePaneTest
{
    /**
     * Depth-first search that returns the first match in component order, or null when nothing
     * matches; a child is tested before its descendants. A null label accepts any instance of the
     * type. A non-null label is compared with the text and then with the tooltip, so the type must
     * be a button type, because the child is cast to AbstractButton to read them.
     */
    @SuppressWarnings("unchecked")
    static <T extends Component> T find(Container c, Class<T> type, String label)
    {
        for (Component child : c.getComponents())
        {
            if (type.isInstance(child) && (label == null || label.equals(((AbstractButton) child).getText())
                                           || label.equals(((AbstractButton) child).getToolTipText())))
            {
                return (T) child;
            }
            if (child instanceof Container)
            {
                T found = find((Container) child, type, label);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    void startNotifiesSearchListenersAndTheFormSavesTheExpression(@TempDir Path dir) throws Exception
    {
        Path xml = dir.resolve("d.xml");
        // The first four-digit run in the paragraph is 1789, which is what the selection is
        // expected to hold after the search.
        Files.writeString(xml, "<doc><p>Né en 1789, mort en 1850</p></doc>");
        App app = new App(dir.resolve("prefs.properties").toFile());
        app.getOpenDocumentService().openDocument(xml.toUri().toURL(), false, null);
        PluCoSearchReplacePaneImpl pane = new PluCoSearchReplacePaneImpl();
        app.addPane(pane, "search");
        List<String> heard = new ArrayList<>();
        app.getActiveDocumentView().addCommandListener((v, command, parameter, x, y) -> heard.add(command + " " + parameter));

        PluCoReplaceForm form = find(pane, PluCoReplaceForm.class, null);
        form.getSearchedField().setText("\\d{4}");
        find(form, AbstractButton.class, "Expression régulière").setSelected(true);
        find(form, AbstractButton.class, "Ignorer la casse").setSelected(true);
        assertTrue(pane.start());
        assertEquals(List.of("search [ir] \"\\\\d{4}\""), heard);
        assertEquals("1789", app.getActiveDocumentView().getSelectedChars());

        AbstractButton save = find(form, AbstractButton.class, "Sauvegarder l'expression régulière");
        // Posted with invokeLater rather than run directly, so the test thread is not blocked
        // while the modal input dialog waits. The loop below polls every 100 ms, up to about 10
        // seconds, for a showing dialog that holds a JOptionPane.
        SwingUtilities.invokeLater(save::doClick);
        JDialog input = null;
        for (int i = 0; i < 100 && input == null; i++)
        {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
            {
                if (w instanceof JDialog && w.isShowing() && find((JDialog) w, JOptionPane.class, null) != null)
                {
                    input = (JDialog) w;
                }
            }
        }
        JOptionPane optionPane = find(input, JOptionPane.class, null);
        SwingUtilities.invokeAndWait(() -> {
            find(optionPane, JTextField.class, null).setText("dates");
            find(optionPane, AbstractButton.class, "OK").doClick();
        });
        // Waits for the events queued before this empty task, so the work triggered by OK has run
        // before the history is read.
        SwingUtilities.invokeAndWait(() -> { });
        assertArrayEquals(new String[] {"#LABEL#dates#REGEXP#\\d{4}"}, form.getSerializedHistory());
        app.dispose();
    }

    @Test
    void theHistoryIsKeptInThePreferencesFromOneStartToTheNext(@TempDir Path dir) throws Exception
    {
        String[] history = {"#LABEL#dates#REGEXP#\\d{4}", "#LABEL#siècles#REGEXP#[XVI]+e siècle",
            "#LABEL#vide#REGEXP#", "#LABEL##REGEXP#"};
        App app = new App(dir.resolve("prefs.properties").toFile());
        PluCoSearchReplacePaneImpl pane = new PluCoSearchReplacePaneImpl();
        app.addPane(pane, "pddnSearch");
        find(pane, PluCoReplaceForm.class, null).loadSerializedHistory(history);
        app.flushPreferences();
        app.dispose();

        App next = new App(dir.resolve("prefs.properties").toFile());
        PluCoSearchReplacePaneImpl nextPane = new PluCoSearchReplacePaneImpl();
        next.addPane(nextPane, "pddnSearch");
        assertArrayEquals(history, find(nextPane, PluCoReplaceForm.class, null).getSerializedHistory());
        next.dispose();
    }
}
