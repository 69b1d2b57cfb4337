/*
 * Checks LoggerManager loggers, which print to System.err: level filtering, one line per message,
 * the caller's name in the output, and a chosen default class. Before each test System.err is
 * swapped for a buffer, and a handler on the java.util.logging root collects any record that
 * reaches it.
 */
package fr.lorvetor.mrshcertic.xml.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import fr.lorvetor.mrshcertic.xml.log.impl.DemoLogger;

class LoggerManagerTest {

    /** The code's console output goes to System.err as it is when a logger is made. */
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    /**
     * Records that reach the root logger. A message that also went there would be logged twice.
     */
    private final List<LogRecord> toParent = new ArrayList<>();
    private final Handler root = new Handler() {
        public void publish(LogRecord r) { toParent.add(r); }
        public void flush() {}
        public void close() {}
    };
    private PrintStream oldErr;

    @BeforeEach
    void captureErr()
    {
        oldErr = System.err;
        // Autoflush, so each line is in the buffer as soon as it is printed.
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
        java.util.logging.Logger.getLogger("").addHandler(root);
    }

    @AfterEach
    void restoreErr()
    {
        System.setErr(oldErr);
        // Removed so that the handler does not collect records for later tests.
        java.util.logging.Logger.getLogger("").removeHandler(root);
    }

    private String out()
    {
        return err.toString(StandardCharsets.UTF_8);
    }

    @Test
    void levelAllLetsDebugThroughAndOffSilencesFatal()
    {
        Logger l = LoggerManager.getLogger();
        l.setLevel(Level.ALL);
        l.debug("vu");
        l.setLevel(Level.OFF);
        l.fatal("tu");
        // ": vu" matches the message as the logger formats it after its prefix.
        assertTrue(out().contains(": vu"), out());
        assertFalse(out().contains(": tu"), out());
    }

    @Test
    void messagePrintedOnceAfterTwoGetLoggerForOneClass()
    {
        LoggerManager.getLogger();
        Logger l = LoggerManager.getLogger();
        l.setLevel(Level.INFO);
        l.info("une fois");
        // A single line shows that the second getLogger did not add a second output for the same
        // class. An empty toParent shows that nothing was passed up to the root handlers.
        assertEquals(1, out().split("\n").length, out());
        assertEquals(0, toParent.size());
    }

    @Test
    void getLoggerWithImplementationClassIsNamedAfterItsCaller()
    {
        Logger l = LoggerManager.getLogger(DemoLogger.class);
        l.error("nommé");
        // The bracketed name is the calling test class, not DemoLogger.
        assertTrue(out().contains("[LoggerManagerTest] : nommé"), out());
    }

    @Test
    void concreteLoggerClassCanBeTheDefault()
    {
        LoggerManager.setDefaultLoggerClass(DemoLogger.class);
        assertTrue(LoggerManager.getLogger() instanceof DemoLogger);
    }
}
