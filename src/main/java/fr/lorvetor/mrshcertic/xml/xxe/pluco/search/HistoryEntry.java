/*
 * Holds one saved search as an optional label and the searched text; toString gives the text alone
 * when the label is null, else "label: text".
 */
package fr.lorvetor.mrshcertic.xml.xxe.pluco.search;

import java.io.Serializable;

/**
 * class used to store search requests 
 */
class HistoryEntry implements Serializable {

	private String label;
	private String searched;

	public HistoryEntry(String label, String searched) {
		this.label = label;
		this.searched = searched;
	}

	public HistoryEntry(String searched) {
		this(null, searched);
	}

	@Override
	public String toString() {
		// For example, label "Dates" with searched "\d+" gives "Dates: \d+", and a null label
		// gives just "\d+".
		return (
				(getLabel() == null) ? 
						getSearched() : 
						getLabel() + ": " + getSearched()
			);		
	}

	public String getLabel() {
		return label;
	}

	public String getSearched() {
		return searched;
	}
}
