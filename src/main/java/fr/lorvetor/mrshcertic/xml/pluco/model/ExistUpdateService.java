/*
 * Sends XQuery text to an eXist server through a REST client that each instance owns. Both query
 * methods pass straight to that client's post. Locking and appending fragments throw
 * UnsupportedOperationException. The client only receives connection parameters through
 * setConnectionParameters, so that call has to come before any query.
 */
package fr.lorvetor.mrshcertic.xml.pluco.model;

import fr.lorvetor.mrshcertic.xml.db.ExistRestQueryClient;
import fr.lorvetor.mrshcertic.xml.db.RestConnectionParameters;
import fr.lorvetor.mrshcertic.xml.pluco.model.service.XQueryUpdateExtensionService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Update service adapted to an existDocument. Not supported yet
 *
 * @param <T> The connection parameters type parameter.
 */
public class ExistUpdateService<T> extends XQueryUpdateExtensionService<RestConnectionParameters> {
    
    /**
     * Each service instance owns its client, and every query goes through it.
     */
    private ExistRestQueryClient client = new ExistRestQueryClient();

    @Override
    public String lockFragment(String id, long lockDuration) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    

    @Override
    public String appendFragment(String xmlFragment, String id, String refPath) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public InputStream query(String query) throws IOException {
        return  client.post(query);
    }

    @Override
    public InputStream query(String query, Map<String, String> variables) throws IOException {
        return client.post(query, variables);
    }

    /**
     * The parameters are stored only on the client; this class keeps no copy of its own.
     */
    @Override
    public void setConnectionParameters(RestConnectionParameters connectionParameters) {
        this.client.setConnectionParameters(connectionParameters);
    }
    
    
    
}
