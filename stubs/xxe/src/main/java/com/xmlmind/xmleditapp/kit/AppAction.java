// Plain stand-in for the XXE class of this name (com.xmlmind.xmleditapp.kit.AppAction), written from the project's callers.
package com.xmlmind.xmleditapp.kit;

/**
 * An action of the application, registered under a name.
 */
public abstract class AppAction
{
    protected App app;
    protected String name;
    private boolean enabled = true;

    public void initApp(App app, String name)
    {
        this.app = app;
        this.name = name;
        updateEnabled();
    }

    public App getApp()
    {
        return app;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public abstract void doIt();

    public abstract void updateEnabled();

    public void activeEditorChanged()
    {
        updateEnabled();
    }

    public void editingContextChanged()
    {
        updateEnabled();
    }

    public boolean isEditingContextSensitive()
    {
        return false;
    }
}
