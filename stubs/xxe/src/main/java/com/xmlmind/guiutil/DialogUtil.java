// Plain stand-in for the XXE class of this name: only what the add-ons call.
package com.xmlmind.guiutil;

import java.awt.GridBagConstraints;

public final class DialogUtil
{
    private DialogUtil()
    {
    }

    /** A copy of the constraints that stays at its preferred size, anchored at the left. */
    public static GridBagConstraints px(GridBagConstraints constraints)
    {
        GridBagConstraints c = (GridBagConstraints) constraints.clone();
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        return c;
    }
}
