package fr.lorvetor.mrshcertic.xml.pluco.model.indexing;

/**
 * One attribute of an indexing tag. A configured value makes it required: it is written as is,
 * otherwise the value is asked from the user.
 */
public class IndexingAttrProperties
{

    private String attributeName;
    private String attributeValue;

    public IndexingAttrProperties(String attributeName, String attributeValue)
    {
        this.attributeName = attributeName;
        this.attributeValue = attributeValue;
    }

    public String getAttributeName()
    {
        return attributeName;
    }

    public String getAttributeValue()
    {
        return attributeValue;
    }

    public boolean isRequired()
    {
        return attributeValue != null && !attributeValue.trim().equals("");
    }
}
