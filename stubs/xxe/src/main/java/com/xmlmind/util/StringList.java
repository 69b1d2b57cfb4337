// Plain stand-in for the XXE class of this name (com.xmlmind.util.StringList), written from the project's callers.
package com.xmlmind.util;

/**
 * Operations on arrays of strings.
 */
public class StringList
{
    public static boolean contains(String[] list, String s)
    {
        for (String item : list)
        {
            if (item.equals(s))
            {
                return true;
            }
        }
        return false;
    }
}
