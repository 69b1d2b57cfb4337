// Plain stand-in for the XXE class of this name (com.xmlmind.xmledit.gadget.GadgetPrinter), written from the project's callers.
package com.xmlmind.xmledit.gadget;

import com.xmlmind.xmledit.styledview.StyledViewFactory.Line;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.List;

/**
 * Prints the lines of a gadget page after page, breaking between lines, with a header and a footer
 * (each a left, a centred and a right text) on every page.
 */
public class GadgetPrinter implements Printable
{
    private PrintInvoker invoker;
    private String headerBegin, headerMiddle, headerEnd;
    private String footerBegin, footerMiddle, footerEnd;
    private Font headerFont = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
    private Font footerFont = headerFont;
    private Color headerColor = Color.gray;
    private Color footerColor = Color.gray;
    private boolean headerUnderlined;
    private boolean footerOverlined;

    private List<Line> lines;
    /** Index of the first line of each page. */
    private List<Integer> pages;

    public void setInvoker(PrintInvoker invoker)
    {
        this.invoker = invoker;
    }

    public void setHeaderBegin(String text)
    {
        headerBegin = text;
    }

    public void setHeaderMiddle(String text)
    {
        headerMiddle = text;
    }

    public void setHeaderEnd(String text)
    {
        headerEnd = text;
    }

    public void setHeaderFont(Font font)
    {
        headerFont = font;
    }

    public void setHeaderColor(Color color)
    {
        headerColor = color;
    }

    public void setHeaderUnderlined(boolean underlined)
    {
        headerUnderlined = underlined;
    }

    public void setFooterBegin(String text)
    {
        footerBegin = text;
    }

    public void setFooterMiddle(String text)
    {
        footerMiddle = text;
    }

    public void setFooterEnd(String text)
    {
        footerEnd = text;
    }

    public void setFooterFont(Font font)
    {
        footerFont = font;
    }

    public void setFooterColor(Color color)
    {
        footerColor = color;
    }

    public void setFooterOverlined(boolean overlined)
    {
        footerOverlined = overlined;
    }

    /**
     * Takes the lines of the gadget to print; the pages are made at the first print call.
     */
    public void begin(Gadget gadget, PageFormat pageFormat)
    {
        lines = gadget.getLines();
        pages = null;
    }

    public void end()
    {
        lines = null;
        pages = null;
    }

    @Override
    public int print(Graphics graphics, PageFormat pf, int pageIndex) throws PrinterException
    {
        Graphics2D g = (Graphics2D) graphics.create();
        int headerHeight = bandHeight(g, headerFont, headerBegin, headerMiddle, headerEnd);
        int footerHeight = bandHeight(g, footerFont, footerBegin, footerMiddle, footerEnd);
        float bodyHeight = (float) pf.getImageableHeight() - headerHeight - footerHeight;
        if (pages == null)
        {
            pages = new ArrayList<>();
            for (int i = 0; i < lines.size(); i++)
            {
                Line line = lines.get(i);
                if (pages.isEmpty() || line.top + line.height - lines.get(pages.get(pages.size() - 1)).top > bodyHeight)
                {
                    pages.add(i);
                }
            }
        }
        if (pageIndex >= pages.size())
        {
            return NO_SUCH_PAGE;
        }
        if (invoker != null && !invoker.printingPage(this, pageIndex, pages.size()))
        {
            throw new PrintCanceledException();
        }
        g.translate(pf.getImageableX(), pf.getImageableY());
        int width = (int) pf.getImageableWidth();
        drawBand(g, headerFont, headerColor, width, 0, headerHeight, headerUnderlined ? headerHeight - 2 : -1, headerBegin, headerMiddle, headerEnd);
        int footerTop = (int) pf.getImageableHeight() - footerHeight;
        drawBand(g, footerFont, footerColor, width, footerTop, footerHeight, footerOverlined ? footerTop + 1 : -1, footerBegin, footerMiddle, footerEnd);
        int first = pages.get(pageIndex);
        int last = pageIndex + 1 < pages.size() ? pages.get(pageIndex + 1) : lines.size();
        g.clipRect(0, headerHeight, width, (int) bodyHeight);
        for (int i = first; i < last; i++)
        {
            lines.get(i).draw(g, headerHeight - lines.get(first).top);
        }
        g.dispose();
        return PAGE_EXISTS;
    }

    private static int bandHeight(Graphics g, Font font, String... texts)
    {
        for (String t : texts)
        {
            if (t != null)
            {
                FontMetrics fm = g.getFontMetrics(font);
                return fm.getHeight() + 6;
            }
        }
        return 0;
    }

    private static void drawBand(Graphics g, Font font, Color color, int width, int top, int height, int ruleY, String begin, String middle, String end)
    {
        if (height == 0)
        {
            return;
        }
        g.setFont(font);
        g.setColor(color);
        FontMetrics fm = g.getFontMetrics();
        int baseline = top + 3 + fm.getAscent();
        if (begin != null)
        {
            g.drawString(begin, 0, baseline);
        }
        if (middle != null)
        {
            g.drawString(middle, (width - fm.stringWidth(middle)) / 2, baseline);
        }
        if (end != null)
        {
            g.drawString(end, width - fm.stringWidth(end), baseline);
        }
        if (ruleY >= 0)
        {
            g.drawLine(0, ruleY, width, ruleY);
        }
    }
}
