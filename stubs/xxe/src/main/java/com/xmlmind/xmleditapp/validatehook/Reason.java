// Plain stand-in for the XXE enum of this name (com.xmlmind.xmleditapp.validatehook.Reason), written from the project's callers.
package com.xmlmind.xmleditapp.validatehook;

/**
 * Why a document is validated.
 */
public enum Reason
{
    NEW
}
