package org.apache.xerces.impl.locator;

import org.apache.xerces.impl.XMLErrorReporter;
import org.apache.xerces.impl.xs.opti.ElementImpl;
import org.apache.xerces.impl.xs.util.SimpleLocator;
import org.apache.xerces.xni.XMLLocator;
import org.apache.xerces.xni.XNIException;

/**
 * Error reporter that places the next error it reports at the invalid IDREF or at the XSD element that
 * was set, instead of where the document locator stands.
 */
public class XMLLocatingErrorReporter extends XMLErrorReporter {

    private XMLLocator nextErrorLocator;

    /**
     * @param locator Where the invalid IDREF was seen, or null.
     */
    public void setInvalidIdRefLocator(AttributeOrElementLocator locator) {
        nextErrorLocator = locator;
    }

    /**
     * @param element The XSD element the next error is about, or null.
     */
    public void setCurrentXSDErrorElement(ElementImpl element) {
        nextErrorLocator = null;
        if (element != null) {
            String systemId = element.getOwnerDocument().getDocumentURI();
            nextErrorLocator = new SimpleLocator(systemId, systemId, element.getLineNumber(),
                    element.getColumnNumber(), element.getCharacterOffset());
        }
    }

    public String reportError(XMLLocator location, String domain, String key, Object[] arguments,
            short severity, Exception exception) throws XNIException {
        XMLLocator errorLocation = location;
        if (nextErrorLocator != null) {
            errorLocation = nextErrorLocator;
            nextErrorLocator = null;
        }
        return super.reportError(errorLocation, domain, key, arguments, severity, exception);
    }
}
