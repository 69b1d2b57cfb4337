// Plain stand-in for the XXE interface of this name (com.xmlmind.xmledit.gadget.PrintInvoker), written from the project's callers.
package com.xmlmind.xmledit.gadget;

/**
 * Told by a GadgetPrinter of each page it prints.
 */
public interface PrintInvoker
{
    /**
     * @return false to cancel printing
     */
    boolean printingPage(GadgetPrinter printer, int pageIndex, int pageCount);
}
