package fr.lorvetor.mrshcertic.xml.pluco.model;

import fr.lorvetor.mrshcertic.xml.db.XMLDBRestModule;
import fr.lorvetor.mrshcertic.xml.utils.I18n;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.sf.saxon.xpath.XPathFactoryImpl;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Update service adapted to a BaseX tei document.
 *
 * @param <T> The connection parameters type parameter.
 */
public class BaseXTEIUpdateService<T> extends BaseXUpdateService<PlucoConnectionParameters> {

    /**
     * XQuery used to extract a TEI element using its ID
     *
     */
    public static String TEI_QUERY = ""
            + " declare default element namespace \"http://www.tei-c.org/ns/1.0\";" + "declare function local:teiFragAndContext($n) {\n"
            + "  <TEI>{\n"
            + "    for $a in $n/@* return $a\n"
            + "  }\n"
            + "  {$n/*:teiHeader}\n"
            + "  <text>\n"
            + "    <front></front>\n"
            + "    <body>\n"
            + "    {\n"
            + "      $n//*[@xml:id='" + QueriesContants.ID_PROPERTY + "']\n"
            + "    }\n"
            + "    </body>\n"
            + "  </text>\n"
            + "  </TEI>\n"
            + "};\n"
            + "\n"
            + "local:teiFragAndContext(/*:TEI[descendant::*[@*:id='" + QueriesContants.ID_PROPERTY + "']])";
    
    
    /**
     * This query tests if a revision is needed (if the last revision of the
     * author is older than a fixed time). It needs to receive the minimum gap
     * between revisions (in minutes) as an argument
     */
    public static String NEED_TO_SAVE_REVISION_QUERY = "" +
            " let $a := /*:TEI/*:teiHeader/*:revisionDesc/*:change[@*:who='"+ QueriesContants.AUTHOR +"'][last()]/@*:when \n" +
            " return if(not($a)) then true() \n" +
            " else \n" +
            "  let $dateAndTime := tokenize($a, 'T') \n" +
            "  let $lastRevisionDateTime := dateTime(xs:date($dateAndTime[1]),xs:time($dateAndTime[2])) \n" +
            "  let $now := current-dateTime() \n" +
            "   return  (($now - $lastRevisionDateTime) div xs:dayTimeDuration('PT1M')) > " + QueriesContants.TIME_PROPERTY;
    
    
    
    /**
     * This query inserts a revision into the main doc header, its elements in
     * the TEI namespace.
     * Arguments : the author and the revision message
     */
    public static String INSERT_REVISION_QUERY = "declare default element namespace \"http://www.tei-c.org/ns/1.0\";\n"
            + "let $header := /*:TEI/*:teiHeader \n"
            + "let $xml:=<change when='{current-dateTime()}' who='" + QueriesContants.AUTHOR + "'>" + QueriesContants.CONTENT_PROPERTY + "</change>\n"
            + "return if(not($header/*:revisionDesc)) \n"
            + "   then insert node <revisionDesc>{$xml}</revisionDesc>  into $header \n"
            + "   else insert node $xml into $header/*:revisionDesc ";
    
    /**
     * Indicates whether the document is split on different files.
     */
    private boolean splittedMode = false;
    
    /**
     * A short minimum time (in minutes) between two revisions of the same doc.
     */
    public static long UNORDERED_REVISION_GAP = 2;
    
    /**
     * The minimum time (in minutes) needed between two different revisions of the same doc.
     */
    public static long ORDERED_REVISION_GAP = 20;

    /**
     * Builds a new BaseXTEIUpdate service instance without using splitted mode.
     */
    public BaseXTEIUpdateService() {
        // Defaults to non-split mode: fragments are read and replaced in place by id.
        this(false);
    }

    /**
     * Builds a new BaseXUpdate service.
     *
     * @param splittedMode true to use old splitted mode
     */
    public BaseXTEIUpdateService(boolean splittedMode) {
        // In split mode, getFragment and updateFragment delegate to the parent implementations.
        this.splittedMode = splittedMode;
    }

    /**
     * Additional XQuery declaration to use into the queries
     *
     * @return the needed declarations
     */
    protected String getAdditionnalNSDeclarations() {
        // TEI needs no extra declaration; the empty string leaves the update query unchanged.
        return "";
    }
    
    /**
     * Builds the XQuery needed to insert a revision into the document header
     *
     * @param user the user executing the query
     * @param time the minimum gap between revisions, not used by the insert query
     * @param message the update message
     * @return the query
     */
    protected String getInsertRevisionQuery(String user, String time, String message) {
        // The message becomes raw element content and the author goes into a single-quoted
        // attribute, so both must arrive escaped (see escapeXQueryContent). TIME does not occur in
        // the insert query.
        String query = INSERT_REVISION_QUERY;
        query = query.replace(QueriesContants.CONTENT_PROPERTY, message);
        query = query.replace(QueriesContants.TIME_PROPERTY, time);
        query = query.replace(QueriesContants.AUTHOR, user);
        return query;
    }
    
