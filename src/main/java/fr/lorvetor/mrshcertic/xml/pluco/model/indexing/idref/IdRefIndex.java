/*
 * Searches the IdRef authority service for persons or places that match a filter and turns the
 * hits into table-of-contents entries. The properties constructor fixes the record type. getTOC
 * first runs an availability check against the service URL on a worker thread. It then builds a
 * Solr query from the accent-stripped filter and passes it, with an IdRefIndexHandler reading the
 * record type's field, to the inherited getTOCEntries. The record type is the only state this
 * class adds to the parent's.
 */
package fr.lorvetor.mrshcertic.xml.pluco.model.indexing.idref;

import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;
import fr.lorvetor.mrshcertic.xml.pluco.conf.IndexingModePropertiesTemplates;
import fr.lorvetor.mrshcertic.xml.pluco.conf.LinkedProperties;
import fr.lorvetor.mrshcertic.xml.pluco.model.ResourceAvailabilityChecker;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.AbstractAuthorityIndex;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.IndexingMode;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.EntriesModelAdapter;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceFactory;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceProperties;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.Normalizer;

public class IdRefIndex extends AbstractAuthorityIndex {

	public static final String IDREF_NOTICE_BASE_URL = "http://www.idref.fr/"; 
	public static final String IDREF_SERVICE_URL = "http://www.idref.fr/Sru/Solr";
	/**
	 * Sent as the rows parameter, which caps the number of docs asked for in each search.
	 */
	public static final int ID_REF_MAX_RECORDS = 50;
	
	public static final String TYPE_PROPERTY = "type";
	
	private static Logger logger = LoggerManager.getLogger();	
	
	public enum RecordType {
	
		/**
		 * Each constant pairs two values: the Solr field that is both searched and read as the
		 * label, and the value sent as recordtype_z. toString returns the field, not the constant
		 * name.
		 */
		PERSON("persname_t", "a"), PLACE("geogname_t", "c");
		
		private String recordName;
		private String idRefKey;
		
		private RecordType(String r, String k) {
			recordName = r;
			idRefKey = k;
		}
		
		@Override
		public String toString() {
			return recordName;			
		}
		
		public String getKey(){
			return idRefKey;
		}
	}
		
	private RecordType type;

	
	/**
	 * Passes null properties and leaves type unset; only the other constructor chooses a record
	 * type.
	 */
	public IdRefIndex() {
		super(null);
	}
	
	public IdRefIndex(TocableResourceProperties rp) {
		super(rp);
		// The type property is upper-cased, so "place" selects PLACE; a value matching no constant
		// makes valueOf throw IllegalArgumentException.
		type = RecordType.valueOf(rp.getProperty(TYPE_PROPERTY, "PERSON").toUpperCase());
		setIndexingMode(IndexingMode.INDEXING_MODES.get(rp.getProperty("indexingMode", "modeTEIPerson")));
	}

	@Override
	public String getAlias() {
		return null;
	}

	@Override
	public EntriesModelAdapter getTOC(String filter) throws Exception {
	    if (!availabilityChecked) {		
			try {							
				Thread t = ResourceAvailabilityChecker.checkAndUpdateResourceAvailability(this, new URL(IDREF_SERVICE_URL));
				// Waits at most ten seconds for the check thread, then runs the query whether or
				// not the check has finished.
				t.join(10000);
			} catch (MalformedURLException ex) {
				logger.error(ex);
				setAvailable(false);
				return null;
			}
		}	
		// Example: type PERSON and filter "Émile" append q=persname_t:Emile&recordtype_z=a&rows=50
		// to the service URL.
		URL urlQuery = new URL(IDREF_SERVICE_URL + "?q=" + type.recordName + ":" + URLEncoder.encode(removeAccent(filter), "UTF-8") +"&recordtype_z=" + type.idRefKey+"&rows=" + ID_REF_MAX_RECORDS);
	
		logger.info("IDREF Query = " + urlQuery.toString());
		return getTOCEntries(urlQuery, new IdRefIndexHandler(type.recordName), isOrdered());
	}

	@Override
	public String infos() {
		return toString();
	}
	
	@Override
	public String toString() {
		return "IDREF index (" + type.recordName + ")";
	}
		
	@Override
	public void setLabel(String newLabel) {	}		

	public static String removeAccent(String source) {
	    // NFD splits an accented letter into its base letter and combining marks, and the regex
	    // then drops marks in U+0300 to U+036F, so "é" becomes "e". A null source makes normalize
	    // throw.
	    return Normalizer.normalize(source, Normalizer.Form.NFD)
	        .replaceAll("[\u0300-\u036F]", "");
	}

	@Override
	public LinkedProperties getRequiredProperties() {
		LinkedProperties props = new LinkedProperties();
		// Default properties for a new IdRef resource: person records with the TEI person indexing
		// mode template.
		props.put("resourceType", TocableResourceFactory.TocableResourceType.IDREF.name());
		props.put("type", "PERSON");
		props.put("indexingMode", IndexingModePropertiesTemplates.IMTemplate.TEI_PERSON.getID());
		return props;
	}

}
