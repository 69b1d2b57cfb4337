// Plain stand-in for the XXE class ToolBarInfo: the named tool bar specs of a configuration.
package com.xmlmind.xmleditapp.config;

import java.util.Objects;

public class ToolBarInfo
{
    /** One button: its label and the command (with its parameter) it runs. */
    public static class ItemSpec
    {
        public final String label;
        public final String command;
        public final String parameter;

        public ItemSpec(String label, String command, String parameter)
        {
            this.label = label;
            this.command = command;
            this.parameter = parameter;
        }
    }

    /** A named tool bar; the spec named null is the configuration's default one. */
    public static class ToolBarSpec
    {
        public final String name;
        private final ItemSpec[] items;

        public ToolBarSpec(String name, ItemSpec... items)
        {
            this.name = name;
            this.items = items;
        }

        public ItemSpec[] getItems()
        {
            return items;
        }
    }

    private final ToolBarSpec[] specs;

    public ToolBarInfo(ToolBarSpec... specs)
    {
        this.specs = specs;
    }

    public ToolBarSpec getToolBarSpec(String name)
    {
        for (ToolBarSpec spec : specs)
        {
            if (Objects.equals(spec.name, name))
            {
                return spec;
            }
        }
        return null;
    }
}