    /**
     * Builds the XQuery needed to tests if a revision is needed depending on
     * the time gap parameter passed
     *
     * @param user the user executing the query
     * @param time the minimum gap between revisions
     * @return the query
     */
    protected String getRevisionQuery(String user, String time) {
        // The time is in minutes. When the author has no change, the result is true. Unlike the
        // EAD query, there is no catch, so a when value that does not split into date and time
        // raises a query error.
        return NEED_TO_SAVE_REVISION_QUERY.replace(QueriesContants.AUTHOR, user).
                replace(QueriesContants.TIME_PROPERTY, time);
    }

    
    
    /**
     * Returns the query used to locate an ID in an xml Document
     *
     * @param id the id to locate
     * @return the query
     */
    protected String getIDQuery(String id) {
        // The [1] keeps only the first element whose xml:id matches.
        return "(//*[@xml:id=\"" + id + "\"])[1]";
    }
    
    /**
     * Builds the XQuery needed to get the fragment with the given id
     * @param id the fragment's id
     * @return the query
     */
    protected String getFragmentQuery(String id){
        // The id must already be escaped. The inner selection matches xml:id, while the root
        // filter accepts an id attribute in any namespace.
        return TEI_QUERY.replace(QueriesContants.ID_PROPERTY, id);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public InputSource getFragment(String id) throws IOException {
        //switch to splitted mode.
        if(splittedMode){
            return super.getFragment(id);
        }
        
        // The id is escaped because both placeholders sit inside single-quoted string literals.
        String fragmentQuery = getFragmentQuery(escapeXQueryString(id));

        InputSource source = new InputSource(query(fragmentQuery));
        // The endpoint is set as system id so relative references in the returned XML resolve
        // against it.
        source.setSystemId(getConnectionParameters().getQueriesEndPoint().toString());
        return source;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public String updateFragment(String id, String newXML, long lockDuration) throws IOException {
        //switch to splitted mode.
        if(splittedMode){
            return super.updateFragment(id, newXML, lockDuration);
        }
        
        try {
            //Uses Saxon's XPath implementation.
            XPathFactory factory = new XPathFactoryImpl();
            XPath xpath = factory.newXPath();

            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            // Namespace aware, so the element keeps the namespace declared on its ancestors.
            builderFactory.setNamespaceAware(true);
            //External entities are not resolved.
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();

            String idQuery = getIDQuery(id);

            // The XPath runs on the submitted XML to pick out the element with this id.
            XPathExpression expr = xpath.compile(idQuery);

            Document doc = documentBuilder.parse(new InputSource((new StringReader(newXML))));

            // NODE yields the first match in document order, or null when newXML holds no element
            // with this id.
            Node node = (Node) expr.evaluate(doc, XPathConstants.NODE);
            if (node == null) {
                throw new IOException("No element with id " + id + " in the submitted XML");
            }

            // Braces are doubled before serializing. The XML is pasted unquoted as a direct
            // element constructor, where { and } would otherwise open enclosed expressions.
            escapeEnclosedExpressions(node);
            String xml = serializeNode(node);
            // $d is now plus the lock duration. The replace targets every element whose id
            // attribute, in any namespace, equals the id. Boundary spaces are kept, such as the
            // one between two inline elements.
            String query = "declare boundary-space preserve;" + getAdditionnalNSDeclarations() + XQUERY_UPDATE_FACILITY_UPDATE_TIME_FUNCTION + "let $x:= " + QueriesContants.CONTENT_PROPERTY + ""
                    + "let $d := current-dateTime() +" + QueriesContants.TIME_PROPERTY + " return replace node //*[@*:id='" + QueriesContants.ID_PROPERTY + "'] with local:updateTime($x, $d)";
            query = query.replace(QueriesContants.CONTENT_PROPERTY, xml);
            // lockDuration is in milliseconds and integer division truncates it to seconds. For
            // example, 90500 ms gives PT90S.
            query = query.replace(QueriesContants.TIME_PROPERTY, "xs:dayTimeDuration('PT"+ (lockDuration/1000) +"S')");

            // The ID is substituted last, escaped, because it sits inside single quotes.
            return XMLDBRestModule.inputStreamToString(query(query.replace(QueriesContants.ID_PROPERTY, escapeXQueryString(id))));

        } catch (ParserConfigurationException ex) {
            Logger.getLogger(BaseXTEIUpdateService.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SAXException ex) {
            Logger.getLogger(BaseXTEIUpdateService.class.getName()).log(Level.SEVERE, null, ex);
        } catch (XPathExpressionException ex) {
            Logger.getLogger(BaseXTEIUpdateService.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Parse and XPath failures are logged and give null; IO failures from the query, and an XML
        // without the id, propagate.
        return null;
    }

    /**
     * Doubles the curly braces of text and attribute values so that they
     * stay literal inside an XQuery direct element constructor.
     *
     * @param node the node to process.
     */
    private void escapeEnclosedExpressions(Node node) {
        // Attributes are leaves, so the method returns after escaping them. Text nodes fall
        // through, but they have neither attributes nor children.
        if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.ATTRIBUTE_NODE) {
            // For example, "a{b}" becomes "a{{b}}".
            node.setNodeValue(node.getNodeValue().replace("{", "{{").replace("}", "}}"));
            if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
                return;
            }
        }
        // getAttributes returns null for every node type other than an element.
        NamedNodeMap attributes = node.getAttributes();
        if (attributes != null) {
            for (int i = 0; i < attributes.getLength(); i++) {
                escapeEnclosedExpressions(attributes.item(i));
            }
        }
        // Recursion depth equals the depth of the tree.
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            escapeEnclosedExpressions(child);
        }
    }

    /**
     * Escapes text so that it is inserted into a single-quoted XQuery string literal.
     *
     * @param text the text to escape
     * @return the escaped text
     */
    private String escapeXQueryString(String text) {
        // & is replaced first, since XQuery string literals read & as a reference start. For
        // example, "O'Neil & co" becomes "O''Neil &amp; co".
        return text.replace("&", "&amp;").replace("'", "''");
    }

    /**
     * Serializes a node without XML declaration.
     *
     * @param node the node to serialize.
     * @return A String representing the XML fragment.
     */
    private String serializeNode(Node node) {
        // The XML declaration is turned off so no prolog ends up in the middle of the query.
        DOMImplementationLS lsImpl = (DOMImplementationLS) node.getOwnerDocument().getImplementation().getFeature("LS", "3.0");
        LSSerializer serializer = lsImpl.createLSSerializer();
        serializer.getDomConfig().setParameter("xml-declaration", false);
        // No pretty-printing, so whitespace-sensitive text content is kept as is.
        serializer.getDomConfig().setParameter("format-pretty-print", false);
        // Keeps attributes whose value equals a default.
        serializer.getDomConfig().setParameter("discard-default-content", false);
        return serializer.writeToString(node);
    }

    /**
     * Serializes a node, detached from its parent, without XML declaration.
     *
     * @param node the node to serialize.
     * @return A String representing the XML fragment.
     */
    private String getNodeString(Node node) {
        try {
            StringWriter writer = new StringWriter();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

            // Detaches the node before importing it into a new document.
            Node detached = node.getParentNode().removeChild(node);
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document newDocument = builder.newDocument();
            detached = newDocument.importNode(detached, true);
            newDocument.appendChild(detached);

            DOMSource domSource = new DOMSource(newDocument);
            transformer.transform(domSource, new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException ex) {
            ex.printStackTrace();
        }
        return node.getTextContent();
    }
    
    
    /**
     * Tests if a revision is needed.
     * @param user the user updating the resource
     * @param minGap the minimum time between two revisions
     * @return true if a revision is needed, false otherwise or on error
     */
    private boolean isRevisionNeeded(User user, long minGap) {
        // The user id goes into a single-quoted literal; minGap is in minutes.
        String query = getRevisionQuery(escapeXQueryString(user.getId()), String.valueOf(minGap));
        try {
            String res = XMLDBRestModule.inputStreamToString(query(query));
            // Only "true" (ignoring case) counts as true. Any other output, including trailing
            // whitespace, gives false.
            return Boolean.parseBoolean(res);
        } catch (IOException ex) {
            Logger.getLogger(BaseXTEIUpdateService.class.getName()).log(Level.SEVERE, null, ex);
        }
        // On IO failure no revision is added.
        return false;
    }

    /**
     * Escapes text so that it is inserted as plain content or attribute
     * value in an XQuery element constructor.
     * @param text the text to escape
     * @return the escaped text
     */
    private String escapeXQueryContent(String text) {
        // & is replaced first so the entities added afterwards are not escaped twice. &apos; is
        // needed because the author sits in a single-quoted attribute. For example, "a<b{c}"
        // becomes "a&lt;b{{c}}".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;").replace("{", "{{").replace("}", "}}");
    }

    /**
     * Adds a revision on the main doc if neeeded
     * @param user the user who updates the document
     * @param minGap the minimum gap between revisions
     * @return false if the revision could not be inserted
     */
    public boolean addRevision(User user, long minGap) {
        if (isRevisionNeeded(user, minGap)) {
            // This is a modal Swing dialog that blocks the calling thread; it returns null on
            // cancel.
            String message = JOptionPane.showInputDialog(null, I18n.getString("revision.message"), I18n.getString("revision.title"), JOptionPane.QUESTION_MESSAGE);

            // A null, empty or blank answer becomes "NO MESSAGE".
            message = (message != null) && !message.trim().equals("") ? message : "NO MESSAGE";

            try {
                // minGap is passed along but the insert query does not use it.
                String query = getInsertRevisionQuery(escapeXQueryContent(user.getId()), String.valueOf(minGap), escapeXQueryContent(message));
                query(query);
            } catch (IOException ex) {
                Logger.getLogger(BaseXTEIUpdateService.class.getName()).log(Level.SEVERE, null, ex);
                return false;
            }
        }
        // Also true when no revision was due or when the check itself failed.
        return true;
    }
}
