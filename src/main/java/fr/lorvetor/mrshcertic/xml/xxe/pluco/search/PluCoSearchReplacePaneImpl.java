package fr.lorvetor.mrshcertic.xml.xxe.pluco.search;

/**
 * The concrete {@link PluCoSearchReplacePane} that the editor creates by its class name.
 */
public class PluCoSearchReplacePaneImpl extends PluCoSearchReplacePane
{
    /** @unused */
    public void applyPreferences()
    {
        /* EMPTY */
    }

    /** @unused */
    public void flushPreferences()
    {
        /* EMPTY */
    }
}
