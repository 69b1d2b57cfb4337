// Plain stand-in for the XXE class of this name (com.xmlmind.xmledit.edit.StyleSheetInfo), written from the project's callers.
package com.xmlmind.xmledit.edit;

import java.net.URL;

/**
 * A style sheet that a document can be viewed with: its location or its content, and its title.
 */
public class StyleSheetInfo
{
    public final URL url;
    public final String content;
    public final boolean alternate;
    public final String title;

    public StyleSheetInfo(URL url, String content, boolean alternate, String title)
    {
        this.url = url;
        this.content = content;
        this.alternate = alternate;
        this.title = title;
    }
}
