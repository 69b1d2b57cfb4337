// Plain stand-in for the XXE class of this name (com.xmlmind.xmledit.cmd.CommandBase), written from the project's callers.
package com.xmlmind.xmledit.cmd;

import com.xmlmind.xmledit.view.DocumentView;

/**
 * Base class of the commands.
 */
public abstract class CommandBase implements RecordableCommand
{
    public abstract boolean prepare(DocumentView docView, String parameter, int x, int y);

    public abstract Object execute(DocumentView docView, String parameter, int x, int y);
}
