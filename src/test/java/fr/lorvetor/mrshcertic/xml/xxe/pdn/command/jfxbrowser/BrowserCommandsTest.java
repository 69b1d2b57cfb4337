/*
 * Checks the JavaFX browser commands from the Swing side: updateSVGGraph must load an SVG file
 * into an SVGPane, and JFXBrowerCommand must open a JFXBrowser window on a URL. Each test finds
 * the JFXPanel in the Swing component tree. It then polls the WebView's engine on the FX thread
 * until a page has loaded and compares the page's location and root element name.
 */
package fr.lorvetor.mrshcertic.xml.xxe.pdn.command.jfxbrowser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xmlmind.xmledit.cmd.RecordableCommand;
import com.xmlmind.xmledit.edit.Commands;

import fr.lorvetor.mrshcertic.xml.xxe.graph.SVGPane;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrowserCommandsTest
{
    /**
     * Depth-first search for the first JFXPanel under c, or null when there is none.
     */
    static JFXPanel fxPanel(Container c)
    {
        for (Component child : c.getComponents())
        {
            JFXPanel found = child instanceof JFXPanel ? (JFXPanel) child
                : child instanceof Container ? fxPanel((Container) child) : null;
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /** The location and root element name of the page the panel's browser has loaded. */
    static String loaded(JFXPanel panel) throws Exception
    {
        // Up to 100 polls, 100 ms apart, each waiting at most 10 s for the FX thread; null comes
        // back when no page has loaded by then.
        for (int i = 0; i < 100; i++)
        {
            CompletableFuture<String> page = new CompletableFuture<>();
            Platform.runLater(() -> {
                // Runs on the FX thread, which owns the engine. A null answer means the scene or
                // engine is not there yet, or the load has not succeeded.
                WebEngine engine = panel.getScene() == null ? null : ((WebView) panel.getScene().getRoot()).getEngine();
                page.complete(engine == null || engine.getLoadWorker().getState() != Worker.State.SUCCEEDED ? null
                    : engine.getLocation() + " " + engine.getDocument().getDocumentElement().getNodeName());
            });
            String s = page.get(10, TimeUnit.SECONDS);
            if (s != null)
            {
                return s;
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    void updateSVGGraphDrawsTheFileInThePane(@TempDir Path dir) throws Exception
    {
        Path svg = Files.writeString(dir.resolve("g.svg"),
            "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"40\" height=\"40\"><circle cx=\"20\" cy=\"20\" r=\"9\"/></svg>");
        SVGPane pane = new SVGPane();
        pane.initApp(null, "svg");
        // The command is looked up by name after initApp; the assertion below expects it to draw
        // into this pane.
        RecordableCommand command = (RecordableCommand) Commands.getCommand("updateSVGGraph");
        assertTrue(command.prepare(null, svg.toString(), 0, 0));
        command.execute(null, svg.toString(), 0, 0);
        assertEquals("file://" + svg + " svg", loaded(fxPanel(pane)));
    }

    @Test
    void jfxBrowserCommandShowsTheURL(@TempDir Path dir) throws Exception
    {
        String url = Files.writeString(dir.resolve("p.html"), "<html><body>Essai</body></html>").toUri().toString();
        JFXBrowerCommand command = new JFXBrowerCommand();
        assertTrue(command.prepare(null, url, 0, 0));
        // execute returns the URL it was given; the window it opened is then found among the
        // showing windows.
        assertEquals(url, command.execute(null, url, 0, 0));
        JFXBrowser browser = null;
        for (Window w : Window.getWindows())
        {
            if (w instanceof JFXBrowser && w.isShowing())
            {
                browser = (JFXBrowser) w;
            }
        }
        assertEquals(url + " HTML", loaded(fxPanel(browser)));
        browser.dispose();
    }
}
