/*
 * Pages through a search result and keeps each page already shown, keyed by its page number. Every
 * navigation method turns a page number into the position of that page's first record and passes
 * both to showPage. showPage reuses the cached page or calls queryPage and caches what it returns.
 * The record count given to setNbRecords bounds all navigation, and a new search filter empties
 * the cache.
 */
package fr.lorvetor.mrshcertic.xml.pluco.model.indexing;

import fr.lorvetor.mrshcertic.xml.pluco.model.toc.EntriesModelAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * Paging over a search, with the pages already seen kept by page number. queryPage takes the
 * position of the first record of the page (1 for the first page), so page p starts at record
 * (p - 1) * getNbPerPage() + 1.
 */
public abstract class AbstractCachedPaginable implements Paginable
{

    /**
     * Keyed by page number, not by record position. showPage and feedCache fill it, and only
     * setSearchFilter empties it.
     */
    private Map<Integer, EntriesModelAdapter> cache = new HashMap<Integer, EntriesModelAdapter>();
    private EntriesModelAdapter currentPageEntries;
    private String searchFilter;
    private int currentPage;
    private int currentStartOffset;
    private int currentNextOffset;
    private int nbRecords;

    public void feedCache(int page, EntriesModelAdapter entries)
    {
        cache.put(page, entries);
    }

    /**
     * A new search empties the page cache.
     */
    public void setSearchFilter(String searchFilter)
    {
        this.searchFilter = searchFilter;
        cache.clear();
    }

    public String getSearchFilter()
    {
        return searchFilter;
    }

    @Override
    public void nextPage()
    {
        // On the last page nothing happens. Otherwise, on page 2 with 10 per page, page 3 starts
        // at record 2 * 10 + 1 = 21.
        if (currentPage < getNbPages())
        {
            showPage(currentPage + 1, currentPage * getNbPerPage() + 1);
        }
    }

    @Override
    public void previousPage()
    {
        if (currentPage > 1)
        {
            // From page 3 with 10 per page, page 2 starts at (3 - 2) * 10 + 1 = 11.
            showPage(currentPage - 1, (currentPage - 2) * getNbPerPage() + 1);
        }
    }

    @Override
    public void firstPage()
    {
        showPage(1, 1);
    }

    @Override
    public void lastPage()
    {
        // With no records getNbPages is 0, which gotoPage rejects, so nothing is shown.
        gotoPage(getNbPages());
    }

    @Override
    public void gotoPage(int page)
    {
        // A page out of range is ignored, and the current page stays as it was.
        if (page >= 1 && page <= getNbPages())
        {
            showPage(page, (page - 1) * getNbPerPage() + 1);
        }
    }

    /**
     * Shows a page from the cache, or queries it from its first record and caches it.
     */
    private void showPage(int page, int startOffset)
    {
        // The page number and position are set before the lookup. If queryPage throws, they
        // already name the new page while the entries are still those of the previous one.
        currentPage = page;
        currentStartOffset = startOffset;
        // A null stored through feedCache still counts as cached, so that page is never queried
        // again.
        if (cache.containsKey(page))
        {
            currentPageEntries = cache.get(page);
        }
        else
        {
            currentPageEntries = queryPage(startOffset);
            feedCache(page, currentPageEntries);
        }
    }

    @Override
    public int getNbPages()
    {
        // Rounds up: 25 records at 10 per page give (25 + 9) / 10 = 3 pages, and 0 records give 0
        // pages. getNbPerPage must be above zero.
        return (nbRecords + getNbPerPage() - 1) / getNbPerPage();
    }

    @Override
    public int getNbItems()
    {
        return nbRecords;
    }

    @Override
    public int getCurrentPage()
    {
        return currentPage;
    }

    /**
     * Changes the page number only. The entries and the cache are left as they were.
     */
    public void setCurrentPage(int currentPage)
    {
        this.currentPage = currentPage;
    }

    @Override
    public EntriesModelAdapter getCurrentPageEntries()
    {
        return currentPageEntries;
    }

    public void setCurrentPageEntries(EntriesModelAdapter currentPageEntries)
    {
        this.currentPageEntries = currentPageEntries;
    }

    public int getCurrentStartOffset()
    {
        return currentStartOffset;
    }

    public void setCurrentStartOffset(int currentStartOffset)
    {
        this.currentStartOffset = currentStartOffset;
    }

    public int getCurrentNextOffset()
    {
        return currentNextOffset;
    }

    public void setCurrentNextOffset(int currentNextOffset)
    {
        this.currentNextOffset = currentNextOffset;
    }

    public int getNbRecords()
    {
        return nbRecords;
    }

    /**
     * Bounds every navigation method. It does not empty the cache.
     */
    public void setNbRecords(int nbRecords)
    {
        this.nbRecords = nbRecords;
    }
}
