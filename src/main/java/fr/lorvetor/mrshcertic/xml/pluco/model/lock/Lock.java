package fr.lorvetor.mrshcertic.xml.pluco.model.lock;

/**
 * Verrou posé pour une durée donnée (en millisecondes) à partir de sa création ou de son dernier
 * renouvellement.
 */
public class Lock
{

    private long duration;

    private long endTime;

    public Lock(long duration)
    {
        refresh(duration);
    }

    /**
     * Prolonge le verrou : il expire duration millisecondes après maintenant.
     */
    public void refresh(long duration)
    {
        this.duration = duration;
        this.endTime = System.currentTimeMillis() + duration;
    }

    public long getDuration()
    {
        return duration;
    }

    /**
     * @return la date d'expiration (ms depuis l'époque)
     */
    public long getEndTime()
    {
        return endTime;
    }
}
