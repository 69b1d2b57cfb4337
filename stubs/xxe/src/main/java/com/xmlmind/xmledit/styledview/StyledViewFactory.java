// Plain stand-in for the XXE class of this name (com.xmlmind.xmledit.styledview.StyledViewFactory), written from the project's callers.
package com.xmlmind.xmledit.styledview;

import com.xmlmind.xml.doc.Attribute;
import com.xmlmind.xml.doc.Document;
import com.xmlmind.xml.doc.Element;
import com.xmlmind.xml.doc.Node;
import com.xmlmind.xml.doc.Text;
import com.xmlmind.xmledit.stylesheet.StyleSheet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

/**
 * Lays a document out as indented lines (each element as its name and attributes, each text as its
 * trimmed text, ::before/::after content as lines of their own), styled by a CSS style sheet:
 * display:none, color, font-size, font-weight, font-family, line-height, padding-top, content
 * (strings, counter(), attr()), counter-reset and counter-increment.
 */
public class StyledViewFactory
{
    public static class FontSpec
    {
        public final Font font;

        FontSpec(Font font)
        {
            this.font = font;
        }
    }

    public static class Style
    {
        public final FontSpec fontSpec;

        Style(FontSpec fontSpec)
        {
            this.fontSpec = fontSpec;
        }
    }

    /**
     * A line of the layout; top and height in points (pixels on screen).
     */
    public static class Line
    {
        public final String text;
        public final int x;
        public final float top;
        public final float height;
        public final Font font;
        public final Color color;
        /** The element of a tag line or the Text of a text line, and where the line's text starts in it. */
        public Node node;
        public int offset;

        Line(String text, int x, float top, float height, Font font, Color color)
        {
            this.text = text;
            this.x = x;
            this.top = top;
            this.height = height;
            this.font = font;
            this.color = color;
        }

        /**
         * Draws the line, its text vertically centred in its height.
         */
        public void draw(Graphics g, float dy)
        {
            g.setFont(font);
            g.setColor(color);
            g.drawString(text, x, Math.round(dy + top + (height - font.getSize2D()) / 2 + font.getSize2D() * 0.8f));
        }
    }

    /**
     * The inherited properties.
     */
    private static class Inherited
    {
        String family;
        float size;
        boolean bold;
        Color color;
        String lineHeight;

        Inherited with(Map<String, String> d)
        {
            Inherited s = new Inherited();
            s.family = d.containsKey("font-family") ? d.get("font-family").split(",")[0].replaceAll("[\"']", "").trim() : family;
            s.size = d.containsKey("font-size") ? length(d.get("font-size"), size) : size;
            s.bold = d.containsKey("font-weight") ? d.get("font-weight").matches("bold|bolder|[6-9]00") : bold;
            s.color = d.containsKey("color") ? color(d.get("color"), color) : color;
            s.lineHeight = d.containsKey("line-height") ? d.get("line-height") : lineHeight;
            return s;
        }

        float lineHeight()
        {
            if (lineHeight == null || lineHeight.equals("normal"))
            {
                return size * 1.2f;
            }
            return lineHeight.matches("[0-9.]+") ? Float.parseFloat(lineHeight) * size : length(lineHeight, size);
        }

        Font font()
        {
            return new Font(family, bold ? Font.BOLD : Font.PLAIN, 1).deriveFont(size);
        }
    }

    private static final int INDENT = 16;

    /**
     * Only these eleven names are known, and rgb() values are not read either; any other value
     * keeps the inherited color. XXE, as CSS asks, accepts all the CSS color names and rgb().
     * orange gives Java's Color.orange (255, 200, 0), not CSS orange (255, 165, 0).
     */
    private static final Map<String, Color> COLORS = new HashMap<>();

    static
    {
        COLORS.put("black", Color.black);
        COLORS.put("white", Color.white);
        COLORS.put("gray", Color.gray);
        COLORS.put("grey", Color.gray);
        COLORS.put("silver", Color.lightGray);
        COLORS.put("red", Color.red);
        COLORS.put("green", new Color(0, 128, 0));
        COLORS.put("blue", Color.blue);
        COLORS.put("navy", new Color(0, 0, 128));
        COLORS.put("orange", Color.orange);
        COLORS.put("yellow", Color.yellow);
    }

