// Plain stand-in for the XXE class of this name (com.xmlmind.xmleditapp.kit.Editor), written from the project's callers.
package com.xmlmind.xmleditapp.kit;

import com.xmlmind.xmledit.edit.StyleSheetInfo;
import com.xmlmind.xmledit.styledview.StyledViewFactory;
import com.xmlmind.xmledit.stylesheet.StyleSheet;
import com.xmlmind.xmledit.stylesheet.StyleSheetLoader;
import com.xmlmind.xmledit.view.DocumentView;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.JPanel;

/**
 * An editor: the document view of an opened document, with the style sheet it is shown with.
 */
public class Editor extends JPanel
{
    private final DocumentView documentView = new DocumentView();
    private OpenedDocument openedDocument;
    private StyleSheetInfo styleSheetInfo;
    private boolean viewportWidthTracked = true;

    public Editor()
    {
        super(new BorderLayout());
        add(documentView.getPanel(), BorderLayout.CENTER);
    }

    public DocumentView getDocumentView()
    {
        return documentView;
    }

    /**
     * Shows the document of openedDocument.
     *
     * @param styleSheet the style sheet to use, or null for the first of the document
     */
    public void open(OpenedDocument openedDocument, StyleSheetInfo styleSheet)
    {
        this.openedDocument = openedDocument;
        StyleSheetInfo[] infos = openedDocument.getStyleSheetInfo();
        this.styleSheetInfo = styleSheet != null ? styleSheet : (infos.length > 0 ? infos[0] : null);
        documentView.setDocument(openedDocument.getDocument());
        if (styleSheetInfo != null)
        {
            setStyleSheet(styleSheetInfo);
        }
    }

    public OpenedDocument getOpenedDocument()
    {
        return openedDocument;
    }

    public StyleSheetInfo getStyleSheetInfo()
    {
        return styleSheetInfo;
    }

    /**
     * @param info the style sheet, or null for none
     */
    public void setStyleSheet(StyleSheetInfo info)
    {
        this.styleSheetInfo = info;
        StyleSheet sheet = null;
        try
        {
            StyleSheetLoader loader = new StyleSheetLoader();
            sheet = info == null ? null : (info.content == null ? loader.load(info.url, null) : loader.load(info.content, info.url, null));
        }
        catch (IOException e)
        {
            System.err.println("Editor: cannot load " + info.url + ": " + e);
        }
        ((StyledViewFactory) documentView.getViewFactory()).setStyleSheet(sheet);
    }

    public void setViewportWidthTracked(boolean tracked)
    {
        this.viewportWidthTracked = tracked;
    }

    public boolean isViewportWidthTracked()
    {
        return viewportWidthTracked;
    }
}
