// Plain stand-in for the XXE class of this name (com.xmlmind.xmleditapp.kit.AppMenuItems), written from the project's callers.
package com.xmlmind.xmleditapp.kit;

import javax.swing.JMenu;

/**
 * Items that a part adds to a menu of the application.
 */
public class AppMenuItems
{
    protected App app;
    protected String id;
    protected JMenu menu;

    public void initApp(App app, String id)
    {
        this.app = app;
        this.id = id;
    }

    /**
     * Called with the menu the items go into.
     */
    public void initMenu(JMenu menu)
    {
        this.menu = menu;
    }
}
