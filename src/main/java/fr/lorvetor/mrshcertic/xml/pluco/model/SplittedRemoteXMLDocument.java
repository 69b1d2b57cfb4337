package fr.lorvetor.mrshcertic.xml.pluco.model;

import fr.lorvetor.mrshcertic.xml.pluco.conf.LinkedProperties;
import fr.lorvetor.mrshcertic.xml.pluco.exception.BadConfigurationException;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceFactory;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceProperties;

import java.io.IOException;

/**
 * Ressource répartie sur tous les documents d'une base : le chemin de document est toujours
 * "*", le point d'accès est donc la base et la table des matières couvre toute la collection.
 */
public class SplittedRemoteXMLDocument extends RemoteXMLDocument
{
    public SplittedRemoteXMLDocument()
    {
        super();
    }

    public SplittedRemoteXMLDocument(TocableResourceProperties props)
            throws BadConfigurationException, IOException
    {
        super(props);
    }

    @Override
    public String getDocumentPath()
    {
        return PlucoConnectionParameters.ALL_DOCUMENT_WILDCARD;
    }

    @Override
    public LinkedProperties getRequiredProperties()
    {
        LinkedProperties props = super.getRequiredProperties();
        props.put("resourceType",
            TocableResourceFactory.TocableResourceType.REMOTE_SPLITTED_XML.name());
        return props;
    }
}
