// Plain stand-in for the XXE class of this name (com.xmlmind.util.StringUtil), written from the project's callers.
package com.xmlmind.util;

/**
 * String helpers.
 */
public class StringUtil
{
    /**
     * Replaces each "%c", where c is names[i], by values[i]; other text is kept as it is.
     */
    public static String substituteVars(String text, char[] names, Object[] values)
    {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            int var = -1;
            if (c == '%' && i + 1 < text.length())
            {
                for (int j = 0; j < names.length; j++)
                {
                    if (names[j] == text.charAt(i + 1))
                    {
                        var = j;
                    }
                }
            }
            if (var < 0)
            {
                b.append(c);
            }
            else
            {
                b.append(values[var]);
                i++;
            }
        }
        return b.toString();
    }
}
