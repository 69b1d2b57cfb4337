/*
 * Callbacks for a lock being added, removed or updated.
 */
package fr.lorvetor.mrshcertic.xml.pluco.model.lock;

public interface LockListener {

    void lockAdded(Lock lock);

    void lockRemoved(Lock lock);

    void lockUpdated(Lock lock);
}
