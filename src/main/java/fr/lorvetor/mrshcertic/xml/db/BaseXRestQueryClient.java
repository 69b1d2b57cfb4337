package fr.lorvetor.mrshcertic.xml.db;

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
}
