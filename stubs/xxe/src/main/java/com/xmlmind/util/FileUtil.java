// Plain stand-in for the XXE class of this name (com.xmlmind.util.FileUtil), written from the project's callers.
package com.xmlmind.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads and writes whole text files (UTF-8).
 */
public class FileUtil
{
    public static String loadString(File file) throws IOException
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static void saveString(String text, File file) throws IOException
    {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
