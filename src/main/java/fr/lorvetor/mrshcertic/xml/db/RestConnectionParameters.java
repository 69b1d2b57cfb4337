package fr.lorvetor.mrshcertic.xml.db;

import java.net.URL;

/**
 * Paramètres de connexion à une base XML par son interface REST.
 */
public class RestConnectionParameters
{
    private final URL host;
    private final String login;
    private final String password;

    public RestConnectionParameters(URL host, String login, String password)
    {
        this.host = host;
        this.login = login;
        this.password = password;
    }

    /**
     * @return l'adresse à laquelle les requêtes sont envoyées (par défaut, l'hôte)
     */
    public URL getQueriesEndPoint()
    {
        return host;
    }

    public String getLogin()
    {
        return login;
    }

    /**
     * @return le mot de passe, chaîne vide s'il n'est pas renseigné
     */
    public String getPassword()
    {
        return password == null ? "" : password;
    }
}
