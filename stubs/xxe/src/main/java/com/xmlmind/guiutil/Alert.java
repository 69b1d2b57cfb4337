// Plain stand-in for the XXE class of this name (com.xmlmind.guiutil.Alert), written from the project's callers.
package com.xmlmind.guiutil;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Modal message boxes.
 */
public final class Alert
{
    private Alert()
    {
    }

    public static void showError(Component parent, String message)
    {
        JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
    }

    public static void showInfo(Component parent, String message)
    {
        JOptionPane.showMessageDialog(parent, message, "Information", JOptionPane.INFORMATION_MESSAGE);
    }
}
