/*
 * Ordered log levels compared by a float value, with a name registry for lookup from strings; a
 * logger set to level X accepts a message at level Y when Y's value is at least X's.
 */
package fr.lorvetor.mrshcertic.xml.log;

import java.util.HashMap;
import java.util.Map;

public class Level {

	/**
	 * Declared before the constants so the map exists when their constructors register them.
	 */
	private static Map<String, Level> registeredLevels = new HashMap<String, Level>();

	public static final Level ALL = new Level("ALL", -Float.MAX_VALUE, true);
	public static final Level FATAL = new Level("FATAL", 110, true);
	public static final Level ERROR = new Level("ERROR", 100, true);
	public static final Level WARNING = new Level("WARNING", 80, true);
	public static final Level INFO = new Level("INFO", 70, true);
	public static final Level DEBUG = new Level("DEBUG", 50, true);
	public static final Level OFF = new Level("OFF", Float.MAX_VALUE, true);

	/**
	 * value permet de positionner les différents niveaux les uns par rapport aux
	 * autres.
	 */
	private float value;

	/**
	 * Nom du niveau
	 */
	private String name;

	public Level(String name, float value) {
		this.value = value;
		this.name = name;
	}

	public Level(String name, float value, boolean register) {
		this(name, value);
		if (register) {
			registerLevel(this);
		}
	}

	public static void registerLevel(Level l) {
		registeredLevels.put(l.getName(), l);
	}

	public static Level getLevel(String levelName) {
		// Lookup is exact and case-sensitive; unknown names give null.
		return registeredLevels.get(levelName);
	}

	/**
	 * Midpoint level, not registered: between INFO (70) and WARNING (80) it gets 75.
	 */
	public Level(String name, Level infLevel, Level supLevel) {
		this.value = (infLevel.value + supLevel.value) / 2;
		this.name = name;
	}

	public boolean isLoggable(Level l) {
		// With ERROR (100) set, FATAL (110) passes and WARNING (80) is dropped; ALL accepts
		// everything.
		if (l.value >= value)
			return true;
		return false;
	}

	public String getName() {
		return name;
	}

}
