package fr.lorvetor.mrshcertic.xml.xxe.pluto;

import com.xmlmind.xmledit.edit.StyleSheetInfo;
import com.xmlmind.xmledit.view.DocumentView;
import com.xmlmind.xmleditapp.config.Configuration;
import com.xmlmind.xmleditapp.config.ToolBarInfo;
import com.xmlmind.xmleditapp.kit.App;
import com.xmlmind.xmleditapp.kit.Editor;
import com.xmlmind.xmleditapp.kit.OpenedDocument;
import com.xmlmind.xmleditapp.kit.part.ConfigSpecificToolBarItems;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

/**
 * <p>
 * Version adaptée du composant ConfigSpecificToolBarItems de XXE : la barre d'outil
 * et la feuille de style sont choisies selon le contexte du document actif.
 * </p>
 * Les contextes de chaque configuration sont construits à partir des propriétés système.
 */
public class ContextualToolBarItems extends ConfigSpecificToolBarItems {

    /**
     * Dimension par défaut d'un élément de la barre d'outil.
     */
    private static Dimension toolBarDefaultDim = new Dimension(40, 40);

    /**
     * Constante définissant un contexte par défaut.
     */
    private static final String DEFAULT_CONTEXT = "";
    /**
     * Constante définissant le label du contexte par défaut.
     */
    private static final String DEFAULT_CONTEXT_LABEL = "default";

    /**
     * Contextes disponibles, par nom de configuration.
     */
    private static Map<String, List<ConfigurationContext>> contextsByConfig;

    /**
     * Contexte désigné comme actif.
     */
    private ConfigurationContext installedContext;

    /**
     * Document actif, utilisé pour détecter un réel changement de document.
     */
    private OpenedDocument activeDocument;

    /**
     * Éléments de la barre d'outil principale.
     */
    private ArrayList<ToolBarInfo.ItemSpec> mainSpecs;

    /**
     * Dimension des icones définie au sein des paramètres.
     */
    private int defaultDim;

    /**
     * Constructeur sans arguments.
     */
    public ContextualToolBarItems() {
        super();
        // contextsByConfig is static but replaced here, so every new instance drops the contexts
        // cached by earlier ones; they are rebuilt lazily in activeEditorChanged.
        contextsByConfig = new HashMap<String, List<ConfigurationContext>>();
        mainSpecs = new ArrayList<ToolBarInfo.ItemSpec>();
    }

    /**
     * <p>
     * Mise à jour de l'interface suivant contexte du document actif.
     * 
     */
    private void switchContext() {
        installContextualToolBar();
        applyContextualStyleSheet();
    }

    /**
     * Opération de modification de la barre d'outil.
     * 
     * 
     */
    private void installContextualToolBar() {
        // Cleared before rebuilding so the buttons follow the new context even when the document
        // keeps the same configuration.
        installedConfig = null;
        uninstallConfigSpecificButtons();
        installConfigSpecificButtons(getApp().getActiveOpenedDocument().getConfiguration());
        // Buttons were removed and added after layout, so the toolbar must be laid out and painted
        // again.
        toolBar.revalidate();
        toolBar.repaint();
    }

