package fr.lorvetor.mrshcertic.xml.pluco.gui;

/**
 * Ligne d'une liste de ressources : un intitulé de catégorie, ou un élément avec sa position
 * parmi les éléments (hors intitulés).
 */
public class ListItem
{

    private Object item;

    private boolean label;

    private int withoutLabelPosition;

    public ListItem(Object item, boolean isLabel, int withoutLabelPosition)
    {
        this.item = item;
        this.label = isLabel;
        this.withoutLabelPosition = withoutLabelPosition;
    }

    public Object getItem()
    {
        return item;
    }

    public boolean isLabel()
    {
        return label;
    }

    public int getWithoutLabelPosition()
    {
        return withoutLabelPosition;
    }

    @Override
    public String toString()
    {
        return String.valueOf(item);
    }
}
