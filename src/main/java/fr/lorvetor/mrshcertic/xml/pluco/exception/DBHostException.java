package fr.lorvetor.mrshcertic.xml.pluco.exception;

import java.io.IOException;

/**
 * Erreur renvoyée par le serveur de base de données. Elle peut porter sur un droit de lecture ou
 * d'écriture.
 */
public class DBHostException extends IOException
{

    private final boolean readException;

    private final boolean writeException;

    public DBHostException(String message)
    {
        this(message, false, false);
    }

    public DBHostException(String message, boolean readException, boolean writeException)
    {
        super(message);
        this.readException = readException;
        this.writeException = writeException;
    }

    public boolean isReadException()
    {
        return readException;
    }

    public boolean isWriteException()
    {
        return writeException;
    }
}
