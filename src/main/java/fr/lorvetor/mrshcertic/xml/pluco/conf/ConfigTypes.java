package fr.lorvetor.mrshcertic.xml.pluco.conf;

import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.viaf.ViafIndex;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.AbstractTocableXMLDocument;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Class allowing to declare a specific type for the configuration.
 * 
 */
public class ConfigTypes {

	/**
	 * Maps a property name to its value class. Names not listed here are treated as String.
	 */
	private static Map<String, Class> types = new HashMap<String, Class>();

	static {
		// Boolean
		types.put(ConfigConstants.AUTO_INCREMENT, Boolean.class);
		// Resource Type
		types.put(ConfigConstants.RESOURCE_TYPE,
				TocableResourceFactory.TocableResourceType.class);
		// Fragment Type
		types.put(ConfigConstants.NEW_FRAGMENT_TYPE,
				AbstractTocableXMLDocument.FragmentType.class);
		// Viaf Type
		types.put(ConfigConstants.VIAF_TYPE, ViafIndex.ViafIndexType.class);
	}

	/**
	 * Get the type of the property given as parameter.
	 * 
	 * @param propName
	 *            the name of the property to test.
	 * @return a Class object reporting the type of the property.
	 */
	public static Class getType(String propName) {

		// Default for property types is String
		if (types.get(propName) != null) {
			// Raw Class is returned so enum types can be handed to callers unchanged.
			return types.get(propName);
		} else {
			// Default for every unlisted name, including per-mode keys such as "modeX.tag".
			return String.class;
		}

	}

}
