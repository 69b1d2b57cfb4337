// Plain stand-in for the XXE class CssInfo: the style sheets a configuration offers.
package com.xmlmind.xmleditapp.config;

import java.net.URL;

public class CssInfo
{
    public static class Entry
    {
        public final String name;
        public final URL location;

        public Entry(String name, URL location)
        {
            this.name = name;
            this.location = location;
        }
    }

    private final Entry[] entries;

    public CssInfo(Entry... entries)
    {
        this.entries = entries;
    }

    public Entry[] getEntries()
    {
        return entries;
    }
}
