/*
 * Handles a remote TEI document stored in BaseX. Fragments it extracts are marked read-only and
 * given a readable path for the element with the requested id. Each update follows a fixed order.
 * It refreshes the current lock, then adds a revision if this user's last one is older than
 * ORDERED_REVISION_GAP. It then sends the fragment together with the lock duration, resets the
 * lock and notifies the lock listeners.
 */
package fr.lorvetor.mrshcertic.xml.pluco.model;

import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;
import fr.lorvetor.mrshcertic.xml.pluco.conf.LinkedProperties;
import fr.lorvetor.mrshcertic.xml.pluco.exception.BadConfigurationException;
import fr.lorvetor.mrshcertic.xml.pluco.model.lock.LockManager;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceFactory;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceProperties;

import java.io.IOException;

/**
 * This class represents a distant TEI file.
 *
 */
public class RemoteTEIDocument extends RemoteXMLDocument {

    private static Logger logger = LoggerManager.getLogger();

    public RemoteTEIDocument() {
        super();
    }


    /**
     * Builds a new RemoteTEIDocument.
     *
     * @param properties properties describing this Remote document
     * @throws BadConfigurationException
     * @throws IOException
     */
    public RemoteTEIDocument(TocableResourceProperties properties) throws BadConfigurationException, IOException {
        super(properties);
        updateService = new BaseXTEIUpdateService<>();
        updateService.setConnectionParameters(this.connectionParameters);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public XMLFragment extractFragment(String id) throws Exception {
        XMLFragment fragment = super.extractFragment(id);
        // A null from the superclass is returned as it is, with no read-only flag.
        if (fragment == null) {
            return fragment;
        }

        // The readable path comes from getDefaultReadablePath, which subclasses override.
        fragment.setReadonly(true);
        fragment.addReadablePath(getDefaultReadablePath(id));

        return fragment;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public String updateFragment(String id, String newXML) throws IOException {
        logger.debug("\n" + getId() + ": UPDATE " + id + "\n");
        // Update the current lock
        this.currentLock.refresh(getLockMaxDuration());
        // Store the user revisions.
        if (!((BaseXTEIUpdateService) updateService).addRevision(getUser(), BaseXTEIUpdateService.ORDERED_REVISION_GAP)) {
            // A failed revision is only logged, and the update still goes ahead. addRevision
            // returns false only when the insert query fails.
            logger.error("Can't update headers!");
        }

        // The duration is in milliseconds, and the service turns it into seconds. For example,
        // 60000 becomes PT60S.
        String res = updateService.updateFragment(id, newXML, this.getLockMaxDuration());

        // This is skipped if updateFragment throws an IOException, so in that case the lock is
        // neither reset nor announced.
        LockManager.getInstance().reinitLock(currentLock, false);
        this.fireLockUpdated(currentLock);

        return res;
    }
    
    
    /**
     * Matches on xml:id, the same attribute that BaseXTEIUpdateService.getIDQuery uses.
     */
    protected String getDefaultReadablePath(String id){
        return "//*[@xml:id=\"" + id + "\"]";
    }

    @Override
    public LinkedProperties getRequiredProperties() {
        LinkedProperties props = super.getRequiredProperties();
        props.put("resourceType",
            TocableResourceFactory.TocableResourceType.REMOTE_TEI_XML.name());
        return props;
    }

}
