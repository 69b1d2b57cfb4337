// Plain stand-in for the XXE class ConfigSpecificToolBarItems: a tool bar whose last buttons are
// those of the active document's configuration.
package com.xmlmind.xmleditapp.kit.part;

import com.xmlmind.xmledit.cmd.RecordableCommand;
import com.xmlmind.xmledit.edit.Commands;
import com.xmlmind.xmledit.view.DocumentView;
import com.xmlmind.xmleditapp.config.Configuration;
import com.xmlmind.xmleditapp.config.ToolBarInfo;
import com.xmlmind.xmleditapp.kit.App;
import com.xmlmind.xmleditapp.kit.OpenedDocument;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JToolBar;

public class ConfigSpecificToolBarItems
{
    protected App app;
    protected String specName;
    protected Configuration installedConfig;
    protected JToolBar toolBar = new JToolBar();
    private final List<JButton> configSpecificButtons = new ArrayList<>();

    /**
     * Follows the active editor of app.
     *
     * @param specName the tool bar spec installed for a configuration, null for its default one
     */
    public void initApp(App app, String specName)
    {
        this.app = app;
        this.specName = specName;
        app.addPropertyChangeListener("activeEditor", e -> activeEditorChanged());
    }

    public App getApp()
    {
        return app;
    }

    public JToolBar getToolBar()
    {
        return toolBar;
    }

    /**
     * Installs the buttons of the active document's configuration when it differs from the
     * installed one.
     */
    public void activeEditorChanged()
    {
        OpenedDocument openedDoc = app.getActiveOpenedDocument();
        Configuration config = openedDoc == null ? null : openedDoc.getConfiguration();
        if (config != installedConfig)
        {
            uninstallConfigSpecificButtons();
            installedConfig = config;
            if (config != null)
            {
                installConfigSpecificButtons(config);
            }
            toolBar.revalidate();
            toolBar.repaint();
        }
    }

    protected void installConfigSpecificButtons(Configuration config)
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
        for (ToolBarInfo.ItemSpec item : items)
        {
            JButton button = createButton(app, item);
            configSpecificButtons.add(button);
            toolBar.add(button);
        }
    }

    public void uninstallConfigSpecificButtons()
    {
        for (JButton button : configSpecificButtons)
        {
            toolBar.remove(button);
        }
        configSpecificButtons.clear();
    }

    /**
     * @return a button running the item's command on the active document view
     */
    static JButton createButton(App app, ToolBarInfo.ItemSpec item)
    {
        JButton button = new JButton(item.label);
        button.setToolTipText(item.command + (item.parameter == null ? "" : " " + item.parameter));
        button.addActionListener(e -> {
            RecordableCommand cmd = (RecordableCommand) Commands.getCommand(item.command);
            DocumentView docView = app.getActiveDocumentView();
            if (cmd == null || docView == null)
            {
                app.showStatus(item.command + ": commande indisponible", true);
            }
            else if (cmd.prepare(docView, item.parameter, 0, 0))
            {
                cmd.execute(docView, item.parameter, 0, 0);
            }
        });
        return button;
    }
}
