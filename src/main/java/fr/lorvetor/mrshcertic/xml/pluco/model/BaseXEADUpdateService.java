package fr.lorvetor.mrshcertic.xml.pluco.model;

/**
 * Update service adapted to a BaseX EAD document.
 * @param <T> The connection parameters type parameter.
 */
public class BaseXEADUpdateService<T> extends BaseXTEIUpdateService<PlucoConnectionParameters>{
    
    /**
     * XQuery used to extract an EAD element using its ID
     **/
    public static String EAD_QUERY = ""
    +" declare default element namespace \"urn:isbn:1-931666-22-9\";" 
    +"declare function local:eadFragAndContext($n) {\n"
    +"  <ead>{\n"
    +"    for $a in $n/@* return $a\n"
    +"  }\n"
    +"  {$n/*:eadheader}\n"
    +"  <archdesc>\n"
    + "  {for $a in $n/@* return $a}"
    + "  {$n/*:did}"
    +"    <dsc>\n"
    +"    {\n"
    +"      $n//*[@id='" + QueriesContants.ID_PROPERTY + "']\n"   
    +"    }\n"
    +"    </dsc>\n"
    +"  </archdesc>\n"
    +"  </ead>\n"
    +"};\n"
    +"\n"
    +"local:eadFragAndContext(/*:ead[descendant::*[@id='" + QueriesContants.ID_PROPERTY + "']])";
    
    /**
     * This query tests if a revision is needed (if the last revision of the
     * author is older than a fixed time). It needs to receive the minimum gap
     * between revisions (in minutes) as an argument
     */
    public static String NEED_TO_SAVE_REVISION_QUERY = ""
            + " let $changes := for $change in /*:ead/*:eadheader/*:revisiondesc/*:change \n"
            + "where $change/*:item/*:name[./text()='" + QueriesContants.AUTHOR + "']\n"
            + " return $change \n"
            + " let $lastChangeDate := $changes[last()]/*:date return try{"
            + "if(not($lastChangeDate)) then true() \n"
            + " else \n"
            + "  let $dateAndTime := tokenize($lastChangeDate, 'T') \n"
            + "  let $lastRevisionDateTime := dateTime(xs:date($dateAndTime[1]),xs:time($dateAndTime[2])) \n"
            + "  let $now := current-dateTime() \n"
            + "   return  (($now - $lastRevisionDateTime) div xs:dayTimeDuration('PT1M')) > " + QueriesContants.TIME_PROPERTY + " \n"
            + "}\n catch * {true()}";

    

    
    /**
     * This query inserts a revision into the main doc header.
     * Arguments : the author and the revision message
     */
    public static String INSERT_REVISION_QUERY = "let $header := /*:ead/*:eadheader \n"
            + "let $xml:=<change><date>{current-dateTime()}</date><item><name>" + QueriesContants.AUTHOR + "</name>" + QueriesContants.CONTENT_PROPERTY + "</item></change>\n"
            + "return if(not($header/*:revisiondesc)) \n"
            + "   then insert node <revisiondesc>{$xml}</revisiondesc>  into $header \n"
            + "   else insert node $xml into $header/*:revisiondesc ";
    
    /**
     * Builds the XQuery needed to get the fragment with the given id
     * @param id the fragment's id
     * @return the query
     */
    @Override
    protected String getFragmentQuery(String id){
        // Both ID placeholders are replaced: the one selecting the element placed under dsc and
        // the one selecting the root ead. The id must already be escaped for a single-quoted
        // literal, as getFragment does. Elements are matched on the plain id attribute.
        return EAD_QUERY.replace(QueriesContants.ID_PROPERTY, id);
    }
    
    /**
     * Returns the query used to locate an ID in an xml Document
     * @param id the id to locate
     * @return the query 
     */
    @Override
    protected String getIDQuery(String id){
        // The [1] keeps only the first element carrying this id, so a NODE evaluation gets a
        // single node. EAD matches the unprefixed id attribute; the TEI version matches xml:id.
        return "(//*[@id=\"" +id+ "\"])[1]";
    }
    
    /**
     * Additional XQuery declaration to use into the queries
     * @return the needed declarations
     */
    @Override
    protected String getAdditionnalNSDeclarations(){
        // This is prepended to the update query built in updateFragment, ahead of the update-time
        // function.
        return "declare namespace xlink=\"http://www.w3.org/1999/xlink\";";
    }
    
    /**
     * Builds the XQuery needed to tests if a revision
     * is needed depending on the time gap parameter passed
     *
     * @param user the user executing the query 
     * @param time the minimum gap between revisions
     * @return the query
     */
    @Override
    protected String getRevisionQuery(String user, String time){
        // The time is a number of minutes compared with the age of the author's last change. For
        // example, "20" means a revision is needed when the last change is over 20 minutes old. No
        // change by the author, or any error reading its date, also yields true through catch *.
        return NEED_TO_SAVE_REVISION_QUERY.replace(QueriesContants.AUTHOR, user).
                replace(QueriesContants.TIME_PROPERTY, time);
    }

    /**
     * Builds the XQuery needed to insert a revision into the document header
     * @param user the user executing the query
     * @param time the minimum gap between revisions, not used by the insert query
     * @param message the update message
     * @return the query
     */
    @Override
    protected String getInsertRevisionQuery(String user, String time, String message){
        // The insert query holds no TIME placeholder, so that replace changes nothing. The message
        // lands as raw element content inside item, so callers pass it already escaped.
        String query = INSERT_REVISION_QUERY;
        query = query.replace(QueriesContants.CONTENT_PROPERTY, message);
        query = query.replace(QueriesContants.TIME_PROPERTY, time);
        query = query.replace(QueriesContants.AUTHOR, user);
        return query;
    }
       
}
