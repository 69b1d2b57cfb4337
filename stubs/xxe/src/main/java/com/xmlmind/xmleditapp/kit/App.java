// Plain stand-in for the XXE class of this name (com.xmlmind.xmleditapp.kit.App), written from the project's callers.
package com.xmlmind.xmleditapp.kit;

import com.xmlmind.util.Preferences;
import com.xmlmind.xml.doc.Document;
import com.xmlmind.xmledit.view.DocumentView;
import com.xmlmind.xmleditapp.config.Configuration;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

/**
 * The application window: side panes on the left, the editors of the opened documents on the
 * right (one tab each, the selected one is active) and a status line.
 */
public class App extends JFrame
{
    /**
     * Opens documents in the application.
     */
    public class OpenDocumentService
    {
        /**
         * @return the opened document (the one already open at url, its editor selected), or null
         * when it cannot be loaded
         */
        public OpenedDocument openDocument(URL url, boolean readOnly, Configuration config) throws MalformedURLException
        {
            for (Editor editor : editors)
            {
                OpenedDocument open = editor.getOpenedDocument();
                if (open != null && open.getURL() != null && open.getURL().sameFile(url))
                {
                    setActiveEditor(editor);
                    return open;
                }
            }
            OpenedDocument od = createOpenedDocument();
            if (!od.open(url, readOnly))
            {
                return null;
            }
            addOpenedDocument(od);
            return od;
        }
    }

    private final JTabbedPane sidePanes = new JTabbedPane();
    private final JTabbedPane documents = new JTabbedPane();
    private final JLabel status = new JLabel(" ");
    private final List<AppPane> panes = new ArrayList<>();
    private final List<OpenedDocument> openedDocuments = new ArrayList<>();
    private final List<Editor> editors = new ArrayList<>();
    private final Map<String, AppAction> actions = new LinkedHashMap<>();
    private final Map<String, Object> parts = new LinkedHashMap<>();
    private final Map<String, Configuration> configurations = new LinkedHashMap<>();
    private final Preferences preferences;
    private Editor activeEditor;

