package fr.lorvetor.mrshcertic.xml.db;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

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
     * Envoie la requête avec ses variables externes : chaque valeur est liée comme chaîne, hors du
     * texte de la requête.
     *
     * @param xquery la requête, qui déclare chaque variable ("declare variable $nom external;")
     * @param variables les valeurs, par nom de variable (sans "$")
     * @return le flux de la réponse
     * @throws IOException en cas d'erreur réseau ou d'erreur renvoyée par la base
     */
    public InputStream post(String xquery, Map<String, String> variables) throws IOException
    {
        return XMLDBRestModule.post(connectionParameters.getQueriesEndPoint(),
            prepareQueryForPost(xquery, variables), connectionParameters.getLogin(),
            connectionParameters.getPassword());
    }

    /**
     * @param xquery la requête
     * @return le corps de la requête POST propre à la base
     */
    public abstract String prepareQueryForPost(String xquery);

    /**
     * @param xquery la requête
     * @param variables les valeurs de ses variables externes, par nom
     * @return le corps de la requête POST propre à la base, variables liées
     */
    public abstract String prepareQueryForPost(String xquery, Map<String, String> variables);

    /**
     * Place le texte dans une section CDATA, en coupant les "]]>" qu'il contient.
     */
    protected static String cdata(String text)
    {
        return "<![CDATA[" + text.replace("]]>", "]]]]><![CDATA[>") + "]]>";
    }
}
