package fr.lorvetor.mrshcertic.xml.xxe.pluco.search;

/**
 * The concrete {@link PluCoSearchReplacePane} that the editor creates by its class name.
 */
public class PluCoSearchReplacePaneImpl extends PluCoSearchReplacePane
{
    /**
     * Loads the saved regular expressions (one serialized row a line) into the history table.
     */
    public void applyPreferences()
    {
        String history = app.getPreferences().getString(id + ".history", "");
        if (!history.isEmpty())
        {
            ((PluCoReplaceForm) searchReplaceForm).loadSerializedHistory(history.split("\n"));
        }
    }

    /**
     * Stores the history table in the application's preferences, one serialized row a line.
     */
    public void flushPreferences()
    {
        app.getPreferences().putString(id + ".history",
                String.join("\n", ((PluCoReplaceForm) searchReplaceForm).getSerializedHistory()));
    }
}
