/*
 * Works index split over several BaseX documents, adding its own query file, new-work template and
 * resource type to PDDNSplittedIndex.
 */
package fr.lorvetor.mrshcertic.xml.pluco.model.indexing;

import fr.lorvetor.mrshcertic.xml.pluco.conf.LinkedProperties;
import fr.lorvetor.mrshcertic.xml.pluco.exception.BadConfigurationException;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceFactory;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceProperties;

import java.io.IOException;

public class PDDNWorksIndex extends PDDNSplittedIndex {

	public PDDNWorksIndex() {
		super();
	}

	public PDDNWorksIndex(TocableResourceProperties properties)
			throws BadConfigurationException, IOException {
		super(properties);
		// Replaces the mode set by the parent constructor; the id defaults to modeTEIWork, and an
		// id that is not registered leaves the mode null.
		setIndexingMode(IndexingMode.INDEXING_MODES.get(properties
				.getProperty("indexingMode", "modeTEIWork")));
	}

	@Override
	public String getTocQuery() {
		return this.buildTOCQuery();

	}

	@Override
	public String buildTOCQuery() {
		String query = super.buildTOCQuery();
		// Only the database name is passed, since a split index has no single document; for
		// database db it reads local:listWorks('db').
		String queryCall = "local:listWorks('" + getConnectionParameters().getDbName() + "')";
		return query + "\n" + queryCall;
	}

	@Override
	public String getDefaultTOCQueryFile() {
		return "/resources/index_xqueries/works.xq";
	}

	@Override
	public String getDefaultNewXMLFragment() {
		return "/resources/index_templates/new_work.xml";
	}

	@Override
	public LinkedProperties getRequiredProperties() {
		LinkedProperties props = super.getRequiredProperties();
		props.put("resourceType",
				TocableResourceFactory.TocableResourceType.REMOTE_XML_PDDN_WORKS_INDEX.name());
		return props;
	}

}
