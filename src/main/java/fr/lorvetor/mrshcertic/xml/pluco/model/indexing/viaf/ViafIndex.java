/*
 * Queries the VIAF search service over HTTP and serves the hits as paginated index entries. getTOC
 * resets the ViafPager to page one and, when no availability check has been done, waits up to ten
 * seconds for one; then it fetches the first page. Every page fetch goes through the pager, which
 * calls back queryVIAF. queryVIAF fills in the URL template and parses the XML response with the
 * shared ViafIndexHandler, whose record count and next offset are copied into the pager after each
 * parse.
 */
package fr.lorvetor.mrshcertic.xml.pluco.model.indexing.viaf;

import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;
import fr.lorvetor.mrshcertic.xml.pluco.conf.IndexingModePropertiesTemplates;
import fr.lorvetor.mrshcertic.xml.pluco.conf.LinkedProperties;
import fr.lorvetor.mrshcertic.xml.pluco.model.ResourceAvailabilityChecker;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.AbstractAuthorityIndex;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.IndexingMode;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.Paginable;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.EntriesModelAdapter;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceFactory;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceProperties;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Index VIAF
 */
public class ViafIndex extends AbstractAuthorityIndex implements Paginable {

    /**
     * Types d'index brut VIAF
     */
    public enum ViafIndexType {

        /**
         * Each constant carries the VIAF index name put in place of %INDEX_TYPE%, so a PERSON
         * search targets local.personalNames.
         */
        PLACE("local.geographicNames"), PERSON("local.personalNames"), WORK("local.uniformTitleWorks");
        private String field;

        ViafIndexType(String field) {
            this.field = field;
        }

        public String getField() {
            return field;
        }
    }

    /**
     * URL d'interrogation de VIAF
     */
    public final static String VIAF_BASE_URL = "http://viaf.org/viaf/";
    /**
     * Modèle d'URL d'interrogation pour requêter les notices BNF de VIAF
     */
    public final static String VIAF_URL = VIAF_BASE_URL + "search?query=%INDEX_TYPE%+all+%QUERY%&sortKeys=holdingscount&httpAccept=text/xml&startRecord=%START_RECORD%&maximumRecords=%NB_RECORDS%";
    /**
     * Type de l'index
     */
    private ViafIndexType indexType;
    /**
     * Handler de parsing du XML VIAF
     */
    private ViafIndexHandler handler;
    /**
     * Pagineur
     */
    private ViafPager pager;
    /**
     * Label de l'index
     */
    private String label;

    private static Logger logger = LoggerManager.getLogger();

    /**
     * Leaves indexType, handler, pager and label unset, so only members that use none of them,
     * such as getRequiredProperties, toString or getAlias, apply to an instance built this way.
     */
    public ViafIndex() {
        super(null);
    }

    public String getAlias() {
        return null;
    }

    /**
     * Constructeur
     */
    public ViafIndex(TocableResourceProperties props) {
        super(props);
        // The viafType property, default PERSON, is upper-cased before the enum lookup, so "place"
        // selects PLACE; a value naming no constant makes valueOf throw IllegalArgumentException.
        this.indexType = ViafIndexType.valueOf(props.getProperty("viafType", "PERSON").toUpperCase());
        handler = new ViafIndexHandler();
        pager = new ViafPager(this);
        label = "VIAF - " + indexType.toString();
        // The indexingMode property is looked up by key in INDEXING_MODES, with modeTEIPerson as
        // the default key.
        setIndexingMode(IndexingMode.INDEXING_MODES.get(props.getProperty("indexingMode", "modeTEIPerson")));
    }

