// Plain stand-in for the XXE class of this name: the add-ons only load save.png beside it.
package com.xmlmind.xmledit.cmd.attribute;

public class EditAttribute
{
}
