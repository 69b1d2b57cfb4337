package fr.lorvetor.mrshcertic.xml.db;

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
}
