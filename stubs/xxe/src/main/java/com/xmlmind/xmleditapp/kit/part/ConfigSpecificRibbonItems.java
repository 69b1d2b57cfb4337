// Plain stand-in for the XXE class ConfigSpecificRibbonItems: a ribbon whose last frame holds the
// buttons of the active document's configuration.
package com.xmlmind.xmleditapp.kit.part;

import com.xmlmind.xmleditapp.config.Configuration;
import com.xmlmind.xmleditapp.config.ToolBarInfo;
import com.xmlmind.xmleditapp.kit.App;
import com.xmlmind.xmleditapp.kit.OpenedDocument;

import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ConfigSpecificRibbonItems
{
    protected App app;
    protected String specName;
    protected Configuration installedConfig;
    protected JComponent ribbon = new JPanel(new FlowLayout(FlowLayout.LEADING));
    /** The buttons of the installed frame, null when none is installed. */
    protected List<JButton> configSpecificActions;
    private JPanel frame;

    /**
     * Follows the active editor of app and its editing context.
     *
     * @param specName the tool bar spec installed for a configuration, null for its default one
     */
    public void initApp(App app, String specName)
    {
        this.app = app;
        this.specName = specName;
        app.addPropertyChangeListener("activeEditor", e -> activeEditorChanged());
        app.addPropertyChangeListener("editingContext", e -> editingContextChanged());
    }

    public JComponent getRibbon()
    {
        return ribbon;
    }

    /**
     * Installs the frame of the active document's configuration when it differs from the
     * installed one.
     */
    public void activeEditorChanged()
    {
        OpenedDocument openedDoc = app.getActiveOpenedDocument();
        Configuration config = openedDoc == null ? null : openedDoc.getConfiguration();
        if (config != installedConfig)
        {
            uninstallConfigSpecificFrames();
            installedConfig = config;
            if (config != null)
            {
                installConfigSpecificFrames(config);
            }
            ribbon.revalidate();
            ribbon.repaint();
        }
        editingContextChanged();
    }

    /**
     * Enables the installed buttons when a document view is active.
     */
    public void editingContextChanged()
    {
        if (configSpecificActions != null)
        {
            for (JButton button : configSpecificActions)
            {
                button.setEnabled(app.getActiveDocumentView() != null);
            }
        }
    }

    protected void installConfigSpecificFrames(Configuration config)
    {
        ToolBarInfo info = (ToolBarInfo) config.get("toolBar");
        ToolBarInfo.ToolBarSpec spec = info == null ? null : info.getToolBarSpec(specName);
        if (spec != null)
        {
            installConfigSpecificItems(spec.getItems(), config);
        }
    }

    public void installConfigSpecificItems(ToolBarInfo.ItemSpec[] items, Configuration config)
    {
        frame = new JPanel(new FlowLayout(FlowLayout.LEADING, 2, 0));
        frame.setBorder(BorderFactory.createTitledBorder(config.getName()));
        configSpecificActions = new ArrayList<>();
        for (ToolBarInfo.ItemSpec item : items)
        {
            JButton button = ConfigSpecificToolBarItems.createButton(app, item);
            configSpecificActions.add(button);
            frame.add(button);
        }
        ribbon.add(frame);
    }

    public void uninstallConfigSpecificFrames()
    {
        if (frame != null)
        {
            ribbon.remove(frame);
            frame = null;
        }
        configSpecificActions = null;
    }
}
