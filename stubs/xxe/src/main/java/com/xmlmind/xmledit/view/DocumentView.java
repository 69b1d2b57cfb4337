// Plain stand-in for the XXE class of this name (com.xmlmind.xmledit.view.DocumentView), written from the project's callers.
package com.xmlmind.xmledit.view;

import com.xmlmind.xml.doc.Attribute;
import com.xmlmind.xml.doc.Document;
import com.xmlmind.xml.doc.Element;
import com.xmlmind.xml.doc.Node;
import com.xmlmind.xml.doc.Text;
import com.xmlmind.xmledit.edit.MarkManager;
import com.xmlmind.xmledit.edit.TextEditor;
import com.xmlmind.xmledit.edit.TextLocation;
import com.xmlmind.xmledit.gadget.Gadget;
import com.xmlmind.xmledit.styledview.StyledViewFactory;

import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Shows a document plainly, as indented lines (one per element, attribute list inline, text
 * trimmed), and holds its marks.
 */
public class DocumentView implements Gadget, MarkManager.MarkChangeListener
{
    /**
     * Told of each command run on the view.
     */
    public interface CommandListener
    {
        void commandExecuted(DocumentView docView, String command, String parameter, int x, int y);
    }

    private Document document;
    private final MarkManager markManager = new MarkManager();
    private final TextEditor textEditor = new TextEditor(() -> SwingUtilities.invokeLater(this::edited));
    private final JTextArea area = new JTextArea();
    private final JScrollPane panel = new JScrollPane(area);
    private final StyledViewFactory viewFactory = new StyledViewFactory(this::refresh);
    private final List<CommandListener> commandListeners = new ArrayList<>();
    /** The plain lines shown: start offset in the text area, node, offset of the line's text in a Text node. */
    private final List<Object[]> shown = new ArrayList<>();
    private boolean refreshing;
    private boolean refreshPending;
    /** Shows the document again once the changes of the current event are done. */
    private final Runnable documentChanged = () -> {
        if (!refreshPending)
        {
            refreshPending = true;
            SwingUtilities.invokeLater(() -> {
                refreshPending = false;
                refresh();
            });
        }
    };

    public DocumentView()
    {
        area.setEditable(false);
        area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        markManager.addMarkChangeListener(this);
        area.addCaretListener(e -> select(e.getMark(), e.getDot()));
    }

    /**
     * After an edit: the marks, which may lie in changed text, are dropped and the view shown again.
     */
    private void edited()
    {
        markManager.setTextSelection(null, null);
        markManager.setSelection(null, null);
        refresh();
    }

    /**
     * Turns a selection in the plain lines into marks: a range within text lines selects those
     * characters, a click on an element's line selects that element.
     */
    private void select(int from, int to)
    {
        if (refreshing || document == null)
        {
            return;
        }
        Object[] l1 = lineAt(from);
        Object[] l2 = lineAt(to);
        select((Node) l1[1], (int) l1[2] + from - (int) l1[0], (Node) l2[1], (int) l2[2] + to - (int) l2[0]);
    }

    /**
     * Sets the marks from a selection running from offset o1 of n1 to offset o2 of n2 (offsets
     * count in Text nodes only).
     */
    private void select(Node n1, int o1, Node n2, int o2)
    {
        if (n1 instanceof Text && n2 instanceof Text && (n1 != n2 || o1 != o2))
        {
            markManager.setTextSelection(location(n1, o1), location(n2, o2));
            markManager.setSelection(null, null);
        }
        else if (n1 == n2 && n1 instanceof Element)
        {
            // the caret goes to the start of the element's text, as a click there would put it
            Text t = firstText((Element) n1);
            markManager.setTextSelection(t == null ? null : new TextLocation(t, 0), t == null ? null : new TextLocation(t, 0));
            markManager.setSelection(n1, null);
        }
        else
        {
            markManager.setTextSelection(n2 instanceof Text ? location(n2, o2) : null, n2 instanceof Text ? location(n2, o2) : null);
            markManager.setSelection(null, null);
        }
    }

