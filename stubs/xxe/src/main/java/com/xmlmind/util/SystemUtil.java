// Plain stand-in for the XXE class of this name (com.xmlmind.util.SystemUtil), written from the project's callers.
package com.xmlmind.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * The platform, the user preferences folder and the shell.
 */
public final class SystemUtil
{
    private static final String OS = System.getProperty("os.name").toLowerCase();

    public static final boolean IS_WINDOWS = OS.startsWith("windows");
    public static final boolean IS_MAC_OS = OS.startsWith("mac");
    public static final boolean IS_GENERIC_UNIX = !IS_WINDOWS && !IS_MAC_OS;

    private SystemUtil()
    {
    }

    public static String defaultEncoding()
    {
        return Charset.defaultCharset().name();
    }

    /**
     * The folder holding the user's preferences and add-ons: ~/.xxe.
     */
    public static File userPreferencesDir()
    {
        return new File(System.getProperty("user.home"), ".xxe");
    }

    /**
     * Runs a command line through the system shell; envp and dir may be null.
     */
    public static Process shellStart(String command, String[] envp, File dir) throws IOException
    {
        String[] shell = IS_WINDOWS ? new String[] { "cmd.exe", "/c", command } : new String[] { "/bin/sh", "-c", command };
        return Runtime.getRuntime().exec(shell, envp, dir);
    }
}
