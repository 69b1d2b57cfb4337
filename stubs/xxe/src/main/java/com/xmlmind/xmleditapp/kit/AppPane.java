// Plain stand-in for the XXE interface of this name (com.xmlmind.xmleditapp.kit.AppPane), written from the project's callers.
package com.xmlmind.xmleditapp.kit;

import javax.swing.Icon;

/**
 * A side pane of the application window. The application calls initApp once, then tells the pane
 * of each change.
 */
public interface AppPane
{
    void setLabel(String label);

    String getLabel();

    void setIcon(Icon icon);

    Icon getIcon();

    void setHelpId(String helpId);

    String getHelpId();

    void initApp(App app, String id);

    App getApp();

    String getId();

    void applyPreferences();

    void flushPreferences();

    void namespacePrefixesChanged();

    void saveStateChanged();

    void validityStateChanged();

    void undoStateChanged();

    void editingContextChanged();

    boolean isEditingContextSensitive();

    void activeEditorChanged();

    void destroyApp();
}
