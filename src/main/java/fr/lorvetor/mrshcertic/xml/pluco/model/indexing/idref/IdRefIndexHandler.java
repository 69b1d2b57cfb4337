/*
 * SAX handler that writes one entry element per Solr doc into the shared TOC builder. Each entry
 * takes its id and url attributes from the ppn_z field and its text from the label field named at
 * construction. startElement sets a flag when an element's name attribute matches either field,
 * and characters appends text to the flagged value. endElement clears the flags and, at the end of
 * each doc, emits the entry and resets both values.
 */
package fr.lorvetor.mrshcertic.xml.pluco.model.indexing.idref;

import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.AbstractIndexHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class IdRefIndexHandler extends AbstractIndexHandler {

	private String elementTag = "doc";

	private boolean inLabelTag;
	private boolean inIDTag;

	private String currentLabel;
	private String currentID;

	private String labelAttrName = "name";
	private String labelAttrValue = "persname_t";
	private String idAttrValue = "ppn_z";

	/**
	 * labelField is the Solr field of the record type searched, e.g. "persname_t".
	 */
	public IdRefIndexHandler(String labelField) {
		labelAttrValue = labelField;
		currentID="";
		currentLabel="";
	}
	
	@Override
	public void startElement(String nameSpaceURI, String localName, String qName, Attributes attributes) throws SAXException {
		if (qName.equals(elementTag)) {
			// Clearing both flags at each doc stops a flag left open by the previous doc from
			// capturing this doc's text.
			inLabelTag = inIDTag = false;
			getXmlTocBuilder().append("<entry");
		}

		if (qName.equals("str") && inLabelTag) {
			// For a multi-valued label field, one that holds nested str values, this drops the
			// whitespace gathered between the field's start and its first str.
			currentLabel ="";
		}
			if (attributes.getValue(labelAttrName) != null
					&& attributes.getValue(labelAttrName).equals(labelAttrValue)) {
				inLabelTag = true;
				return;
			}

			if (attributes.getValue(labelAttrName) != null
					&& attributes.getValue(labelAttrName).equals(idAttrValue)) {
				inIDTag = true;
				return;
			}


	}
	
	@Override
	public void endElement(String nameSpaceURI, String localName, String qName) throws SAXException {
		
		if (qName.equals(elementTag)) {
			String idAttr = currentID == null ? " id='none'":" id='" + currentID + "'";
			getXmlTocBuilder().append(idAttr);
			String urlAttr = " url=";
			// The notice URL is the IdRef base URL followed by the collected id.
			urlAttr += currentID == null ? "'none'":"'" + IdRefIndex.IDREF_NOTICE_BASE_URL + currentID + "'";
			getXmlTocBuilder().append(urlAttr);
			getXmlTocBuilder().append(">");
			// Runs of whitespace collapse to one space, and & and < are escaped so the label stays
			// well-formed text; "Hugo,\n  Victor" becomes "Hugo, Victor".
			getXmlTocBuilder().append(currentLabel.replaceAll("\\s+", " ").replace("&", "&amp;").replace("<", "&lt;"));		
			getXmlTocBuilder().append("</entry>");
			currentID = currentLabel = "";
			return;
		}

		// Leaving label mode at the end of the first str means only the first value of a
		// multi-valued label field is kept.
		if (qName.equals("str") && inLabelTag) {
			inLabelTag =false;
			return;
		}
		
		if (qName.equals("str") && inIDTag) {
			inIDTag =false;
			return;
		}
		
        if (qName.equals("arr") && inLabelTag) {
			inLabelTag =false;			
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (inLabelTag) {
			currentLabel+= new String(ch, start, length);			
			return;
		}

		if (inIDTag) {
			currentID += new String(ch, start, length);			
		}
	}
}
