package fr.lorvetor.mrshcertic.xml.log.impl;

import fr.lorvetor.mrshcertic.xml.log.AbstractLogger;
import fr.lorvetor.mrshcertic.xml.log.LoggerManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Implémentation d'un logger sur la base de l'API java.util.logging.
 */
public class DemoLogger extends AbstractLogger {

	/**
	 * Longueur de l'id de la classe.
	 */
	private int dialogLength = 10;

	/**
	 * This is shared by all instances. It is created only by the first instance built while
	 * LOG_FILE is non-blank. Later changes to LOG_FILE have no effect once it exists.
	 */
	private static FileHandler fileHandler;

	/**
	 * Convertit le nom d'un niveau java.util.logging en nom de niveau du logger.
	 * 
	 * @param utilLevel
	 */
	private String getLevel(String utilLevel) {
		// FINEST and SEVERE are renamed. Other names, such as INFO and WARNING, pass through
		// unchanged.
		if (utilLevel.equals("FINEST"))
			return "DEBUG";
		if (utilLevel.equals("SEVERE"))
			return "FATAL";
		return utilLevel;
	}

	/**
	 * Le formateur des logs
	 */
	private class CustomFormatter extends Formatter {

		/**
		 * Permet d'appendre dans le StringBuffer un string en ajoutant des
		 * espaces « maxSize » - s.length() + 1 fois.
		 * 
		 * @param sb
		 *            le StringBuffer
		 * @param s
		 *            le String
		 * @param maxSize
		 *            la taille qu'il faut obtenir
		 */
		private void append(StringBuffer sb, String s, int maxSize) {
			sb.append(s);
			// Pads s to maxSize and then adds one separating space. For example, "INFO" with 8
			// gives 9 characters. A longer s gets only the single space.
			for (int i = 0; i < maxSize - s.length(); i++) {
				sb.append(" ");
			}
			sb.append(" ");
		}

		private DateFormat dateFormat;

		/**
		 * Création d'un formateur
		 */
		private CustomFormatter() {
			super();
			// SimpleDateFormat keeps mutable state, so format below is synchronized.
			dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		}

		/**
		 * Formate un enregistrement de log sur une ligne.
		 */
		public synchronized String format(LogRecord record) {

			StringBuffer sb = new StringBuffer();

			// Dates
			Date date = new Date(record.getMillis());
			sb.append(dateFormat.format(date));
			sb.append(" ");

			// Type
			String level = getLevel(record.getLevel().getName());
			append(sb, level, 8);

			// Séquence
			append(sb, "[" + record.getLoggerName() + "]", dialogLength + 5);

			// Séparateur
			sb.append(": ");

			// Message
			sb.append(formatMessage(record));

			sb.append("\n");
			return sb.toString();
		}
	}

	private Logger logger = null;

	/**
	 * Création d'un DemoLogger
	 * 
	 * @param loggerName
	 *            Nom du DemoLogger
	 */
	public DemoLogger(String loggerName) {

		CustomFormatter customFormatter = new CustomFormatter();

		logger = Logger.getLogger(loggerName);
		// The java.util.logging logger is shared by name: an earlier DemoLogger's handlers are
		// replaced, and the parent's handlers are not used, so each message is printed once.
		for (Handler old : logger.getHandlers())
			logger.removeHandler(old);
		logger.setUseParentHandlers(false);

		Handler h = new ConsoleHandler();
		h.setFormatter(customFormatter);
		// The java.util.logging levels are set to ALL here and below. Filtering happens only
		// through this class's own Level checks.
		h.setLevel(Level.ALL);
		logger.addHandler(h);

		try {
			// Une seule référence à un fichier de logs
			if (fileHandler == null && LoggerManager.LOG_FILE != null
					&& !LoggerManager.LOG_FILE.trim().equals("")) {
				// Fichier rotatif 10000 octets 2 fichiers
				fileHandler = new FileHandler(LoggerManager.LOG_FILE, 10000, 2);
			}

			if (fileHandler != null) {
				fileHandler.setFormatter(customFormatter);
				fileHandler.setLevel(Level.ALL);
				logger.addHandler(fileHandler);
			}

		} catch (IOException e) {
			// If the file cannot be opened, output still goes to the console.
			e.printStackTrace();
		}

		logger.setLevel(Level.ALL);
	}

	@Override
	public synchronized void debug(Object message) {
		if (!isLevelEnabled(fr.lorvetor.mrshcertic.xml.log.Level.DEBUG))
			return;
		// A null message throws NullPointerException here and in the other Object overloads.
		logger.finest(message.toString());
	}

	@Override
	public synchronized void error(Object message) {
		String text;
		// Exceptions are logged with their full stack trace. They are also printed to standard
		// error after logging.
		if (message instanceof Exception) {
			Exception ex = (Exception) message;
			StringWriter errors = new StringWriter();
			ex.printStackTrace(new PrintWriter(errors));
			text = errors.toString();
		} else {
			text = message.toString();
		}

		if (!isLevelEnabled(fr.lorvetor.mrshcertic.xml.log.Level.ERROR))
			return;
		logger.severe(text);
		if (message instanceof Exception) {
			Exception e = (Exception) message;
			e.printStackTrace();
		}
	}

	@Override
	public synchronized void fatal(Object message) {
		if (!isLevelEnabled(fr.lorvetor.mrshcertic.xml.log.Level.FATAL))
			return;
		// Both error and fatal log through severe, so both appear as FATAL in the output.
		logger.severe(message.toString());
	}

	@Override
	public synchronized void info(Object message) {
		if (!isLevelEnabled(fr.lorvetor.mrshcertic.xml.log.Level.INFO))
			return;
		logger.info(message.toString());
	}

	@Override
	public synchronized void warning(Object message) {
		if (!isLevelEnabled(fr.lorvetor.mrshcertic.xml.log.Level.WARNING))
			return;
		logger.warning(message.toString());
	}
}
