// Plain stand-in for the XXE class of this name (com.xmlmind.util.Localizer), written from the project's callers.
package com.xmlmind.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of a class, read from the file Messages.properties in the class's package.
 */
public class Localizer
{
    private final ResourceBundle messages;

    public Localizer(Class<?> cls)
    {
        messages = ResourceBundle.getBundle(cls.getPackageName() + ".Messages");
    }

    public String msg(String id)
    {
        return messages.getString(id);
    }

    /**
     * The message is a MessageFormat pattern here: {0}... take the arguments, a quote is doubled.
     */
    public String msg(String id, Object... args)
    {
        return MessageFormat.format(messages.getString(id), args);
    }
}
