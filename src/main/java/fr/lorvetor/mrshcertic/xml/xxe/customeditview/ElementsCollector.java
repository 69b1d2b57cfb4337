/*
 * Walks an element subtree and records each distinct element name. For each name it also keeps
 * each attribute name found on such elements, with the set of values seen. collect clears the
 * previous results and then lets Traversal call enterElement for every element. getAttrMap reads
 * the map for one name afterwards.
 */
package fr.lorvetor.mrshcertic.xml.xxe.customeditview;

import com.xmlmind.xml.doc.Attribute;
import com.xmlmind.xml.doc.Element;
import com.xmlmind.xml.doc.Traversal;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

/* Collects element names and attribute values of a part of the document */
public class ElementsCollector extends Traversal.HandlerBase {	

	/**
	 * A TreeSet, so names are distinct and ordered by NameItem.compareTo.
	 */
	private Set<NameItem> names = new TreeSet<NameItem>();
	private HashMap<NameItem, HashMap<NameItem, Set<String>>> namesMap= new HashMap<NameItem, HashMap<NameItem, Set<String>>>();
	
	//element -> attribute_sets
	//element -> attribute_name1 -> attribute values
	//element -> attribute_nameN -> attribute values
	
	public ElementsCollector()
	{

		
	}

	public Collection<NameItem> collect(Element element) {
		
		// Clearing both collections lets one collector be reused for another subtree without
		// mixing in old results.
		names.clear();
		namesMap.clear();
		Traversal.traverse(element, this);
		return names;
	}
	

	
	public Object enterElement(Element element) {
	
		NameItem ni = new NameItem(element.getName());
		// Maps are shared by every element of the same name, so values accumulate across them. An
		// element with no attributes still gets an empty map, which means getAttrMap returns
		// non-null for every collected name.
		HashMap<NameItem, Set<String>> hm = namesMap.get(ni) != null ? namesMap.get(ni) : new HashMap<NameItem, Set<String>>();
		for(Attribute attr : element.getAllAttributes())
		{
			NameItem niattr = new NameItem(attr.name());
			Set<String> set = hm.get(niattr) != null ? hm.get(niattr) : new TreeSet<String>();
			if(!hm.containsKey(niattr))
				hm.put(niattr, set);
			
			set.add(attr.value);
		}
		
		if(!namesMap.containsKey(ni))
			namesMap.put(ni, hm);
		
		names.add(new NameItem(element.getName()));
		return null;
	}
	
	public HashMap<NameItem, Set<String>> getAttrMap(NameItem ni) {
		return namesMap.get(ni);
	}
	
	
}
