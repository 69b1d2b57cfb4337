// Plain stand-in for the XXE class of this name: the add-ons only load list.png beside it.
package com.xmlmind.xmleditapp.cmd.edit;

public class PasteCmd
{
}
