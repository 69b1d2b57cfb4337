/*
 * Logging contract: per-level output of any object, printf-style variants of the same, and a
 * settable level queried through the enabled checks.
 */
package fr.lorvetor.mrshcertic.xml.log;

public interface Logger {
	public void debug(Object message);

	public void info(Object message);

	public void error(Object message);

	public void warning(Object message);

	public void fatal(Object message);

	public void debug(String message, Object... args);

	public void info(String message, Object... args);

	public void error(String message, Object... args);

	public void warning(String message, Object... args);

	public void fatal(String message, Object... args);

	public void setLevel(Level level);

	public boolean isDebugEnabled();

	public boolean isInfoEnabled();

	public boolean isLevelEnabled(Level level);
}
