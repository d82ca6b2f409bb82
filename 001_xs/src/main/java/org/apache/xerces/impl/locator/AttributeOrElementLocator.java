/*
 * Keeps a fixed copy of the position an XNI locator reports at one moment, so that a place can be
 * recalled after the parser has moved on. The constructor reads each of the locator's nine values
 * once into final fields. Every getter then returns its stored value, and nothing updates them
 * later.
 */
package org.apache.xerces.impl.locator;

import org.apache.xerces.xni.XMLLocator;

/**
 * The place of an attribute or element in a document: a copy of where a locator stood.
 */
public class AttributeOrElementLocator implements XMLLocator {

    private final String publicId;
    private final String literalSystemId;
    private final String baseSystemId;
    private final String expandedSystemId;
    private final int lineNumber;
    private final int columnNumber;
    private final int characterOffset;
    private final String encoding;
    private final String xmlVersion;

    /**
     * @param locator The locator whose current place is kept.
     */
    public AttributeOrElementLocator(XMLLocator locator) {
        // A null locator throws NullPointerException here, on the first read.
        publicId = locator.getPublicId();
        literalSystemId = locator.getLiteralSystemId();
        baseSystemId = locator.getBaseSystemId();
        expandedSystemId = locator.getExpandedSystemId();
        lineNumber = locator.getLineNumber();
        columnNumber = locator.getColumnNumber();
        characterOffset = locator.getCharacterOffset();
        encoding = locator.getEncoding();
        xmlVersion = locator.getXMLVersion();
    }

    /**
     * @return The system ID of the document, expanded.
     */
    public String getSystemId() {
        // The system ID given is the expanded one, the same value getExpandedSystemId returns,
        // rather than the literal or base ID.
        return expandedSystemId;
    }

    public String getPublicId() {
        return publicId;
    }

    public String getLiteralSystemId() {
        return literalSystemId;
    }

    public String getBaseSystemId() {
        return baseSystemId;
    }

    public String getExpandedSystemId() {
        return expandedSystemId;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getColumnNumber() {
        return columnNumber;
    }

    public int getCharacterOffset() {
        return characterOffset;
    }

    public String getEncoding() {
        return encoding;
    }

    public String getXMLVersion() {
        return xmlVersion;
    }
}
