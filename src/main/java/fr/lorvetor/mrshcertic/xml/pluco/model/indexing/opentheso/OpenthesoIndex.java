/*
 * Queries an Opentheso thesaurus server, by default the PACTOLS host, for concepts matching a
 * term, and builds index markers for chosen concepts. getTOC splits an optional language prefix
 * from the filter and sends a search request to the host plus the search path.
 * getPactolsTOCEntries then turns the RDF/XML answer from queryAsXML into a toc document.
 * getIndexMarkerFor fetches a concept's hierarchy from the expansion path and runs it through the
 * configured stylesheet with Saxon. Both requests share host and thId, which the constructor reads
 * once from properties with defaults.
 */
package fr.lorvetor.mrshcertic.xml.pluco.model.indexing.opentheso;

import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;
import fr.lorvetor.mrshcertic.xml.pluco.PluCoPlugin;
import fr.lorvetor.mrshcertic.xml.pluco.conf.LinkedProperties;
import fr.lorvetor.mrshcertic.xml.pluco.model.ResourceAvailabilityChecker;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.AbstractAuthorityIndex;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.IndexingMode;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.EntriesModelAdapter;
import fr.lorvetor.mrshcertic.xml.pluco.model.toc.TocableResourceProperties;
import fr.lorvetor.mrshcertic.xml.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class OpenthesoIndex extends AbstractAuthorityIndex {

	private static Logger logger = LoggerManager.getLogger();	

	public static final String LABEL_PROPERTY = "label";	
	public static final String OPENTHESO_HOST_URL_PROPERTY = "host";
	public static final String OPENTHESO_THESAURUS_PROPERTY = "thesaurusId";
	public static final String OPENTHESO_THESAURUS_NAME_PROPERTY = "thesaurusName";
	public static final String OPENTHESO_MARKER_TEMPLATE_PROPERTY = "xmlTemplate";
	public static final String OPENTHESO_XSL_PROPERTY = "xsl";
	public static final String OPENTHESO_INSERT_MODE = "insertMode";
	
	private String label;
	private String host;
	private String thId;
	private String thName;
	private String xmlMarkerTemplate;
	private InsertMode insertMode;
	private File xsl;
	
	
	public enum InsertMode {
		WRAP, 
		INSERT_AFTER;		
	}

	/**
	 * Ends with a slash because the service paths are joined to the host by plain string
	 * concatenation.
	 */
	private static final String PACTOLS_BASE_URL = "https://pactols.frantiq.fr/";
		
	private static final String DEFAULT_TH_ID = "TH_1";
	
	private static final String DEFAULT_TH_NAME = "PACTOLS(TH_1)";

	private static final String DEFAULT_TEMPLATE =  "<index xmlns='http://www.tei-c.org/ns/1.0' indexName='%SCHEME_LABEL%:%CONCEPT_LABEL%'><term type='%TH_NAME%' target='%ARK%'>%TERM%</term></index>";

	public static final String CONCEPT_SERVICE_PATH =  "api/search?";

	public static final String ALL_CONCEPT_HIERARCHY_PATH =  "api/expansion/concept?";

	public OpenthesoIndex(TocableResourceProperties tr) {
		super(tr);
		// The indexing mode is fixed here and is not read from the properties.
		IndexingMode im = new IndexingMode("pactolsIM", "tei", "term", "index", "ref", new ArrayList<>());

		host = tr.getProperty(OPENTHESO_HOST_URL_PROPERTY,PACTOLS_BASE_URL);
		java.util.logging.Logger.getLogger(OpenthesoIndex.class.getName()).log(Level.INFO, host);
		label =  tr.getProperty(LABEL_PROPERTY, "Pactols -" + host);	
	    thId = tr.getProperty(OPENTHESO_THESAURUS_PROPERTY, DEFAULT_TH_ID);
	    thName = tr.getProperty(OPENTHESO_THESAURUS_NAME_PROPERTY, DEFAULT_TH_NAME);
	    xmlMarkerTemplate = tr.getProperty(OPENTHESO_MARKER_TEMPLATE_PROPERTY, DEFAULT_TEMPLATE);
	    // Upper-cased before the lookup, so "wrap" selects WRAP; an unknown value makes valueOf
	    // throw IllegalArgumentException.
	    insertMode = InsertMode.valueOf(tr.getProperty(OPENTHESO_INSERT_MODE, InsertMode.INSERT_AFTER.toString()).toUpperCase());
	    String path = tr.getProperty(OPENTHESO_XSL_PROPERTY, null);
	    // The xsl property is joined to the plugin path by string concatenation; when the property
	    // is absent, xsl stays null.
	    if (path != null) xsl = new File(PluCoPlugin.pluginPath + path);
		setIndexingMode(im);
	}

	@Override
	public String getAlias() {
		return null;
	}

	public InsertMode getInsertMode(){
		return insertMode;
	}
			
	@Override
	public EntriesModelAdapter getTOC(String filter) throws Exception {
	    if (!availabilityChecked) {		
			try {							
				Thread t = ResourceAvailabilityChecker.checkAndUpdateResourceAvailability(this, new URL(host));
				// Waits at most ten seconds for the availability check, then searches whether or
				// not the check has finished.
				t.join(10000);
			} catch (MalformedURLException ex) {
				logger.error(ex);
				setAvailable(false);
				return null;
			}
		}	
		
		// "fra:commercio" -> tab {"fra" , "commercio"}
		String term, lang;
		// Only the first two parts count: "es:comercio" gives lang es and term comercio, and in
		// "a:b:c" the c is dropped. With no colon, the language of the JVM's default locale is
		// used, for example "fr".
		if (filter.contains(":")) {
			// The -1 limit keeps an empty term: "fr:" gives lang "fr" and term "".
			String[] tab = filter.split(":", -1);
			term = tab[1];
			lang = tab[0];
		}
		else {
			term = filter;
			lang = Locale.getDefault().getLanguage();
		}      
    	
		String q = host + CONCEPT_SERVICE_PATH + "q=" + URLEncoder.encode(term, "UTF-8") +"&lang=" + lang + "&theso=" + thId;
		
	    URL urlQuery = new URL(q);	
		return getPactolsTOCEntries(urlQuery);
	}
	
	@Override
	public void setLabel(String newLabel) {	}

	@Override
	public String infos() {
		return "<html>Pactols (Frantiq). Exemples de requêtes:<ul><li>Recherche du terme <b>vase</b> dans la langue par défaut: <b>vase</b></li>"
	+ "<li>Recherche du terme <b>comercio</b> en espagnol: <b>es:commercio</b></ul></html>";
	}
	
	@Override
	public LinkedProperties getRequiredProperties() {
		LinkedProperties props = new LinkedProperties();
		// Unlike IdRefIndex, this uses the fully qualified class name as the resource type.
		props.put("resourceType", getClass().getName());	
		return props;
    }

	@Override
	public void setIndexingMode(IndexingMode im) {
		super.setIndexingMode(im);
	}	
	
	@Override
	public String toString() {	
		return label;
	}

	/**
	 * Builds a toc document with one entry per rdf:Description. The id comes from identifier, the
	 * url is the URL-encoded rdf:about, and the text is the French prefLabel, or else the first
	 * prefLabel. Any failure is logged and null is returned.
	 */
	public EntriesModelAdapter getPactolsTOCEntries(URL getQuery) throws Exception {	
		try {
			// RDF format
			Document d = queryAsXML(getQuery);
			logger.info("PACTOLS ENTRIES QUERY=" + getQuery);
			// The document builder is not namespace-aware, so elements are matched by their
			// literal prefixed name and the response must use the rdf prefix.
			NodeList list = d.getElementsByTagName("rdf:Description");
		    
		    StringBuilder sb = new StringBuilder("<toc>");
		    
			// Registers Saxon as the XPath factory for its object model URI so newInstance can
			// find it. The *: name tests and the sequence expression below are XPath 2.0 syntax,
			// which the JDK's default XPath 1.0 engine rejects.
			System.setProperty("javax.xml.xpath.XPathFactory:http://saxon.sf.net/jaxp/xpath/om", "net.sf.saxon.xpath.XPathFactoryImpl"); 
			XPathFactory xPathfactory = XPathFactory.newInstance("http://saxon.sf.net/jaxp/xpath/om");
		    XPath xpath = xPathfactory.newXPath();
		    XPathExpression exprIdentifier = xpath.compile("./*:identifier");
		    // Labels are shown in French, whatever language was searched, when the concept has a
		    // French label; otherwise in the first language given.
		    XPathExpression exprPrefLabel = xpath.compile("(./*:prefLabel[@*:lang='fr'], ./*:prefLabel)[1]");		    
		    for (int i = 0 ; i < list.getLength() ; i++) {
		    	Element e =  (Element) list.item(i);
		    	sb.append("<entry xml:id='");
		    	// A Description with no identifier or prefLabel yields null here, and the
		    	// resulting exception makes the whole result null, not just that entry.
		    	Element l = (Element) exprIdentifier.evaluate(e, XPathConstants.NODE);
	    		sb.append(l.getTextContent());	    		
		    	sb.append("' url='");		    	
		    	// Encoding the rdf:about URI also turns ' and & into percent escapes, so they
		    	// cannot end the single-quoted attribute.
		    	sb.append(URLEncoder.encode(e.getAttribute("rdf:about"), "UTF-8"));	    		
		    	sb.append("'>");
	    		l = (Element) exprPrefLabel.evaluate(e, XPathConstants.NODE);
	    		String prefLabel = l.getTextContent();	    		
	    		sb.append(prefLabel.replace("&", "&amp;").replace("<", "&lt;"));
		    	sb.append("</entry>");
		    }
		    sb.append("</toc>");
		 	return  EntriesModelAdapter.buildEntriesModelFromXML(sb.toString(), false);
		} catch(Exception e) {
			logger.error(e);
			return null;
		}
	}

	private String getConceptHierarchy(String idConcept) {
		String query = host + ALL_CONCEPT_HIERARCHY_PATH + "id=" + idConcept +"&theso=" + thId + "&way=top";
		java.util.logging.Logger.getLogger(OpenthesoIndex.class.getName()).log(Level.INFO, null, "CONCEPT HIERARCHY QUERY = " + query);
		try {
			URL urlQuery = new URL(query);	
			HttpURLConnection connect = (HttpURLConnection) urlQuery.openConnection();
			InputStream ist = connect.getInputStream();
			// Returns the raw response body. On a malformed URL or an I/O failure the error is
			// logged and null is returned, which in turn makes transform return null.
			return FileUtils.getStringFromInputStream(ist);
		} catch (MalformedURLException ex) {
			java.util.logging.Logger.getLogger(OpenthesoIndex.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IOException ex) {
			java.util.logging.Logger.getLogger(OpenthesoIndex.class.getName()).log(Level.SEVERE, null, ex);
		}
		return null;
	}
	
	private Document queryAsXML(URL url) {
		Document doc = null;
		try {
			HttpURLConnection connect = (HttpURLConnection) url.openConnection();
			// Asks the server for RDF/XML, the format that getPactolsTOCEntries reads.
			connect.setRequestProperty("Accept", "application/rdf+xml");
			InputStream ist = connect.getInputStream();
			String res = FileUtils.getStringFromInputStream(ist);
			// the response comes from a remote host: no external entities or DTDs
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			doc = dbf.newDocumentBuilder().parse
                    (new InputSource(new StringReader(res)));
		} catch (IOException ex) {
			java.util.logging.Logger.getLogger(OpenthesoIndex.class.getName()).log(Level.SEVERE, null, ex);
		} catch (SAXException ex) {
			java.util.logging.Logger.getLogger(OpenthesoIndex.class.getName()).log(Level.SEVERE, null, ex);
		} 
		catch(ParserConfigurationException ex){
			java.util.logging.Logger.getLogger(OpenthesoIndex.class.getName()).log(Level.SEVERE, null, ex);
		}
		return doc;
	}
	
	/**
	 * Returns the stylesheet's output for the concept, or null when either the hierarchy request
	 * or the transformation fails.
	 */
	public String getIndexMarkerFor(String selection, String id) {
    	return transform(selection, id, getConceptHierarchy(id));
    }

	private String transform(String selection, String idc, String source){
	
		// Names Saxon's factory class directly instead of taking whichever implementation JAXP
		// finds on the classpath.
		TransformerFactory tFactory = TransformerFactory.newInstance("net.sf.saxon.TransformerFactoryImpl",null);
        java.util.logging.Logger.getLogger(OpenthesoIndex.class.getName()).log(Level.INFO, "OPENTHESO XSL TRANSFORM...");
     
        java.util.logging.Logger.getLogger(OpenthesoIndex.class.getName()).log(Level.INFO, source);
        InputStream stream;
		try {
			// A null source, from a failed hierarchy request, throws here and ends in the catch
			// below.
			stream = new ByteArrayInputStream(source.getBytes("UTF-8"));
			// The stylesheet is read from the xsl file again on every call.
			Transformer transformer = tFactory.newTransformer(new StreamSource(xsl));
	        // The stylesheet receives these values only under the names idc, idth, th, selection
	        // and host.
	        transformer.setParameter("idc", idc);
	        transformer.setParameter("idth", thId);
	        transformer.setParameter("th", thName);
	        transformer.setParameter("selection", selection);
	        transformer.setParameter("host", host);

	        StringWriter outWriter = new StringWriter();
	        StreamResult result = new StreamResult( outWriter );

	        // the hierarchy comes from a remote host: no external entities or DTDs
	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        // Namespace awareness lets the transformer see the namespaces of the elements in the
	        // hierarchy document.
	        spf.setNamespaceAware(true);
	        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        XMLReader reader = spf.newSAXParser().getXMLReader();

	        transformer.transform(
	        new SAXSource(reader, new InputSource(stream)),
	        result);
	        String res = outWriter.getBuffer().toString();
	        System.err.println(res);
        return res;
		} catch (Exception  e) {
			e.printStackTrace();
			return null;
		}
	}
}
