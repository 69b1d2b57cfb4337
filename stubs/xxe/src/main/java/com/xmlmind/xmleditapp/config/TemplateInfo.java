// Plain stand-in for the XXE class TemplateInfo: the document templates of a configuration.
package com.xmlmind.xmleditapp.config;

import java.net.URL;

public class TemplateInfo
{
    public static class Location
    {
        public final URL url;

        public Location(URL url)
        {
            this.url = url;
        }

        @Override
        public String toString()
        {
            return String.valueOf(url);
        }
    }

    public static class Entry
    {
        public final String name;
        public final Location location;

        public Entry(String name, URL url)
        {
            this.name = name;
            this.location = new Location(url);
        }
    }

    private final Entry[] entries;

    public TemplateInfo(Entry... entries)
    {
        this.entries = entries;
    }

    public Entry[] getEntries()
    {
        return entries;
    }
}
