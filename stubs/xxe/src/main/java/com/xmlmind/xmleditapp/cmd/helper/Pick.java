// Plain stand-in for the XXE class of this name: only what the add-ons call or override.
package com.xmlmind.xmleditapp.cmd.helper;

import com.xmlmind.xmledit.cmd.RecordableCommand;
import com.xmlmind.xmledit.view.DocumentView;

/**
 * A command letting the user pick a value; execute returns what doExecute picked.
 */
public abstract class Pick implements RecordableCommand
{
    /** Returned when nothing was picked. */
    public static final Object EXECUTION_FAILED = new Object()
    {
        @Override
        public String toString()
        {
            return "EXECUTION_FAILED";
        }
    };

    public Object execute(DocumentView docView, String parameter, int x, int y)
    {
        return doExecute(docView, parameter, x, y);
    }

    protected abstract Object doExecute(DocumentView docView, String parameter, int x, int y);
}
