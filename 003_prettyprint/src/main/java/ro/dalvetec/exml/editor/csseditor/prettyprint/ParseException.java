package ro.dalvetec.exml.editor.csseditor.prettyprint;

/**
 * A problem found while parsing a CSS for pretty printing.
 */
public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message The problem's description.
     */
    public ParseException(String message) {
        super(message);
    }
}
