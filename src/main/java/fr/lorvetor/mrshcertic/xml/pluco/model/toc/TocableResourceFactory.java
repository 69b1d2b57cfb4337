/*
 * Builds TocableResource instances. buildTocableResourceFromProperties reads the resourceType
 * property and maps it to a TocableResourceType constant, then passes the properties to the
 * matching constructor. When the value matches no constant, it loads the class of that name by
 * reflection instead. buildNewTocableResource makes an empty instance for a given constant. A
 * missing resourceType takes its default from TocableResourceProperties.DEFAULT_PROPERTY_VALUES.
 */
package fr.lorvetor.mrshcertic.xml.pluco.model.toc;

import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;
import fr.lorvetor.mrshcertic.xml.pluco.exception.BadConfigurationException;
import fr.lorvetor.mrshcertic.xml.pluco.model.RemoteEADDocument;
import fr.lorvetor.mrshcertic.xml.pluco.model.RemoteTEIDocument;
import fr.lorvetor.mrshcertic.xml.pluco.model.RemoteXMLDocument;
import fr.lorvetor.mrshcertic.xml.pluco.model.SplittedRemoteXMLDocument;
import fr.lorvetor.mrshcertic.xml.pluco.model.UnorderedRemoteXMLDocument;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.PDDNOccupationsIndex;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.PDDNPersonsIndex;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.PDDNPlacesIndex;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.PDDNSplittedIndex;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.PDDNWorksIndex;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.idref.IdRefIndex;
import fr.lorvetor.mrshcertic.xml.pluco.model.indexing.viaf.ViafIndex;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class TocableResourceFactory {
	
	private static Logger logger = LoggerManager.getLogger();

    /**
     * Both factory methods map each constant to one concrete class, except CUSTOM, which stands
     * for a class named directly in the properties.
     */
    public enum TocableResourceType {
    	REMOTE_XML ("Source XML distante ordonnée"),
    	REMOTE_TEI_XML ("Source XML-TEI distante ordonnée"),
    	REMOTE_EAD_XML ("Source XML-EAD distante ordonnée"), 
    	REMOTE_UNORDERED_XML ("Ressource XML distante non ordonnée"),
    	
    	REMOTE_XML_PDDN_INDEX ("Index (PDDN)"),
    	REMOTE_XML_PDDN_PERSONS_INDEX ("Index de personnes (PDDN)"),
    	REMOTE_XML_PDDN_PLACES_INDEX ("Index de lieux (PDDN)"),
    	REMOTE_XML_PDDN_WORKS_INDEX ("Index d'oeuvres (PDDN)"),
    	REMOTE_XML_PDDN_OCCUPATIONS_INDEX ("Index d'occupations (PDDN)"),
    	REMOTE_SPLITTED_XML ("Ressource séparée/multi documents"),
    	       
    	VIAF ("Index VIAF"),
    	
    	CUSTOM ("Ressource personnalisée"), 
    	
    	IDREF ("Index IDREF");
    	
    	/**
    	 * Text returned by toString, so string conversion yields this label, while name() still
    	 * yields the identifier that valueOf accepts.
    	 */
    	private String label;
    	
    	TocableResourceType(String lab) {
			label = lab;
		}
    	
    	@Override
    	public String toString() {
    		return label;
    	}
    };
    
    
    /**
     * Construct a TocableResource from properties
     * @param p the properties of the resource; an unknown resourceType is treated as a class name
     * @return a particular TocableResource depending of the value of its resourceType property
     * @throws BadConfigurationException
     * @throws IOException
     */    
    public static TocableResource buildTocableResourceFromProperties(TocableResourceProperties p) throws BadConfigurationException, IOException {
    	TocableResourceType t;
    	String typeString;
    	try {
    		// A missing resourceType falls back to REMOTE_XML. The value is upper-cased, so
    		// "remote_tei_xml" becomes REMOTE_TEI_XML and selects RemoteTEIDocument.
    		typeString = p.getProperty("resourceType", TocableResourceProperties.DEFAULT_PROPERTY_VALUES.get("resourceType")).toUpperCase();
    		t = TocableResourceType.valueOf(typeString);
    	} catch (IllegalArgumentException e) {
    		// valueOf rejected the value, so it is taken as a class name and reread without
    		// upper-casing, because class names are case sensitive: "my.pkg.MyResource" stays as
    		// written.
    		typeString = p.getProperty("resourceType");
    		t = TocableResourceType.CUSTOM;
    	}

    	switch(t) {
    		case REMOTE_XML :
   	    		return new RemoteXMLDocument(p);
    		case REMOTE_TEI_XML :
    				return new RemoteTEIDocument(p);
    		case REMOTE_EAD_XML :
    				return new RemoteEADDocument(p);    				
    		case REMOTE_UNORDERED_XML :
    				return new UnorderedRemoteXMLDocument(p);    	
    		case REMOTE_XML_PDDN_PERSONS_INDEX : 
    				return new PDDNPersonsIndex(p);
    		case REMOTE_XML_PDDN_PLACES_INDEX : 
    				return new PDDNPlacesIndex(p);    					
    		case REMOTE_XML_PDDN_WORKS_INDEX : 
    				return new PDDNWorksIndex(p); 
    		case REMOTE_XML_PDDN_OCCUPATIONS_INDEX : 
    				return new PDDNOccupationsIndex(p);     				
    		case REMOTE_SPLITTED_XML :
    				return new SplittedRemoteXMLDocument(p);
    		case REMOTE_XML_PDDN_INDEX :
		    		return new PDDNSplittedIndex(p);
    		case VIAF : 
    				return new ViafIndex(p); 
    		case IDREF : 
    				return new IdRefIndex(p);      
    		// Reached only for CUSTOM, whether it was set by the fallback above or spelled out in
    		// the properties.
    		default :
    			try {
    				Class className =  Class.forName(typeString);
	    			// getConstructor matches the exact runtime class of p, so the named class
	    			// needs a public constructor whose single parameter is that class.
	    			final Constructor constructor = className.getConstructor(p.getClass());
	    			// If the named class does not implement TocableResource, this cast throws
	    			// ClassCastException, which is not caught here and reaches the caller.
	    			return (TocableResource) constructor.newInstance(p);
    			} catch (ClassNotFoundException ex) {
					logger.error(ex);
				} catch (InstantiationException ex) {
					logger.error(ex);
				} catch (IllegalAccessException ex) {
					logger.error(ex);
				} catch (NoSuchMethodException ex) {
					logger.error(ex);
				} catch (InvocationTargetException ex) {
					// Wraps an exception thrown inside the target constructor itself.
					logger.error(ex);
				} 
    			// Every caught reflection failure is only logged, so callers must handle a null
    			// result rather than an exception.
    			return null;
    	}      
    }
    
    /**
	 * Construct a TocableResource from type
	 * @param type of TocableResource
	 * @return a particular TocableResource depending of the value of it
	 */  
    public static TocableResource buildNewTocableResource(TocableResourceType type) {
    	// Returns an empty instance. CUSTOM names no class, has no case here and gives null.
    	switch(type) {
    		case REMOTE_XML :
   	    		return new RemoteXMLDocument();
    		case REMOTE_TEI_XML :
    				return new RemoteTEIDocument();
    		case REMOTE_EAD_XML :
    				return new RemoteEADDocument();
    		case REMOTE_UNORDERED_XML :
    				return new UnorderedRemoteXMLDocument();    	
    		case REMOTE_XML_PDDN_PERSONS_INDEX : 
    				return new PDDNPersonsIndex();
    		case REMOTE_XML_PDDN_PLACES_INDEX : 
    				return new PDDNPlacesIndex();    					
    		case REMOTE_XML_PDDN_WORKS_INDEX : 
    				return new PDDNWorksIndex();    
		    case REMOTE_XML_PDDN_OCCUPATIONS_INDEX : 
				return new PDDNOccupationsIndex();  				
    		case REMOTE_SPLITTED_XML :
    				return new SplittedRemoteXMLDocument();
    		case REMOTE_XML_PDDN_INDEX :
    				return new PDDNSplittedIndex();
    		case VIAF : 
    				return new ViafIndex();  
    		case IDREF : 
    				return new IdRefIndex();     			
			default :
    			return null;
    	}
    }
}
