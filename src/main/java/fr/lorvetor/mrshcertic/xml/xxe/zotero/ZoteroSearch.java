/*
 * Turns a Zotero web API query into a TOC XML string. search builds an items URL under a user or
 * group, optionally narrowed to a collection and filtered by the q parameter. It reads the JSON
 * array the server returns and writes one entry per item, holding title text and author,
 * publisher, place and date info children. No per-call state is kept, so the single instance is
 * shared.
 */
package fr.lorvetor.mrshcertic.xml.xxe.zotero;

import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;

/**
 * Il faut un user ID ou un group ID, la collection étant optionnelle
 * 
 * /groups/{groupID}/collections/{collectionKey}/items
 * /users/{userID}/collections/{collectionKey}/items
 *
 * (entity/ref/bibl)
 */
public class ZoteroSearch {

	private static Logger logger = LoggerManager.getLogger();

	/**
	 * Read once when the class loads, so changing the system property later does not move the
	 * endpoint.
	 */
	public static String API_ENTRY_POINT = System.getProperty("pluco.zotero.api", "https://api.zotero.org");

	private ZoteroSearch() {
	}

	private static ZoteroSearch INSTANCE = new ZoteroSearch();

	public static ZoteroSearch getInstance() {
		return INSTANCE;
	}

	public String search(String userId, String groupId, String collectionId, String query)
			throws ZoteroSearchException {
		StringBuilder tocResult = new StringBuilder("<toc>");
		URL url = null;
		InputStream is = null;
		HttpURLConnection connection = null;

		try {
			// For userId "42", no collection and query "a b", the URL is the entry point plus
			// /users/42/items?q=a+b, since URLEncoder turns spaces into +.
			String urlStart = userId != null ? "/users/" + URLEncoder.encode(userId, "UTF-8")
					: "/groups/" + URLEncoder.encode(groupId, "UTF-8");

			url = new URL(API_ENTRY_POINT + urlStart
					+ (collectionId == null ? "" : "/collections/" + URLEncoder.encode(collectionId, "UTF-8")) + "/items"
					+ "?q=" + URLEncoder.encode(query, "UTF-8"));
			logger.debug(url.toString());

			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestProperty("Connection", "close");
			// Only this connection goes without caches.
			connection.setUseCaches(false);
			connection.connect();

			// bufferise
			is = new BufferedInputStream(connection.getInputStream());

			JsonReader rdr = Json.createReader(is);
			// The body must be a top-level JSON array of item objects, each carrying a data
			// object.
			JsonArray array = rdr.readArray();

			System.err.println("size = " + array.size());
			for (JsonObject result : array.getValuesAs(JsonObject.class)) {
				tocResult.append("<entry xml:id='");
				// Unlike the info builders, the key and title lookups have no fallback, so an item
				// missing either makes the whole search throw.
				tocResult.append(escapeHTML(result.getJsonObject("data").getString("key")));
				tocResult.append("'>");
				tocResult.append(escapeHTML(result.getJsonObject("data").getString("title")));
				tocResult.append(buildAuthorsInfo(result.getJsonObject("data").getJsonArray("creators")));
				tocResult.append(buildPublisherInfo(result.getJsonObject("data")));
				tocResult.append(buildPlaceInfo(result.getJsonObject("data")));
				tocResult.append(buildDateInfo(result.getJsonObject("data")));
				tocResult.append("</entry>");

			}
			is.close();
			connection.disconnect();

		} catch (MalformedURLException e) {
			connection.disconnect();
			logger.error(e);
		} catch (IOException e) {
			logger.error(e);
			connection.disconnect();
			// The wrapper keeps only the message, which getMessage then prefixes.
			throw new ZoteroSearchException(e.getMessage());
		} finally {
			connection.disconnect();
		}
		tocResult.append("</toc>");
		return tocResult.toString();
	}

	/**
	 * Joins each creator as first name, space, last name, with " | " between, e.g. "first1 last1 |
	 * first2 last2"; any failure, such as a missing name field or no creators array, yields a
	 * single "?".
	 */
	private String buildAuthorsInfo(JsonArray array) {
		String authors = "";
		int i = 0;
		try {
			for (JsonObject o : array.getValuesAs(JsonObject.class)) {
				if (i > 0)
					authors += " | ";
				authors += o.getString("firstName") + " " + o.getString("lastName");
				i++;
			}
			return "<info label='Auteur(s)'>" + escapeHTML(authors) + "</info>";
		} catch (Exception e) {
			return "<info label='Auteur(s)'>?</info>";
		}
	}

	private String buildPublisherInfo(JsonObject o) {
		try {
			// getString throws when the field is missing or not a string, which turns into the "?"
			// placeholder; place and date work the same way.
			return "<info label='Éditeur'>" + escapeHTML(o.getString("publisher")) + "</info>";
		} catch (Exception e) {
			return "<info label='Éditeur'>?</info>";
		}
	}

	private String buildPlaceInfo(JsonObject o) {
		try {
			return "<info label='Ville édition'>" + escapeHTML(o.getString("place")) + "</info>";
		} catch (Exception e) {
			return "<info label='Ville édition'>?</info>";
		}
	}

	private String buildDateInfo(JsonObject o) {
		try {
			return "<info label='Année publication'>" + escapeHTML(o.getString("date")) + "</info>";
		} catch (Exception e) {
			return "<info label='Année publication'>?</info>";
		}
	}

	/**
	 * Null in, null out. Every character above 127 and each of " < > & becomes a decimal
	 * reference, e.g. é becomes &#233;; a surrogate pair gives one reference.
	 */
	public static String escapeHTML(String s) {
		if (s == null)
			return null;

		StringBuilder out = new StringBuilder(Math.max(16, s.length()));
		for (int i = 0; i < s.length(); i++) {
			int c = s.codePointAt(i);
			if (c > 127 || c == '"' || c == '<' || c == '>' || c == '&') {
				out.append("&#");
				out.append(c);
				out.append(';');
				// Advancing by the extra char count keeps the low surrogate of a pair from being
				// read again on its own.
				i += Character.charCount(c) - 1;
			} else {
				out.append((char) c);
			}
		}
		return out.toString();
	}
}
