/*
 * SAX handler that turns a VIAF search response into a flat string of entry elements, one per
 * record, appended to the builder from AbstractIndexHandler. startElement raises flags for the
 * elements of interest, characters gathers text while a flag is up, and endElement lowers the
 * flags. At the end of each record, endElement writes the entry with the BNF identifier, BNF
 * notice URL and label found in it. The handler also keeps the response's total record count and
 * next start position, which ViafIndex reads after the parse.
 */
package fr.lorvetor.mrshcertic.xml.pluco.model.indexing.viaf;

import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.AbstractIndexHandler;

import java.net.MalformedURLException;
import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handler de parsing du XML VIAF
 */
public class ViafIndexHandler extends AbstractIndexHandler {

    private static Logger logger = LoggerManager.getLogger();
    /**
     * A source whose nsid attribute contains this host name gives the entry's url attribute.
     */
    public static String BNF_URL_PART = "catalogue.bnf.fr";
    /**
     * Drapeaux d'analyse
     */
    private boolean inLabelTag;
    private boolean inIDTag;
    private String currentLabel;
    private String currentID;
    private final String elementTag = "record";
    private final String nbRecordsTag = "numberOfRecords";
    private final String nextRecordTag = "nextRecordPosition";
    private String currentBNFNoticeURL;
    private boolean inNbRecords;
    private boolean inNextRecord;
    /**
     * These three stop later matches inside the same record, so only the first text label, the
     * first BNF identifier and the first BNF URL are kept.
     */
    private boolean labelDone;
    private boolean idDone;
    private boolean urlDone;
    /**
     * Not reset by clear, so each keeps the value of the last response that contained its element.
     */
    private int nbRecords, nextRecord;

    public ViafIndexHandler() {
        currentLabel = "";
        currentID = "";
    }

    /**
     * @return Le nombre de résultats total
     */
    public int getNbRecords() {
        return nbRecords;
    }

    /**
     * @return Le curseur de résultats (prochaine page)
     */
    public int getNextRecordOffset() {
        return nextRecord;
    }

    @Override
    public void startElement(String nameSpaceURI, String localName,
            String qName, Attributes attributes) throws SAXException {
        // Drops any namespace prefix, so srw:record is matched as record; endElement does the
        // same, so both sides compare bare names.
        qName = qName.contains(":") ? qName.split(":")[1] : qName;
        if (qName.equals(elementTag)) {
            // début d'une entrée
            inLabelTag = false;
            inIDTag = false;
            labelDone = false;
            idDone = false;
            urlDone = false;
            currentBNFNoticeURL = "";
            // The opening tag is left unclosed because the id and url attributes are only known
            // when the record ends.
            getXmlTocBuilder().append("<entry");

            return;
        }
        if (qName.equals(nbRecordsTag)) {
            inNbRecords = true;
            return;
        }
        if (qName.equals(nextRecordTag)) {
            inNextRecord = true;
            return;
        }
        if (qName.equals("text") && !labelDone) {
            inLabelTag = true;
            return;
        }
        // No return here: the same source element is also checked for a BNF URL below.
        if (qName.equals("source") && !idDone) {
            inIDTag = true;

        }
        if (qName.equals("source") && !urlDone) {
            if (attributes.getValue("nsid") != null && attributes.getValue("nsid").contains(BNF_URL_PART)) {
                currentBNFNoticeURL = attributes.getValue("nsid");
                urlDone = true;
            }
        }
    }

    @Override
    public void endElement(String nameSpaceURI, String localName, String qName)
            throws SAXException {
        qName = qName.contains(":") ? qName.split(":")[1] : qName;
        if (qName.equals(elementTag)) {
            // fin d'une entrée
            if (!currentID.equals("") && currentID.contains("BNF")) {
                currentID = currentID.replace("BNF|", "").trim();
            } else {
                currentID = null;
            }
            URL url;
            try {
                url = currentBNFNoticeURL.equals("") ? null : new URL(currentBNFNoticeURL);
            } catch (MalformedURLException ex) {
                url = null;
            }
            // ouverture du tag 
            String idAttr =  currentID==null ? " id='none'" :" id='"+escapeXml(currentID) +"'";
           
            getXmlTocBuilder().append(idAttr);
            String urlAttr=" url=";
            urlAttr+=url==null?"'none'":"'" + escapeXml(url.toString()) + "'";
            getXmlTocBuilder().append(urlAttr);
            getXmlTocBuilder().append(">");
            // contenu de la balise
            getXmlTocBuilder().append(escapeXml(currentLabel));
            // fermeture de la balise
            getXmlTocBuilder().append("</entry>");
            // Resetting here keeps the text of one record from leaking into the next.
            currentID = "";
            currentLabel = "";
            return;
        }
        
        if (qName.equals(nbRecordsTag)) {
            inNbRecords = false;
            return;
        }
        if (qName.equals(nextRecordTag)) {
            inNextRecord = false;
            return;
        }
        // Ending the first text element marks the label as done, so later text elements of the
        // record are ignored.
        if (qName.equals("text")) {
            labelDone = true;
            inLabelTag = false;
            return;
        }
        if (qName.equals("source")) {
            // A source whose text lacks BNF, such as an LC identifier, is discarded so the next
            // source starts from an empty ID; the first one containing BNF is kept for the record.
            idDone = currentID.contains("BNF");
            if (!idDone) {
                currentID = "";
            }
            inIDTag = false;
            return;
        }

    }

    @Override
    public void characters(char[] chars, int start, int length)
            throws SAXException {
        // SAX may deliver one element's text in several calls, which is why label and ID are
        // appended rather than assigned.
        String content = new String(chars, start, length);
        if (inLabelTag) {
            currentLabel += content;
            return;
        }
        if (inNbRecords) {
            // The count and the next position are parsed as integers, so non-numeric text throws
            // NumberFormatException out of the parse.
            nbRecords = Integer.parseInt(content);
            return;
        }
        if (inNextRecord) {
            nextRecord = Integer.parseInt(content);
            return;
        }
        if (inIDTag) {
            currentID += content;
            return;
        }
    }

    @Override
    public void endDocument() {
    }

    @Override
    public void startDocument() {
        // Each parse starts from an empty builder and cleared flags, so the same handler can serve
        // every page query.
        clear();
    }

    /**
     * Replaces the five predefined XML entities, e.g. "A&B<C" becomes "A&amp;B&lt;C".
     */
    private static String escapeXml(String s) {
        // Apostrophes are escaped too, since the entry attributes are quoted with single quotes.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    private void clear() {
        inLabelTag = false;
        inIDTag = false;
        labelDone = false;
        idDone = false;
        urlDone=false;
        inNbRecords = false;
        inNextRecord = false;
        getXmlTocBuilder().setLength(0);
        currentLabel = "";
        currentID = "";
    }
}
