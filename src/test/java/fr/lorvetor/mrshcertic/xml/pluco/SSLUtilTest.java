/*
 * Checks that SSLUtil.configureTrustManager accepts an untrusted certificate, and a certificate
 * name that does not match the host, only for hosts in its list. A local HTTPS server presents a
 * self-signed certificate named for another host. A connection to localhost fails while localhost
 * is not listed. It succeeds once localhost is listed with different case and spaces.
 */
package fr.lorvetor.mrshcertic.xml.pluco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;

class SSLUtilTest {

    @Test
    void onlyListedHostsGetTheirUntrustedCertificateAndNameAccepted() throws Exception
    {
        // self-signed certificate whose name is not "localhost"
        File ks = new File(Files.createTempDirectory("ssl").toFile(), "ks.p12");
        // The running JDK's keytool writes an EC key pair to a PKCS12 store, valid for two days.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "s",
                "-keyalg", "EC", "-dname", "CN=pluco-test", "-keystore", ks.getPath(), "-storepass", "secret",
                "-storetype", "PKCS12", "-validity", "2").inheritIO().start();
        // Exit code 0 means the store was written.
        assertEquals(0, p.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(ks), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        // No trust managers are needed: the server only presents its own key.
        ctx.init(kmf.getKeyManagers(), null, null);

        // Port 0 lets the system pick a free port on the loopback address.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.createContext("/", ex -> {
            // Length 2 is the byte count of "ok".
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("ok".getBytes());
            ex.close();
        });
        server.start();
        // Saved because configureTrustManager changes these process-wide defaults, which the
        // finally block puts back.
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        try
        {
            URL url = new URL("https://localhost:" + server.getAddress().getPort() + "/");
            // Splitting gives " autrehote " and an empty entry. localhost is not listed, so the
            // handshake fails with an IOException.
            SSLUtil.configureTrustManager(" autrehote ,".split(","));
            assertThrows(IOException.class, () -> url.openStream().close());
            // "LocalHost " matches localhost once trimmed and compared without case, so both the
            // certificate and its name are accepted.
            SSLUtil.configureTrustManager("autrehote, LocalHost ,".split(","));
            assertEquals("ok", new String(url.openStream().readAllBytes()));
        }
        finally
        {
            // Stops at once, without waiting for open exchanges.
            server.stop(0);
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
            HttpsURLConnection.setDefaultHostnameVerifier(defaultVerifier);
        }
    }
}
