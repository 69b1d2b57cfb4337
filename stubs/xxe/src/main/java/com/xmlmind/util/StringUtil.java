// Plain stand-in for the XXE class of this name (com.xmlmind.util.StringUtil), written from the project's callers.
package com.xmlmind.util;

import java.util.ArrayList;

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

    /**
     * Splits on white space; an argument may be quoted with ' or ", and inside double quotes a
     * backslash escapes the next character.
     */
    public static String[] splitArguments(String s)
    {
        ArrayList<String> args = new ArrayList<String>();
        StringBuilder arg = null;
        char quote = 0;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (quote != 0)
            {
                if (c == quote)
                {
                    quote = 0;
                }
                else if (c == '\\' && quote == '"' && i + 1 < s.length())
                {
                    arg.append(s.charAt(++i));
                }
                else
                {
                    arg.append(c);
                }
            }
            else if (Character.isWhitespace(c))
            {
                if (arg != null)
                {
                    args.add(arg.toString());
                    arg = null;
                }
            }
            else
            {
                if (arg == null)
                {
                    arg = new StringBuilder();
                }
                if (c == '"' || c == '\'')
                {
                    quote = c;
                }
                else
                {
                    arg.append(c);
                }
            }
        }
        if (arg != null)
        {
            args.add(arg.toString());
        }
        return args.toArray(new String[args.size()]);
    }

    /** Quotes the argument when splitArguments would not give it back as it is. */
    public static String quoteArgument(String arg)
    {
        boolean plain = arg.length() > 0;
        for (int i = 0; plain && i < arg.length(); i++)
        {
            char c = arg.charAt(i);
            plain = !Character.isWhitespace(c) && c != '"' && c != '\'' && c != '\\';
        }
        if (plain)
        {
            return arg;
        }
        return '"' + arg.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
