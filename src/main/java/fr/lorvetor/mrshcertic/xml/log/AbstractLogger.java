/*
 * Gives Logger implementations a shared level filter, ERROR by default, plus the printf-style
 * variant of each level method. Each variant checks the level first, so disabled messages are
 * never formatted, then formats the text and hands it to the subclass's single-argument method,
 * which does the output.
 */
package fr.lorvetor.mrshcertic.xml.log;

import java.util.Formatter;

public abstract class AbstractLogger implements Logger {

	/**
	 * Niveau de log
	 */
	private Level level = Level.ERROR;

	private synchronized String format(String message, Object... args) {
		Formatter formatter = new Formatter();
		formatter.format(message, args);
		// The no-argument Formatter writes into a StringBuilder, which makes this cast valid; a
		// malformed pattern or mismatched arguments throw from format.
		StringBuilder sb = (StringBuilder) formatter.out();
		return sb.toString();
	}

	@Override
	public synchronized boolean isDebugEnabled() {
		return isLevelEnabled(Level.DEBUG);
	}

	@Override
	public synchronized boolean isInfoEnabled() {
		return isLevelEnabled(Level.INFO);
	}

	@Override
	public synchronized boolean isLevelEnabled(Level l) {
		return level.isLoggable(l);
	}

	@Override
	public synchronized void setLevel(Level level) {
		this.level = level;
	}

	@Override
	public synchronized void warning(String message, Object... args) {
		if (!isLevelEnabled(Level.WARNING))
			return;
		// A String argument matches warning(Object) before any varargs overload, so this calls the
		// subclass output method and does not recurse.
		warning(format(message, args));
	}

	@Override
	public synchronized void info(String message, Object... args) {
		if (!isLevelEnabled(Level.INFO))
			return;
		info(format(message, args));
	}

	@Override
	public synchronized void fatal(String message, Object... args) {
		if (!isLevelEnabled(Level.FATAL))
			return;
		fatal(format(message, args));
	}

	@Override
	public synchronized void error(String message, Object... args) {
		if (!isLevelEnabled(Level.ERROR))
			return;
		error(format(message, args));
	}

	@Override
	public synchronized void debug(String message, Object... args) {
		if (!isDebugEnabled())
			return;
		debug(format(message, args));
	}
}