    /**
     * Selects as the mouse does in the styled view: a press places the caret or selects the
     * element of its line, a drag selects from there; the selection is painted over the lines.
     */
    private void select(List<StyledViewFactory.Line> lines, int[] from, Point to)
    {
        int[] hit = hit(lines, to);
        StyledViewFactory.Line l1 = lines.get(from[0]);
        StyledViewFactory.Line l2 = lines.get(hit[0]);
        select(l1.node, l1.offset + from[1], l2.node, l2.offset + hit[1]);
        Area shape = new Area();
        if (markManager.getSelected() != null)
        {
            shape.add(new Area(new Rectangle(l1.x, Math.round(l1.top), width(l1, l1.text.length()), Math.round(l1.height))));
        }
        else if (getSelectedChars() != null)
        {
            int[] a = from[0] < hit[0] || from[0] == hit[0] && from[1] <= hit[1] ? from : hit;
            int[] b = a == from ? hit : from;
            for (int i = a[0]; i <= b[0]; i++)
            {
                StyledViewFactory.Line l = lines.get(i);
                int x1 = l.x + (i == a[0] ? width(l, a[1]) : 0);
                int x2 = l.x + width(l, i == b[0] ? b[1] : l.text.length());
                shape.add(new Area(new Rectangle(x1, Math.round(l.top), x2 - x1, Math.round(l.height))));
            }
        }
        viewFactory.setSelection(shape);
    }

    /**
     * @return the index of the line at p and the index of the character nearest to p in it
     */
    private int[] hit(List<StyledViewFactory.Line> lines, Point p)
    {
        int i = 0;
        while (i < lines.size() - 1 && lines.get(i + 1).top <= p.y)
        {
            i++;
        }
        StyledViewFactory.Line l = lines.get(i);
        int c = 0;
        while (c < l.text.length() && l.x + (width(l, c) + width(l, c + 1)) / 2 < p.x)
        {
            c++;
        }
        return new int[] { i, c };
    }

    private int width(StyledViewFactory.Line line, int chars)
    {
        return panel.getFontMetrics(line.font).stringWidth(line.text.substring(0, chars));
    }

    private static Text firstText(Element e)
    {
        for (Node n : e.getChildren())
        {
            Text t = n instanceof Text ? (Text) n : firstText((Element) n);
            if (t != null)
            {
                return t;
            }
        }
        return null;
    }

    private Object[] lineAt(int offset)
    {
        Object[] line = shown.get(0);
        for (Object[] l : shown)
        {
            if ((int) l[0] <= offset)
            {
                line = l;
            }
        }
        return line;
    }

    private static TextLocation location(Node n, int offset)
    {
        Text t = (Text) n;
        return new TextLocation(t, Math.max(0, Math.min(offset, t.getText().length())));
    }

    public Document getDocument()
    {
        return document;
    }

    public void setDocument(Document document)
    {
        if (this.document != null)
        {
            this.document.removeChangeListener(documentChanged);
        }
        if (document != null)
        {
            document.addChangeListener(documentChanged);
        }
        this.document = document;
        markManager.setTextSelection(null, null);
        markManager.setSelection(null, null);
        refresh();
    }

    public Component getPanel()
    {
        return panel;
    }

    public MarkManager getMarkManager()
    {
        return markManager;
    }

    public TextEditor getTextEditor()
    {
        return textEditor;
    }

    /**
     * @return the characters between mark and dot, or null when there is no text selection
     */
    public String getSelectedChars()
    {
        TextLocation mark = markManager.getMark();
        TextLocation dot = markManager.getDot();
        if (mark == null || dot == null)
        {
            return null;
        }
        if (mark.getTextNode() == dot.getTextNode())
        {
            String s = dot.getTextNode().getText();
            return s.substring(Math.min(mark.getOffset(), dot.getOffset()), Math.max(mark.getOffset(), dot.getOffset()));
        }
        Element parent = dot.getTextNode().getParentElement();
        TextLocation first = parent.indexOf(mark.getTextNode()) < parent.indexOf(dot.getTextNode()) ? mark : dot;
        TextLocation last = first == mark ? dot : mark;
        StringBuilder b = new StringBuilder(first.getTextNode().getText().substring(first.getOffset()));
        for (int i = parent.indexOf(first.getTextNode()) + 1; i < parent.indexOf(last.getTextNode()); i++)
        {
            Node n = parent.getChildren().get(i);
            b.append(n instanceof Text ? ((Text) n).getText() : ((Element) n).getText());
        }
        return b.append(last.getTextNode().getText(), 0, last.getOffset()).toString();
    }

