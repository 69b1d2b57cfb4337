// Plain stand-in for the XXE class of this name (com.xmlmind.xmleditapp.kit.part.PageSetupAction), written from the project's callers.
package com.xmlmind.xmleditapp.kit.part;

import java.awt.print.PageFormat;

/**
 * Keeps the page format chosen for printing.
 */
public class PageSetupAction
{
    private final PageFormat pageFormat = new PageFormat();

    public PageFormat getPageFormat()
    {
        return pageFormat;
    }
}
