// Plain stand-in for the XXE class of this name (com.xmlmind.guiutil.PreferencesSheetPane), written from the project's callers.
package com.xmlmind.guiutil;

import javax.swing.JPanel;

/**
 * The panel of one preferences sheet.
 */
public class PreferencesSheetPane extends JPanel
{
}