    /**
     * @param implicit when true and no element is selected, the element containing the dot
     */
    public Element getSelectedElement(boolean implicit)
    {
        if (markManager.getSelected() instanceof Element)
        {
            return (Element) markManager.getSelected();
        }
        if (implicit && markManager.getDot() != null)
        {
            return markManager.getDot().getTextNode().getParentElement();
        }
        return null;
    }

    public Node getSelectedNode()
    {
        return markManager.getSelected();
    }

    public Node getSelectedNode2()
    {
        return markManager.getSelected2();
    }

    /**
     * @return the factory laying the view out with a style sheet
     */
    public Object getViewFactory()
    {
        return viewFactory;
    }

    @Override
    public List<StyledViewFactory.Line> getLines()
    {
        return viewFactory.layout(document);
    }

    public NodeView getNodeView(Node node)
    {
        return new NodeView(node);
    }

    public Gadget getGadgetContainingView(NodeView view)
    {
        return this;
    }

    /**
     * Shows the document again: styled lines when the view factory has a style sheet, else plain
     * text.
     */
    public void refresh()
    {
        if (viewFactory.getStyleSheet() != null)
        {
            List<StyledViewFactory.Line> lines = getLines();
            JComponent view = viewFactory.createView(lines);
            viewFactory.setSelection(null);
            MouseAdapter mouse = new MouseAdapter()
            {
                private int[] from;

                @Override
                public void mousePressed(MouseEvent e)
                {
                    if (!lines.isEmpty())
                    {
                        from = hit(lines, e.getPoint());
                        select(lines, from, e.getPoint());
                        view.repaint();
                    }
                }

                @Override
                public void mouseDragged(MouseEvent e)
                {
                    if (from != null)
                    {
                        select(lines, from, e.getPoint());
                        view.repaint();
                    }
                }
            };
            view.addMouseListener(mouse);
            view.addMouseMotionListener(mouse);
            panel.setViewportView(view);
            return;
        }
        panel.setViewportView(area);
        StringBuilder b = new StringBuilder();
        shown.clear();
        if (document != null)
        {
            print(document.getRootElement(), "", b);
        }
        refreshing = true;
        area.setText(b.toString());
        area.setCaretPosition(0);
        refreshing = false;
    }

    private void print(Element e, String indent, StringBuilder b)
    {
        shown.add(new Object[] { b.length(), e, 0 });
        b.append(indent).append(e.getLocalName());
        for (Attribute a : e.getAllAttributes())
        {
            b.append(' ').append(a.name()).append("=\"").append(a.value).append('"');
        }
        b.append('\n');
        for (Node n : e.getChildren())
        {
            if (n instanceof Element)
            {
                print((Element) n, indent + "  ", b);
            }
            else if (!((Text) n).getText().trim().isEmpty())
            {
                String s = ((Text) n).getText();
                shown.add(new Object[] { b.length(), n, s.indexOf(s.trim()) - indent.length() - 2 });
                b.append(indent).append("  ").append(s.trim()).append('\n');
            }
        }
    }

    public void makeSelectionVisible()
    {
        area.scrollRectToVisible(area.getVisibleRect());
    }

    @Override
    public void markChanged(MarkManager manager)
    {
        area.repaint();
    }

    public void addCommandListener(CommandListener listener)
    {
        commandListeners.add(listener);
    }

    public boolean hasCommandListeners()
    {
        return !commandListeners.isEmpty();
    }

    public void notifyCommandListeners(String command, String parameter, int x, int y)
    {
        for (CommandListener l : commandListeners)
        {
            l.commandExecuted(this, command, parameter, x, y);
        }
    }
}
