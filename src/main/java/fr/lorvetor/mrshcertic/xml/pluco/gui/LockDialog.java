package fr.lorvetor.mrshcertic.xml.pluco.gui;

import fr.lorvetor.mrshcertic.xml.pluco.model.lock.LockManager;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Compte à rebours montré avant l'expiration du verrou. À zéro, le verrou est libéré et la boîte
 * de dialogue qui contient ce panneau est fermée.
 */
public class LockDialog extends JPanel implements ActionListener
{

    private LockManager lockManager;

    private Timer timer;

    private long remaining;

    private JLabel label = new JLabel();

    /**
     * @param ms temps écoulé depuis deux périodes de rappel avant la fin du verrou
     */
    public LockDialog(LockManager lockManager, long ms)
    {
        super(new BorderLayout());
        this.lockManager = lockManager;
        remaining = Math.max(0, (2 * lockManager.getAskingPeriod() - ms) / 1000);
        add(label, BorderLayout.CENTER);
        updateLabel();
        timer = new Timer(1000, this);
        timer.start();
    }

    public Timer getTimer()
    {
        return timer;
    }

    private void updateLabel()
    {
        label.setText("<html>Votre verrou expire dans " + remaining + " s.<br>Cliquez sur OK pour le prolonger.</html>");
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (remaining > 0)
        {
            remaining--;
            updateLabel();
        }
        if (remaining == 0)
        {
            timer.stop();
            lockManager.unlock();
            Window w = SwingUtilities.getWindowAncestor(this);
            if (w != null)
            {
                w.dispose();
            }
        }
    }
}
