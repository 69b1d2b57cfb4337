/*
 * Wraps an XML Name for use in sorted sets, hash maps and combo boxes. It displays the local part,
 * while equality, hashing and ordering all use the full Name string, so names that differ beyond
 * the local part stay distinct.
 */
package fr.lorvetor.mrshcertic.xml.xxe.customeditview;

import com.xmlmind.xml.name.Name;

public class NameItem implements Comparable<NameItem>{
	
	private Name name;
	
	public NameItem(Name n)
	{
		this.name = n;
	}
	
	public String toString()
	{
		return name.localPart;
	}


	@Override
	public int compareTo(NameItem ni) {
		
		return name.toString().compareTo(ni.getName().toString());
	}
	
	public Name getName()
	{
		return name;
	}


	@Override
	public boolean equals(Object o) {
		
		if(o instanceof NameItem)
		{
			NameItem ni = (NameItem)o;
			return getName().toString().equals(ni.getName().toString());
		}

		return false;
	}
	
	public int hashCode()
	{
		return name.toString().hashCode();
	}
}
