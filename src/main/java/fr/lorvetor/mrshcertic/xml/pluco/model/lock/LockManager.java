package fr.lorvetor.mrshcertic.xml.pluco.model.lock;

import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;
import fr.lorvetor.mrshcertic.xml.pluco.gui.LockDialog;
import fr.lorvetor.mrshcertic.xml.utils.I18n;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Gestion globale des operations de (dé)verrouillage de ressources xml
 *
 */
public class LockManager<I, U> {

    private static Logger logger = LoggerManager.getLogger();
    /**
     * Singleton
     */
    private static LockManager LOCK_MANAGER = null;
    /**
     * 10 secondes
     */
    private long askingPeriod = 10 * 1000;
    /**
     * Timer permettant de demander à l'utilisateur de prendre une décision
     * avant que le verrou ne disparaisse automatiquement.
     */
    private Timer timer;
    /**
     * Tache
     */
    private LockManager<I, U>.AskingDialogTask task;

    private LockableResource<I, U> currentLockedResource;

    private Lock currentLock;

    private LockManager() {
    }

    /**
     * Lazily created single instance. Creation is not synchronized.
     */
    public static LockManager getInstance() {
        if (LOCK_MANAGER == null) {
            LOCK_MANAGER = new LockManager();
        }
        return LOCK_MANAGER;
    }

    /**
     * Déclenche la mécanique de demande à l'utilisateur de prendre une décision
     * sur le maintien ou non du verrou de la ressource.
     */
    public void start(LockableResource<I, U> lockedResource, Lock lock) {
        this.currentLockedResource = lockedResource;
        // Only one reminder stays pending. A cancelled Timer cannot take new tasks, so a fresh one
        // is created.
        if (timer != null) {
            timer.cancel();
        }
        timer = new java.util.Timer();
        task = new AskingDialogTask(getInstance());
        // déclencher la demande askingPeriod millisecondes avant la date
        // d'expiration prévisionnelle du verrou
        timer.schedule(task, new Date(lock.getEndTime() - getAskingPeriod()));
        currentLock = lock;
    }

    public void reinitLock(Lock lock, boolean updateEditor) {
        try {
            // The new lock is stored first so that updateLock and the rescheduled reminder both
            // use it.
            this.currentLock = lock;
            if (updateEditor) {
                currentLockedResource.updateLock(currentLockedResource.getCurrentLockedElementID(), this.currentLock);
            }
            start(currentLockedResource, currentLock);
        } catch (IOException ex) {
            logger.error(ex);
        }
    }

    public void unlocked() {
        if (currentLockedResource == null) {
            return;
        }
        // Cancelling the task also disposes any open lock dialog.
        timer.cancel();
        task.cancel();
        currentLockedResource = null;
        currentLock=null;
    }

    /**
     * (Demande le) déverrouillage
     */
    public void unlock() {
        if (currentLockedResource == null) {
            return;
        }
        logger.debug("UNLOCK -> " +currentLockedResource.getCurrentLockedElementID());
        try {
            // State is cleared only after the resource has released the element. On IOException
            // the lock stays tracked.
            currentLockedResource.unlockElement(currentLockedResource.getCurrentLockedElementID());
            unlocked();
        } catch (IOException ex) {
            logger.error(ex);
        }

    }

    public long getAskingPeriod() {
        return askingPeriod;
    }

    class AskingDialogTask extends TimerTask {

        private LockManager lockManager;
        private LockDialog lockDialog;

        public AskingDialogTask(LockManager lockManager) {
            this.lockManager = lockManager;
        }

        @Override
        public void run() {
            // Unlock si le temps de réaction est dépassé
            Date currentDate = new Date();
            // When the task runs more than askingPeriod late, the lock is taken as expired, so it
            // unlocks without asking.
            if (scheduledExecutionTime() + getAskingPeriod() < currentDate.getTime()) {
                unlock();
                JOptionPane.showMessageDialog(null, "I18N-Verrou expiré", "I18N-Votre fragment a été dévérouillé", JOptionPane.INFORMATION_MESSAGE);
            } else {
                // Time since two asking periods before the lock's end. When the task runs on
                // schedule, this gives 10000 ms.
                long ms = currentDate.getTime() - (scheduledExecutionTime() - getAskingPeriod());
                lockDialog = new LockDialog(lockManager, ms);
                int res = JOptionPane.showConfirmDialog(null, lockDialog, I18n.getString("bigData.lockEndLifeTitle"), JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
                // OK is the dialog's first option. It renews the lock for the resource's maximum
                // duration and reschedules the reminder.
                if (res == JOptionPane.OK_OPTION) {
                    lockDialog.getTimer().stop();
                    // prolongation du verrou
                    lockManager.reinitLock(new Lock(currentLockedResource.getLockMaxDuration()), true);
                }
            }
        }

        @Override
        public boolean cancel() {
            if (lockDialog != null) {
                // The dialog created by JOptionPane is reached through the panel's root pane.
                JDialog dialog = (JDialog) lockDialog.getRootPane().getParent();
                dialog.dispose();
                lockDialog = null;
            }
            return super.cancel();
        }
    }
}
