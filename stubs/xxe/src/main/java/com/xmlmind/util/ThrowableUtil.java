// Plain stand-in for the XXE class of this name (com.xmlmind.util.ThrowableUtil), written from the project's callers.
package com.xmlmind.util;

/**
 * Describes a throwable in one line.
 */
public class ThrowableUtil
{
    /**
     * @return the message of the throwable, or its class name when it has none
     */
    public static String reason(Throwable t)
    {
        String msg = t.getMessage();
        return msg == null || msg.isEmpty() ? t.getClass().getName() : msg;
    }
}
