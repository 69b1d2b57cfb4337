// Plain stand-in for the XXE class of this name: only what the add-ons call.
package com.xmlmind.guiutil;

/** A value shown in a list under a label. */
public class LabeledValue
{
    public final String label;
    public final Object value;

    public LabeledValue(String labelAndValue)
    {
        this.label = labelAndValue;
        this.value = labelAndValue;
    }

    @Override
    public String toString()
    {
        return label;
    }
}
