// Plain stand-in for the XXE interface of this name (com.xmlmind.xmledit.gadget.Gadget), written from the project's callers.
package com.xmlmind.xmledit.gadget;

import com.xmlmind.xmledit.styledview.StyledViewFactory;

import java.util.List;

/**
 * Something that can be laid out and printed; a DocumentView is one.
 */
public interface Gadget
{
    /**
     * @return the lines to print, top to bottom
     */
    List<StyledViewFactory.Line> getLines();
}
