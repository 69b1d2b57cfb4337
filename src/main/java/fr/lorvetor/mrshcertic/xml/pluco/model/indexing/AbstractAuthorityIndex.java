package fr.lorvetor.mrshcertic.xml.pluco.model.indexing;

import fr.lorvetor.mrshcertic.xml.pluco.model.toc.EntriesModelAdapter;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceProperties;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.SAXParserFactory;

/**
 * Index over a remote authority service, searched only with a filter. Neither editable nor
 * ordered by document.
 */
public abstract class AbstractAuthorityIndex implements Index
{

    protected TocableResourceProperties properties;
    /**
     * Set once an availability check has reported, through setAvailable.
     */
    protected boolean availabilityChecked;
    private boolean available;
    private IndexingMode indexingMode;

    /**
     * props may be null for an empty index.
     */
    public AbstractAuthorityIndex(TocableResourceProperties props)
    {
        properties = props;
    }

    /**
     * GETs the url, parses the response with the handler and builds the model of the entries it
     * wrote, inside a toc root element.
     */
    protected EntriesModelAdapter getTOCEntries(URL url, AbstractIndexHandler handler, boolean ordered) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try (InputStream in = connection.getInputStream())
        {
            // the response comes from a remote host: no external entities or DTDs
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            spf.newSAXParser().parse(in, handler);
        }
        finally
        {
            connection.disconnect();
        }
        return EntriesModelAdapter.buildEntriesModelFromXML(handler.getXmlToc(), ordered);
    }

    /**
     * No table of contents without a search filter.
     */
    @Override
    public EntriesModelAdapter getTOC() throws Exception
    {
        return null;
    }

    @Override
    public boolean isAuthority()
    {
        return true;
    }

    @Override
    public IndexingMode getIndexingMode()
    {
        return indexingMode;
    }

    @Override
    public void setIndexingMode(IndexingMode indexingMode)
    {
        this.indexingMode = indexingMode;
    }

    @Override
    public boolean isEditable()
    {
        return false;
    }

    @Override
    public boolean isReadable()
    {
        return true;
    }

    @Override
    public boolean isAvailable()
    {
        return available;
    }

    @Override
    public void setAvailable(boolean available)
    {
        this.available = available;
        availabilityChecked = true;
    }

    @Override
    public String getId()
    {
        return properties == null ? null : properties.getResourceId();
    }

    /**
     * The entries keep the order the service gives.
     */
    @Override
    public boolean isOrdered()
    {
        return true;
    }
}
