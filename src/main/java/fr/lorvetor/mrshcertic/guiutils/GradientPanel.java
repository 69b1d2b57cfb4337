package fr.lorvetor.mrshcertic.guiutils;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * Panneau dont le fond est un dégradé vertical, du clair (haut) vers la couleur de fond (bas).
 */
public class GradientPanel extends JPanel
{

    @Override
    protected void paintComponent(Graphics g)
    {
        Graphics2D g2 = (Graphics2D) g.create();
        Color bottom = getBackground();
        g2.setPaint(new GradientPaint(0, 0, Color.WHITE, 0, getHeight(), bottom));
        g2.fillRect(0, 0, getWidth(), getHeight());
        g2.dispose();
    }
}
