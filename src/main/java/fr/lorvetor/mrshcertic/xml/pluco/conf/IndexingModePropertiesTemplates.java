/*
 * Builds the property sets that describe indexing modes and turns them into IndexingMode objects.
 * Each set is a LinkedProperties whose keys join a mode id, a dot and a ConfigConstants suffix,
 * e.g. "modeTEIPlace.tag" = "place". At class initialisation the IMTemplate enum creates one set
 * per predefined mode through the static getters; the place, work and occupation sets overwrite
 * keys of the person set. getNewTemplate and loadNewTemplate produce sets for user-defined modes,
 * and buildIndexingModeFromTemplate turns an enum template into an IndexingMode.
 */
package fr.lorvetor.mrshcertic.xml.pluco.conf;

import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.IndexingAttrProperties;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.IndexingMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IndexingModePropertiesTemplates {

	/**
	 * Each constant keeps its id and property set. toString returns the label, so the constants
	 * display their readable name, and getIDFromName reverses that mapping.
	 */
	public enum IMTemplate {
		NONE("none",
				IndexingModePropertiesTemplates
						.getNoneTemplate(
								"none",
								ConfigConstants.NONE)),
		TEI_PERSON("modeTEIPerson",
				IndexingModePropertiesTemplates
						.getTEIPersonTemplate(
								"modeTEIPerson",
								"TEI Personnes")),
		TEI_PLACE("modeTEIPlace",
				IndexingModePropertiesTemplates
						.getTEIPlaceTemplate(
								"modeTEIPlace",
								"TEI Lieux")),
		TEI_WORK("modeTEIWork",
				IndexingModePropertiesTemplates
						.getTEIWorkTemplate(
								"modeTEIWork",
								"TEI Oeuvres")),
		TEI_OCCUPATION("modeTEIOccupation",
				IndexingModePropertiesTemplates
						.getTEIOccupationTemplate(
								"modeTEIOccupation",
								"TEI Occupations"));

		LinkedProperties template;
		String name;
		String id;

		/**
		 * The name comes from "<id>.label", so the id passed here must match the id given to the
		 * template getter.
		 */
		IMTemplate(String id, LinkedProperties template) {
			this.id = id;
			this.template = template;
			this.name = template.get(
					id + "." + ConfigConstants.LABEL)
					.toString();
		}

		@Override
		public String toString() {
			return name;
		}

		public String getID() {
			return id;
		}
	}

	/**
	 * Returns the id of the first template whose label equals the name, e.g. "TEI Lieux" gives
	 * "modeTEIPlace". A name that matches no label is returned unchanged, so an id passed in comes
	 * back as itself, and null comes back as null.
	 */
	public static String getIDFromName(String name) {
		for (IMTemplate t : IMTemplate.values()) {
			if (t.name.equals(name))
				return t.id;
		}
		return name;
	}

	/**
	 * isPredefined checks this array, not the enum, so a new IMTemplate constant must also be
	 * listed here.
	 */
	private static String[] predefinedIndexingModes = { "modeTEIPerson",
			"modeTEIPlace", "modeTEIWork", "modeTEIOccupation", "none" };

	private static Logger logger = LoggerManager.getLogger();

	/**
	 * Sets label, format "tei", wrapTag "name", tag "person" and refAttribute "ref". The set has
	 * no attributes key, so the built mode gets an empty attribute list.
	 */
	static LinkedProperties getTEIPersonTemplate(String id, String prettyName) {

		LinkedProperties template = new LinkedProperties();
		template.put(id + "." + ConfigConstants.LABEL, prettyName);
		template.put(id + "." + ConfigConstants.FORMAT,
				ConfigConstants.TEI_FORMAT);
		template.put(id + "." + ConfigConstants.WRAP_TAG, "name");
		template.put(id + "." + ConfigConstants.TAG, "person");
		template.put(id + "." + ConfigConstants.REF_ATTRIBUTE, "ref");		

		return template;

	}

	static LinkedProperties getTEIPlaceTemplate(String id, String prettyName) {

		// The format, wrapTag "name" and ref attribute are kept from the person set. The attribute
		// list "type" is added, with the value "lieu" stored under "<id>.attributes.type".
		LinkedProperties template = getTEIPersonTemplate(id, prettyName);
		// Specialisation of previous template
		template.put(id + "." + ConfigConstants.TAG, "place");
		template.put(id + "." + ConfigConstants.ATTRIBUTES, "type");
		template.put(
				id + "." + ConfigConstants.ATTRIBUTES + ".type",
				"lieu");

		return template;

	}

	static LinkedProperties getTEIWorkTemplate(String id, String prettyName) {

		// Overwrites both tag and wrapTag, giving bibl wrapped in title.
		LinkedProperties template = getTEIPersonTemplate(id, prettyName);
		// Specialisation of previous template
		template.put(id + "." + ConfigConstants.TAG, "bibl");
		template.put(id + "." + ConfigConstants.WRAP_TAG, "title");

		return template;

	}
	
	static LinkedProperties getTEIOccupationTemplate(String id, String prettyName) {

		LinkedProperties template = getTEIPersonTemplate(id, prettyName);
		// Specialisation of previous template
		template.put(id + "." + ConfigConstants.TAG, "nym");
		template.put(id + "." + ConfigConstants.WRAP_TAG, "roleName");

		return template;

	}

	/**
	 * Only the label is set, so buildIndexingModeFromTemplate gets null for format, wrapTag and
	 * tag, and "" for refAttribute.
	 */
	static LinkedProperties getNoneTemplate(String id, String prettyName) {

		LinkedProperties template = new LinkedProperties();
		template.put(id + "." + ConfigConstants.LABEL, prettyName);
		// No more property for none indexing

		return template;

	}

	/**
	 * Blank set for a user-created mode. The label defaults to the id, and the alias and
	 * attributes keys are absent.
	 */
	public static LinkedProperties getNewTemplate(String id) {

		LinkedProperties template = new LinkedProperties();
		template.put(id + "." + ConfigConstants.LABEL, id);
		template.put(id + "." + ConfigConstants.FORMAT, "");
		template.put(id + "." + ConfigConstants.WRAP_TAG, "");
		template.put(id + "." + ConfigConstants.TAG, "");
		template.put(id + "." + ConfigConstants.REF_ATTRIBUTE, "");

		return template;

	}

	/**
	 * Copies only the known keys for this id from props, using the id as the default label and ""
	 * for every other missing key. Keys for other ids are ignored.
	 */
	public static LinkedProperties loadNewTemplate(String id,
			LinkedProperties props) {

		LinkedProperties template = new LinkedProperties();
		template.put(id + "." + ConfigConstants.LABEL,	props.getProperty(id + "." + ConfigConstants.LABEL, id));
		template.put(id + "." + ConfigConstants.FORMAT, props.getProperty(id + "." + ConfigConstants.FORMAT, ""));
		template.put(id + "." + ConfigConstants.WRAP_TAG, props.getProperty(id + "." + ConfigConstants.WRAP_TAG, ""));
		template.put(id + "." + ConfigConstants.TAG, props.getProperty(id + "." + ConfigConstants.TAG, ""));
		template.put(id + "." + ConfigConstants.REF_ATTRIBUTE, props.getProperty(id + "." + ConfigConstants.REF_ATTRIBUTE, ""));
		template.put(id + "." + ConfigConstants.ALIAS, props.getProperty(id + "." + ConfigConstants.ALIAS, ""));
		template.put(id + "." + ConfigConstants.ATTRIBUTES, props.getProperty(id + "." + ConfigConstants.ATTRIBUTES, ""));
		
		if(!template.getProperty(id + "." + ConfigConstants.ATTRIBUTES).trim().equals("")){
			// Names are trimmed, so "a, b" reads the sub-key "attributes.b".
			for(String attribute : template.getProperty(id + "." + ConfigConstants.ATTRIBUTES).trim().split("\\s*,\\s*")){
				template.put(id + "." + ConfigConstants.ATTRIBUTES + "." + attribute, 
						props.getProperty(id + "." + ConfigConstants.ATTRIBUTES + "." + attribute, ""));
			}
		}

		return template;

	}

	/**
	 * Test if a given indexing mode is natively present in the configmsh.
	 * 
	 * @param id
	 *            the identifier of the indexing mode.
	 * @return true if the indexing mode is predefined in configmsh.
	 */
	public static boolean isPredefined(String id) {

		return Arrays.asList(predefinedIndexingModes).contains(id);

	}

	/**
	 * Builds an indexing mode object using data gathered from a predefined
	 * template.
	 * 
	 * @param template
	 *            the template of the indexing mode.
	 * @return an IndexingMode object built from the gathered information.
	 */
	public static IndexingMode buildIndexingModeFromTemplate(
			IMTemplate template) {

		LinkedProperties properties = template.template;
		String mode = template.id;
		String xmlFormat = properties.getProperty(mode + "."
				+ ConfigConstants.FORMAT);
		String wrapTag = properties.getProperty(mode + "."
				+ ConfigConstants.WRAP_TAG);
		String tag = properties.getProperty(mode + "." + ConfigConstants.TAG);
		// Only refAttribute has a default. Format, wrapTag and tag are null when their key is
		// missing.
		String refAttr = properties.getProperty(mode + "."
				+ ConfigConstants.REF_ATTRIBUTE, "");

		// Gather attributes in a List
		List<IndexingAttrProperties> attrList = new ArrayList<IndexingAttrProperties>();
		String attrNames = properties.getProperty(mode + "."
				+ ConfigConstants.ATTRIBUTES, "");
		if(!attrNames.trim().equals("")){
			// Splits on bare commas and uses each name exactly as written. For the place template,
			// "type" gives one IndexingAttrProperties("type", "lieu").
			String[] attrNamesTab = attrNames.split(",");
			for (String attrName : attrNamesTab) {
				IndexingAttrProperties iap = new IndexingAttrProperties(
						attrName, properties.getProperty(mode + "."
								+ ConfigConstants.ATTRIBUTES + "." + attrName, ""));
				attrList.add(iap);
			}
		}
		// Only the id is trimmed; the other strings are passed as they are stored.
		return new IndexingMode(mode.trim(), xmlFormat, wrapTag, tag, refAttr,
				attrList);

	}
}
