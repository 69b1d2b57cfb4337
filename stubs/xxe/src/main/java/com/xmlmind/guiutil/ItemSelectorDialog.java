// Plain stand-in for the XXE class of this name: only what the add-ons call or override.
package com.xmlmind.guiutil;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * A dialog choosing one item of a list: a text field completing on the items (row 0), the list
 * (row 1), OK and Cancel (row 2), in a GridBagLayout content pane.
 */
public class ItemSelectorDialog extends JDialog implements MouseListener
{
    protected AutoCompletion autoCompletion;
    protected JList<Object> list;
    private Object[] items = new Object[0];
    private Object selected;
    private boolean singleClick = true;
    private boolean pressSpaceToAppend;

    public ItemSelectorDialog(Component parent, String title, int rows, int cols)
    {
        super(parent == null ? null : SwingUtilities.getWindowAncestor(parent), title,
              ModalityType.APPLICATION_MODAL);
        JPanel cp = new JPanel(new GridBagLayout());
        setContentPane(cp);
        initialize(cp, rows, cols);
        pack();
    }

    protected void initialize(Component cp, int rows, int cols)
    {
        JPanel panel = (JPanel) cp;
        list = new JList<Object>();
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(rows);
        list.setPrototypeCellValue("m".repeat(cols));
        list.addMouseListener(this);
        list.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyTyped(KeyEvent e)
            {
                if (pressSpaceToAppend && e.getKeyChar() == ' ' && list.getSelectedValue() != null)
                {
                    JTextField field = autoCompletion.getTextField();
                    String text = field.getText();
                    autoCompletion.setText((text.isEmpty() ? "" : text + " ")
                                           + list.getSelectedValue());
                    e.consume();
                }
            }
        });
        autoCompletion = new AutoCompletion(new JTextField(cols), list);
        autoCompletion.getTextField().addActionListener(e -> ok());

        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> ok());
        JButton cancelButton = new JButton("Annuler");
        cancelButton.addActionListener(e -> close(null));
        JPanel buttons = new JPanel();
        buttons.add(okButton);
        buttons.add(cancelButton);

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.gridy = 0;
        panel.add(autoCompletion.getTextField(), c);
        c.gridy = 1;
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1;
        panel.add(new JScrollPane(list), c);
        c.gridy = 2;
        c.fill = GridBagConstraints.NONE;
        c.weighty = 0;
        panel.add(buttons, c);
    }

    public void setSingleClick(boolean singleClick)
    {
        this.singleClick = singleClick;
    }

    public void setPressSpaceToAppend(boolean pressSpaceToAppend)
    {
        this.pressSpaceToAppend = pressSpaceToAppend;
    }

    /** Replaces the listed items, sorted by label if asked, selecting the given one if any. */
    public void setItems(Object[] items, boolean sort, Object selection)
    {
        this.items = items.clone();
        if (sort)
        {
            Arrays.sort(this.items, (a, b) -> a.toString().compareTo(b.toString()));
        }
        list.setListData(this.items);
        if (selection != null)
        {
            list.setSelectedValue(selection, true);
        }
    }

    /**
     * Shows the items and returns the chosen one, or null when cancelled. A modeless dialog stays
     * open and this returns at once.
     */
    public Object selectItem(Object[] items, boolean sort, Object selection)
    {
        selected = null;
        setItems(items, sort, selection);
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
        return selected;
    }

    private void ok()
    {
        Object item = list.getSelectedValue();
        if (item == null)
        {
            String text = autoCompletion.getTextField().getText();
            for (Object candidate : items)
            {
                if (candidate.toString().equals(text))
                {
                    item = candidate;
                }
            }
        }
        if (item != null)
        {
            close(item);
        }
    }

    private void close(Object item)
    {
        selected = item;
        setVisible(false);
    }

    /** A click copies the item into the text field; a double click (or any, if single) ends. */
    public void mouseClicked(MouseEvent e)
    {
        int index = list.locationToIndex(e.getPoint());
        if (index < 0)
        {
            return;
        }
        list.setSelectedIndex(index);
        autoCompletion.setText(list.getSelectedValue().toString());
        if (singleClick || e.getClickCount() >= 2)
        {
            ok();
        }
    }

    public void mousePressed(MouseEvent e)
    {
    }

    public void mouseReleased(MouseEvent e)
    {
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }
}
