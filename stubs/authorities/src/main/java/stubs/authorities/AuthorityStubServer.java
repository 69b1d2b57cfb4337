// Local replacement for the authority web services the indexes query: VIAF search (SRU XML),
// IdRef (Solr XML), Opentheso (REST API, RDF/XML) and the Zotero web API (JSON). One HTTP server on
// loopback; each service answers from its own data file (classpath /authorities/), computing the
// answer from the request (search by name, paging). VIAF and IdRef are reached with this server as
// the JVM's http.proxyHost/http.proxyPort; Opentheso through its host property (<base>/opentheso/);
// Zotero through the system property ZOTERO_PROPERTY (<base>/zotero).
package stubs.authorities;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;

public class AuthorityStubServer
{
    /** System property read by ZoteroSearch for its API entry point. */
    public static final String ZOTERO_PROPERTY = "pluco.zotero.api";

    private static final Pattern VIAF_QUERY = Pattern.compile("local\\.(\\w+)\\s+all\\s+\"?(.*?)\"?\\s*");
    private static final Pattern ZOTERO_PATH = Pattern.compile("/zotero/(users|groups)/([^/]+)(?:/collections/([^/]+))?/items");

    private final HttpServer server;
    private final List<String[]> viaf = lines("viaf.tsv");
    private final List<String[]> idref = lines("idref.tsv");
    private final List<String[]> opentheso = lines("opentheso.tsv");
    private final JsonArray zotero;
    /** Notice pages (path of the record URL -> heading), for the record links of the entries. */
    private final Map<String, String> notices = new HashMap<>();

