/*
 * Creates loggers named after the simple name of the requesting class, using DemoLogger or a class
 * passed in, and keeps each one so a general level can be pushed to all of them. The general level
 * is also remembered and applied to loggers created later. DemoLogger reads LOG_FILE on each
 * construction until its shared file handler exists.
 */
package fr.lorvetor.mrshcertic.xml.log;

import fr.lorvetor.mrshcertic.xml.log.impl.DemoLogger;

import java.lang.reflect.Constructor;
import java.util.HashSet;
import java.util.Set;

public class LoggerManager {

	public static String LOG_FILE;

	private static Class<? extends Logger> defaultLoggerClass = DemoLogger.class;

	private static Set<Logger> loggers = new HashSet<Logger>();

	private static Level generalLevel = null;

	/**
	 * Récupération un Logger pour la classe qui appelle getLogger
	 */
	public static Logger getLogger(Class<? extends Logger> loggerClass) {
		Logger l = null;
		// Frame 0 is this method; the first frame outside LoggerManager is the requesting class,
		// whether it called here directly or through getLogger().
		StackTraceElement[] stack = new Exception().getStackTrace();
		int caller = 1;
		while (stack[caller].getClassName().equals(LoggerManager.class.getName()))
			caller++;
		String clazzName = stack[caller].getClassName();
		String[] tokens = clazzName.split("\\.");
		// Keeps the part after the last dot: fr.x.Foo becomes Foo.
		clazzName = tokens[tokens.length - 1];
		try {
			// Il faut un constructeur avec un paramètre l'id
			Constructor<?>[] cs = loggerClass.getConstructors();
			for (Constructor<?> c : cs) {
				Class<?>[] params = c.getParameterTypes();
				// The logger class needs a public constructor taking a single String, which
				// receives the class name.
				if (params.length == 1 && params[0].equals(String.class)) {
					l = (Logger) c.newInstance(clazzName);
				}
			}
			if (null == l) {
				throw new Exception(
						"Absence de constructeur (String) dans le Logger");
			}
			if (generalLevel != null) {
				l.setLevel(generalLevel);
			}
			loggers.add(l);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return l;
	}

	public static Logger getLogger() {
		return getLogger(defaultLoggerClass);
	}

	public static void setDefaultLoggerClass(Class<? extends Logger> clazz) {
		defaultLoggerClass = clazz;
	}

	public static void setGeneralLevel(Level l) {
		for (Logger logger : loggers) {
			logger.setLevel(l);
		}
		generalLevel = l;
	}

	public static void setGeneralLevel(String level) {
		Level l = Level.getLevel(level);
		// Unknown names are ignored, leaving the current level unchanged.
		if (l != null) {
			setGeneralLevel(l);
		}
	}

	public static Level getGeneralLevel() {
		return generalLevel;
	}

}
