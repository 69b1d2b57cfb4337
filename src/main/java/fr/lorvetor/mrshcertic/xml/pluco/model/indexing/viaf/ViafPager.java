/*
 * Pages VIAF results ten per request by calling back the owning ViafIndex's queryVIAF with the
 * stored search filter and the requested start record; the other navigation and the page cache are
 * inherited from AbstractCachedPaginable.
 */
package fr.lorvetor.mrshcertic.xml.pluco.model.indexing.viaf;

import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.AbstractCachedPaginable;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.EntriesModelAdapter;

/**
 * Pagineur d'index VIAF
 */
public class ViafPager extends AbstractCachedPaginable {

    private static Logger logger = LoggerManager.getLogger();
     /**
      * Fixed page size, sent to VIAF as maximumRecords.
      */
     public final int VIAF_NB_PER_PAGE=10;
    private ViafIndex viafIndex;

    public ViafPager(ViafIndex viafIndex) {
        this.viafIndex = viafIndex;
    }

  
    @Override
    public int getNbPerPage() {
        return VIAF_NB_PER_PAGE;
    }

    @Override
    public EntriesModelAdapter queryPage(int startRecord) {
        try {
            setCurrentPageEntries(viafIndex.queryVIAF(getSearchFilter(), startRecord));
        } catch (Exception e) {
            logger.error(e);
            // no entries for a page that could not be read, rather than the previous page's
            setCurrentPageEntries(null);
        }
        return getCurrentPageEntries();
    }
}
