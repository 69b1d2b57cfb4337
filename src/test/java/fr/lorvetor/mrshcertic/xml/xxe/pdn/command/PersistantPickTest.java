/*
 * Drives PersistantPick and its modeless ItemSelectorDialog, whose items are read from a file. The
 * Recorder command, registered as recorder, appends each parameter it receives to the static
 * picked list, which shows what a click sent. The first test prepares the pick, shows the dialog
 * on the event thread and checks the items it read. It then rewrites the file, presses reload and
 * clicks an item. The second test checks parameters that prepare must refuse.
 */
package fr.lorvetor.mrshcertic.xml.xxe.pdn.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xmlmind.guiutil.ItemSelectorDialog;
import com.xmlmind.xml.doc.Document;
import com.xmlmind.xml.doc.Element;
import com.xmlmind.xml.name.Name;
import com.xmlmind.xmledit.cmd.RecordableCommand;
import com.xmlmind.xmledit.edit.Commands;
import com.xmlmind.xmledit.view.DocumentView;
import com.xmlmind.xmleditapp.cmd.helper.Pick;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistantPickTest
{
    /**
     * Never cleared; only the first test runs Recorder, so the list holds that test's picks alone.
     */
    static final List<String> picked = new ArrayList<>();

    public static class Recorder implements RecordableCommand
    {
        public boolean prepare(DocumentView docView, String parameter, int x, int y)
        {
            return true;
        }

        public Object execute(DocumentView docView, String parameter, int x, int y)
        {
            picked.add(parameter);
            return null;
        }
    }

    /**
     * Depth-first search for the first component of that type. When text is given, the component
     * is cast to AbstractButton and its label must match exactly, so text must stay null for any
     * other type.
     */
    @SuppressWarnings("unchecked")
    static <T> T find(Container c, Class<T> type, String text)
    {
        for (Component child : c.getComponents())
        {
            if (type.isInstance(child)
                && (text == null || text.equals(((AbstractButton) child).getText())))
            {
                return (T) child;
            }
            if (child instanceof Container)
            {
                T found = find((Container) child, type, text);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Renders the model as a bracketed, comma-separated string, so a whole list is compared in one
     * assertion.
     */
    static String items(JList<?> list)
    {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++)
        {
            items.add(list.getModel().getElementAt(i));
        }
        return items.toString();
    }

    @Test
    void loadsTheFileReloadsItAndRunsTheCommandOnClick(@TempDir Path dir) throws Exception
    {
        Path file = dir.resolve("items.txt");
        Files.write(file, List.of("alpha", "", "beta gamma long"));
        Commands.register("recorder", Recorder.class.getName());
        DocumentView dv = new DocumentView();
        dv.setDocument(new Document(new Element(Name.fromString("doc"))));
        PersistantPick pick = new PersistantPick();
        // The parameter gives the command, the title after #, false, then @ with the file and its
        // charset. The file's empty second line is expected to be left out, while the spaces
        // inside a line are kept.
        assertTrue(pick.prepare(dv, "recorder#Liste false @ " + file + " UTF-8", 0, 0));

        Object[] result = new Object[1];
        SwingUtilities.invokeAndWait(() -> result[0] = pick.execute(dv, null, 0, 0));
        // Modeless: the dialog stays open and nothing is picked yet.
        assertSame(Pick.EXECUTION_FAILED, result[0]);
        ItemSelectorDialog dialog = null;
        for (Window w : Window.getWindows())
        {
            if (w instanceof ItemSelectorDialog && w.isShowing())
            {
                dialog = (ItemSelectorDialog) w;
            }
        }
        JList<?> list = find(dialog, JList.class, null);
        assertEquals("[alpha, beta gamma long]", items(list));
        assertEquals(10, list.getVisibleRowCount());

        Files.write(file, List.of("delta", "epsilon"));
        // The reload button is found by its label #. Its click must reread the file, so the same
        // list then shows the new lines.
        AbstractButton reload = find(dialog, AbstractButton.class, "#");
        SwingUtilities.invokeAndWait(reload::doClick);
        assertEquals("[delta, epsilon]", items(list));

        ItemSelectorDialog d = dialog;
        SwingUtilities.invokeAndWait(() -> {
            // The click is synthesized inside the second cell and handed straight to the dialog's
            // mouseClicked with a count of one. It must run recorder with that item at once and
            // leave the dialog open.
            Rectangle r = list.getCellBounds(1, 1);
            d.mouseClicked(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 2, r.y + 2, 1, false));
        });
        assertEquals(List.of("epsilon"), picked);
        assertTrue(dialog.isShowing());
        SwingUtilities.invokeAndWait(d::dispose);
    }

    @Test
    void aParameterWithoutAFileOrWithAnUnknownCommandIsRefused() throws Exception
    {
        Commands.register("recorder", Recorder.class.getName());
        DocumentView dv = new DocumentView();
        dv.setDocument(new Document(new Element(Name.fromString("doc"))));
        PersistantPick pick = new PersistantPick();
        // Inline items given without @ and a file are refused; the second line names a command
        // that was never registered.
        assertFalse(pick.prepare(dv, "recorder#Liste false alpha beta", 0, 0));
        assertFalse(pick.prepare(dv, "inconnue#Liste false @ items.txt UTF-8", 0, 0));
    }
}
