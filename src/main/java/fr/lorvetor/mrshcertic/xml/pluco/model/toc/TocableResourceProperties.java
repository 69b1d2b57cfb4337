/*
 * Holds the configuration of one resource. The constructor copies every entry whose key starts
 * with the prefix plus a dot, stores it with the prefix stripped, and also keeps it under its full
 * key in a second set, original. setProperty writes to both sets. The store, save, keys and
 * entrySet methods read from original, so lookups use short keys while saving and iteration see
 * prefixed keys.
 */
package fr.lorvetor.mrshcertic.xml.pluco.model.toc;

import fr.lorvetor.mrshcertic.xml.pluco.conf.LinkedProperties;
import fr.lorvetor.mrshcertic.xml.pluco.exception.BadConfigurationException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class TocableResourceProperties extends LinkedProperties {

	private String resourceID;
	
	private Properties original = new LinkedProperties();
	
	/**
	 * Fallback values read by the factory, for example REMOTE_XML when resourceType is absent.
	 */
	public static final Map<String, String> DEFAULT_PROPERTY_VALUES = new HashMap<String, String>();
	  
	static
	{
		DEFAULT_PROPERTY_VALUES.put("resourceType", TocableResourceFactory.TocableResourceType.REMOTE_XML.name());
		DEFAULT_PROPERTY_VALUES.put("autoIncrement", "false");
	}

	public TocableResourceProperties(Properties props, final String resourcePrefix) throws BadConfigurationException {
		
		// Must be set before the loop, because setProperty, called inside it, rebuilds full keys
		// from resourceID.
		resourceID = resourcePrefix;
		
		// Prefix length plus its dot: with prefix "res1" (plen 5), key "res1.url" is stored as
		// "url".
		int plen = resourcePrefix.length() + 1;
		
		for (Object s : props.keySet()) {
			String k = s.toString();
			if(k.startsWith(resourcePrefix + ".")) {
				setProperty(k.substring(plen), props.get(k).toString()); 
				
				original.put(s, props.get(k).toString());
			}
		}
		
		// Checks the stripped keys: an entry needs at least a label or a resourceType, otherwise
		// the configuration is rejected.
		if(get("label") == null && get("resourceType") == null)
			throw new BadConfigurationException(resourceID); 
	}
	
	public final String getResourceId() {
		return resourceID;
	}
	
	
	@Override
	public synchronized Object setProperty(String key, String value) {
		original.setProperty(resourceID+"."+key, value);
		return super.setProperty(key, value);
	}
	
	
	@Override
	public void storeToXML(OutputStream os, String comment, String encoding) throws IOException {
		original.storeToXML(os, comment, encoding);
	}
	
	@Override
	public void store(OutputStream out, String comments) throws IOException {
		original.store(out, comments);
	}
	
	@Override
	public void storeToXML(OutputStream os, String comment) throws IOException {
		original.storeToXML(os, comment);
	}

	@Override
	public void store(Writer writer, String comments) throws IOException {
		original.store(writer, comments);
	}
	
	@Override
	@Deprecated
	public void save(OutputStream out, String comments) {
		original.save(out, comments);
	}
	
	@Override
	public synchronized Enumeration keys() {
		return original.keys();
	}
	
	@Override
	public synchronized Set entrySet() {
		return original.entrySet();
	}


}
