/*
 * Probes on its own thread whether a resource's URL answers HTTP 200, and writes the result into
 * the resource through setAvailable. The static helpers build a checker, start it and return the
 * thread so the caller can join it with CHECK_TIMEOUT, as RemoteXMLDocument.isAvailable does. A
 * checker built from a RemoteXMLDocument probes the document's queries endpoint with its login and
 * password; one built from a plain URL sends no credentials.
 */
package fr.lorvetor.mrshcertic.xml.pluco.model;

import fr.lorvetor.mrshcertic.xml.db.RestConnectionParameters;
import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResource;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;

public class ResourceAvailabilityChecker extends Thread
{
    private static Logger logger = LoggerManager.getLogger();

    private TocableResource resource;
    private RestConnectionParameters conn = null;
    private URL url;
    /**
     * Milliseconds a caller waits when joining the checker; the checker itself sets no timeout on
     * the connection.
     */
    public static int CHECK_TIMEOUT = 30000/* ms */;

    public ResourceAvailabilityChecker(TocableResource resource, URL url)
    {
        this.resource = resource;
        this.url = url;
    }

    public ResourceAvailabilityChecker(RemoteXMLDocument resource)
    {
        this.resource = resource;
        conn = resource.getConnectionParameters();
        url = conn.getQueriesEndPoint();
    }

    @Override
    public void run()
    {
        // Stays false unless the server answers with status 200.
        boolean available = false;
        logger.debug("PROXY = " + System.getProperty("http.proxyHost") + "\n"
                + "PROXY PORT = " + System.getProperty("http.proxyPort") + "\n"
                + "NON PROXY HOSTS = "
                + System.getProperty("http.nonProxyHosts"));
        HttpURLConnection urlConnect = null;
        try
        {
            logger.debug("Checking URL: " + url.toString());
            urlConnect = (HttpURLConnection) url.openConnection();

            // The credentials serve this connection only, and only when the resource has
            // connection parameters. They are set before getResponseCode, which sends the request.
            if (conn != null)
            {
                urlConnect.setAuthenticator(new Authenticator()
                {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication()
                    {
                        return new PasswordAuthentication(conn.getLogin(),
                            conn.getPassword().toCharArray());
                    }
                });
            }
            // Any status other than 200, redirects included, marks the resource unavailable;
            // connection failures reach the catch below and give the same result.
            available = urlConnect.getResponseCode() == HttpURLConnection.HTTP_OK;
            resource.setAvailable(available);
        } catch (IOException ex)
        {
            logger.error(ex);
            available = false;
            resource.setAvailable(false);
        } finally
        {
            if (urlConnect != null)
            {
                try
                {
                    // The log line calls getResponseCode again; an IOException from it is only
                    // logged, so disconnect still runs.
                    logger.debug(available ? resource.getId()
                            + " is  available" : resource.getId()
                            + " is NOT available " + url.toString() + " /"
                            + urlConnect.getResponseCode());
                } catch (IOException ex)
                {
                    logger.debug(ex);
                }
                urlConnect.disconnect();
            }
        }
    }

    /**
     * Variant for any TocableResource with an explicit URL; the connection parameters stay null,
     * so no authenticator is set.
     */
    public static Thread checkAndUpdateResourceAvailability(
                                                            TocableResource resource,
                                                            URL url)
    {
        Thread checker = new ResourceAvailabilityChecker(resource, url);
        checker.start();
        return checker;
    }

    public static Thread checkAndUpdateResourceAvailability(
                                                            RemoteXMLDocument resource)
    {
        Thread checker = new ResourceAvailabilityChecker(resource);
        checker.start();
        return checker;
    }
}
