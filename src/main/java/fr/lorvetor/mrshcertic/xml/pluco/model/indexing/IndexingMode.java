/*
 * Describes how a selected text is tagged when it is indexed: one named mode holds the XML format,
 * wrapping tag, tag, reference attribute and extra attributes, all read from properties keyed by
 * the mode id. Index classes look their mode up by id in INDEXING_MODES.
 * getIndexingPropertiesForEntry then turns a chosen entry into a tag name and an attribute list,
 * choosing the reference value by the kind of index and the indexing context.
 */
package fr.lorvetor.mrshcertic.xml.pluco.model.indexing;

import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.EntryNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class IndexingMode {

	public enum IndexingType {
		SOURCE_NEW_ENTRY, // source : transcrire, nouvelle entrée : personne
		SYNCHRO_RESOURCE_WITH_AUTHORITY // synchro : refs resource, source : indexe de personnes
	}

	/**
	 * Shared registry keyed by mode id; an id with no entry leaves an index constructor holding a
	 * null mode.
	 */
	public static Map<String, IndexingMode> INDEXING_MODES = new HashMap<String, IndexingMode>();
	public static String INDEXING_ATTRIBUTE;
	public static String INDEXING_ATTRIBUTE_NYM;

	private String xmlFormat;
	private String tag;
	private String wrapTag;
	private String refAttribute;
	private String nymRefAttribute;
	private List<IndexingAttrProperties> indexingProperties;
	private String name; // identifiant du mode d'indexation
	private static Logger logger = LoggerManager.getLogger();

	public IndexingMode(String name, String xmlFormat, String wrapTag, String tag, String refAttr,
			List<IndexingAttrProperties> attrProperties) {
		super();
		this.name = name;
		this.xmlFormat = xmlFormat;
		this.wrapTag = wrapTag;
		indexingProperties = attrProperties;
		this.tag = tag;
		this.refAttribute = refAttr;
	}

	public List<IndexingAttrProperties> getIndexingProperties() {
		return indexingProperties;
	}

	public void setIndexingProperties(List<IndexingAttrProperties> indexingProperties) {
		this.indexingProperties = indexingProperties;
	}

	public String getWrapTag() {
		return wrapTag;
	}

	public void setWrapTag(String wrapTag) {
		this.wrapTag = wrapTag;
	}

	public String getXmlFormat() {
		return xmlFormat;
	}

	public void setXmlFormat(String xmlFormat) {
		this.xmlFormat = xmlFormat;
	}

	public String getTag() {
		return this.tag;
	}

	@Override
	public String toString() {
		return name;
	}

	public static Map<String, IndexingMode> buildIndexingModesFromProperties(Properties properties) {
		Map<String, IndexingMode> imodes = new HashMap<>();

		// A missing indexingModes key still gives one mode, built with an empty id; a repeated id
		// keeps only the last mode built for it.
		String[] modes = properties.getProperty("indexingModes", "").split(",");

		for (String mode : modes) {
			imodes.put(mode.trim(), buildIndexingModeFromProperties(mode.trim(), properties));
		}

		return imodes;
	}

	/**
	 * For id m this reads m.format, m.wrapTag and m.tag, which are null when absent, and
	 * m.refAttribute, which is empty when absent. Each name listed in m.attributes takes its value
	 * from m.attributes.<name>, or empty when that key is absent, and a blank m.attributes gives
	 * an empty list.
	 */
	public static IndexingMode buildIndexingModeFromProperties(String id, Properties properties) {

		String xmlFormat = properties.getProperty(id + "." + "format");
		String wrapTag = properties.getProperty(id + "." + "wrapTag");
		String tag = properties.getProperty(id + "." + "tag");
		String refAttr = properties.getProperty(id + "." + "refAttribute", "");
		List<IndexingAttrProperties> attrList = new ArrayList<>();
		String attrNames = properties.getProperty(id + "." + "attributes", "");
		if (!attrNames.trim().equals("")) { // s'il y a des attributs :
			// Attribute names are trimmed, so "type, role" gives "type" and "role".
			String[] attrNamesTab = attrNames.trim().split("\\s*,\\s*");
			for (String attrName : attrNamesTab) {
				IndexingAttrProperties iap = new IndexingAttrProperties(attrName,
						properties.getProperty(id + "." + "attributes" + "." + attrName, ""));
				attrList.add(iap);
			}
		}
		return new IndexingMode(id, xmlFormat, wrapTag, tag, refAttr, attrList);
	}

	public String getRefAttribute() {
		return refAttribute;
	}

	public String getNymRefAttribute() {
		// Falls back to nymRef while the field is null.
		return nymRefAttribute == null ? "nymRef" : nymRefAttribute;
	}

	/**
	 * In the other context the result holds only a corresp attribute with the entry's url, without
	 * the configured attributes. In both cases the wrapping tag, not tag, names the element.
	 */
	public IndexingProperties getIndexingPropertiesForEntry(Index index, EntryNode entry, IndexingType contextType) {

		List<IndexingAttrProperties> attrProperties = new ArrayList<>();
		if (contextType == IndexingType.SOURCE_NEW_ENTRY) {
			// The configured attributes are copied into a new list, so adding the reference
			// attributes below leaves the mode's own list unchanged.
			attrProperties.addAll(indexingProperties);
			String refAttrVal = null;
			String nymRefAttrVal = null;
			String fileOrNothingAttrVal = null;

			if (index.isAuthority()) { // indexe d'autorité
				refAttrVal = entry.getAttributeValue("url");
			} else { // indexe de contenu
				String pfix = entry.getAttributeValue("file");
				// The prefix is the entry's file plus #, else the index alias, else nothing; the
				// PDDN indexes here return a null alias, so an entry without a file gets the bare
				// id.
				fileOrNothingAttrVal = pfix != null && !pfix.equals("") ? entry.getAttributeValue("file") + "#"
						: index.getAlias() == null ? "" : index.getAlias();
				if (index instanceof PDDNPersonsIndex) { // indexe de personnes PDDN réparti dans plusieurs indexes
					String referentID = entry.getReferentID();
					String realID = entry.getRealID();
					// Example: file persons.xml, referent p12 and real p30 give ref
					// persons.xml#p12 and nymRef persons.xml#p30; when both ids are p30, only ref
					// persons.xml#p30 is set.
					if (referentID.equals(realID)) {
						refAttrVal = fileOrNothingAttrVal + realID;
					} else if (realID != null) {
						refAttrVal = fileOrNothingAttrVal + referentID;
						nymRefAttrVal = fileOrNothingAttrVal + realID;
					}
				} else {
					refAttrVal = fileOrNothingAttrVal + entry.getID();
				}
			}

			// An authority entry without a url attribute gets no reference attribute.
			if (refAttrVal != null) {
				attrProperties.add(new IndexingAttrProperties(getRefAttribute(), refAttrVal));
			}
			if (nymRefAttrVal != null) {
				attrProperties.add(new IndexingAttrProperties(getNymRefAttribute(), nymRefAttrVal));
			}

		} else { // synchro d'une ressource avec une autorité
			attrProperties.add(new IndexingAttrProperties("corresp", entry.getAttributeValue("url")));
		}
		return new IndexingProperties(getWrapTag(), attrProperties);
	}

	public String getName() {
		return name;
	}

}
