// Plain stand-in for the XXE class of this name: only what the add-ons call.
package com.xmlmind.util;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;

public final class URLUtil
{
    private URLUtil()
    {
    }

    /** An absolute URL as it is, anything else as a file name (a one-letter scheme is a drive). */
    public static URL urlOrFile(String location) throws IOException
    {
        if (location == null)
        {
            return null;
        }
        int colon = location.indexOf(':');
        if (colon > 1 && location.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.-]*"))
        {
            return URI.create(location).toURL();
        }
        return new File(location).getAbsoluteFile().toURI().toURL();
    }
}
