/*
 * Stand-in for the editor's patched Xerces: its attribute declaration, whose annotations can be replaced
 * (setAnnotations). As it takes the place of Xerces' own class, it keeps the fields and methods through which
 * Xerces builds and reads attribute declarations, written from the XSAttributeDeclaration interface.
 */
package org.apache.xerces.impl.xs;

import org.apache.xerces.impl.dv.ValidatedInfo;
import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.impl.xs.util.XSObjectListImpl;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xs.ShortList;
import org.apache.xerces.xs.XSAnnotation;
import org.apache.xerces.xs.XSAttributeDeclaration;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSNamespaceItem;
import org.apache.xerces.xs.XSObject;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSValue;

public class XSAttributeDecl implements XSAttributeDeclaration {

    public static final short SCOPE_ABSENT = 0;
    public static final short SCOPE_GLOBAL = 1;
    public static final short SCOPE_LOCAL = 2;

    String fName;
    String fTargetNamespace;
    XSSimpleType fType;
    public QName fUnresolvedTypeName;
    short fConstraintType = XSConstants.VC_NONE;
    short fScope = SCOPE_ABSENT;
    XSObject fEnclosingParent;
    XSObjectList fAnnotations;
    ValidatedInfo fDefault;
    private XSNamespaceItem fNamespaceItem;
    boolean fInheritable;

    public void setValues(String name, String targetNamespace, XSSimpleType simpleType, short constraintType,
            short scope, ValidatedInfo valInfo, XSObject enclosingParent, XSObjectList annotations,
            boolean inheritable) {
        fName = name;
        fTargetNamespace = targetNamespace;
        fType = simpleType;
        fConstraintType = constraintType;
        fScope = scope;
        fDefault = valInfo;
        fEnclosingParent = enclosingParent;
        fAnnotations = annotations;
        fInheritable = inheritable;
    }

    public void reset() {
        setValues(null, null, null, XSConstants.VC_NONE, SCOPE_ABSENT, null, null, null, false);
        fUnresolvedTypeName = null;
    }

    public short getType() {
        return XSConstants.ATTRIBUTE_DECLARATION;
    }

    public String getName() {
        return fName;
    }

    public String getNamespace() {
        return fTargetNamespace;
    }

    public XSSimpleTypeDefinition getTypeDefinition() {
        return fType;
    }

    public short getScope() {
        return fScope;
    }

    public XSComplexTypeDefinition getEnclosingCTDefinition() {
        return fEnclosingParent instanceof XSComplexTypeDefinition ? (XSComplexTypeDefinition) fEnclosingParent : null;
    }

    public XSObject getParent() {
        return fEnclosingParent;
    }

    public short getConstraintType() {
        return fConstraintType;
    }

    public String getConstraintValue() {
        return fDefault == null ? null : fDefault.stringValue();
    }

    /**
     * Gives null for an empty list or a first item that is not an XSAnnotation, where Xerces casts
     * the first item without a check.
     */
    public XSAnnotation getAnnotation() {
        return getAnnotations().getLength() > 0 && getAnnotations().item(0) instanceof XSAnnotation
                ? (XSAnnotation) getAnnotations().item(0) : null;
    }

    public XSObjectList getAnnotations() {
        return fAnnotations != null ? fAnnotations : XSObjectListImpl.EMPTY_LIST;
    }

    public void setAnnotations(XSObjectList annotations) {
        fAnnotations = annotations;
    }

    public ValidatedInfo getValInfo() {
        return fDefault;
    }

    public XSNamespaceItem getNamespaceItem() {
        return fNamespaceItem;
    }

    void setNamespaceItem(XSNamespaceItem namespaceItem) {
        fNamespaceItem = namespaceItem;
    }

    public Object getActualVC() {
        return fDefault == null ? null : fDefault.actualValue;
    }

    public short getActualVCType() {
        return fDefault == null ? XSConstants.UNAVAILABLE_DT : fDefault.actualValueType;
    }

    public ShortList getItemValueTypes() {
        return fDefault == null ? null : fDefault.itemValueTypes;
    }

    public XSValue getValueConstraintValue() {
        return fDefault;
    }

    public boolean getInheritable() {
        return fInheritable;
    }
}