    private AuthorityStubServer(int port) throws IOException
    {
        try (InputStream in = AuthorityStubServer.class.getResourceAsStream("/authorities/zotero.json"))
        {
            zotero = Json.createReader(in).readArray();
        }
        for (String[] r : viaf)
        {
            notices.put("/ark:/12148/cb" + r[3], r[2]);
        }
        for (String[] r : idref)
        {
            notices.put("/" + r[1], r[2]);
        }
        for (String[] r : opentheso)
        {
            notices.put("/opentheso/ark/" + r[0], labels(r).get("fr"));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port). */
    public static AuthorityStubServer start(int port) throws IOException
    {
        return new AuthorityStubServer(port);
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    /** Points this JVM's clients at the server: HTTP proxy for VIAF/IdRef, Zotero entry point. */
    public void configureClients()
    {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        System.setProperty(ZOTERO_PROPERTY, "http://127.0.0.1:" + getPort() + "/zotero");
    }

    public void stop()
    {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException
    {
        AuthorityStubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        int p = s.getPort();
        System.out.println("Authority services on 127.0.0.1:" + p + ". Client JVM: -Dhttp.proxyHost=127.0.0.1"
                + " -Dhttp.proxyPort=" + p + " -D" + ZOTERO_PROPERTY + "=http://127.0.0.1:" + p + "/zotero;"
                + " Opentheso host=http://127.0.0.1:" + p + "/opentheso/");
    }

    private void handle(HttpExchange ex) throws IOException
    {
        URI uri = ex.getRequestURI();
        String path = uri.getPath();
        Map<String, String> q = new HashMap<>();
        if (uri.getRawQuery() != null)
        {
            for (String kv : uri.getRawQuery().split("&"))
            {
                int i = kv.indexOf('=');
                if (i > 0)
                {
                    q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String base = "http://" + (uri.getHost() != null ? uri.getRawAuthority() : ex.getRequestHeaders().getFirst("Host"));
        Matcher z = ZOTERO_PATH.matcher(path);
        try
        {
            if (path.equals("/viaf/") || path.equals("/Sru/Solr") && q.isEmpty() || path.equals("/opentheso/"))
            {
                send(ex, 200, "text/plain", "OK");
            }
            else if (path.equals("/viaf/search"))
            {
                send(ex, 200, "text/xml;charset=UTF-8", viaf(q));
            }
            else if (path.equals("/Sru/Solr"))
            {
                // Always answers in XML: parameters such as wt, sort or fl are ignored here,
                // whereas Solr honours them; for example, wt=json gives a JSON response.
                send(ex, 200, "application/xml;charset=UTF-8", idref(q));
            }
            else if (path.equals("/opentheso/api/search"))
            {
                List<String[]> hits = new ArrayList<>();
                for (String[] c : opentheso)
                {
                    String l = labels(c).get(q.getOrDefault("lang", "fr"));
                    if (l != null && matches(l, q.getOrDefault("q", "")))
                    {
                        hits.add(c);
                    }
                }
                send(ex, 200, "application/rdf+xml;charset=UTF-8", rdf(hits, base));
            }
            else if (path.equals("/opentheso/api/expansion/concept"))
            {
                // the concept, then (way=top) its broader concepts up to the top
                List<String[]> chain = new ArrayList<>();
                String id = q.get("id");
                while (id != null && !id.isEmpty() && (chain.isEmpty() || "top".equals(q.get("way"))))
                {
                    String[] c = concept(id);
                    if (c == null)
                    {
                        break;
                    }
                    chain.add(c);
                    id = c[1].trim();
                }
                send(ex, chain.isEmpty() ? 404 : 200, "application/rdf+xml;charset=UTF-8", rdf(chain, base));
            }
            else if (z.matches())
            {
                zotero(ex, z, q);
            }
            else if (notices.containsKey(path))
            {
                send(ex, 200, "text/html;charset=UTF-8", "<html><body><h1>" + esc(notices.get(path)) + "</h1></body></html>");
            }
            else
            {
                send(ex, 404, "text/plain", "Not found: " + path);
            }
        }
        catch (RuntimeException e)
        {
            send(ex, 400, "text/plain", "Bad request: " + e);
        }
    }

    private String viaf(Map<String, String> q)
    {
        Matcher m = VIAF_QUERY.matcher(q.getOrDefault("query", ""));
        if (!m.matches())
        {
            throw new IllegalArgumentException("query");
        }
        List<String[]> hits = new ArrayList<>();
        for (String[] r : viaf)
        {
            if (r[0].equals(m.group(1)) && matches(r[2], m.group(2)))
            {
                hits.add(r);
            }
        }
        int start = Integer.parseInt(q.getOrDefault("startRecord", "1"));
        int max = Integer.parseInt(q.getOrDefault("maximumRecords", "10"));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<searchRetrieveResponse xmlns=\"http://www.loc.gov/zing/srw/\"><version>1.1</version><numberOfRecords>")
                .append(hits.size()).append("</numberOfRecords><records>");
        for (int i = start - 1; i < Math.min(hits.size(), start - 1 + max); i++)
        {
            String[] r = hits.get(i);
            // The LC source id is built from the VIAF id, so in this stub both numbers are equal,
            // while a real VIAF cluster's id differs from the LC authority number it groups.
            sb.append("<record><recordSchema>http://viaf.org/VIAFCluster</recordSchema><recordPacking>xml</recordPacking>"
                    + "<recordData><ns2:VIAFCluster xmlns:ns2=\"http://viaf.org/viaf/terms#\"><ns2:viafID>").append(r[1])
                    .append("</ns2:viafID><ns2:mainHeadings><ns2:data><ns2:text>").append(esc(r[2]))
                    .append("</ns2:text></ns2:data></ns2:mainHeadings><ns2:sources><ns2:source nsid=\"http://id.loc.gov/authorities/names/n")
                    .append(r[1]).append("\">LC|n").append(r[1]).append("</ns2:source>");
            if (!r[3].isEmpty())
            {
                sb.append("<ns2:source nsid=\"http://catalogue.bnf.fr/ark:/12148/cb").append(r[3]).append("\">BNF|")
                        .append(r[3]).append("</ns2:source>");
            }
            sb.append("</ns2:sources></ns2:VIAFCluster></recordData><recordPosition>").append(i + 1)
                    .append("</recordPosition></record>");
        }
        sb.append("</records>");
        if (start - 1 + max < hits.size())
        {
            sb.append("<nextRecordPosition>").append(start + max).append("</nextRecordPosition>");
        }
        return sb.append("</searchRetrieveResponse>").toString();
    }

    private String idref(Map<String, String> q)
    {
        String[] fq = q.get("q").split(":", 2);
        String field = fq[0].trim();
        List<String[]> hits = new ArrayList<>();
        for (String[] r : idref)
        {
            if (r[0].equals(q.getOrDefault("recordtype_z", r[0])) && matches(r[2], fq[1]))
            {
                hits.add(r);
            }
        }
        int start = Integer.parseInt(q.getOrDefault("start", "0"));
        int rows = Integer.parseInt(q.getOrDefault("rows", "10"));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><lst name=\"responseHeader\">"
                + "<int name=\"status\">0</int></lst><result name=\"response\" numFound=\"").append(hits.size())
                .append("\" start=\"").append(start).append("\">");
        for (int i = start; i < Math.min(hits.size(), start + rows); i++)
        {
            sb.append("<doc><str name=\"ppn_z\">").append(hits.get(i)[1]).append("</str><arr name=\"").append(field)
                    .append("\"><str>").append(esc(hits.get(i)[2])).append("</str></arr></doc>");
        }
        return sb.append("</result></response>").toString();
    }

    private String rdf(List<String[]> concepts, String base)
    {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rdf:RDF"
                + " xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:skos=\"http://www.w3.org/2004/02/skos/core#\""
                + " xmlns:dcterms=\"http://purl.org/dc/terms/\">");
        for (String[] c : concepts)
        {
            sb.append("<rdf:Description rdf:about=\"").append(base).append("/opentheso/ark/").append(c[0])
                    .append("\"><rdf:type rdf:resource=\"http://www.w3.org/2004/02/skos/core#Concept\"/>");
            for (Map.Entry<String, String> l : labels(c).entrySet())
            {
                sb.append("<skos:prefLabel xml:lang=\"").append(l.getKey()).append("\">").append(esc(l.getValue()))
                        .append("</skos:prefLabel>");
            }
            sb.append("<dcterms:identifier>").append(c[0]).append("</dcterms:identifier>");
            if (!c[1].trim().isEmpty())
            {
                sb.append("<skos:broader rdf:resource=\"").append(base).append("/opentheso/ark/").append(c[1].trim())
                        .append("\"/>");
            }
            sb.append("</rdf:Description>");
        }
        return sb.append("</rdf:RDF>").toString();
    }

    private void zotero(HttpExchange ex, Matcher z, Map<String, String> q) throws IOException
    {
        String type = z.group(1).equals("users") ? "user" : "group";
        boolean known = false;
        List<JsonObject> hits = new ArrayList<>();
        // No API key or other header is read: a library is served whenever the data file holds
        // items of it, whereas the Zotero web API checks the key and refuses a private library
        // without a valid one. Parameters other than q, start and limit, such as sort or itemType,
        // are ignored, unlike in the real API.
        for (JsonObject item : zotero.getValuesAs(JsonObject.class))
        {
            JsonObject lib = item.getJsonObject("library");
            if (!lib.getString("type").equals(type) || !String.valueOf(lib.getInt("id")).equals(z.group(2)))
            {
                continue;
            }
            known = true;
            JsonObject d = item.getJsonObject("data");
            StringBuilder text = new StringBuilder(d.getString("title") + " " + d.getString("date", ""));
            for (JsonObject c : d.getJsonArray("creators").getValuesAs(JsonObject.class))
            {
                text.append(' ').append(c.getString("firstName", "")).append(' ').append(c.getString("lastName", c.getString("name", "")));
            }
            if ((z.group(3) == null || d.getJsonArray("collections").contains(Json.createValue(z.group(3))))
                    && matches(text.toString(), q.getOrDefault("q", "")))
            {
                hits.add(item);
            }
        }
        if (!known)
        {
            send(ex, 403, "text/plain", "Forbidden");
            return;
        }
        int start = Integer.parseInt(q.getOrDefault("start", "0"));
        // Any limit is honoured here, while the Zotero web API returns at most 100 items per
        // request.
        int limit = Integer.parseInt(q.getOrDefault("limit", "25"));
        JsonArrayBuilder page = Json.createArrayBuilder();
        for (int i = start; i < Math.min(hits.size(), start + limit); i++)
        {
            page.add(hits.get(i));
        }
        ex.getResponseHeaders().add("Total-Results", String.valueOf(hits.size()));
        send(ex, 200, "application/json", page.build().toString());
    }

    private String[] concept(String id)
    {
        for (String[] c : opentheso)
        {
            if (c[0].equals(id))
            {
                return c;
            }
        }
        return null;
    }

    /** "fr:vase|en:vase" -> {fr=vase, en=vase}, in file order. */
    private static Map<String, String> labels(String[] concept)
    {
        Map<String, String> m = new LinkedHashMap<>();
        for (String l : concept[2].split("\\|"))
        {
            m.put(l.substring(0, l.indexOf(':')), l.substring(l.indexOf(':') + 1));
        }
        return m;
    }

    /** Every word of the search occurs in the text, ignoring case and accents. */
    private static boolean matches(String text, String search)
    {
        String t = fold(text);
        for (String w : fold(search).split("[\\s,\"]+"))
        {
            if (!t.contains(w))
            {
                return false;
            }
        }
        return true;
    }

    private static String fold(String s)
    {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    private static String esc(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static List<String[]> lines(String name)
    {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                AuthorityStubServer.class.getResourceAsStream("/authorities/" + name), StandardCharsets.UTF_8)))
        {
            for (String l = r.readLine(); l != null; l = r.readLine())
            {
                if (!l.isBlank() && !l.startsWith("#"))
                {
                    rows.add(l.split("\t", -1));
                }
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException
    {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(b);
        }
    }
}
