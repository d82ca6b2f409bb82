/*
 * Receives each parse error, fatal error and warning through the ErrorHandler methods and logs it
 * with its exception at debug level, never throwing anything back to the caller.
 */
package ro.dalvetec.exml.editor.csseditor.prettyprint;

import org.apache.log4j.Logger;

public class CSSErrorHandler implements ErrorHandler {

    private static final Logger LOGGER = Logger.getLogger(CSSErrorHandler.class.getName());

    @Override
    public void error(ParseException e) {
        // The level is checked first, so when debug is off the problem is dropped without a trace.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("CSS pretty printer error!", e);
        }
    }

    @Override
    public void fatalError(ParseException e) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("CSS pretty printer fatal error!", e);
        }
    }

    @Override
    public void warning(ParseException e) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("CSS pretty printer warning!", e);
        }
    }
}
