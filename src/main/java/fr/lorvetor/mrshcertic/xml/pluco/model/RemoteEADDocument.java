/*
 * Handles a remote EAD document. It keeps the TEI document behaviour for revisions, locks and
 * read-only fragments. It swaps in the EAD update service, matches elements on a plain id
 * attribute instead of xml:id, and sets the resource type to REMOTE_EAD_XML.
 */
package fr.lorvetor.mrshcertic.xml.pluco.model;

import fr.lorvetor.mrshcertic.xml.pluco.conf.LinkedProperties;
import fr.lorvetor.mrshcertic.xml.pluco.exception.BadConfigurationException;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceFactory;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceProperties;

import java.io.IOException;

/**
 * This class represents a distant EAD document.
 *
 */
public class RemoteEADDocument extends RemoteTEIDocument {

    public RemoteEADDocument() {
        super();
    }

    /**
     * Builds a new RemoteEADDocument against  the BaseXEADUpdateService implementation.
     *
     * @param properties properties describing this Remote document
     * @throws BadConfigurationException
     * @throws IOException
     */
    public RemoteEADDocument(TocableResourceProperties properties) throws BadConfigurationException, IOException {
        super(properties);
        // Replaces the service that the superclass constructor created. The new service gets the
        // same connection parameters. It is still a BaseXTEIUpdateService, so the cast in
        // updateFragment holds.
        updateService = new BaseXEADUpdateService<>();
        updateService.setConnectionParameters(connectionParameters);
    }
    
    @Override
    protected String getDefaultReadablePath(String id){
        // Uses @id to match BaseXEADUpdateService.getIDQuery.
        return "//*[@id=\"" + id + "\"]";
    }

    @Override
    public LinkedProperties getRequiredProperties() {
        LinkedProperties props = super.getRequiredProperties();
        // Overwrites the REMOTE_TEI_XML value that the superclass set.
        props.put("resourceType",
            TocableResourceFactory.TocableResourceType.REMOTE_EAD_XML.name());
        return props;
    }
}
