// Plain stand-in for the XXE class of this name: only what the add-ons call or override.
package com.xmlmind.xmledit.cmd.search;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The fields of a search and replace: searched text, replacement text and the option boxes.
 */
public class SearchReplaceForm extends JPanel
{
    protected JTextField searched = new JTextField(20);
    protected JTextField replacement = new JTextField(20);
    protected JCheckBox ignoreCase = new JCheckBox("Ignorer la casse");
    protected JCheckBox wholeWord = new JCheckBox("Mot entier");
    protected JCheckBox regularExpression = new JCheckBox("Expression régulière");
    protected JCheckBox smartMode = new JCheckBox("Casse intelligente");
    protected JCheckBox backwards = new JCheckBox("En arrière");

    public SearchReplaceForm()
    {
        super(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.gridy = 0;
        add(new JLabel("Chercher :"), c);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        add(searched, c);
        c.gridy = 1;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        add(new JLabel("Remplacer par :"), c);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        add(replacement, c);
        JPanel options = new JPanel(new GridLayout(0, 2));
        options.add(ignoreCase);
        options.add(wholeWord);
        options.add(regularExpression);
        options.add(smartMode);
        options.add(backwards);
        c.gridy = 2;
        c.gridwidth = 2;
        add(options, c);
    }

    public JTextField getSearchedField()
    {
        return searched;
    }

    public String getSearchedText()
    {
        return searched.getText();
    }

    /** Fills info from the fields; the replacement is null unless replacing. */
    void fill(SearchReplacePane.Info info, boolean replacing)
    {
        info.searched = getSearchedText();
        info.replacement = replacing ? replacement.getText() : null;
        info.ignoreCase = ignoreCase.isSelected();
        info.wholeWord = wholeWord.isSelected();
        info.regularExpression = regularExpression.isSelected();
        info.smartMode = smartMode.isSelected();
        info.backwards = backwards.isSelected();
    }
}
