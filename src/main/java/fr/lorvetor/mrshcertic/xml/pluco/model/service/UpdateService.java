package fr.lorvetor.mrshcertic.xml.pluco.model.service;

import fr.lorvetor.mrshcertic.xml.db.RestConnectionParameters;
import fr.lorvetor.mrshcertic.xml.pluco.model.User;
import fr.lorvetor.mrshcertic.xml.utils.I18n;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.xml.sax.InputSource;

/**
 * Main documents bigData update operations abstract class.
 *
 * @param <T> Type of connection parameters object storing connection parameters.
 */
public abstract class UpdateService<T extends RestConnectionParameters> {

    private T connectionParameters;

    /**
     * Sets connection parameters.
     *
     * @param connectionParameters connection parameters to set.
     */
    public void setConnectionParameters(T connectionParameters) {
        this.connectionParameters = connectionParameters;
    }

    /**
     * Gets connection parameters.
     *
     * @return connection parameters.
     */
    public T getConnectionParameters() {
        return connectionParameters;
    }

    /**
     * executes query on online bigData source and get results.
     *
     * @param query query to execute.
     * @return http response.
     * @throws java.io.IOException if error occurs on send.
     */
    public abstract InputStream query(String query) throws IOException;

    /**
     * executes query on online bigData source, its external variables bound to the given
     * values, and get results.
     *
     * @param query query declaring each variable external.
     * @param variables values by variable name, bound as strings.
     * @return http response.
     * @throws java.io.IOException if error occurs on send.
     */
    public abstract InputStream query(String query, Map<String, String> variables) throws IOException;

    /**
     * Retrieves a fragment of data by its id.
     *
     * @param id id of element to get.
     * @return input source reading the fragment.
     * @throws java.io.IOException on connection failure.
     */
    public abstract InputSource getFragment(String id) throws IOException;

    /**
     * Updates a fragment of data on server.
     *
     * @param id           id of fragment to update.
     * @param newXML       new xml to insert into xml document.
     * @param lockDuration lock duration.
     * @throws java.io.IOException on connection failure.
     */
    public abstract String updateFragment(String id, String newXML, long lockDuration) throws IOException;

    /**
     * Removes a fragment from its server bigdata file.
     *
     * @param id id of fragment to remove.
     * @throws java.io.IOException on connection failure.
     */
    public abstract String removeFragment(String id) throws IOException;

    /**
     * Removes a complete document from bigData base.
     *
     * @param docName name of document to remove.
     * @throws java.io.IOException on connection failure.
     */
    public abstract String removeDocument(String docName) throws IOException;

    /**
     * Inserts a fragment in documents at a precise position into the document.
     *
     * @param xmlFragment String containing xml of fragment.
     * @param it          where to insert (before or after id location).
     * @param id          id of the element in the document.
     * @param refId       Id of location element in the document.
     * @throws java.io.IOException on http connection failure.
     */
    public abstract String insertFragment(String xmlFragment, Insertion.InsertionType it, String id, String refId)
            throws IOException;

    /**
     * Inserts an fragment in documents at a precise position into the document.
     *
     * @param xmlFragment String containing xml of fragment.
     * @param id          id of the element in the document.
     * @param refPath     path of location in the document.
     * @throws java.io.IOException on http connection failure.
     */
    public abstract String appendFragment(String xmlFragment, String id, String refPath) throws IOException;

    /**
     * inserts a document into database.
     *
     * @param xml     xml of fragment to insert.
     * @param docName name to give to inserted document.
     * @throws java.io.IOException in case of insertion url connection error.
     */
    public abstract String insertDocument(String xml, String docName) throws IOException;

    /**
     * Unlocks fragment locked by current user.
     *
     * @param id id of fragment in xml nodes with necessary lock attribute and other to remove .
     */
    public abstract String unlockFragment(String id) throws IOException;

    /**
     * locks fragment by current user.
     *
     * @param id       id of fragment in xml nodes with necessary lock attribute and other to add.
     * @param duration milliseconds.
     */
    public abstract String lockFragment(String id, long duration) throws IOException;

    /**
     * Checks the current user's permissions.
     *
     * @return server response.
     */
    public abstract String checkPermissions() throws IOException;

    /**
     * Get maximum possible lock duration.
     *
     * @return a string value.
     */
    public abstract String getMaxLockDuration() throws IOException;

    /**
     * Retrieves informations about the user owning a lock.
     *
     * @param key lock owner key.
     * @return User object.
     */
    public abstract User getLockUser(String key) throws IOException;

    /**
     * Updates lock duration on a fragment locked by current user.
     *
     * @param id           id of fragment.
     * @param lockDuration new lock duration in milliseconds.
     * @return response text.
     * @throws java.io.IOException on lock update error.
     */
    public abstract String updateFragmentLockTime(String id, long lockDuration) throws IOException;

    /**
     * Defines elements insertion facilities.
     */
    public static class Insertion {

        /**
         * Element insertion types.
         */
        public enum InsertionType {

            INSERT_BEFORE("before"),
            INSERT_AFTER("after");
            private String position;

            InsertionType(String position) {
                this.position = position;
            }

            /**
             * Gets position keyword for element insert operation.
             *
             * @return position keyword for element insertion.
             */
            public String getPosition() {
                return position;
            }

            /**
             * Gets human readable insertion position string.
             *
             * @return human readable insertion position string.
             */
            @Override
            public String toString() {
                return I18n.getString("bigData." + position);
            }
        }
    }
}
