package fr.lorvetor.mrshcertic.xml.pluco.model.indexing;

import fr.lorvetor.mrshcertic.xml.pluco.model.toc.EntriesModelAdapter;

/**
 * Interface de gestion de la pagination d'un Index.
 */
public interface Paginable {

	void nextPage();
	void previousPage();
	void firstPage();
	void lastPage();
	void gotoPage(int page);
	int getNbPages();
	int getNbPerPage();
	int getCurrentPage();
	int getNbItems();
	/**
	 * Returns the entries of the page that starts at record startRecord (1 for the first page).
	 * getCurrentPageEntries covers only the current page.
	 */
	EntriesModelAdapter queryPage(int startRecord);
	EntriesModelAdapter getCurrentPageEntries();
	
}
