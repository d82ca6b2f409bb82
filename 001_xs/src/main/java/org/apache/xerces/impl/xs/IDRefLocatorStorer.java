package org.apache.xerces.impl.xs;

import java.util.HashMap;
import java.util.Map;

import org.apache.xerces.impl.XMLErrorReporter;
import org.apache.xerces.impl.locator.AttributeOrElementLocator;
import org.apache.xerces.xni.XMLLocator;

/**
 * Remembers where each IDREF of a document was first seen, so that an IDREF without a matching ID
 * can be reported at its place.
 */
public class IDRefLocatorStorer {

    private final Map<Object, AttributeOrElementLocator> locators = new HashMap<>();

    private XMLLocator locator;

    /**
     * Starts a new document.
     *
     * @param locator The document locator.
     * @param errorReporter The document's error reporter; the places are taken from the locator alone.
     */
    public void init(XMLLocator locator, XMLErrorReporter errorReporter) {
        this.locator = locator;
        locators.clear();
    }

    /**
     * @param name An IDREF seen where the document locator stands now.
     */
    public void addIdRef(String name) {
        if (locator != null && !locators.containsKey(name)) {
            locators.put(name, new AttributeOrElementLocator(locator));
        }
    }

    /**
     * @param idref The IDREF.
     * @return Where it was first seen, or null.
     */
    public AttributeOrElementLocator getLocatorForIdRef(Object idref) {
        return locators.get(idref);
    }
}
