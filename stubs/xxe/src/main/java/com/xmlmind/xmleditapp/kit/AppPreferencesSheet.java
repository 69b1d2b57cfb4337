// Plain stand-in for the XXE class of this name (com.xmlmind.xmleditapp.kit.AppPreferencesSheet), written from the project's callers.
package com.xmlmind.xmleditapp.kit;

import com.xmlmind.guiutil.PreferencesSheetPane;
import com.xmlmind.util.Preferences;

/**
 * One sheet of the preferences dialog: a pane filled from the preferences and validated back
 * into them.
 */
public abstract class AppPreferencesSheet
{
    protected final String id;
    protected final String title;
    protected App app;
    protected PreferencesSheetPane pane;

    public AppPreferencesSheet(String id, String title)
    {
        this.id = id;
        this.title = title;
    }

    public void initApp(App app)
    {
        this.app = app;
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * The pane, created on first use.
     */
    public PreferencesSheetPane getPane()
    {
        if (pane == null)
        {
            pane = createPane();
        }
        return pane;
    }

    protected abstract PreferencesSheetPane createPane();

    public abstract void focusPane();

    public abstract void fillPane(Preferences prefs);

    public abstract boolean validatePane(Preferences prefs);
}
