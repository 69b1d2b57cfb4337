package fr.lorvetor.mrshcertic.xml.pluco.model.toc;

import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Elément d'une table des matières (liste).
 */
public class EntryNode implements Comparable<EntryNode> {

    /**
     * Wraps a DOM node. The whole subtree of EntryNodes is built at once by the constructor.
     */
    private static Logger logger = LoggerManager.getLogger();

    public static final String ENTRY_TAG = "entry";
    public static final String SUBENTRY_TAG = "info";
    public static final String LABEL_ATTRIBUTE = "label";

    /* Noeud XML source */
    private Node node;

    /* Liste des enfants */
    private List<Node> displayedChildren;

    /* Liste des enfants (EntryNode) */
    private List<EntryNode> childrenEntryNodes;

    /* Parent */
    private EntryNode parent;

    /**
     * Constructeur
     * 
     * @param element
     */
    public EntryNode(Node element)
    {
        this(element, null);
    }

    /**
     * Constructeur
     * 
     * @param element
     * @param parent
     */
    public EntryNode(Node element, EntryNode parent)
    {
        node = element;
        this.parent = parent;
        displayedChildren = new ArrayList<>();
        childrenEntryNodes = new ArrayList<>();
        // Text nodes and nodes without children are skipped, so every kept child has a first
        // child, which sorting and filtering read. The two lists are filled in step and must
        // always hold the same nodes.
        for (int i = 0; i < node.getChildNodes().getLength(); i++)
        {
            Node currentNode = node.getChildNodes().item(i);
            if (currentNode.getNodeType() != Node.TEXT_NODE
                    && currentNode.getFirstChild() != null)
            {
                displayedChildren.add(currentNode);
                childrenEntryNodes.add(new EntryNode(currentNode, this));
            }
        }
    }

