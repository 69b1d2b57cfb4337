package fr.lorvetor.mrshcertic.xml.pluco.conf;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Properties;

/**
 * Properties qui conservent l'ordre d'insertion des clés (formulaires, fichier enregistré).
 * Une valeur null marque une clé à renseigner : elle est gardée avec une valeur vide.
 * keySet ne passe pas par keys ni entrySet, que des sous-classes redéfinissent.
 */
public class LinkedProperties extends Properties
{

    private final Set<Object> orderedKeys = new LinkedHashSet<Object>();

    public LinkedProperties()
    {
        super();
    }

    @Override
    public synchronized Object put(Object key, Object value)
    {
        orderedKeys.add(key);
        return super.put(key, value == null ? "" : value);
    }

    @Override
    public synchronized void putAll(Map<?, ?> t)
    {
        for (Map.Entry<?, ?> e : t.entrySet())
        {
            put(e.getKey(), e.getValue());
        }
    }

    @Override
    public synchronized Object remove(Object key)
    {
        orderedKeys.remove(key);
        return super.remove(key);
    }

    @Override
    public synchronized void clear()
    {
        orderedKeys.clear();
        super.clear();
    }

    @Override
    public Set<Object> keySet()
    {
        return Collections.unmodifiableSet(new LinkedHashSet<Object>(orderedKeys));
    }

    @Override
    public synchronized Enumeration<Object> keys()
    {
        return Collections.enumeration(new ArrayList<Object>(orderedKeys));
    }

    @Override
    public synchronized Set<Map.Entry<Object, Object>> entrySet()
    {
        Set<Map.Entry<Object, Object>> entries = new LinkedHashSet<Map.Entry<Object, Object>>();
        for (Object k : orderedKeys)
        {
            entries.add(new AbstractMap.SimpleImmutableEntry<Object, Object>(k, super.get(k)));
        }
        return entries;
    }
}
