/*
 * Turns a person element from an XML server response into a value holding its xml:id, edition key
 * and display name. fromXML parses namespace-aware with external entities disabled. It takes the
 * root if it is a person, or else the first person descendant, and reads the first idno and
 * persName beneath it by local name in any namespace.
 */
package fr.lorvetor.mrshcertic.xml.pluco.model;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Utilisateur déclaré dans users_permissions.xml par un élément person : identifiant public
 * (@xml:id), clé d'édition (idno) et nom lisible (persName).
 */
public class User
{

    private String id;

    private String editionKey;

    private String prettyName;

    public User(String id, String editionKey, String prettyName)
    {
        this.id = id;
        this.editionKey = editionKey;
        this.prettyName = prettyName;
    }

    /**
     * Lit le premier élément person (quel que soit son espace de noms) de la réponse du serveur.
     *
     * @throws IOException si la réponse ne contient aucun person
     */
    public static User fromXML(String xml) throws IOException
    {
        Element person = null;
        // A null or blank response skips parsing and reaches the unknown-user error below. A parse
        // failure is wrapped with the raw response in its message.
        if (xml != null && !xml.isBlank())
        {
            try
            {
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                dbFactory.setNamespaceAware(true);
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                Element root = dbFactory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
                person = "person".equals(root.getLocalName()) ? root : first(root, "person");
            }
            catch (Exception e)
            {
                throw new IOException("Réponse utilisateur illisible : " + xml, e);
            }
        }
        if (person == null)
        {
            throw new IOException("Utilisateur inconnu : " + xml);
        }
        Element idno = first(person, "idno");
        Element persName = first(person, "persName");
        // Per DOM, getAttributeNS returns an empty string when xml:id is absent, so id is never
        // null.
        String id = person.getAttributeNS(XMLConstants.XML_NS_URI, "id");
        // Whitespace runs collapse to one space, so a persName spread over lines reads as one
        // line. A missing or empty name falls back to the id.
        String name = persName != null ? persName.getTextContent().trim().replaceAll("\\s+", " ") : "";
        return new User(id, idno != null ? idno.getTextContent().trim() : "", name.isEmpty() ? id : name);
    }

    private static Element first(Element parent, String localName)
    {
        // The "*" namespace wildcard matches the local name in any namespace, across all
        // descendants in document order, not only children.
        NodeList l = parent.getElementsByTagNameNS("*", localName);
        return l.getLength() > 0 ? (Element) l.item(0) : null;
    }

    public String getId()
    {
        return id;
    }

    public String getEditionKey()
    {
        return editionKey;
    }

    public String getPrettyName()
    {
        return prettyName;
    }

    @Override
    public String toString()
    {
        return prettyName;
    }
}
