/*
 * Holds the markers that query templates contain. Callers swap each marker with String.replace
 * before they send the query.
 */
package fr.lorvetor.mrshcertic.xml.pluco.model;

/**
 * Contains points to be replaced into queries.
 *
 * 
 */
public class QueriesContants {
    
    public static final String ID_PROPERTY = "%ID%";
    public static final String CONTENT_PROPERTY = "%CONTENT%";
    public static final String PATH_PROPERTY = "%PATH%";
    public static final String POSITION_PROPERTY = "%POSITION%";
    /**
     * Unlike the other constants, this is a plain value rather than a marker wrapped in percent
     * signs.
     */
    public static final String NO_LOCK_PROPERTY = "-1";
    public static final String USER_PROPERTY = "%USER%";
    public static final String KEY_PROPERTY = "%KEY%";
    public static final String LOCK_DURATION_PROPERTY = "%LOCK_DURATION%";
    /**
     * In the revision queries this marker takes the gap in minutes. In the update query it takes a
     * dayTimeDuration expression.
     */
    public static final String TIME_PROPERTY = "%TIME%";
    
    public static final String GENERATE_ID = "%GENERATE_ID%";

    public static final String DOC_NAME_PROPERTY = "%DOCUMENT_NAME%";

    /**
     * Replaced by the user id after that id has been escaped.
     */
    public static final String AUTHOR = "%AUTHOR%";
    
    public static final String AUTHOR_ID = "%AUTHOR_ID%";


    
    
    
    
}
