package fr.lorvetor.mrshcertic.xml.xxe.pdn.command.jfxbrowser;

import java.awt.BorderLayout;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebView;

import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A dialog showing web pages in a JavaFX WebView.
 */
public class JFXBrowser extends JDialog {

    private final JFXPanel fxPanel = new JFXPanel();

    private final JPanel panel = new JPanel(new BorderLayout());

    private WebView webView;

    public JFXBrowser() {
        // The dialog is hidden, not ended, so the JavaFX runtime must outlive its windows.
        Platform.setImplicitExit(false);
        panel.add(fxPanel, BorderLayout.CENTER);
        getContentPane().add(panel, BorderLayout.CENTER);
        setSize(900, 700);
        Platform.runLater(this::getWebView);
    }

    /**
     * The browser panel alone, to be shown elsewhere than in this dialog.
     */
    public JPanel asPanel() {
        return panel;
    }

    /**
     * Loads the page at url; may be called from any thread.
     */
    public void loadURL(String url) {
        if (Platform.isFxApplicationThread())
            getWebView().getEngine().load(url);
        else
            Platform.runLater(() -> getWebView().getEngine().load(url));
    }

    /**
     * The web view, created on the JavaFX thread at first use.
     */
    private WebView getWebView() {
        if (webView == null) {
            webView = new WebView();
            fxPanel.setScene(new Scene(webView));
        }
        return webView;
    }
}
