package fr.lorvetor.mrshcertic.xml.db;

import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;
import fr.lorvetor.mrshcertic.xml.pluco.exception.DBHostException;
import fr.lorvetor.mrshcertic.xml.pluco.exception.LockConccurencyException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Échanges HTTP avec l'interface REST d'une base XML.
 */
public class XMLDBRestModule
{
    private static Logger logger = LoggerManager.getLogger();

    /**
     * Code et message d'une erreur XQuery dans la réponse du serveur : "[code] message".
     */
    private static final Pattern ERROR = Pattern.compile("\\[([^\\]\\s]+)\\]\\s*([^\\r\\n]*)");

    /**
     * Lit tout le flux (UTF-8) puis le ferme.
     */
    public static String inputStreamToString(InputStream is) throws IOException
    {
        try (InputStream in = is)
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Envoie le corps en POST et renvoie la réponse.
     *
     * @return la réponse sans les blancs autour, null si elle est vide
     */
    public String postToString(URL url, String body, String login, String password)
            throws IOException
    {
        String res = inputStreamToString(post(url, body, login, password)).trim();
        return res.isEmpty() ? null : res;
    }

    /**
     * Envoie le corps (XML) en POST avec une authentification Basic.
     *
     * @return le flux de la réponse
     * @throws LockConccurencyException si la requête a levé l'erreur "lock" ("détenteur|fin")
     * @throws DBHostException pour toute autre erreur HTTP ; "forbidden-READ" (lecture seule)
     *             est un refus d'écriture
     */
    public static InputStream post(URL url, String body, String login, String password)
            throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
        if (login != null)
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (login + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8)));
        try (OutputStream os = c.getOutputStream())
        {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        if (status < 400)
            return c.getInputStream();
        InputStream es = c.getErrorStream();
        String error = es == null ? "" : inputStreamToString(es);
        logger.debug("HTTP " + status + " " + url + "\n" + error);
        Matcher m = ERROR.matcher(error);
        if (!m.find())
            throw new DBHostException("HTTP " + status + " : " + error.trim());
        if (m.group(1).equals("lock"))
        {
            String[] lock = m.group(2).split("\\|", 2);
            throw new LockConccurencyException(lock[0], lock.length > 1 ? lock[1] : "");
        }
        // "forbidden-READ" laisse la lecture seule : c'est un refus d'écriture.
        throw new DBHostException(m.group(1) + " : " + m.group(2), false,
                m.group(1).equals("forbidden-READ"));
    }
}
