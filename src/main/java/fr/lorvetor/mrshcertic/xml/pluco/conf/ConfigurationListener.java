package fr.lorvetor.mrshcertic.xml.pluco.conf;

import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.IndexingMode;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResource;

import java.io.File;

/**
 * Callbacks fired when configuration resources or indexing modes change, or when a configuration
 * is loaded or applied. Indexing modes have no removal callback; addition and modification share
 * configurationIndexingModeChanged.
 */
public interface ConfigurationListener {

	/**
	 * Notify the listener to perform some actions when a resource is removed.
	 * 
	 * @param oldID
	 *            the old resource ID.
	 */
	void configurationResourceRemoved(String oldID);

	/**
	 * Notify the listener to perform some actions when an existing resource is
	 * changed.
	 * 
	 * @param resource
	 *            the new resource.
	 */
	void configurationResourceChanged(TocableResource resource);

	/**
	 * Notify the listener to perform some actions when a new resource is added.
	 * 
	 * @param resource
	 *            the new resource.
	 */
	void configurationResourceAdded(TocableResource resource);

	/**
	 * Notify the listener to perform some actions when an indexing mode is
	 * added or modified.
	 * 
	 * @param indexingMode
	 *            the indexing mode.
	 */
	void configurationIndexingModeChanged(IndexingMode indexingMode);

	/**
	 * Notify the listener to perform some actions when a configuration is
	 * loaded from a file.
	 * 
	 * @param file
	 *            the configuration file.
	 */
	void configurationLoaded(File file);

	/**
	 * Notify the listener to perform some actions when a configuration must be
	 * applied on the current session.
	 * 
	 */
	void applyCurrentConfiguration();

}
