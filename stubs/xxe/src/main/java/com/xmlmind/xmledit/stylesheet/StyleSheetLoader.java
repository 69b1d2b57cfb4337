// Plain stand-in for the XXE class of this name (com.xmlmind.xmledit.stylesheet.StyleSheetLoader), written from the project's callers.
package com.xmlmind.xmledit.stylesheet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Loads CSS style sheets, keeping the rules for one medium (those outside any @media and those of
 * the handled medium).
 */
public class StyleSheetLoader
{
    public static final int SCREEN = 0;
    public static final int PRINT = 1;

    private int handledMedia = SCREEN;

    public void setHandledMedia(int media)
    {
        handledMedia = media;
    }

    /**
     * @param url the style sheet to read
     * @param unused ignored
     */
    public StyleSheet load(URL url, Object unused) throws IOException
    {
        try (InputStream in = url.openStream())
        {
            return load(new String(in.readAllBytes(), StandardCharsets.UTF_8), url, unused);
        }
    }

    /**
     * @param content the CSS text
     * @param url where the text comes from
     * @param unused ignored
     */
    public StyleSheet load(String content, URL url, Object unused)
    {
        return new StyleSheet(content, handledMedia == PRINT ? "print" : "screen");
    }
}
