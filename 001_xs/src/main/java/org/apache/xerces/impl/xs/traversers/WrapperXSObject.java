package org.apache.xerces.impl.xs.traversers;

import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSNamespaceItem;
import org.apache.xerces.xs.XSObject;
import org.w3c.dom.Element;

/**
 * Carries the XSD element that a schema component was built from, among the component's annotations.
 */
public class WrapperXSObject implements XSObject {

    private final Element element;

    /**
     * @param element The XSD element.
     */
    public WrapperXSObject(Element element) {
        this.element = element;
    }

    /**
     * @return The XSD element.
     */
    public Element getElement() {
        return element;
    }

    public short getType() {
        return XSConstants.ANNOTATION;
    }

    public String getName() {
        return null;
    }

    public String getNamespace() {
        return null;
    }

    public XSNamespaceItem getNamespaceItem() {
        return null;
    }
}
