/*
 * Occupations index kept in one BaseX TEI document. Its entries are read through an XQuery
 * table-of-contents query, and new occupation fragments are inserted by default under the listNym
 * of the body. Unlike the split PDDN indexes, its query names a single document path, and it hides
 * most configuration keys because they are fixed for this index.
 */
package fr.lorvetor.mrshcertic.xml.pluco.model.indexing;

import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;
import fr.lorvetor.mrshcertic.xml.pluco.conf.LinkedProperties;
import fr.lorvetor.mrshcertic.xml.pluco.exception.BadConfigurationException;
import fr.lorvetor.mrshcertic.xml.pluco.model.BaseXTEIUpdateService;
import fr.lorvetor.mrshcertic.xml.pluco.model.RemoteXMLDocument;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceFactory;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceProperties;

import java.io.IOException;

public class PDDNOccupationsIndex extends RemoteXMLDocument implements Index {

	private static Logger logger = LoggerManager.getLogger();
	private IndexingMode indexingMode;

	public PDDNOccupationsIndex() {
		super();
	}

	public PDDNOccupationsIndex(TocableResourceProperties properties)
			throws BadConfigurationException, IOException {
		super(properties);
		// The mode id defaults to modeTEIOccupation; an id missing from INDEXING_MODES leaves the
		// mode null.
		setIndexingMode(IndexingMode.INDEXING_MODES.get(properties
				.getProperty("indexingMode", "modeTEIOccupation")));
	}

	@Override
	protected void initUpdateService(TocableResourceProperties properties) {
		// The update service gets the flag false, where PDDNSplittedIndex passes true, and it
		// shares this document's connection parameters.
		updateService = new BaseXTEIUpdateService<PDDNOccupationsIndex>(false);
		updateService.setConnectionParameters(connectionParameters);
	}

	@Override
	public String getTocQuery() {
		// The query is rebuilt on each call, so it always uses the current database name and
		// document path.
		return this.buildTOCQuery();
	}

	@Override
	public String buildTOCQuery() {
		String query = super.buildTOCQuery();
		// The call is appended after the query file's text, which must declare
		// local:listOccupations. For database db and path occ.xml it reads
		// local:listOccupations('db/occ.xml').
		String queryCall = "local:listOccupations('" + getConnectionParameters().getDbName()
				+ "/" + getConnectionParameters().getDocument().getDocumentPath() + "')";
		return query + "\n" + queryCall;
	}

	@Override
	public String getDefaultInsertNodePath() {
		// The *: steps match body and listNym in any namespace.
		return "//*:body/*:listNym";
	}

	@Override
	public String getDefaultTOCQueryFile() {
		return "/resources/index_xqueries/occupations.xq";
	}

	@Override
	public String getDefaultNewXMLFragment() {
		return "/resources/index_templates/new_occupation.xml";
	}

	@Override
	public boolean isAuthority() {
		// As a content index, IndexingMode references its entries by the entry's file plus # and
		// the id, or by the bare id.
		return false;
	}

	@Override
	public boolean isOrdered() {
		return false;
	}

	@Override
	public LinkedProperties getRequiredProperties() {
		LinkedProperties props = super.getRequiredProperties();
		props.remove("dbType"); // pas modifiable car forcément en BaseX
		props.remove("newFragment.type"); // pas modifiable
		props.remove("newFragment.xml"); // pas modifiable
		props.remove("newFragment.idPrefix"); // pas modifiable
		props.remove("listTag"); // pas modifiable
		props.remove("entriesTag"); // pas modifiable
		props.remove("entriesLabelTag"); // pas modifiable
		props.remove("tagsToIgnore"); // pas modifiable
		props.remove("indexingMode"); // pas modifiable
		props.remove("onInsert"); // pas modifiable
		props.remove("autoIncrement"); // pas modifiable
		props.put("resourceType",
				TocableResourceFactory.TocableResourceType.REMOTE_XML_PDDN_OCCUPATIONS_INDEX.name());
		return props;
	}

	@Override
	public IndexingMode getIndexingMode() {
		return indexingMode;
	}

	@Override
	public void setIndexingMode(IndexingMode indexingMode) {
		this.indexingMode = indexingMode;
	}

	@Override
	public String getAlias() {
		return null;
	}

}
