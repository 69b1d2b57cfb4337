/*
 * Keeps application preferences in one static Properties object, loaded once when the class
 * initializes. Typed getters parse stored text. Each typed setProperty stores its value as text
 * through setPropertyWithoutNotify, which saves the file only if the value changed, and then
 * notifies the listeners registered for that key. Listeners are kept per key in ListenerList
 * objects created on first use.
 */
package fr.lorvetor.mrshcertic.xml.preferences;

import fr.lorvetor.mrshcertic.xml.listener.ListenerList;
import fr.lorvetor.mrshcertic.xml.listener.PreferencesListener;
import fr.lorvetor.mrshcertic.xml.log.Logger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;
import fr.lorvetor.mrshcertic.xml.utils.FileUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Allows to store Preferences and conf, etc datas in a Properties file : xml_editor.properties
 * 
 */
public class Preferences {
	
	public final static String CONFIG_DIR = ".xml_editor"+System.getProperty("file.separator");
	private final static String PROPERTY_FILENAME = "xml_editor.properties";
	
	private static Properties properties = new Properties();
	private static Logger logger = LoggerManager.getLogger();
	private static Map<String,ListenerList> listeners;
	
	static {
		Reader reader = null;
		try {
			try {
				reader = FileUtils.getReader(CONFIG_DIR+PROPERTY_FILENAME);
				logger.debug("Use "+CONFIG_DIR+PROPERTY_FILENAME);
			} catch (Exception ex) {
				// Used whenever opening the user's file throws, so the bundled copy supplies the
				// values instead.
				reader = FileUtils.getReader("/resources/"+PROPERTY_FILENAME);
				logger.debug("Use /resources/"+PROPERTY_FILENAME);
			}	
			properties.load(reader);
		} catch (Exception e) {
			// A load failure is only printed. Whatever was read before it, possibly nothing, stays
			// in properties.
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			reader = null;
		}

		// Created inside the static block, so the listener methods never see a null map.
		listeners = Collections.synchronizedMap(new HashMap<String,ListenerList>());
	}

	public static String getProperty(String key) {
		return properties.getProperty(key);
	}
	
	public static int getIntProperty(String key) {
		// A missing key reaches parseInt as null and throws NumberFormatException. In the same
		// case getDoubleProperty throws NullPointerException and getBooleanProperty returns false.
		return Integer.parseInt(getProperty(key));
	}

	public static boolean getBooleanProperty(String key) {
		return Boolean.valueOf(getProperty(key));
	}

	public static double getDoubleProperty(String key) {
		return Double.valueOf(getProperty(key));
	}
	
	public static short getShortProperty(String key) {
		return Short.valueOf(getProperty(key));
	}

	
	/**
	 * Saves first, then notifies listeners, even when the value did not change.
	 */
	public static void setProperty(String key, boolean value) {
		setPropertyWithoutNotify(key, Boolean.toString(value));
		notifyPreferenceChanged(key, value);
	}
	
	public static void setProperty(String key, double value) {
		setPropertyWithoutNotify(key, Double.toString(value));
		notifyPreferenceChanged(key, value);
	}

	public static void setProperty(String key, int value) {
		setPropertyWithoutNotify(key, Integer.toString(value));
		notifyPreferenceChanged(key, value);
	}	
	
	public static void setProperty(String key, String value) {
		setPropertyWithoutNotify(key, value);
		notifyPreferenceChanged(key, value);
	}
	
	public static void setPropertyWithoutNotify(String key, String value) {
		final String oldProp = getProperty(key);
		properties.setProperty(key, value);
		// The whole set is written only on a real change, so setting "true" over "true" skips the
		// write. An IOException is logged and the new value stays in memory.
		if (oldProp == null || !oldProp.equals(value)) {
			try (OutputStream out = FileUtils.getOutputStream(PROPERTY_FILENAME)) {
				properties.store(out, "Preferences");
			} catch (IOException e) {
				logger.error(e);
			}
		}
	}
	

	/**
	 * Synchronized so that two threads cannot each create a list for the same key. A call for an
	 * unknown key also registers an empty list, even from removePreferenceListener.
	 */
	private  static synchronized ListenerList getListenerList(String key) {
		ListenerList list = listeners.get(key);
		if (list == null) {
			list = new ListenerList();
			listeners.put(key, list);
		}
		return list;
	}
	
	public static <T> void addPreferenceListener(PreferencesListener<T> listener, String key) {
		ListenerList list = getListenerList(key);
		list.add(PreferencesListener.class, listener);
	}
	
	public static <T> void removePreferenceListener(PreferencesListener<T> listener, String key) {
		ListenerList list = getListenerList(key);
		list.remove(PreferencesListener.class, listener);
	}
	
	/**
	 * Dispatches on the boxed type the setProperty overloads produce: a boolean arrives as
	 * Boolean, an int as Integer.
	 */
	private static void notifyPreferenceChanged(String key, Object value) {
		
		if(value instanceof String) {
			notifyPreferenceChangedT(key, (String) value);
		}
		
		if(value instanceof Boolean) {
			notifyPreferenceChangedT(key, (Boolean) value);
		}
		
		if(value instanceof Integer) {
			notifyPreferenceChangedT(key, (Integer) value);
		}
		
		if(value instanceof Double) {
			notifyPreferenceChangedT(key, (Double) value);
		}
	}

	/**
	 * The unchecked cast assumes every listener registered for a key accepts the type that key is
	 * set with.
	 */
	@SuppressWarnings("unchecked")
	private static <T> void notifyPreferenceChangedT(String key, T value) {
		ListenerList list = getListenerList(key);

		for (PreferencesListener<T> listener : list.getListeners(PreferencesListener.class)) {
			listener.preferenceChange(key, value);
		}
	}

}
