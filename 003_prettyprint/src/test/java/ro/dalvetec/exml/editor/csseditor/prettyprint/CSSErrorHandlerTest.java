/*
 * Checks that CSSErrorHandler reports every parse problem to log4j at DEBUG. An anonymous appender
 * on the logger named after the handler class collects events, and nothing may be emitted while
 * that logger is at INFO. After switching the logger to DEBUG, each of error, fatalError and
 * warning must log exactly one event with its own fixed message.
 */
package ro.dalvetec.exml.editor.csseditor.prettyprint;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class CSSErrorHandlerTest {

    @Test
    public void logsEachProblemAtDebugLevel() {
        List<LoggingEvent> events = new ArrayList<>();
        Logger logger = Logger.getLogger(CSSErrorHandler.class.getName());
        // Collects events in memory; requiresLayout returns false, so log4j accepts it without a
        // layout.
        AppenderSkeleton appender = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                events.add(event);
            }
            @Override
            public void close() {
            }
            @Override
            public boolean requiresLayout() {
                return false;
            }
        };
        logger.addAppender(appender);
        CSSErrorHandler handler = new CSSErrorHandler();
        ParseException error = new ParseException("Missing }");
        try {
            logger.setLevel(Level.INFO);
            handler.error(error);
            assertTrue(events.isEmpty());

            logger.setLevel(Level.DEBUG);
            handler.error(error);
            handler.fatalError(new ParseException("Unexpected end"));
            handler.warning(new ParseException("Unknown property"));
        } finally {
            // Removed in finally so the appender stops collecting even when an assertion above
            // fails.
            logger.removeAppender(appender);
        }
        assertEquals(3, events.size());
        for (LoggingEvent event : events) {
            assertEquals(Level.DEBUG, event.getLevel());
        }
        assertEquals("CSS pretty printer error!", events.get(0).getMessage());
        // The error event must carry the very exception that was passed in, checked by identity.
        assertSame(error, events.get(0).getThrowableInformation().getThrowable());
        assertEquals("CSS pretty printer fatal error!", events.get(1).getMessage());
        assertEquals("CSS pretty printer warning!", events.get(2).getMessage());
    }
}
