// Plain stand-in for the XXE class of this name (com.xmlmind.xmledit.edit.Commands), written from the project's callers.
package com.xmlmind.xmledit.edit;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * The command registry: a command class registered under a name, created on first use.
 */
public class Commands
{
    private static final Map<String, String> classNames = new HashMap<>();
    private static final Map<String, Object> commands = new HashMap<>();

    public static synchronized void register(String name, String className)
    {
        classNames.put(name, className);
        commands.remove(name);
    }

    /**
     * @return the names of the registered commands, sorted
     */
    public static synchronized String[] getCommandNames()
    {
        return new TreeSet<>(classNames.keySet()).toArray(new String[0]);
    }

    /**
     * @return the command registered under name, or null when there is none or it cannot be created
     */
    public static synchronized Object getCommand(String name)
    {
        Object command = commands.get(name);
        String className = classNames.get(name);
        if (command == null && className != null)
        {
            try
            {
                command = Class.forName(className).getDeclaredConstructor().newInstance();
                commands.put(name, command);
            }
            catch (ReflectiveOperationException | LinkageError e)
            {
                System.err.println("Commands: cannot create " + className + ": " + e);
            }
        }
        return command;
    }
}
