/*
 * Stand-in for the editor's patched Xerces: its XSValidationState, which, unlike the real final one,
 * can be extended and has its ID/IDREF checking overridable. The ID/IDREF bookkeeping is Xerces' own.
 */
package org.apache.xerces.impl.xs;

import java.util.Iterator;

import org.apache.xerces.impl.validation.ValidationState;

public class XSValidationState extends ValidationState {

    private boolean fIdIdrefChecking = true;

    public void setIdIdrefChecking(boolean setting) {
        fIdIdrefChecking = setting;
    }

    /**
     * @return The IDREFs that have no matching ID, or null when there are none or the checking is off.
     */
    public Iterator checkIDRefID() {
        return fIdIdrefChecking ? super.checkIDRefID() : null;
    }
}
