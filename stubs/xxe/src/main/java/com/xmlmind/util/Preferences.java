// Plain stand-in for the XXE class of this name (com.xmlmind.util.Preferences), written from the project's callers.
package com.xmlmind.util;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * User preferences: string values by key, kept in a properties file.
 */
public class Preferences
{
    private final Properties values = new Properties();
    private final File file;

    public Preferences(File file)
    {
        this.file = file;
        if (file != null && file.isFile())
        {
            try (InputStream in = new FileInputStream(file))
            {
                values.load(in);
            }
            catch (IOException e)
            {
                System.err.println("Preferences: " + e);
            }
        }
    }

    public String getString(String key, String def)
    {
        return values.getProperty(key, def);
    }

    public void putString(String key, String value)
    {
        values.setProperty(key, value);
    }

    public Color getColor(String key, Color def)
    {
        String v = values.getProperty(key);
        return v == null ? def : Color.decode(v);
    }

    public boolean getBoolean(String key, boolean def)
    {
        String v = values.getProperty(key);
        return v == null ? def : Boolean.parseBoolean(v);
    }

    /**
     * Writes the preferences to their file.
     */
    public void flush()
    {
        if (file == null)
        {
            return;
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file))
        {
            values.store(out, null);
        }
        catch (IOException e)
        {
            System.err.println("Preferences: " + e);
        }
    }
}
