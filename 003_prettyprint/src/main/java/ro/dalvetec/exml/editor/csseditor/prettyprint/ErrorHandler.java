package ro.dalvetec.exml.editor.csseditor.prettyprint;

/**
 * Receives the problems found while parsing a CSS for pretty printing.
 */
public interface ErrorHandler {

    /**
     * A recoverable error.
     *
     * @param e The error.
     */
    void error(ParseException e);

    /**
     * An error after which parsing cannot go on.
     *
     * @param e The error.
     */
    void fatalError(ParseException e);

    /**
     * A warning.
     *
     * @param e The warning.
     */
    void warning(ParseException e);
}
