// Plain stand-in for the XXE class of this name (com.xmlmind.xml.validate.AnyField), written from the project's callers.
package com.xmlmind.xml.validate;

/**
 * The content model "anything": no constraint on the content of a converted element.
 */
public class AnyField
{
}
