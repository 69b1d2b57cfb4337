/*
 * Holds one remote fragment opened for editing: its identifier, owning resource, content source,
 * and read-only flag with the XPath paths readable in that mode. Identifier and resource are fixed
 * at construction. Content stays null until setXMLContent, and the flag starts false.
 */
package fr.lorvetor.mrshcertic.xml.pluco.model;

import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResource;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.InputSource;

/**
 * Fragment XML d'un document distant, ouvert pour édition. Un fragment en lecture seule n'est
 * lisible qu'aux chemins XPath donnés.
 */
public class XMLFragment
{

    private String xmlID;

    private TocableResource document;

    private InputSource xmlContent;

    private boolean readonly = false;

    /**
     * addReadablePath appends as given, duplicates included. getReadablePaths returns this list
     * itself, not a copy.
     */
    private List<String> readablePaths = new ArrayList<String>();

    public XMLFragment(String xmlID, TocableResource document)
    {
        this.xmlID = xmlID;
        this.document = document;
    }

    public String getXmlID()
    {
        return xmlID;
    }

    public TocableResource getDocument()
    {
        return document;
    }

    public InputSource getXMLContent()
    {
        return xmlContent;
    }

    public void setXMLContent(InputSource xmlContent)
    {
        this.xmlContent = xmlContent;
    }

    public boolean isReadonly()
    {
        return readonly;
    }

    public void setReadonly(boolean readonly)
    {
        this.readonly = readonly;
    }

    public List<String> getReadablePaths()
    {
        return readablePaths;
    }

    public void addReadablePath(String xpath)
    {
        readablePaths.add(xpath);
    }
}
