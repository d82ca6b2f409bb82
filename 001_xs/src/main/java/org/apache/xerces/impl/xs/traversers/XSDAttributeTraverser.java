/*
 * Builds on the base attribute-declaration traversal. Each declaration it builds also gets a
 * WrapperXSObject, made from the source DOM element, in its annotation list. When the base
 * traversal returns null, that null is passed straight back.
 */
package org.apache.xerces.impl.xs.traversers;

import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.impl.xs.XSAttributeDecl;
import org.apache.xerces.impl.xs.util.XSObjectListImpl;
import org.apache.xerces.xs.XSObject;
import org.apache.xerces.xs.XSObjectList;
import org.w3c.dom.Element;

public class XSDAttributeTraverser extends XSDAttributeTraverserXerces {

	public XSDAttributeTraverser(XSDHandler handler, XSAttributeChecker gAttrCheck){
		super(handler,gAttrCheck);
	}

    XSAttributeDecl traverseNamedAttr(Element attrDecl,
            Object [] attrValues,
            XSDocumentInfo schemaDoc,
            SchemaGrammar grammar,
            boolean isGlobal,XSObject enclosingParent) {

    	XSAttributeDecl attributeDecl=super.traverseNamedAttr(attrDecl, attrValues, schemaDoc, grammar, isGlobal, enclosingParent);
    	if(attributeDecl==null){
    		return null;
    	}
    	/**add wrapper xml fragment to annotations*/
    	XSObjectList annotations=attributeDecl.getAnnotations();
    	// The identity test against the shared empty constant ensures the wrapper is added to a
    	// fresh list attached to this declaration, never to the shared one.
    	if(annotations==XSObjectListImpl.EMPTY_LIST){
    		annotations=new XSObjectListImpl();
    		attributeDecl.setAnnotations(annotations);
    	}
    	((XSObjectListImpl)annotations).addXSObject(new WrapperXSObject(attrDecl));
    	return attributeDecl;
    }

}
