/*
 * Prints the document in a given editor as a cancelable action. init opens the print dialog, picks
 * a print stylesheet, sets up header and footer bands and starts the GadgetPrinter. exec runs the
 * job and records a cancellation or an error, which finish reads to restore the view and
 * stylesheet, report the outcome and clear every field. printingPage is the per-page callback
 * registered in init; it refreshes the bands with the page number and stops printing once the
 * action is canceled. The fields filled in init are used by exec and finish.
 */
package fr.lorvetor.mrshcertic.xml.xxe.customeditview;

import com.xmlmind.guiutil.Alert;
import com.xmlmind.util.Preferences;
import com.xmlmind.util.StringList;
import com.xmlmind.util.StringUtil;
import com.xmlmind.util.ThrowableUtil;
import com.xmlmind.xml.doc.Node;
import com.xmlmind.xmledit.edit.StyleSheetInfo;
import com.xmlmind.xmledit.gadget.Gadget;
import com.xmlmind.xmledit.gadget.GadgetPrinter;
import com.xmlmind.xmledit.gadget.PrintCanceledException;
import com.xmlmind.xmledit.gadget.PrintInvoker;
import com.xmlmind.xmledit.styledview.StyledViewFactory;
import com.xmlmind.xmledit.stylesheet.StyleSheet;
import com.xmlmind.xmledit.stylesheet.StyleSheetLoader;
import com.xmlmind.xmledit.view.DocumentView;
import com.xmlmind.xmledit.view.NodeView;
import com.xmlmind.xmleditapp.kit.CancelableAction;
import com.xmlmind.xmleditapp.kit.Editor;
import com.xmlmind.xmleditapp.kit.OpenedDocument;
import com.xmlmind.xmleditapp.kit.part.PageSetupAction;

import java.awt.Color;
import java.awt.Font;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.text.DateFormat;
import java.util.Date;