    /**
     * Opération de modification de la feuille de style
     * 
     * 
     */
    private void applyContextualStyleSheet() {
        // Nothing changes when no context matched or the active editor has no style sheet
        // information.
        if (installedContext == null || app.getActiveEditor().getStyleSheetInfo() == null) {
            return;
        }

        Editor editor = app.getActiveEditor();
        // A context without CSS info removes the style sheet entirely.
        if (installedContext.getCssInfo() == null) {
            editor.setStyleSheet(null);
        } else {
            StyleSheetInfo[] ssInfos = app.getActiveOpenedDocument().getStyleSheetInfo();

            // Matches the style sheet title against the context's CSS name. If none matches, the
            // current style sheet stays. If several match, the last one wins.
            for (StyleSheetInfo styleSheetInfo : ssInfos) {
                if (styleSheetInfo.title.equals(installedContext.getCssInfo().name)) {
                    editor.setStyleSheet(styleSheetInfo);
                }
            }
        }

        final DocumentView docView = editor.getDocumentView();

        // Deferred to a later event so the selection is scrolled into view after the view is
        // rebuilt with the new style sheet.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                docView.makeSelectionVisible();
            }
        });
    }

    /**
     * <p>
     * Si le document actif a changé, recherche le contexte correspondant parmi ceux de la
     * configuration installée (construits au besoin à partir des propriétés système),
     * puis installe ce contexte.
     *
     */
    @Override
    public void activeEditorChanged() {
        OpenedDocument d = getApp().getActiveOpenedDocument();

        // Reference comparison: switching between editors of one document keeps the current
        // context and toolbar.
        if (d == activeDocument) {
            // Même document : rien à faire.
            return;
        }

        // installedConfig is read below only after the parent has handled the change.
        super.activeEditorChanged();

        activeDocument = d;
        
        if (installedConfig != null) {
            System.err.println("installed config ?" + installedConfig.getName());
            if (contextsByConfig.get(installedConfig.getName()) == null) {
                // recupération des contextes
                System.err.println("récuperation des contextes pour config courante");
                // Built once per configuration name from the system properties, then cached; later
                // property changes are not picked up.
                contextsByConfig.put(installedConfig.getName(), ConfigurationContext.buildConfigurationContextFromProperties(installedConfig, System.getProperties()));
            }

            List<ConfigurationContext> contexts = contextsByConfig.get(installedConfig.getName());

            // May be null when no context fits the document. In that case no specific buttons are
            // installed and the style sheet is left as is.
            installedContext = ConfigurationContext.getContextForDocument(app.getActiveOpenedDocument().getDocument(), contexts);
            // Modification des icones et de la feuille de style
            switchContext();
            
            if (installedContext != null) {
                // Runs only after the toolbar and style sheet have been switched.
                installedContext.onOpen(app);
            }
        }

        return;
    }

    protected void installConfigSpecificButtons(Configuration config) {
        ToolBarInfo info = (ToolBarInfo) config.get("toolBar");

        // Without a matched context, no configuration-specific buttons are installed at all.
        if (info == null || installedContext == null) {
            return;
        }

        ToolBarInfo.ToolBarSpec toolBarSpec = info.getToolBarSpec(this.installedContext.getToolBarName());

        if (toolBarSpec != null) {
            installConfigSpecificItems(toolBarSpec.getItems(), config);
        }

        return;
    }

    @Override
    public void initApp(App app, String configName) {
        super.initApp(app, configName);

        // A zero or negative size keeps the sizes set by the parent.
        if (this.getDefaultDim() > 0) {
            // On agit sur la taille de la barre d'outil et de ses boutons
            toolBar.setPreferredSize(new Dimension((int) toolBar.getPreferredSize().getWidth(), this.getDefaultDim() + 10));

            toolBarDefaultDim = new Dimension(this.getDefaultDim(), this.getDefaultDim());

            // Only buttons present at this point are resized.
            for (Component c : toolBar.getComponents()) {
                if (c instanceof JButton) {
                    forceComponentDimension(c, toolBarDefaultDim);
                }
            }
        }
    }

    /**
     * Utilitaire permettant de forcer la taille d'un composant (minimale, préférée et maximale).
     * 
     * @param c
     *            Component concerné
     * @param d
     *            Dimension de son widget
     */
    private void forceComponentDimension(Component c, Dimension d) {
        // All three sizes are set so the layout can neither stretch nor shrink the component.
        c.setMinimumSize(d);
        c.setPreferredSize(d);
        c.setMaximumSize(d);
    }

    public int getDefaultDim() {
        return defaultDim;
    }

    public void setDefaultDim(int defaultDim) {
        this.defaultDim = defaultDim;
    }

    /**
     * Traitement pour empêcher mauvais actif document.
     * @param d Document étant évalué
     * @return Vrai si le document est bien ouvert, faux autrement 
     */
    private boolean isOpen(OpenedDocument d) {
        for (OpenedDocument od : getApp().getOpenedDocuments()) {
            if (od == d) {
                return true;
            }
        }
        return false;
    }
}
