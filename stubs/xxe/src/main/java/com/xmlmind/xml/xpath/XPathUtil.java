// Plain stand-in for the XXE class XPathUtil: XPath over the plain document model.
package com.xmlmind.xml.xpath;

import com.xmlmind.xml.doc.Attribute;
import com.xmlmind.xml.doc.Document;
import com.xmlmind.xml.doc.Element;
import com.xmlmind.xml.doc.Node;
import com.xmlmind.xml.doc.Text;
import com.xmlmind.xml.doc.XNode;
import com.xmlmind.xml.name.Name;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * The document is copied to a W3C DOM, the expression (XPath 3.1) is evaluated there with Saxon
 * and the selected DOM nodes are mapped back to the nodes of the document.
 */
public class XPathUtil
{
    private static final Processor PROCESSOR = new Processor(false);

    public static XNode[] evalAsNodeSet(String xpath, Document doc)
        throws ParseException, EvalException
    {
        XPathExecutable exe;
        try
        {
            exe = PROCESSOR.newXPathCompiler().compile(xpath);
        }
        catch (SaxonApiException e)
        {
            throw new ParseException(e.getMessage(), e);
        }

        Map<org.w3c.dom.Node, XNode> nodes = new IdentityHashMap<>();
        org.w3c.dom.Document dom = toDOM(doc, nodes);
        List<XNode> result = new ArrayList<>();
        try
        {
            XPathSelector selector = exe.load();
            selector.setContextItem(PROCESSOR.newDocumentBuilder().wrap(dom));
            for (XdmItem item : selector.evaluate())
            {
                if (!(item instanceof XdmNode))
                {
                    throw new EvalException(xpath + ": not a node set", null);
                }
                XNode node = nodes.get(((XdmNode) item).getExternalNode());
                if (node != null)
                {
                    result.add(node);
                }
            }
        }
        catch (SaxonApiException e)
        {
            throw new EvalException(e.getMessage(), e);
        }
        return result.toArray(new XNode[0]);
    }

    private static org.w3c.dom.Document toDOM(Document doc, Map<org.w3c.dom.Node, XNode> nodes)
    {
        org.w3c.dom.Document dom;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            dom = factory.newDocumentBuilder().newDocument();
        }
        catch (ParserConfigurationException e)
        {
            throw new IllegalStateException(e);
        }
        nodes.put(dom, doc);
        dom.appendChild(copy(doc.getRootElement(), dom, nodes));
        return dom;
    }

    private static org.w3c.dom.Node copy(Node node, org.w3c.dom.Document dom, Map<org.w3c.dom.Node, XNode> nodes)
    {
        org.w3c.dom.Node copy;
        if (node instanceof Text)
        {
            copy = dom.createTextNode(((Text) node).getText());
        }
        else
        {
            Element element = (Element) node;
            org.w3c.dom.Element e = dom.createElementNS(uri(element.getName()), element.getName().localPart);
            int prefixes = 0;
            for (Attribute a : element.getAllAttributes())
            {
                Name name = a.name();
                String qName = name.localPart;
                if (Name.XML_NS.equals(name.namespace))
                {
                    qName = "xml:" + qName;
                }
                else if (!name.namespace.isEmpty())
                {
                    qName = "ns" + (++prefixes) + ":" + qName;
                }
                e.setAttributeNS(uri(name), qName, a.value);
                nodes.put(e.getAttributeNodeNS(uri(name), name.localPart), a);
            }
            for (Node child : element.getChildren())
            {
                e.appendChild(copy(child, dom, nodes));
            }
            copy = e;
        }
        nodes.put(copy, node);
        return copy;
    }

    private static String uri(Name name)
    {
        return name.namespace.isEmpty() ? null : name.namespace;
    }
}
