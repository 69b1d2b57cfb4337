/*
 * Persons index split over several BaseX documents. It builds its table-of-contents query from
 * persons.xq with a call on the whole database. Being of this class is what makes IndexingMode add
 * a nymRef when an entry's real id differs from its referent id.
 */
package fr.lorvetor.mrshcertic.xml.pluco.model.indexing;

import fr.lorvetor.mrshcertic.xml.pluco.conf.LinkedProperties;
import fr.lorvetor.mrshcertic.xml.pluco.exception.BadConfigurationException;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceFactory;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceProperties;

import java.io.IOException;

public class PDDNPersonsIndex extends PDDNSplittedIndex {

	public PDDNPersonsIndex() {
		super();
	}

	public PDDNPersonsIndex(TocableResourceProperties properties) throws BadConfigurationException, IOException {
		super(properties);
		// Runs after the parent constructor has set a mode from an empty default id, and replaces
		// it with the mode whose id defaults to modeTEIPerson.
		setIndexingMode(IndexingMode.INDEXING_MODES.get(properties.getProperty("indexingMode", "modeTEIPerson")));
	}

	@Override
	public String getTocQuery() {
		return this.buildTOCQuery();
	}

	@Override
	public String buildTOCQuery() {
		String query = super.buildTOCQuery();
		// Only the database name is passed; for database db it reads local:listPersons('db').
		String queryCall = "local:listPersons('" + getConnectionParameters().getDbName() + "')";
		return query + "\n" + queryCall;
	}


	@Override
	public String getDefaultTOCQueryFile() {
		return "/resources/index_xqueries/persons.xq";
	}

	@Override
	public String getDefaultNewXMLFragment() {
		return "/resources/index_templates/new_person.xml";
	}

	@Override
	public LinkedProperties getRequiredProperties() {
		LinkedProperties props = super.getRequiredProperties();
		props.put("resourceType",
				TocableResourceFactory.TocableResourceType.REMOTE_XML_PDDN_PERSONS_INDEX.name());
		return props;
	}

}
