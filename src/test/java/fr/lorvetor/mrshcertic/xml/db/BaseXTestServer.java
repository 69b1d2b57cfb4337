package fr.lorvetor.mrshcertic.xml.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Comparator;
import java.util.stream.Stream;

import org.basex.BaseXHTTP;

/**
 * BaseX 11 HTTP server (REST) on 127.0.0.1, in-process, for tests and the sample start. Its home
 * (databases, webapp, .basex) is a temp dir, deleted when the server stops. The sample database
 * "corpus" holds the files of src/test/resources/basex/corpus.
 */
public final class BaseXTestServer
{
    public static final String DB = "corpus";
    public static final String LOGIN = "admin";
    public static final String PASSWORD = "admin";
    private static final String[] SAMPLE = { "users_permissions.xml", "doc1.xml" };

    private static BaseXHTTP http;
    private static Path home;
    private static int port;

    private BaseXTestServer()
    {
    }

    /**
     * Starts the server once per JVM (BaseX keeps its home directory in static state).
     *
     * @param httpPort the HTTP port, 0 for a free one
     * @return the REST root, e.g. http://127.0.0.1:port/rest
     */
    public static synchronized String start(int httpPort) throws Exception
    {
        if (http == null)
        {
            home = Files.createTempDirectory("basex-home");
            System.setProperty("org.basex.path", home.toString());
            // BaseX copies its jetty.xml into the webapp dir unless one is there; this one listens
            // on loopback only.
            Path webInf = Files.createDirectories(home.resolve("webapp/WEB-INF"));
            try (InputStream in = BaseXHTTP.class.getResourceAsStream("/WEB-INF/jetty.xml"))
            {
                Files.writeString(webInf.resolve("jetty.xml"), new String(in.readAllBytes(),
                    StandardCharsets.UTF_8).replace("0.0.0.0", "127.0.0.1"));
            }
            port = httpPort == 0 ? freePort() : httpPort;
            http = new BaseXHTTP("-l", "-q", "-z", "-h" + port, "-s" + freePort(), "-P" + PASSWORD);
            Runtime.getRuntime().addShutdownHook(new Thread(BaseXTestServer::stop));
        }
        return restRoot();
    }

    public static String start() throws Exception
    {
        return start(0);
    }

    public static String restRoot()
    {
        return "http://127.0.0.1:" + port + "/rest";
    }

    /** (Re)creates the sample database "corpus" from the test resources. */
    public static void load() throws IOException
    {
        send("PUT", DB, null);
        for (String name : SAMPLE)
            try (InputStream in = BaseXTestServer.class.getResourceAsStream("/basex/" + DB + "/" + name))
            {
                send("PUT", DB + "/" + name, in.readAllBytes());
            }
    }

    /** @return the server copy of a resource, e.g. get("corpus/doc1.xml") */
    public static String get(String path) throws IOException
    {
        return send("GET", path, null);
    }

    public static synchronized void stop()
    {
        if (http == null)
            return;
        try
        {
            http.stop();
        } catch (IOException ex)
        {
            ex.printStackTrace();
        }
        http = null;
        try (Stream<Path> files = Files.walk(home))
        {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    public static String send(String method, String path, byte[] body) throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) new URL(restRoot() + "/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((LOGIN + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
        if (body != null)
        {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream())
            {
                os.write(body);
            }
        }
        if (c.getResponseCode() >= 400)
            throw new IOException(method + " " + path + ": HTTP " + c.getResponseCode());
        try (InputStream in = c.getInputStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static int freePort() throws IOException
    {
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    /** Starts the server with the sample database: optional argument, the HTTP port. */
    public static void main(String[] args) throws Exception
    {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
        load();
    }
}
