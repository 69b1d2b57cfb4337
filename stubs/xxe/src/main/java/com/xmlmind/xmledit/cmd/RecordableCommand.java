// Plain stand-in for the XXE interface of this name (com.xmlmind.xmledit.cmd.RecordableCommand), written from the project's callers.
package com.xmlmind.xmledit.cmd;

import com.xmlmind.xmledit.view.DocumentView;

/**
 * A command: prepare tells whether it can run on the view, execute runs it.
 */
public interface RecordableCommand
{
    boolean prepare(DocumentView docView, String parameter, int x, int y);

    Object execute(DocumentView docView, String parameter, int x, int y);
}
