/*
 * Builds the bodies RestQueryClient posts to an eXist REST endpoint: the query goes, as CDATA,
 * into a text element in the eXist namespace with wrap set to no. The variables variant adds one
 * serialized string sequence per map entry.
 */
package fr.lorvetor.mrshcertic.xml.db;

import java.util.Map;

/**
 * Client de l'interface REST d'eXist. Le résultat n'est pas enveloppé dans un élément
 * exist:result.
 */
public class ExistRestQueryClient extends RestQueryClient
{
    @Override
    public String prepareQueryForPost(String xquery)
    {
        return "<query xmlns=\"http://exist.sourceforge.net/NS/exist\" wrap=\"no\"><text>"
                + cdata(xquery) + "</text></query>";
    }

    @Override
    public String prepareQueryForPost(String xquery, Map<String, String> variables)
    {
        // Chaque variable est une séquence sérialisée d'une chaîne (xs:string).
        StringBuilder body = new StringBuilder(
            "<query xmlns=\"http://exist.sourceforge.net/NS/exist\" wrap=\"no\"><text>")
                .append(cdata(xquery)).append("</text><variables>");
        // An empty map still yields an empty variables element. Keys are appended unescaped, so
        // they must be plain names. Values pass through cdata, so any text, even "]]>", survives.
        for (Map.Entry<String, String> variable : variables.entrySet())
            body.append("<variable><qname><localname>").append(variable.getKey())
                    .append("</localname></qname><sx:sequence xmlns:sx=\"http://exist-db.org/xquery/types/serialized\">")
                    .append("<sx:value type=\"xs:string\">").append(cdata(variable.getValue()))
                    .append("</sx:value></sx:sequence></variable>");
        return body.append("</variables></query>").toString();
    }
}
