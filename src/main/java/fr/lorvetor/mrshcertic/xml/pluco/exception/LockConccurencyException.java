package fr.lorvetor.mrshcertic.xml.pluco.exception;

import java.io.IOException;

/**
 * Le fragment est déjà verrouillé par un autre utilisateur.
 */
public class LockConccurencyException extends IOException
{

    private final String locker;

    private final String endTime;

    /**
     * @param locker clé publique du détenteur du verrou
     * @param endTime date de fin du verrou (xs:dateTime)
     */
    public LockConccurencyException(String locker, String endTime)
    {
        super("Ressource verrouillée par " + locker + " jusqu'à " + endTime);
        this.locker = locker;
        this.endTime = endTime;
    }

    public String getLocker()
    {
        return locker;
    }

    public String getEndTime()
    {
        return endTime;
    }
}
