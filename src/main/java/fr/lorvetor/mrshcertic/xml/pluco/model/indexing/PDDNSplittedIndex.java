/*
 * Base for the PDDN indexes split over several BaseX documents. It is a content index, not an
 * authority, and has a null alias. Its update service is built for split storage, and the
 * configuration keys it fixes are hidden from editing. The subclasses set the query file,
 * template, resource type and indexing mode.
 */
package fr.lorvetor.mrshcertic.xml.pluco.model.indexing;

import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;
import fr.lorvetor.mrshcertic.xml.pluco.conf.LinkedProperties;
import fr.lorvetor.mrshcertic.xml.pluco.exception.BadConfigurationException;
import fr.lorvetor.mrshcertic.xml.pluco.model.BaseXTEIUpdateService;
import fr.lorvetor.mrshcertic.xml.pluco.model.SplittedRemoteXMLDocument;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceFactory;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceProperties;
import fr.lorvetor.mrshcertic.xml.utils.I18n;

import java.io.IOException;

public class PDDNSplittedIndex extends SplittedRemoteXMLDocument implements Index {

	private static Logger logger = LoggerManager.getLogger();
	private IndexingMode indexingMode;

	public PDDNSplittedIndex() {
		super();
	}

	public PDDNSplittedIndex(TocableResourceProperties properties)
			throws BadConfigurationException, IOException {
		super(properties);
		// With no indexingMode key the empty id is looked up; each subclass shown then sets its
		// own mode after this call.
		setIndexingMode(IndexingMode.INDEXING_MODES.get(properties
				.getProperty("indexingMode", "")));
	}

	@Override
	protected void initUpdateService(TocableResourceProperties properties) {
		// Passes true where the single-document occupations index passes false, and shares this
		// index's connection parameters.
		updateService = new BaseXTEIUpdateService<PDDNSplittedIndex>(true);
		updateService.setConnectionParameters(connectionParameters);
	}

	@Override
	public boolean isAuthority() {
		return false;
	}

	@Override
	public String infos() {
		// Example: with 120 entries this reads as the base text, then " - 120 ", then the
		// localized bigData.entries label.
		return super.toString() + " - " + this.getEntriesCount() 
		+ " " + I18n.getString("bigData.entries");
	}

	
	@Override
	public LinkedProperties getRequiredProperties() {
		// Keys removed below are left out of the set returned for editing.
		LinkedProperties props = super.getRequiredProperties();
		props.remove("dbType"); // pas modifiable car forcément en BaseX
		// Subclasses put their own resourceType over this one.
		props.put("resourceType",
				TocableResourceFactory.TocableResourceType.REMOTE_XML_PDDN_INDEX.name());
		// Also hidden here, because a split index has no single document path.
		props.remove("documentPath");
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
		// A null alias makes IndexingMode prefix references with the entry's file only, or with
		// nothing.
		return null;
	}

}