    /**
     * Retourne l'index de child
     * 
     * @param child
     * @return
     */
    public int index(EntryNode child)
    {
        int count = childCount();
        for (int i = 0; i < count; i++)
        {
            EntryNode n = child(i);
            // Compares DOM nodes by identity, not by content.
            if (child.node == n.node)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Retourne le fils à un index donné
     * 
     * @param searchIndex
     * @return
     */
    public EntryNode child(int searchIndex)
    {
        return childrenEntryNodes.get(searchIndex);
    }

    /**
     * Retourne le nombre de fils du noeud courant
     * 
     * @return
     */
    public int childCount()
    {
        return this.displayedChildren.size();
    }

    /**
     * Retourne l'élément source associé au noeud courant
     * 
     * @return
     */
    public Node getNode()
    {
        return this.node;
    }

    /**
     * Retourne l'id associé au noeud courant ou, à défaut, au plus proche
     * ancêtre qui en possède un
     * 
     * @return
     */
    public String getID()
    {
        try
        {
            Element el = (Element) this.node;
            while (el != null)
            {
                // The attribute is looked up by the qualified name "xml:id", and a blank value
                // counts as no id.
                if (el.getAttribute("xml:id") != null
                        && !el.getAttribute("xml:id").trim().equals(""))
                {
                    return el.getAttribute("xml:id");
                }
                el = (Element) el.getParentNode();
            }
            return null;
        }
        catch (ClassCastException e)
        {
            // Le parent de l'élément racine est le Document, qui n'est pas un Element
            return null;
        }
    }

    /**
     * Retourne l'attribut xml:id du noeud courant, sans remonter aux ancêtres
     *
     * @return
     */
    public String getRealID()
    {
        // Does not climb to ancestors. Throws ClassCastException if the node is not an Element.
        Element el = (Element) this.node;
        return el.getAttribute("xml:id");
    }

    /**
     * Retourne l'id de l'entrée la plus haute dans la suite ininterrompue
     * d'entrées identifiées contenant le noeud courant
     *
     * @return
     */
    public String getReferentID()
    {
        String refID = null;
        try
        {
            Element el = (Element) this.node;
            // Climbs while each element is an "entry" with a non-blank xml:id and returns the
            // topmost id reached. Example: entry a > entry b > entry with no id. Node b gives "a",
            // and the entry without an id gives null.
            while (el != null && el.getAttribute("xml:id") != null
                    && !el.getAttribute("xml:id").trim().equals("")
                    && el.getTagName().equals("entry"))
            {
                refID = el.getAttribute("xml:id");
                el = (Element) el.getParentNode();
            }
            return refID;
        }
        catch (ClassCastException e)
        {
            // Le parent de l'élément racine est le Document, qui n'est pas un Element
            return refID;
        }
    }

    /**
     * Retourne l'attribut attrName associé au noeud courant
     *
     * @param attrName
     * @return
     */
    public String getAttributeValue(String attrName)
    {
        Element el = (Element) this.node;
        return el.getAttribute(attrName);
    }

    @Override
    public String toString()
    {
        String attrValues = "";
        NamedNodeMap attributes = node.getAttributes();
        int numAttrs = attributes.getLength();
        for (int i = 0; i < numAttrs; i++)
        {
            Attr attr = (Attr) attributes.item(i);
            String attrName = attr.getNodeName();
            String attrValue = attr.getNodeValue();
            attrValues += "Attribute: " + attrName + " - value: " + attrValue + " / ";
        }
        return "id = " + this.getID() + " -> " + attrValues;
    }

    /**
     * Retourne le parent du noeud courant
     * 
     * @return
     */
    public EntryNode getParent()
    {
        return parent;
    }

    /**
     * Supprime un enfant du noeud courant par la comparaison des objets.
     *
     * @param e
     */
    public void removeChild(EntryNode e)
    {
        for (int i = 0; i < displayedChildren.size(); i++)
        {
            // Matched by node identity. The node is also detached from the DOM, so the underlying
            // document changes.
            if (displayedChildren.get(i) == e.getNode())
            {
                Node c = this.displayedChildren.get(i);
                c.getParentNode().removeChild(c);
                this.displayedChildren.remove(e.getNode());
                this.childrenEntryNodes.remove(e);
            }
        }
    }

    /**
     * Compare la valeur du noeud passé en paramètre au noeud courant.
     *
     * @param o
     * @return
     */
    @Override
    public int compareTo(EntryNode o)
    {
        if (this.getNode() == o.getNode())
        {
            return 0;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Tri la liste des fils (EntryNode) de façon ascendante ou descendante
     *
     * @param asc
     */
    public void sortChildren(boolean asc)
    {
        // Only childrenEntryNodes is reordered; displayedChildren keeps document order. Sort keys
        // are the first child's text, lower-cased and stripped of accents, so "Élise" sorts as
        // "elise".
        Collections.sort(childrenEntryNodes, new Comparator<EntryNode>() {
            @Override
            public int compare(EntryNode c1, EntryNode c2)
            {
                String s1 = unAccent(c1.getNode().getFirstChild().getTextContent().toLowerCase());
                String s2 = unAccent(c2.getNode().getFirstChild().getTextContent().toLowerCase());
                try
                {
                    // Numeric order applies when both keys parse as long, so "9" comes before
                    // "10". Surrounding whitespace makes the parse fail.
                    Long l1 = Long.parseLong(s1);
                    Long l2 = Long.parseLong(s2);
                    return asc ? l1.compareTo(l2) : l2.compareTo(l1);
                }
                catch (NumberFormatException nf)
                {
                    // A number comes before any other text, so the order stays transitive. Two
                    // texts are in string order, where "10a" comes before "9a".
                    int c = isLong(s1) == isLong(s2) ? s1.compareTo(s2) : isLong(s1) ? -1 : 1;
                    return asc ? c : -c;
                }
            }

            private boolean isLong(String s)
            {
                try
                {
                    Long.parseLong(s);
                    return true;
                }
                catch (NumberFormatException nf)
                {
                    return false;
                }
            }
            
            // Une méthode pour défaire les accents.
            private String unAccent(String s)
            {
                String temp = Normalizer.normalize(s, Normalizer.Form.NFD);
                Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
                return pattern.matcher(temp).replaceAll("");
            }
        });
    }

    /**
     * Est ce que le noeud est le noeud d'un document (catalogue).
     *
     * @return
     */
    public boolean isDocumentNode()
    {
        try
        {
            // True only for type="doc", as written by MULTI_DOC_TOC_QUERY. A missing attribute or
            // a non-element node makes this throw, which is caught and gives false.
            return this.node.getAttributes().getNamedItem("type").getNodeValue().equals("doc");
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
