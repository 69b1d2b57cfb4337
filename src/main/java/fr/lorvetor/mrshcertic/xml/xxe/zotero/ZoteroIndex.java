/*
 * Backs an index resource with live Zotero searches. The constructor registers a shared "zotero"
 * indexing mode in the static IndexingMode.INDEXING_MODES map when none exists yet. It then reads
 * the resource id, alias, user, group and collection ids and label from the resource properties.
 * Filtered TOC requests pass those ids and the filter to the ZoteroSearch singleton and parse the
 * returned XML into an entries model, while the unfiltered TOC is null.
 */
package fr.lorvetor.mrshcertic.xml.xxe.zotero;

import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;
import fr.lorvetor.mrshcertic.xml.pluco.conf.LinkedProperties;
import fr.lorvetor.mrshcertic.xml.pluco.exception.BadConfigurationException;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.Index;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.IndexingMode;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.EntriesModelAdapter;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceFactory;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceProperties;

import java.util.ArrayList;

public class ZoteroIndex implements Index {

	private IndexingMode im;

	/**
	 * False until setAvailable is called, since nothing in this class sets it otherwise.
	 */
	private boolean available;

	private final String zoteroId = "zotero";

	private static final String USER_ID_PROPERTY = "userId";

	private static final String COLLECTION_ID_PROPERTY = "collectionId";

	private static final String GROUP_ID_PROPERTY = "groupId";

	private String userID;
	
	private String collectionID;
	
	private String groupID;

	private String label;

	private String alias;

	private String id;

	private static Logger logger = LoggerManager.getLogger();

	public ZoteroIndex(TocableResourceProperties rp) throws BadConfigurationException {

		// on rajoute un IndexingMode s'il n'existe pas déjà
		if (IndexingMode.INDEXING_MODES.get(zoteroId) == null) {
			// Created only when the map has no "zotero" entry, so every later ZoteroIndex shares
			// this same mode object, which the constructor's last step installs.
			IndexingMode im = new IndexingMode(zoteroId, "tei", "ref", "bibl", "target", new ArrayList<>());
			IndexingMode.INDEXING_MODES.put(zoteroId, im);
		}
		id = rp.getResourceId();
		alias = rp.getProperty("alias", null);

		// All three ids default to null; ZoteroSearch uses userId whenever it is set, falls back
		// to groupId otherwise, and treats the collection as optional.
		userID = rp.getProperty(USER_ID_PROPERTY, null);
	
		groupID = rp.getProperty(GROUP_ID_PROPERTY, null);
		
		collectionID = rp.getProperty(COLLECTION_ID_PROPERTY, null);

		// Without a label property, the label, and thus toString, is "zotero".
		label = rp.getProperty("label", zoteroId);

		setIndexingMode(IndexingMode.INDEXING_MODES.get(zoteroId));
	}

	/**
	 * A ZoteroSearchException from the HTTP call propagates to the caller unchanged.
	 */
	@Override
	public EntriesModelAdapter getTOC(String filter) throws Exception {
		// interrogation Zotero
		String res = ZoteroSearch.getInstance().search(userID, groupID, collectionID, filter);
		return EntriesModelAdapter.buildEntriesModelFromXML(res, true);
	}

	@Override
	public void setLabel(String newLabel) {
		label = newLabel;
	}

	@Override
	public String toString() {
		return label;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public String infos() {
		return "zotero info";
	}

	@Override
	public LinkedProperties getRequiredProperties() {
		// resourceType is the runtime class name; the two id keys are listed with null values.
		LinkedProperties props = new LinkedProperties();
		props.put("resourceType", getClass().getName());
		props.put(USER_ID_PROPERTY, null);
		props.put(COLLECTION_ID_PROPERTY, null);
		return props;
	}

	@Override
	public boolean isAuthority() {
		return false;
	}

	@Override
	public void setIndexingMode(IndexingMode im) {
		this.im = im;
	}

	@Override
	public IndexingMode getIndexingMode() {
		return im;
	}

	@Override
	public EntriesModelAdapter getTOC() throws Exception {
		return null;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public boolean isAvailable() {
		return available;
	}

	@Override
	public boolean isReadable() {
		return true;
	}

	@Override
	public void setAvailable(boolean b) {
		available = b;

	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public boolean isOrdered() {
		return false;
	}
}
