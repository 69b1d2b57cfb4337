/*
 * Places index split over several BaseX documents, adding its own query file, new-place template
 * and resource type to PDDNSplittedIndex.
 */
package fr.lorvetor.mrshcertic.xml.pluco.model.indexing;

import fr.lorvetor.mrshcertic.xml.pluco.conf.LinkedProperties;
import fr.lorvetor.mrshcertic.xml.pluco.exception.BadConfigurationException;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceFactory;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceProperties;

import java.io.IOException;

public class PDDNPlacesIndex extends PDDNSplittedIndex {

	public PDDNPlacesIndex() {
		super();
	}

	public PDDNPlacesIndex(TocableResourceProperties properties)
			throws BadConfigurationException, IOException {
		super(properties);
		// Replaces the mode set by the parent constructor; the id defaults to modeTEIPlace, and an
		// id that is not registered leaves the mode null.
		setIndexingMode(IndexingMode.INDEXING_MODES.get(properties
				.getProperty("indexingMode", "modeTEIPlace")));
	}

	@Override
	public String getTocQuery() {
		return this.buildTOCQuery();

	}

	@Override
	public String buildTOCQuery() {
		String query = super.buildTOCQuery();
		// Only the database name is passed, since a split index has no single document; for
		// database db it reads local:listPlaces('db').
		String queryCall = "local:listPlaces('" + getConnectionParameters().getDbName() + "')";
		return query + "\n" + queryCall;
	}

	@Override
	public String getDefaultTOCQueryFile() {
		return "/resources/index_xqueries/places.xq";
	}

	@Override
	public String getDefaultNewXMLFragment() {
		return "/resources/index_templates/new_place.xml";
	}

	@Override
	public LinkedProperties getRequiredProperties() {
		LinkedProperties props = super.getRequiredProperties();
		props.put("resourceType",
				TocableResourceFactory.TocableResourceType.REMOTE_XML_PDDN_PLACES_INDEX.name());
		return props;
	}

}
