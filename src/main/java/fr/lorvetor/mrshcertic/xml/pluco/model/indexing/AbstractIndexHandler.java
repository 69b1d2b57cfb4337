package fr.lorvetor.mrshcertic.xml.pluco.model.indexing;

import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler of an authority service response. It writes one entry element per record into its
 * builder, without a root element.
 */
public abstract class AbstractIndexHandler extends DefaultHandler
{

    private StringBuilder xmlTocBuilder = new StringBuilder();

    public StringBuilder getXmlTocBuilder()
    {
        return xmlTocBuilder;
    }

    /**
     * The entries built so far, inside a toc root element.
     */
    public String getXmlToc()
    {
        return "<toc>" + xmlTocBuilder + "</toc>";
    }
}