    private final Runnable changeListener;
    private final Style defaultStyle = new Style(new FontSpec(new Font(Font.SANS_SERIF, Font.PLAIN, 12)));
    private StyleSheet styleSheet;
    private Shape selection;

    /**
     * @param changeListener run when the style sheet changes
     */
    public StyledViewFactory(Runnable changeListener)
    {
        this.changeListener = changeListener;
    }

    public Style getDefaultStyle()
    {
        return defaultStyle;
    }

    public StyleSheet getStyleSheet()
    {
        return styleSheet;
    }

    public void setStyleSheet(StyleSheet styleSheet)
    {
        this.styleSheet = styleSheet;
        changeListener.run();
    }

    /**
     * @return the lines of the document, top to bottom
     */
    public List<Line> layout(Document doc)
    {
        List<Line> lines = new ArrayList<>();
        if (doc != null)
        {
            Font font = defaultStyle.fontSpec.font;
            Inherited root = new Inherited();
            root.family = font.getFamily();
            root.size = font.getSize2D();
            root.color = Color.black;
            layout(doc.getRootElement(), 0, root, new HashMap<>(), new float[1], lines);
        }
        return lines;
    }

    private void layout(Element e, int depth, Inherited parent, Map<String, Integer> counters, float[] y, List<Line> lines)
    {
        Map<String, String> d = declarations(e, null);
        if ("none".equals(d.get("display")))
        {
            return;
        }
        Inherited s = parent.with(d);
        count(d.get("counter-reset"), counters, true);
        count(d.get("counter-increment"), counters, false);
        y[0] += d.containsKey("padding-top") ? length(d.get("padding-top"), s.size) : 0;
        generated(e, "before", depth, s, counters, y, lines);
        StringBuilder tag = new StringBuilder(e.getName().localPart);
        for (Attribute a : e.getAllAttributes())
        {
            tag.append(' ').append(a.name().localPart).append("=\"").append(a.value).append('"');
        }
        // In this stub each element takes a line of its own showing its local name and attributes.
        // The XXE styled view draws no such line: there, what appears is decided by CSS display
        // and content alone.
        add(tag.toString(), depth, s, y, lines);
        lines.get(lines.size() - 1).node = e;
        for (Node n : e.getChildren())
        {
            if (n instanceof Element)
            {
                layout((Element) n, depth + 1, s, counters, y, lines);
            }
            else if (!((Text) n).getText().trim().isEmpty())
            {
                String text = ((Text) n).getText();
                add(text.trim().replaceAll("\\s+", " "), depth + 1, s, y, lines);
                lines.get(lines.size() - 1).node = n;
                lines.get(lines.size() - 1).offset = text.indexOf(text.trim());
            }
        }
        generated(e, "after", depth, s, counters, y, lines);
    }

    private Map<String, String> declarations(Element e, String pseudo)
    {
        return styleSheet == null ? Collections.emptyMap() : styleSheet.getDeclarations(e, pseudo);
    }

