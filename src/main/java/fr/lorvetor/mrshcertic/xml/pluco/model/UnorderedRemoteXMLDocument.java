package fr.lorvetor.mrshcertic.xml.pluco.model;

import fr.lorvetor.mrshcertic.xml.pluco.conf.LinkedProperties;
import fr.lorvetor.mrshcertic.xml.pluco.exception.BadConfigurationException;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceFactory;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceProperties;

import java.io.IOException;

/**
 * Ressource dont les fragments ne sont pas ordonnés : sans fragment sélectionné, un nouveau
 * fragment est ajouté dans l'élément que nomme la propriété "listTag".
 */
public class UnorderedRemoteXMLDocument extends RemoteXMLDocument
{
    public UnorderedRemoteXMLDocument()
    {
        super();
    }

    public UnorderedRemoteXMLDocument(TocableResourceProperties props)
            throws BadConfigurationException, IOException
    {
        super(props);
    }

    @Override
    public boolean isOrdered()
    {
        return false;
    }

    @Override
    public String getDefaultInsertNodePath()
    {
        // Sans "listTag", l'insertion hors fragment est refusée comme dans RemoteXMLDocument.
        return (getTocListTag() == null || getTocListTag().trim().equals("")) ? null
                : "(//*:" + getTocListTag().trim() + ")[1]";
    }

    @Override
    public LinkedProperties getRequiredProperties()
    {
        LinkedProperties props = super.getRequiredProperties();
        props.put("resourceType",
            TocableResourceFactory.TocableResourceType.REMOTE_UNORDERED_XML.name());
        props.put("listTag", "");
        return props;
    }
}