    /**
     * @param preferencesFile where the preferences are kept
     */
    public App(File preferencesFile)
    {
        super("XXE stand-in");
        preferences = new Preferences(preferencesFile);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, sidePanes, documents);
        split.setDividerLocation(420);
        getContentPane().add(split, BorderLayout.CENTER);
        getContentPane().add(status, BorderLayout.SOUTH);
        documents.addChangeListener(e -> {
            int i = documents.getSelectedIndex();
            setActiveEditor(i < 0 ? null : (Editor) documents.getComponentAt(i));
        });
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setSize(1100, 750);
        putAction("checkValidityAction", new AppAction()
        {
            @Override
            public void doIt()
            {
                OpenedDocument od = getActiveOpenedDocument();
                if (od != null && od.canCheckValidity())
                {
                    od.checkValidity(null, null);
                }
                else if (od != null)
                {
                    showStatus(od.getName() + " : pas de schéma pour vérifier la validité");
                }
            }

            @Override
            public void updateEnabled()
            {
                setEnabled(getActiveOpenedDocument() != null);
            }
        });
    }

    /**
     * Calls initApp then applyPreferences on the pane and shows it in the side-pane area when it is a component.
     */
    public void addPane(AppPane pane, String id)
    {
        panes.add(pane);
        pane.initApp(this, id);
        pane.applyPreferences();
        if (pane instanceof Component)
        {
            sidePanes.addTab(pane.getLabel() != null ? pane.getLabel() : id, pane.getIcon(), (Component) pane);
        }
    }

    public AppPane[] getPanes()
    {
        return panes.toArray(new AppPane[0]);
    }

    /**
     * Removes every pane after calling its destroyApp.
     */
    public void destroyPanes()
    {
        for (AppPane pane : panes)
        {
            pane.destroyApp();
        }
        panes.clear();
        sidePanes.removeAll();
    }

    public void putAction(String name, AppAction action)
    {
        actions.put(name, action);
        action.initApp(this, name);
    }

    public AppAction getAction(String name)
    {
        return actions.get(name);
    }

    public void putPart(String name, Object part)
    {
        parts.put(name, part);
    }

    public Object getPart(String name)
    {
        return parts.get(name);
    }

    public void addConfiguration(Configuration config)
    {
        configurations.put(config.getName(), config);
    }

    public Configuration[] getConfigurations()
    {
        return configurations.values().toArray(new Configuration[0]);
    }

    public Configuration getConfiguration(String name)
    {
        return configurations.get(name);
    }

    /**
     * @return the first configuration whose "rootNamespace" is the namespace of the root element
     * of doc, or null
     */
    public Configuration detectConfiguration(Document doc)
    {
        for (Configuration config : configurations.values())
        {
            if (doc != null && doc.getRootElement().getName().namespace.equals(config.get("rootNamespace")))
            {
                return config;
            }
        }
        return null;
    }

    public Preferences getPreferences()
    {
        return preferences;
    }

    public void flushPreferences()
    {
        for (AppPane pane : panes)
        {
            pane.flushPreferences();
        }
        preferences.flush();
    }

    public OpenedDocument createOpenedDocument()
    {
        return new OpenedDocument(this);
    }

    /**
     * Adds the document and opens an editor on it, which becomes the active one.
     */
    public void addOpenedDocument(OpenedDocument od)
    {
        openedDocuments.add(od);
        Editor editor = createEditor();
        editor.open(od, null);
        addEditor(editor, null);
        setActiveEditor(editor);
    }

    public OpenedDocument[] getOpenedDocuments()
    {
        return openedDocuments.toArray(new OpenedDocument[0]);
    }

    void removeOpenedDocument(OpenedDocument od)
    {
        openedDocuments.remove(od);
        for (Editor editor : editors.toArray(new Editor[0]))
        {
            if (editor.getOpenedDocument() == od)
            {
                editors.remove(editor);
                documents.remove(editor);
                if (editor == activeEditor)
                {
                    setActiveEditor(editors.isEmpty() ? null : editors.get(editors.size() - 1));
                }
            }
        }
    }

    public Editor createEditor()
    {
        return new Editor();
    }

    /**
     * Shows the editor in the document area.
     *
     * @param title the tab title, or null for the document name
     */
    public void addEditor(Editor editor, String title)
    {
        editors.add(editor);
        editor.getDocumentView().getMarkManager().addMarkChangeListener(m -> {
            if (editor == activeEditor)
            {
                fireEditingContextChanged();
            }
        });
        OpenedDocument od = editor.getOpenedDocument();
        documents.addTab(title != null ? title : (od == null ? "?" : od.getShortLabel()), editor);
    }

    public Editor getActiveEditor()
    {
        return activeEditor;
    }

    public void setActiveEditor(Editor editor)
    {
        if (editor == activeEditor)
        {
            return;
        }
        Editor old = activeEditor;
        activeEditor = editor;
        if (editor != null && documents.indexOfComponent(editor) >= 0)
        {
            documents.setSelectedComponent(editor);
        }
        for (AppPane pane : panes.toArray(new AppPane[0]))
        {
            pane.activeEditorChanged();
        }
        for (AppAction action : actions.values())
        {
            action.activeEditorChanged();
        }
        // parts such as tool bars listen to this
        firePropertyChange("activeEditor", old, editor);
    }

    private void fireEditingContextChanged()
    {
        for (AppPane pane : panes.toArray(new AppPane[0]))
        {
            if (pane.isEditingContextSensitive())
            {
                pane.editingContextChanged();
            }
        }
        for (AppAction action : actions.values())
        {
            if (action.isEditingContextSensitive())
            {
                action.editingContextChanged();
            }
        }
        firePropertyChange("editingContext", null, activeEditor);
    }

    public OpenedDocument getActiveOpenedDocument()
    {
        return activeEditor == null ? null : activeEditor.getOpenedDocument();
    }

    public Document getActiveDocument()
    {
        OpenedDocument od = getActiveOpenedDocument();
        return od == null ? null : od.getDocument();
    }

    public DocumentView getActiveDocumentView()
    {
        return activeEditor == null ? null : activeEditor.getDocumentView();
    }

    public void showStatus(String message, boolean isError)
    {
        status.setText(message == null || message.isEmpty() ? " " : message);
        if (isError)
        {
            System.err.println(message);
        }
    }

    public void showStatus(String message)
    {
        showStatus(message, false);
    }

    public void waitCursor(boolean wait)
    {
        setCursor(wait ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null);
    }

    public Component getHostComponent()
    {
        return this;
    }

    public OpenDocumentService getOpenDocumentService()
    {
        return new OpenDocumentService();
    }

    /**
     * Opens the document at url; when url is a folder, lets the user choose a file in it first.
     */
    public void browseFilesOrOpenDocument(URL url, boolean readOnly) throws MalformedURLException
    {
        File file;
        try
        {
            file = "file".equals(url.getProtocol()) ? new File(url.toURI()) : null;
        }
        catch (URISyntaxException e)
        {
            throw new MalformedURLException(e.getMessage());
        }
        if (file != null && file.isDirectory())
        {
            JFileChooser chooser = new JFileChooser(file);
            if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
            {
                return;
            }
            url = chooser.getSelectedFile().toURI().toURL();
        }
        getOpenDocumentService().openDocument(url, readOnly, null);
    }
}
