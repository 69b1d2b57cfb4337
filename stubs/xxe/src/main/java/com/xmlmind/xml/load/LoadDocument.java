// Plain stand-in for the XXE class of this name (com.xmlmind.xml.load.LoadDocument), written from the project's callers.
package com.xmlmind.xml.load;

import com.xmlmind.xml.doc.Document;
import com.xmlmind.xml.doc.Element;
import com.xmlmind.xml.doc.Text;
import com.xmlmind.xml.name.Name;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Parses XML into the plain document model (elements, attributes and text).
 */
public class LoadDocument
{
    public static Document load(File file) throws IOException
    {
        return load(new InputSource(file.toURI().toString()));
    }

    public static Document load(URL url) throws IOException
    {
        return load(new InputSource(url.toExternalForm()));
    }

    public static Document load(InputSource source) throws IOException
    {
        final Element[] root = new Element[1];
        DefaultHandler handler = new DefaultHandler()
        {
            private Element current;
            private final StringBuilder text = new StringBuilder();

            private void flush()
            {
                if (text.length() > 0 && current != null)
                {
                    current.appendChild(new Text(text.toString()));
                }
                text.setLength(0);
            }

            @Override
            public void startElement(String uri, String local, String qName, Attributes atts)
            {
                flush();
                Element e = new Element(Name.get(uri, local));
                for (int i = 0; i < atts.getLength(); i++)
                {
                    e.putAttribute(Name.get(atts.getURI(i), atts.getLocalName(i)), atts.getValue(i));
                }
                if (current == null)
                {
                    root[0] = e;
                }
                else
                {
                    current.appendChild(e);
                }
                current = e;
            }

            @Override
            public void endElement(String uri, String local, String qName)
            {
                flush();
                current = current.getParentElement();
            }

            @Override
            public void characters(char[] ch, int start, int length)
            {
                text.append(ch, start, length);
            }
        };
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(source, handler);
        }
        catch (SAXException | ParserConfigurationException e)
        {
            throw new IOException(e.getMessage(), e);
        }
        return new Document(root[0]);
    }
}
