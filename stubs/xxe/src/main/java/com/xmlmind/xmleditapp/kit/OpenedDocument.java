// Plain stand-in for the XXE class of this name (com.xmlmind.xmleditapp.kit.OpenedDocument), written from the project's callers.
package com.xmlmind.xmleditapp.kit;

import com.xmlmind.xml.doc.Document;
import com.xmlmind.xml.load.LoadDocument;
import com.xmlmind.xmledit.edit.StyleSheetInfo;
import com.xmlmind.xmleditapp.config.Configuration;
import com.xmlmind.xmleditapp.validatehook.Reason;

import java.io.IOException;
import java.net.URL;

import org.xml.sax.InputSource;

/**
 * A document opened in the application: the document, where it comes from and its configuration.
 */
public class OpenedDocument
{
    protected final App app;
    private Document document;
    private URL templateURL;
    private URL documentURL;
    private Configuration configuration;
    private boolean readOnly;

    public OpenedDocument(App app)
    {
        this.app = app;
    }

    /**
     * Loads the document at url.
     *
     * @return false when it cannot be loaded (the reason is shown in the status bar)
     */
    public boolean open(URL url, boolean readOnly)
    {
        try
        {
            this.readOnly = readOnly;
            setDocument(LoadDocument.load(url), null, url, null);
            return true;
        }
        catch (IOException e)
        {
            app.showStatus(url + ": " + e.getMessage(), true);
            return false;
        }
    }

    /**
     * Loads the document from source.
     *
     * @param url the URL the document is known by, or null
     * @return false when it cannot be loaded (the reason is shown in the status bar)
     */
    public boolean open(InputSource source, URL url, boolean readOnly)
    {
        try
        {
            this.readOnly = readOnly;
            setDocument(LoadDocument.load(source), null, url, null);
            return true;
        }
        catch (IOException e)
        {
            app.showStatus(e.getMessage(), true);
            return false;
        }
    }

    protected void setDocument(Document doc, URL templateURL, URL docURL, Configuration config)
    {
        this.document = doc;
        this.templateURL = templateURL;
        this.documentURL = docURL;
        this.configuration = config;
    }

    public Document getDocument()
    {
        return document;
    }

    public URL getURL()
    {
        return documentURL;
    }

    public Configuration getConfiguration()
    {
        return configuration;
    }

    public StyleSheetInfo[] getStyleSheetInfo()
    {
        Object css = configuration == null ? null : configuration.get("styleSheets");
        return css instanceof StyleSheetInfo[] ? (StyleSheetInfo[]) css : new StyleSheetInfo[0];
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    public String getName()
    {
        if (documentURL == null)
        {
            return templateURL == null ? "untitled.xml" : "untitled-" + new java.io.File(templateURL.getPath()).getName();
        }
        return new java.io.File(documentURL.getPath()).getName();
    }

    public String getLabel()
    {
        return documentURL == null ? getName() : documentURL.toExternalForm();
    }

    public String getShortLabel()
    {
        return getName();
    }

    /**
     * Removes the document and its editors from the application.
     */
    public void close()
    {
        app.removeOpenedDocument(this);
    }

    /**
     * Starts creating a document from the template at url.
     *
     * @return false when there is no template
     */
    public boolean creating(URL url)
    {
        return url != null;
    }

    /**
     * Creates the document from the template at url.
     *
     * @return false when the template cannot be loaded
     */
    public boolean newFromTemplate(URL url, Configuration config, boolean readOnly)
    {
        try
        {
            this.readOnly = readOnly;
            setDocument(LoadDocument.load(url), url, null, config);
            return true;
        }
        catch (IOException e)
        {
            app.showStatus(url + ": " + e.getMessage(), true);
            return false;
        }
    }

    /**
     * @return false: the stand-in knows no schema to validate against
     */
    public boolean canCheckValidity()
    {
        return false;
    }

    public boolean checkingValidity(Reason reason, Object options)
    {
        return canCheckValidity();
    }

    /**
     * @return the validity problems found (none, without a schema)
     */
    public String[] checkValidity(Reason reason, Object options)
    {
        return new String[0];
    }
}
