// Plain stand-in for the XXE class of this name (com.xmlmind.xmleditapp.kit.OpenedDocument), written from the project's callers.
package com.xmlmind.xmleditapp.kit;

import com.xmlmind.xml.doc.Document;
import com.xmlmind.xml.load.LoadDocument;
import com.xmlmind.xmledit.edit.StyleSheetInfo;
import com.xmlmind.xmleditapp.config.Configuration;
import com.xmlmind.xmleditapp.config.CssInfo;
import com.xmlmind.xmleditapp.validatehook.Reason;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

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
    private List<String> readablePaths = new ArrayList<>();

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
     * Loads the document from source, known by the source's system id.
     *
     * @return false when it cannot be loaded (the reason is shown in the status bar)
     */
    public boolean open(InputSource source, boolean readOnly)
    {
        try
        {
            this.readOnly = readOnly;
            URL url = null;
            try
            {
                url = source.getSystemId() == null ? null : new URL(source.getSystemId());
            }
            catch (MalformedURLException e)
            {
                // a system id that is no URL leaves the document unnamed
            }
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
        this.configuration = config != null ? config : app.detectConfiguration(doc);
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
        if (css == null && configuration != null && configuration.get("css") instanceof CssInfo)
        {
            // one per entry of the configuration, the first one being the preferred one
            CssInfo.Entry[] entries = ((CssInfo) configuration.get("css")).getEntries();
            StyleSheetInfo[] infos = new StyleSheetInfo[entries.length];
            for (int i = 0; i < entries.length; i++)
            {
                infos[i] = new StyleSheetInfo(entries[i].location, null, i > 0, entries[i].name);
            }
            return infos;
        }
        return css instanceof StyleSheetInfo[] ? (StyleSheetInfo[]) css : new StyleSheetInfo[0];
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    /**
     * @param paths XPaths of the parts of a read-only document that stay editable
     */
    public void setReadablePaths(List<String> paths)
    {
        readablePaths = paths;
    }

    public List<String> getReadablePaths()
    {
        return readablePaths;
    }

    public String getName()
    {
        if (documentURL == null)
        {
            return templateURL == null ? "untitled.xml" : "untitled-" + new File(templateURL.getPath()).getName();
        }
        return new File(documentURL.getPath()).getName();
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
     * @return whether the configuration gives a W3C XML Schema ("schema", a URL)
     */
    public boolean canCheckValidity()
    {
        return document != null && configuration != null && configuration.get("schema") instanceof URL;
    }

    public boolean checkingValidity(Reason reason, Object options)
    {
        return canCheckValidity();
    }

    /**
     * Validates the document against the configuration's schema and shows the result in the
     * status bar.
     *
     * @return the validity problems found
     */
    public String[] checkValidity(Reason reason, Object options)
    {
        List<String> problems = new ArrayList<>();
        try
        {
            Validator validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                .newSchema((URL) configuration.get("schema")).newValidator();
            validator.setErrorHandler(new DefaultHandler()
            {
                @Override
                public void error(SAXParseException e)
                {
                    problems.add(e.getMessage());
                }
            });
            validator.validate(new StreamSource(new StringReader(document.toXML())));
        }
        catch (SAXException | IOException e)
        {
            problems.add(e.getMessage());
        }
        app.showStatus(getName() + (problems.isEmpty() ? " : document valide" : " : " + problems), !problems.isEmpty());
        return problems.toArray(new String[0]);
    }
}