public class FilteredEditorPrintAction extends CancelableAction
implements PrintInvoker
{
    //------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------

    public FilteredEditorPrintAction(Editor e)
    {
        // The public constructor always prints the whole document; only subclasses can request the
        // selection.
        this(false, e);
    }

    protected FilteredEditorPrintAction(
        boolean printSelection, Editor e)
    {
        this.printSelection = printSelection;
        this.editor = e;
    }

    //------------------------------------------------------------------------
    // init, exec, finish
    //------------------------------------------------------------------------

    protected boolean init()
    {
        // A null editor, including after finish has cleared it, aborts before any printer state is
        // created.
        if (editor == null)
        {
            return false;
        }

        printJob = PrinterJob.getPrinterJob();
        printer = new GadgetPrinter();

        // Retrieve the PageFormat computed by PageSetupAction (if any).

        PageSetupAction pageSetupAction = (PageSetupAction)
            app.getPart("pageSetupAction");

        if (pageSetupAction != null)
        {
            // Reuses the page format chosen through the page setup action, when that part exists.
            pageFormat = pageSetupAction.getPageFormat();
        }
        else
        {
            pageFormat = new PageFormat();
        }

        // The printer job may adjust the format to fit what the printer supports.
        pageFormat = printJob.validatePage(pageFormat);

        // finish reads these per-run fields to choose its status message, so they start clear.
        savedStyleSheet = null;
        printError = null;
        printCanceled = false;

        // Show printing dialog.

        printJob.setPrintable(printer, pageFormat);

        // Cancelling the print dialog returns before the status, the wait cursor or the stylesheet
        // are changed.
        if (printJob.printDialog())
        {
            // Go on.
        }
        else
        {
            return false;
        }

        DocumentView docView = editor.getDocumentView();
        OpenedDocument openedDoc = editor.getOpenedDocument();

        Node selection = null;

        if (printSelection)
        {
            selection = docView.getSelectedNode();

            if (selection != null)
            {
                Node selection2 = docView.getSelectedNode2();

                if (selection2 != null)
                {
                    if (selection2 != selection)
                    {
                        /*
                          Only a part of the parent of "selection".
                          Hence print "selection".parentElement
                         */
                        selection = selection.getParentElement();
                    }
                    else
                    {
                        /*
                          It's the whole "selection" that's selected.
                          Hence print it.
                         */
                    }
                }
                else
                {
                    /* Selection is the current "cell" (see DocumentView.getSelectedNode).
                       --> Hence print "selection", i.e. print the current cell (which
                       may be an element). */
                }
            }
        }

        String msg;

        if (selection != null)
        {
            //-- Printing selected element.
            msg = "printingSelection";
        }
        else
        {
            msg = "printingDocument";
        }

        app.showStatus(msg, false);
        app.waitCursor(true);

        // Dynamically change editor's stylesheet?

        StyleSheetInfo styleSheetInfo = editor.getStyleSheetInfo();

        // The band font is the stylesheet's default font when a stylesheet is in use, otherwise
        // the editor font, then made plain and 2 points smaller, so 14 points becomes 12.
        Font font;

        if (styleSheetInfo != null)
        {
            StyledViewFactory viewFactory = (StyledViewFactory)
                docView.getViewFactory();

            font = viewFactory.getDefaultStyle().fontSpec.font;

            // Non-null only if a print stylesheet replaced the current one; finish uses it to
            // restore the original.
            savedStyleSheet = setPrintStyleSheet(viewFactory, styleSheetInfo);
        }
        else
        {
            font = editor.getFont();
        }

        /*
          Use a font which is smaller than the font used in editing
          the document.
         */
        font = new Font(font.getFamily(), Font.PLAIN, font.getSize() - 2);

        // Makes printingPage this printer's per-page callback.
        printer.setInvoker(this);

        //-- Setup Header and Footer.

        Preferences prefs = app.getPreferences();

        Date now = new Date();
        // Values are matched by position to VAR_NAMES: F label, f short label, B name, D date, T
        // time, P page number. Date and time are fixed once, when printing starts.
        varValues = new Object[]
        {
            openedDoc.getLabel(),
            openedDoc.getShortLabel(),
            openedDoc.getName(),
            DateFormat.getDateInstance(DateFormat.SHORT).format(now),
            DateFormat.getTimeInstance(DateFormat.SHORT).format(now),
            "" /* Page number: set for each page by printingPage. */
        };
        // Raw band texts, kept unsubstituted so that printingPage can substitute again with each
        // page number.
        bandTexts = new String[6];

        boolean hasHeader = false;

        // An empty preference means no band. A non-empty text is stored raw and set now in
        // substituted form, with an empty page number.
        String text = prefs.getString("headerBegin", "");

        if (text.length() > 0)
        {
            bandTexts[0] = text;
            text = substituteHeaderVariables(text, varValues);
            printer.setHeaderBegin(text);
            hasHeader = true;
        }

        text = prefs.getString("headerMiddle", "");

        if (text.length() > 0)
        {
            bandTexts[1] = text;
            text = substituteHeaderVariables(text, varValues);
            printer.setHeaderMiddle(text);
            hasHeader = true;
        }

        text = prefs.getString("headerEnd", "");

        if (text.length() > 0)
        {
            bandTexts[2] = text;
            text = substituteHeaderVariables(text, varValues);
            printer.setHeaderEnd(text);
            hasHeader = true;
        }

        if (hasHeader)
        {
            printer.setHeaderFont(font);
            printer.setHeaderColor(
                prefs.getColor("headerColor", Color.gray));
            printer.setHeaderUnderlined(
                prefs.getBoolean("underlineHeader", true));
        }

        // hasHeader is reused from here on to mean that at least one footer band exists.
        hasHeader = false;

        // With no preferences set, the footer shows %f at the left and %P at the right.
        text = prefs.getString("footerBegin", "%f");

        if (text.length() > 0)
        {
        	bandTexts[3] = text;
        	text = substituteHeaderVariables(text, varValues);
            printer.setFooterBegin(text);
            hasHeader = true;
        }

        text = prefs.getString("footerMiddle", "");

        if (text.length() > 0)
        {
        	bandTexts[4] = text;
        	text = substituteHeaderVariables(text, varValues);
            printer.setFooterMiddle(text);
            hasHeader = true;
        }

        text = prefs.getString("footerEnd", "%P");

        if (text.length() > 0)
        {
        	bandTexts[5] = text;
        	text = substituteHeaderVariables(text, varValues);
        	printer.setFooterEnd(text);
            hasHeader = true;
        }

        if (hasHeader)
        {
            printer.setFooterFont(font);
            printer.setFooterColor(
                prefs.getColor("footerColor", Color.gray));
            printer.setFooterOverlined(
                prefs.getBoolean("overlineFooter", true));
        }

        // Final gadget to be printed.

        Object o = docView;

        // Falls back to the whole document view when the selected node has no view or no enclosing
        // gadget.
        if (selection != null)
        {
            NodeView view = docView.getNodeView(selection);

            if (view != null)
            {
                Gadget gadget = docView.getGadgetContainingView(view);

                if (gadget != null)
                {
                    o = gadget;
                }
            }
        }

        // Do not update displayed document to match the current
        // viewport width.
        editor.setViewportWidthTracked(false);

        // begin comes after the invoker, the bands and the page format are set; finish calls end.
        printer.begin((Gadget) o, pageFormat);
        return true;
    }

    protected void exec()
    {
        try
        {
            // A cancellation or any other failure is recorded instead of thrown, so finish can
            // report it.
            printJob.print();
        }
        catch (PrintCanceledException e)
        {
            printCanceled = true;
        }
        catch (Throwable t)
        {
            printError = ThrowableUtil.reason(t);
        }
    }

    protected void finish()
    {
        // From now on, re-enable display document to match the
        // current viewport width.
        editor.setViewportWidthTracked(true);

        // Pairs with printer.begin in init.
        printer.end();

        // Restores the editing stylesheet only if init swapped in a print stylesheet.
        if (savedStyleSheet != null)
        {
            DocumentView docView = editor.getDocumentView();
            StyledViewFactory viewFactory = (StyledViewFactory)
                docView.getViewFactory();

            viewFactory.setStyleSheet(savedStyleSheet);
        }

        app.waitCursor(false);

        // An error takes precedence over a cancellation when reporting.
        if (printError != null)
        {
            app.showStatus("");
            Alert.showError(app.getHostComponent(), "cannotPrint");
        }
        else
        if (printCanceled)
        {
            app.showStatus("printingCanceled");
        }
        else
        {
            app.showStatus("printingCompleted");
        }

        // data members

        editor = null;
        // After this, editor is null: updateEnabled disables the action and init returns false.
        printJob = null;
        printer = null;
        pageFormat = null;
        savedStyleSheet = null;
        varValues = null;
        bandTexts = null;
        printError = null;
        printCanceled = false;
    }

    //------------------------------------------------------------------------
    // PrintInvoker callback method
    //------------------------------------------------------------------------

    public boolean printingPage(
        GadgetPrinter printer, int pageIndex, int pageCount)
    {
        String msg = "";

        // Progress is reported as 1-based page numbers, so pageIndex 0 of 3 shows 1 of 3. Indexes
        // at or beyond pageCount are skipped.
        if (pageIndex < pageCount)
        {
            String title = getDialogTitle();
            progress(title, "", 1+pageIndex, pageCount);
        }

        // The page number is known only now: the header and footer are set again with it.
        varValues[5] = Integer.toString(1+pageIndex);
        printer.setHeaderBegin(substituteHeaderVariables(bandTexts[0], varValues));
        printer.setHeaderMiddle(substituteHeaderVariables(bandTexts[1], varValues));
        printer.setHeaderEnd(substituteHeaderVariables(bandTexts[2], varValues));
        printer.setFooterBegin(substituteHeaderVariables(bandTexts[3], varValues));
        printer.setFooterMiddle(substituteHeaderVariables(bandTexts[4], varValues));
        printer.setFooterEnd(substituteHeaderVariables(bandTexts[5], varValues));

        // Returning false tells the printer to stop once the user has cancelled.
        return !isCanceled();
    }

    //------------------------------------------------------------------------
    // State updating
    //------------------------------------------------------------------------

    public void updateEnabled()
    {
        setEnabled(editor != null);
    }

    //------------------------------------------------------------------------
    // Private stuff
    //------------------------------------------------------------------------

    /**
     * Switches the view factory to the "print" version of its style sheet,
     * if there is one, and returns the style sheet to restore afterwards
     * (null if nothing was changed).
     */
    private static final StyleSheet setPrintStyleSheet(
        StyledViewFactory viewFactory,
        StyleSheetInfo styleSheetInfo)
    {
        StyleSheet savedStyleSheet = viewFactory.getStyleSheet();

        if (savedStyleSheet == null)
        {
            return null;
        }

        // Only a stylesheet that lists "print" among its other media is reloaded for printing.
        String[] otherMedia = savedStyleSheet.getOtherMedia();

        if (otherMedia == null ||
            !StringList.contains(otherMedia, "print"))
        {
            return null;
        }

        //-- Load the styleSheet having just "MEDIUM = PRINT".

        StyleSheet printStyleSheet = loadPrintStyleSheet(styleSheetInfo);

        if (printStyleSheet == null)
        {
            // If loading fails, nothing is reported as swapped, and the current stylesheet stays
            // in use.
            savedStyleSheet = null;
        }
        else
        {
            viewFactory.setStyleSheet(printStyleSheet);
        }

        return savedStyleSheet;
    }

    private static final StyleSheet loadPrintStyleSheet(
        StyleSheetInfo styleSheetInfo)
    {
        StyleSheetLoader loader = new StyleSheetLoader();
        // Restricting the loader to the print medium keeps only rules meant for print.
        loader.setHandledMedia(StyleSheetLoader.PRINT);

        StyleSheet styleSheet;

        try
        {
            // Inline content, when present, is parsed together with its URL; otherwise the
            // stylesheet is read from the URL.
            if (styleSheetInfo.content == null)
            {
                styleSheet = loader.load(styleSheetInfo.url, null);
            }
            else
            {
                styleSheet = loader.load(
                    styleSheetInfo.content, styleSheetInfo.url, null);
            }
        }
        catch (Exception ignored)
        {
            // Any load error is reduced to null, which setPrintStyleSheet treats as having no
            // print stylesheet.
            styleSheet = null;
        }

        return styleSheet;
    }

    private static final String substituteHeaderVariables(
        String text, Object[] varValues)
    {
    	// Null (an unused slot) or text without '%' has no variables and is returned unchanged.
    	if (text == null || text.indexOf('%') < 0)
        {
    		return text;
        }
    	else
        {
    		// Each %X whose letter is in VAR_NAMES is replaced by the value at the same position.
    		// For example, "%P" on the third page becomes "3".
    		return StringUtil.substituteVars(text, VAR_NAMES, varValues);
        }
    }

    //------------------------------------------------------------------------
    // Constants
    //------------------------------------------------------------------------

    private static final char[] VAR_NAMES = {
    	'F','f','B','D','T','P'
    };

    //------------------------------------------------------------------------
    // Data members
    //------------------------------------------------------------------------

    private final boolean printSelection;

    /**
     * Not final, because finish clears it.
     */
    private Editor editor;

    private PrinterJob printJob;
    private GadgetPrinter printer;
    private PageFormat pageFormat;
    private StyleSheet savedStyleSheet;
    /**
     * Slot 5, the page number, starts empty and is rewritten by printingPage for each page.
     */
    private Object[] varValues;
    /** headerBegin, headerMiddle, headerEnd, footerBegin, footerMiddle, footerEnd; null if unused. */
    private String[] bandTexts;

    /**
     * Set by exec and read by finish to decide the final status.
     */
    private boolean printCanceled;
    private String printError;
}
