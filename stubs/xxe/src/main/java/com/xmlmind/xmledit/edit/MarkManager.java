// Plain stand-in for the XXE class of this name (com.xmlmind.xmledit.edit.MarkManager), written from the project's callers.
package com.xmlmind.xmledit.edit;

import com.xmlmind.xml.doc.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * The marks of a view: the text selection (mark to dot) and the selected nodes.
 */
public class MarkManager
{
    /**
     * Told when a mark changes.
     */
    public interface MarkChangeListener
    {
        void markChanged(MarkManager markManager);
    }

    private TextLocation mark;
    private TextLocation dot;
    private Node selected;
    private Node selected2;
    private final List<MarkChangeListener> listeners = new ArrayList<>();

    public TextLocation getMark()
    {
        return mark;
    }

    public TextLocation getDot()
    {
        return dot;
    }

    public Node getSelected()
    {
        return selected;
    }

    public Node getSelected2()
    {
        return selected2;
    }

    /**
     * Sets the text selection; mark and dot may be null.
     */
    public void setTextSelection(TextLocation mark, TextLocation dot)
    {
        this.mark = mark;
        this.dot = dot;
        fire();
    }

    /**
     * Selects the nodes from selected to selected2 (either may be null).
     */
    public void setSelection(Node selected, Node selected2)
    {
        this.selected = selected;
        this.selected2 = selected2;
        fire();
    }

    public void addMarkChangeListener(MarkChangeListener listener)
    {
        listeners.add(listener);
    }

    private void fire()
    {
        for (MarkChangeListener l : listeners)
        {
            l.markChanged(this);
        }
    }
}