    private void generated(Element e, String pseudo, int depth, Inherited s, Map<String, Integer> counters, float[] y, List<Line> lines)
    {
        Map<String, String> d = declarations(e, pseudo);
        if (!d.containsKey("content"))
        {
            return;
        }
        count(d.get("counter-increment"), counters, false);
        Inherited ps = s.with(d);
        StringBuilder text = new StringBuilder();
        String content = d.get("content");
        for (int i = 0; i < content.length(); i++)
        {
            char c = content.charAt(i);
            int end = c == '"' || c == '\'' ? content.indexOf(c, i + 1) : Character.isLetter(c) ? content.indexOf(')', i) : -1;
            while (end > 0 && !Character.isLetter(c) && content.charAt(end - 1) == '\\')
            {
                end = content.indexOf(c, end + 1);
            }
            if (end < 0)
            {
                continue;
            }
            String part = content.substring(i, end + 1);
            i = end;
            // counter(name, style) takes everything between the parentheses as the counter name.
            // With a list style given, no counter is found and 0 is printed, whereas CSS and XXE
            // format the named counter in that style.
            if (part.startsWith("counter("))
            {
                text.append(counters.getOrDefault(part.substring(8, part.length() - 1).trim(), 0));
            }
            else if (part.startsWith("attr("))
            {
                String name = part.substring(5, part.length() - 1).trim();
                for (Attribute a : e.getAllAttributes())
                {
                    text.append(a.name().localPart.equals(name) ? a.value : "");
                }
            }
            else if (!Character.isLetter(c))
            {
                text.append(part.substring(1, part.length() - 1).replaceAll("\\\\[aA] ?", "\n").replaceAll("\\\\(.)", "$1"));
            }
        }
        for (String line : text.toString().split("\n"))
        {
            add(line, depth, ps, y, lines);
        }
    }

    private static void count(String spec, Map<String, Integer> counters, boolean reset)
    {
        if (spec == null || spec.equals("none"))
        {
            return;
        }
        String[] parts = spec.trim().split("\\s+");
        for (int i = 0; i < parts.length; i++)
        {
            String name = parts[i];
            int n = reset ? 0 : 1;
            if (i + 1 < parts.length && parts[i + 1].matches("-?\\d+"))
            {
                n = Integer.parseInt(parts[++i]);
            }
            counters.put(name, reset ? n : counters.getOrDefault(name, 0) + n);
        }
    }

    private static void add(String text, int depth, Inherited s, float[] y, List<Line> lines)
    {
        float height = s.lineHeight();
        lines.add(new Line(text, 4 + depth * INDENT, y[0], height, s.font(), s.color));
        y[0] += height;
    }

    /**
     * Only em, %, px and pt are read. Any other CSS unit, such as cm, mm, in or ex, fails to parse
     * and yields the font size, unlike XXE, which converts those units as CSS defines them.
     */
    static float length(String value, float fontSize)
    {
        String v = value.trim();
        try
        {
            if (v.endsWith("em"))
            {
                return Float.parseFloat(v.substring(0, v.length() - 2)) * fontSize;
            }
            if (v.endsWith("%"))
            {
                return Float.parseFloat(v.substring(0, v.length() - 1)) * fontSize / 100;
            }
            return Float.parseFloat(v.replaceAll("(px|pt)$", ""));
        }
        catch (NumberFormatException e)
        {
            return fontSize;
        }
    }

    static Color color(String value, Color inherited)
    {
        String v = value.trim().toLowerCase();
        if (v.matches("#[0-9a-f]{3}"))
        {
            v = "#" + v.charAt(1) + v.charAt(1) + v.charAt(2) + v.charAt(2) + v.charAt(3) + v.charAt(3);
        }
        if (v.matches("#[0-9a-f]{6}"))
        {
            return Color.decode(v);
        }
        return COLORS.getOrDefault(v, inherited);
    }

    /**
     * @param selection painted over the lines of the views created, or null
     */
    public void setSelection(Shape selection)
    {
        this.selection = selection;
    }

    /**
     * @return a component painting the lines on white
     */
    public JComponent createView(final List<Line> lines)
    {
        JComponent view = new JComponent()
        {
            @Override
            protected void paintComponent(Graphics g)
            {
                g.setColor(Color.white);
                g.fillRect(0, 0, getWidth(), getHeight());
                for (Line line : lines)
                {
                    line.draw(g, 0);
                }
                if (selection != null)
                {
                    g.setColor(new Color(51, 102, 255, 70));
                    ((Graphics2D) g).fill(selection);
                }
            }
        };
        int width = 0;
        float height = 0;
        for (Line line : lines)
        {
            width = Math.max(width, line.x + view.getFontMetrics(line.font).stringWidth(line.text));
            height = line.top + line.height;
        }
        view.setPreferredSize(new Dimension(width + 8, Math.round(height) + 8));
        return view;
    }
}
