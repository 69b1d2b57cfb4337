package fr.lorvetor.mrshcertic.xml.pluco.exception;

import java.io.IOException;

/**
 * Configuration d'une ressource incomplète ou erronée. Le message est montré à l'utilisateur.
 */
public class BadConfigurationException extends IOException
{

    /**
     * @param message identifiant de la ressource, ou message complet
     */
    public BadConfigurationException(String message)
    {
        super("Configuration incorrecte : " + message);
    }

    public BadConfigurationException(String resourceId, String property)
    {
        super("Configuration incorrecte de la ressource '" + resourceId + "' : propriété '" + property + "'");
    }

    public BadConfigurationException(String resourceId, String property, String detail)
    {
        super("Configuration incorrecte de la ressource '" + resourceId + "' : propriété '" + property + "' :" + detail);
    }
}
