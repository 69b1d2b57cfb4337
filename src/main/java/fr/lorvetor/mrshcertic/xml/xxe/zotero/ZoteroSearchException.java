/*
 * Checked error thrown by ZoteroSearch; its message always carries a fixed
 * connection-configuration prefix.
 */
package fr.lorvetor.mrshcertic.xml.xxe.zotero;

public class ZoteroSearchException extends Exception {

	public ZoteroSearchException(String m) {
		super(m);
	}

	@Override
	public String getMessage() {
		return "Bad connection configuration or Bad Zotero User ID / " + super.getMessage();
	}
}