    public EntriesModelAdapter getTOC(String searchFilter) throws Exception {
        // A new search always restarts at record 1 and page 1, and the filter is stored in the
        // pager because ViafPager.queryPage reads it from there.
        pager.setCurrentNextOffset(1);
        pager.setCurrentStartOffset(1);
        pager.setCurrentPage(1);
        pager.setSearchFilter(searchFilter);
        // vérification de la disponibilité de VIAF
        if (!availabilityChecked) {
            try {
                Thread t = ResourceAvailabilityChecker.checkAndUpdateResourceAvailability(this, new URL(VIAF_BASE_URL));
                // Waits at most 10 seconds for the checker thread, then goes on querying whether
                // or not the check has finished.
                t.join(10000);

            } catch (MalformedURLException ex) {
                // Only a malformed base URL stops the search here: the index is marked unavailable
                // and null is returned instead of entries.
                logger.error(ex);
                setAvailable(false);
                return null;
            }
        }
        // interrogation de la première page
        pager.queryPage(pager.getCurrentStartOffset());
        // mise en cache de la première page
        pager.feedCache(1, pager.getCurrentPageEntries());
        // mise à jour du nombre d'enregistrements en fonction des résultats
        pager.setNbRecords(handler.getNbRecords());
        logger.debug("NB RECORDS = " + pager.getNbRecords());
        return pager.getCurrentPageEntries();
    }

    protected EntriesModelAdapter queryVIAF(String search, int startRecord) throws Exception {

        // The search is wrapped in double quotes and URL-encoded as UTF-8, so Victor Hugo becomes
        // %22Victor+Hugo%22; with PERSON, startRecord 11 and ten per page the query reads
        // local.personalNames+all+%22Victor+Hugo%22 with startRecord=11 and maximumRecords=10.
        String query = VIAF_URL.replace("%QUERY%", URLEncoder.encode("\"" + search + "\"", "UTF-8")).replace("%INDEX_TYPE%", indexType.getField());
        query = query.replace("%NB_RECORDS%", String.valueOf(pager.getNbPerPage())).replace("%START_RECORD%", String.valueOf(startRecord));
        URL urlQuery = new URL(query);
        logger.info("VIAF Query = " + urlQuery.toString());
        EntriesModelAdapter entries = getTOCEntries(urlQuery, handler, isOrdered());
        // The handler passed above is the one whose nextRecordPosition value is read here, so the
        // offset must be taken right after that call, before another query reuses the handler.
        pager.setCurrentNextOffset(handler.getNextRecordOffset());
        return entries;
    }

    public String toString() {
        return "viaf index";
    }

    public String infos() {
        return toString();
    }

    /**
     * Template of the properties the constructor reads, with the VIAF resource type, PERSON as
     * type and the TEI person indexing mode template.
     */
    public LinkedProperties getRequiredProperties() {
        LinkedProperties props = new LinkedProperties();
        props.put("resourceType", TocableResourceFactory.TocableResourceType.VIAF.name());
        props.put("viafType", "PERSON");
        props.put("indexingMode", IndexingModePropertiesTemplates.IMTemplate.TEI_PERSON.getID());
        return props;
    }

    /**
     * The navigation and count methods from here on only forward to the ViafPager built in the
     * constructor.
     */
    public void nextPage() {
        pager.nextPage();
    }

    public void previousPage() {
        pager.previousPage();
    }

    public void firstPage() {
        pager.firstPage();
    }

    public void lastPage() {
        pager.lastPage();
    }

    public void gotoPage(int p) {
        pager.gotoPage(p);
    }

    public int getNbPages() {
        return pager.getNbPages();
    }

    public int getNbPerPage() {
        return pager.getNbPerPage();
    }

    public int getCurrentPage() {
        return pager.getCurrentPage();
    }

    public int getNbItems() {
        return pager.getNbItems();
    }

    /**
     * startRecord is passed on to VIAF as the start record position.
     */
    public EntriesModelAdapter queryPage(int startRecord) {
        return pager.queryPage(startRecord);
    }

    public EntriesModelAdapter getCurrentPageEntries() {
        return pager.getCurrentPageEntries();
    }

    /**
     * Replaces the "VIAF - TYPE" label set by the constructor.
     */
    @Override
    public void setLabel(String label) {
        this.label = label;
    }
}
