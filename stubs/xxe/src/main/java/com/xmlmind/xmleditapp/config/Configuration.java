// Plain stand-in for the XXE class of this name (com.xmlmind.xmleditapp.config.Configuration), written from the project's callers.
package com.xmlmind.xmleditapp.config;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * A document configuration: a name, the URL it was read from and its parts by kind.
 */
public class Configuration
{
    private final String name;
    private final URL url;
    private final Map<String, Object> parts = new HashMap<>();

    public Configuration(String name, URL url)
    {
        this.name = name;
        this.url = url;
    }

    public String getName()
    {
        return name;
    }

    public URL getURL()
    {
        return url;
    }

    /**
     * @param kind e.g. "template", "toolBar", "css"
     */
    public Object get(String kind)
    {
        return parts.get(kind);
    }

    public void put(String kind, Object part)
    {
        parts.put(kind, part);
    }
}
