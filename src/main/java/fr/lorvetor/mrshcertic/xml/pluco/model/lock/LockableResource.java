package fr.lorvetor.mrshcertic.xml.pluco.model.lock;

import fr.lorvetor.mrshcertic.xml.pluco.model.User;

import java.io.IOException;

/**
 * Interface d'une ressource verrouillable.
 *
 */
public interface LockableResource<I, U> {

    /**
     * Vérouille un élément
     *
     * @param elementID identifiant de l'élément
     * @param username nom d'utilisateur
     * @param lock un objet verrou
     */
    public void lockElement(I elementID, U username, Lock lock) throws IOException;

    /**
     * Déverrouille un élément
     */
    public void unlockElement(I elementID) throws IOException;

    /**
     * Met à jour un verrou
     *
     * @param elementID une chaîne identifiant de manière unique la ressource
     * @param lock le nouveau verrou
     */
    public void updateLock(I elementID, Lock lock) throws IOException;

    /**
     * @return une chaîne identifiant de manière unique la ressource
     */
    public I getCurrentLockedElementID();

    /**
     * Takes an identifier of type U, the same type passed as username to lockElement.
     */
    public User getLockUser(U objectID) throws IOException;

    /**
     * @return la durée maximale du verrou en millisecondes
     */
    public long getLockMaxDuration();

    /**
     * The listener is told about lock additions, removals and updates.
     */
    public void addLockListener(LockListener lockListener);

    /**
     * The current lock held for this resource.
     */
    public Lock getLock();
}
