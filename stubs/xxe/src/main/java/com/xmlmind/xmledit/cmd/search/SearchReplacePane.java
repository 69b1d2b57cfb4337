// Plain stand-in for the XXE class of this name: only what the add-ons call or override.
package com.xmlmind.xmledit.cmd.search;

import com.xmlmind.xml.doc.Element;
import com.xmlmind.xml.doc.Node;
import com.xmlmind.xml.doc.Text;
import com.xmlmind.xmledit.edit.MarkManager;
import com.xmlmind.xmledit.edit.TextLocation;
import com.xmlmind.xmledit.view.DocumentView;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Searches the text of the document of docView, within text nodes, and selects each match; Replace
 * first replaces the current match. The form sits at row 0 of a GridBagLayout, the buttons at row 1.
 */
public class SearchReplacePane extends JPanel
{
    /** What start searched for. */
    public static class Info
    {
        public String searched;
        public String replacement;
        public boolean ignoreCase;
        public boolean wholeWord;
        public boolean regularExpression;
        public boolean smartMode;
        public boolean backwards;
    }

    /** One end of the match selected by start. */
    public static class Position
    {
        public final Text text;
        public final int offset;

        public Position(Text text, int offset)
        {
            this.text = text;
            this.offset = offset;
        }
    }

    protected DocumentView docView;
    protected SearchReplaceForm searchReplaceForm = new SearchReplaceForm();
    protected Info searchReplaceInfo = new Info();
    protected Position selectionMark;
    protected Position selectionDot;
    protected boolean done = true;
    private boolean replacing;

    public SearchReplacePane(boolean searchOnly)
    {
        super(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        add(searchReplaceForm, c);
        JPanel buttons = new JPanel();
        JButton next = new JButton("Suivant");
        next.addActionListener(e -> run(false));
        buttons.add(next);
        if (!searchOnly)
        {
            JButton replace = new JButton("Remplacer");
            replace.addActionListener(e -> run(true));
            buttons.add(replace);
        }
        c.gridy = 1;
        c.fill = GridBagConstraints.NONE;
        c.weighty = 1;
        c.anchor = GridBagConstraints.NORTH;
        add(buttons, c);
    }

    private void run(boolean replace)
    {
        replacing = replace;
        start();
    }

    public void setDone(boolean done)
    {
        this.done = done;
    }

    /**
     * Reads the form, replaces the current match when replacing, then selects the next match.
     *
     * @return false when there is no view, no valid expression or no other match
     */
    protected boolean start()
    {
        searchReplaceForm.fill(searchReplaceInfo, replacing);
        Info info = searchReplaceInfo;
        if (docView == null || docView.getDocument() == null || info.searched.isEmpty())
        {
            setDone(true);
            return false;
        }
        String regex = info.regularExpression ? info.searched : Pattern.quote(info.searched);
        if (info.wholeWord)
        {
            regex = "\\b(?:" + regex + ")\\b";
        }
        boolean ignoreCase = info.ignoreCase
            || (info.smartMode && info.searched.equals(info.searched.toLowerCase()));
        Pattern pattern;
        try
        {
            pattern = Pattern.compile(regex,
                ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
        }
        catch (PatternSyntaxException e)
        {
            setDone(true);
            return false;
        }

        List<Text> texts = new ArrayList<>();
        collect(docView.getDocument().getRootElement(), texts);
        MarkManager marks = docView.getMarkManager();
        TextLocation from = info.backwards ? first(marks.getMark(), marks.getDot())
                                           : last(marks.getMark(), marks.getDot());
        int index = from == null ? -1 : texts.indexOf(from.getTextNode());
        int offset = index < 0 ? -1 : from.getOffset();

        if (info.replacement != null && !done && selectionMark != null && selectionDot != null
            && isSelection(marks))
        {
            Text text = selectionMark.text;
            String s = text.getText();
            Matcher m = pattern.matcher(s.substring(selectionMark.offset, selectionDot.offset));
            if (m.matches())
            {
                StringBuilder replaced = new StringBuilder();
                m.appendReplacement(replaced, info.regularExpression ? info.replacement
                                              : Matcher.quoteReplacement(info.replacement));
                text.setText(s.substring(0, selectionMark.offset) + replaced
                             + s.substring(selectionDot.offset));
                offset = selectionMark.offset + (info.backwards ? 0 : replaced.length());
                docView.refresh();
            }
        }

        if (index < 0)
        {
            index = info.backwards ? texts.size() - 1 : 0;
        }
        for (int i = index; i >= 0 && i < texts.size(); i += info.backwards ? -1 : 1)
        {
            Text text = texts.get(i);
            Matcher m = pattern.matcher(text.getText());
            int start = -1;
            int end = -1;
            if (info.backwards)
            {
                int limit = i == index && offset >= 0 ? offset : text.getText().length();
                m.region(0, limit);
                while (m.find())
                {
                    start = m.start();
                    end = m.end();
                }
            }
            else if (m.find(i == index && offset >= 0 ? offset : 0))
            {
                start = m.start();
                end = m.end();
            }
            if (start >= 0)
            {
                selectionMark = new Position(text, start);
                selectionDot = new Position(text, end);
                marks.setSelection(null, null);
                marks.setTextSelection(new TextLocation(text, start), new TextLocation(text, end));
                docView.makeSelectionVisible();
                setDone(false);
                return true;
            }
        }
        setDone(true);
        return false;
    }

    private boolean isSelection(MarkManager marks)
    {
        TextLocation mark = marks.getMark();
        TextLocation dot = marks.getDot();
        return mark != null && dot != null
            && mark.getTextNode() == selectionMark.text && mark.getOffset() == selectionMark.offset
            && dot.getTextNode() == selectionDot.text && dot.getOffset() == selectionDot.offset;
    }

    private static TextLocation first(TextLocation a, TextLocation b)
    {
        if (a == null || b == null)
        {
            return a == null ? b : a;
        }
        return a.getTextNode() == b.getTextNode() && b.getOffset() < a.getOffset() ? b : a;
    }

    private static TextLocation last(TextLocation a, TextLocation b)
    {
        if (a == null || b == null)
        {
            return a == null ? b : a;
        }
        return a.getTextNode() == b.getTextNode() && a.getOffset() > b.getOffset() ? a : b;
    }

    private static void collect(Element element, List<Text> texts)
    {
        for (Node child : element.getChildren())
        {
            if (child instanceof Text)
            {
                texts.add((Text) child);
            }
            else if (child instanceof Element)
            {
                collect((Element) child, texts);
            }
        }
    }
}
