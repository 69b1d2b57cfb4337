package fr.lorvetor.mrshcertic.xml.xxe.pluco;

import com.xmlmind.xml.doc.Document;
import com.xmlmind.xml.name.Name;
import com.xmlmind.xmleditapp.config.Configuration;
import com.xmlmind.xmleditapp.kit.App;
import com.xmlmind.xmleditapp.kit.OpenedDocument;

import java.net.URL;

/**
 * OpenedDocument for document fragments, which can force its own configuration.
 */
public class RemoteOpenedDocumentFragment extends OpenedDocument {

    /**
     * Constructor
     *
     * @param app the editor application
     */
    public RemoteOpenedDocumentFragment(App app) {
        // A null configuration means setDocument keeps the configuration it is given.
        this(app, null);
    }

    /**
     * Constructor
     *
     * @param app the editor application
     * @param docConfiguration Document configuration
     */
    public RemoteOpenedDocumentFragment(App app, Configuration docConfiguration) {
        super(app);
        this.documentConfiguration = docConfiguration;
    }

    private Configuration documentConfiguration;

    /**
     * Is the document set to readOnly mode ?
     *
     * @see com.xmlmind.xmleditapp.kit.OpenedDocument#isReadOnly()
     */
    @Override
    public boolean isReadOnly() {
        // Always editable, whatever the base class would decide.
        return false;
    }

    // configuration used instead of the one passed to setDocument
    public void setDocumentConfiguration(Configuration config) {
        this.documentConfiguration = config;
    }

    @Override
    protected void setDocument(Document doc, URL templateURL, URL docURL, Configuration config) {
        // A configuration set on this object overrides the one supplied by the caller.
        super.setDocument(doc, templateURL, docURL, documentConfiguration != null ? documentConfiguration : config);
    }

    /**
     * Return opened document's name
     *
     * @see com.xmlmind.xmleditapp.kit.OpenedDocument#getName()
     */
    @Override
    public String getName() {
        try {
            // Named after the root element's xml:id. A missing, blank or unreadable id falls back
            // to the default name.
            final String id = this.getDocument().getRootElement().getAttribute(Name.fromString("xml:id"));
            return id.trim().equals("") ? super.getName() : id;
        } catch (Exception e) {
            return super.getName();
        }
    }

}
