// Plain stand-in for the XXE class of this name (com.xmlmind.xmledit.gadget.PrintCanceledException), written from the project's callers.
package com.xmlmind.xmledit.gadget;

import java.awt.print.PrinterException;

/**
 * Thrown by a GadgetPrinter when its invoker cancels printing.
 */
public class PrintCanceledException extends PrinterException
{
    public PrintCanceledException()
    {
        super("printing canceled");
    }
}
