/*
 * Stand-in for the editor's patched Xerces: its attribute traverser under the name it gives the original,
 * which the project's XSDAttributeTraverser extends. It builds a declaration with the attribute's name and
 * the annotations written inside it; it does not resolve types or value constraints.
 */
package org.apache.xerces.impl.xs.traversers;

import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.impl.xs.SchemaSymbols;
import org.apache.xerces.impl.xs.XSAnnotationImpl;
import org.apache.xerces.impl.xs.XSAttributeDecl;
import org.apache.xerces.impl.xs.util.XSObjectListImpl;
import org.apache.xerces.util.DOMUtil;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSObject;
import org.w3c.dom.Element;

public class XSDAttributeTraverserXerces extends XSDAbstractTraverser {

    public XSDAttributeTraverserXerces(XSDHandler handler, XSAttributeChecker gAttrCheck) {
        super(handler, gAttrCheck);
    }

    XSAttributeDecl traverseNamedAttr(Element attrDecl, Object[] attrValues, XSDocumentInfo schemaDoc,
            SchemaGrammar grammar, boolean isGlobal, XSObject enclosingParent) {
        String name = attrDecl.getAttribute(SchemaSymbols.ATT_NAME);
        if (name == null || name.isEmpty()) {
            return null;
        }
        XSObjectListImpl annotations = new XSObjectListImpl();
        for (Element child = DOMUtil.getFirstChildElement(attrDecl); child != null; child = DOMUtil.getNextSiblingElement(child)) {
            if (SchemaSymbols.ELT_ANNOTATION.equals(DOMUtil.getLocalName(child))) {
                annotations.addXSObject(new XSAnnotationImpl(DOMUtil.getAnnotation(child), grammar));
            }
        }
        XSAttributeDecl attributeDecl = new XSAttributeDecl();
        attributeDecl.setValues(name, schemaDoc == null ? null : schemaDoc.fTargetNamespace, null, XSConstants.VC_NONE,
                isGlobal ? XSAttributeDecl.SCOPE_GLOBAL : XSAttributeDecl.SCOPE_LOCAL, null, enclosingParent,
                annotations.getLength() == 0 ? XSObjectListImpl.EMPTY_LIST : annotations, false);
        return attributeDecl;
    }
}
