package fr.lorvetor.mrshcertic.xml.db;

import java.util.Map;

/**
 * Client de l'interface REST de BaseX.
 */
public class BaseXRestQueryClient extends RestQueryClient
{
    @Override
    public String prepareQueryForPost(String xquery)
    {
        return "<query xmlns=\"http://basex.org/rest\"><text>" + cdata(xquery)
                + "</text></query>";
    }

    @Override
    public String prepareQueryForPost(String xquery, Map<String, String> variables)
    {
        StringBuilder body = new StringBuilder("<query xmlns=\"http://basex.org/rest\"><text>")
                .append(cdata(xquery)).append("</text>");
        for (Map.Entry<String, String> variable : variables.entrySet())
            body.append("<variable name=\"").append(attribute(variable.getKey()))
                    .append("\" value=\"").append(attribute(variable.getValue())).append("\"/>");
        return body.append("</query>").toString();
    }

    /**
     * Échappe le texte pour une valeur d'attribut entre guillemets ; les sauts de ligne et
     * tabulations passent en références, que l'analyseur ne remplace pas par des espaces.
     */
    private static String attribute(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")
                .replace("\t", "&#9;").replace("\n", "&#10;").replace("\r", "&#13;");
    }
}
