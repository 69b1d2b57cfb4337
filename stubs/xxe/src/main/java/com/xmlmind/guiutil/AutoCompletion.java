// Plain stand-in helper of ItemSelectorDialog (XXE names no such type to the add-ons): a text
// field that selects in a list the first item starting with what is typed.
package com.xmlmind.guiutil;

import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class AutoCompletion implements DocumentListener
{
    private final JTextField textField;
    private final JList<Object> list;
    private boolean listChanging;

    public AutoCompletion(JTextField textField, JList<Object> list)
    {
        this.textField = textField;
        this.list = list;
        textField.getDocument().addDocumentListener(this);
    }

    public JTextField getTextField()
    {
        return textField;
    }

    /** Puts the text of a list item in the field without moving the list selection. */
    public void setText(String text)
    {
        listChanging = true;
        textField.setText(text);
        listChanging = false;
    }

    private void complete()
    {
        if (listChanging)
        {
            return;
        }
        String text = textField.getText();
        ListModel<Object> model = list.getModel();
        for (int i = 0; i < model.getSize(); i++)
        {
            if (model.getElementAt(i).toString().startsWith(text))
            {
                list.setSelectedIndex(i);
                list.ensureIndexIsVisible(i);
                return;
            }
        }
        list.clearSelection();
    }

    public void insertUpdate(DocumentEvent e)
    {
        complete();
    }

    public void removeUpdate(DocumentEvent e)
    {
        complete();
    }

    public void changedUpdate(DocumentEvent e)
    {
    }
}
