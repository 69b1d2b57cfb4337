package fr.lorvetor.mrshcertic.xml.db;

import java.io.IOException;
import java.io.InputStream;

/**
 * Client envoyant des requêtes XQuery en POST à l'interface REST d'une base XML.
 */
public abstract class RestQueryClient
{
    protected RestConnectionParameters connectionParameters;

    public void setConnectionParameters(RestConnectionParameters connectionParameters)
    {
        this.connectionParameters = connectionParameters;
    }

    /**
     * Envoie la requête au point d'accès des paramètres de connexion.
     *
     * @param xquery la requête
     * @return le flux de la réponse
     * @throws IOException en cas d'erreur réseau ou d'erreur renvoyée par la base
     */
    public InputStream post(String xquery) throws IOException
    {
        return XMLDBRestModule.post(connectionParameters.getQueriesEndPoint(),
            prepareQueryForPost(xquery), connectionParameters.getLogin(),
            connectionParameters.getPassword());
    }

    /**
     * @param xquery la requête
     * @return le corps de la requête POST propre à la base
     */
    public abstract String prepareQueryForPost(String xquery);

    /**
     * Place le texte dans une section CDATA, en coupant les "]]>" qu'il contient.
     */
    protected static String cdata(String text)
    {
        return "<![CDATA[" + text.replace("]]>", "]]]]><![CDATA[>") + "]]>";
    }
}
