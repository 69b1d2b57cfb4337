/*
 * Installs process-wide HTTPS defaults so that connections to a configured list of hosts succeed
 * even when the JVM's default certificate or host name checks reject them. configureTrustManager
 * normalises the names into one set and wraps the platform's default X509 trust manager in
 * HostsTrustManager. It then sets both the default SSL socket factory and the default hostname
 * verifier of HttpsURLConnection. Both consult the same set, so a host passes the fallback only if
 * it appears there after trimming and lower-casing.
 */
package fr.lorvetor.mrshcertic.xml.pluco;

import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Hôtes de confiance : pour les connexions HTTPS vers ces hôtes, le certificat et le nom du
 * serveur sont acceptés même quand la vérification par défaut les refuse. Les autres hôtes gardent
 * la vérification par défaut.
 */
public class SSLUtil
{

    public static void configureTrustManager(String[] hosts) throws Exception
    {
        final Set<String> trusted = new HashSet<String>();
        for (String h : hosts)
        {
            // Blank entries are skipped. Names are trimmed and lower-cased with Locale.ROOT so
            // matching ignores the user's locale, e.g. " MyHost " is stored as "myhost".
            if (!h.trim().isEmpty())
            {
                trusted.add(h.trim().toLowerCase(Locale.ROOT));
            }
        }
        // A null KeyStore makes the factory use the JVM's default trust store. If several
        // X509ExtendedTrustManager instances come back, the last one is kept as the delegate.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        X509ExtendedTrustManager defaultTrust = null;
        for (TrustManager tm : tmf.getTrustManagers())
        {
            if (tm instanceof X509ExtendedTrustManager)
            {
                defaultTrust = (X509ExtendedTrustManager) tm;
            }
        }
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[] { new HostsTrustManager(defaultTrust, trusted) }, null);
        // The factory applies to HttpsURLConnection instances created after this call. The
        // verifier set next reads the same set, so certificate and name checks fall back for
        // exactly the same hosts.
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        // Only consulted when the default name check fails.
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> trusted.contains(host.toLowerCase(Locale.ROOT)));
    }

    /**
     * Délègue à la vérification par défaut, et accepte en cas de refus si l'hôte est de confiance.
     */
    private static class HostsTrustManager extends X509ExtendedTrustManager
    {

        private final X509ExtendedTrustManager defaultTrust;

        private final Set<String> trusted;

        HostsTrustManager(X509ExtendedTrustManager defaultTrust, Set<String> trusted)
        {
            this.defaultTrust = defaultTrust;
            this.trusted = trusted;
        }

        /**
         * Rethrows the default checker's exception unless the peer host is known and listed. A
         * null host therefore always keeps the rejection.
         */
        private void orTrusted(String host, CertificateException ex) throws CertificateException
        {
            if (host == null || !trusted.contains(host.toLowerCase(Locale.ROOT)))
            {
                throw ex;
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException
        {
            try
            {
                defaultTrust.checkServerTrusted(chain, authType, socket);
            }
            catch (CertificateException ex)
            {
                // The host comes from the handshake session, which an SSLSocket exposes only while
                // a handshake is in progress. Other sockets or a missing session leave host null,
                // so the failure stands.
                String host = socket instanceof SSLSocket && ((SSLSocket) socket).getHandshakeSession() != null
                        ? ((SSLSocket) socket).getHandshakeSession().getPeerHost() : null;
                orTrusted(host, ex);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException
        {
            try
            {
                defaultTrust.checkServerTrusted(chain, authType, engine);
            }
            catch (CertificateException ex)
            {
                orTrusted(engine != null ? engine.getPeerHost() : null, ex);
            }
        }

        /**
         * This overload gives no socket or engine, hence no host name, so it defers entirely to
         * the default check with no trusted-host fallback.
         */
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
            defaultTrust.checkServerTrusted(chain, authType);
        }

        /**
         * Client certificate checks are always delegated unchanged; the trusted list concerns
         * servers only.
         */
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException
        {
            defaultTrust.checkClientTrusted(chain, authType, socket);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException
        {
            defaultTrust.checkClientTrusted(chain, authType, engine);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
            defaultTrust.checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            return defaultTrust.getAcceptedIssuers();
        }
    }
}
