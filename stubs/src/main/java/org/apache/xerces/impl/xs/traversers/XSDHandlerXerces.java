/*
 * Stand-in for the editor's patched Xerces: its schema handler under the name it gives the original, which
 * the project's XSDHandler extends. It holds the fields the project reads and writes, creates the traversers
 * through the project's createTraversers() and, for XSD 1.1, createXSD11Traversers(), takes the error reporter
 * from the component manager and reports schema errors and warnings through it. It does not load schemas.
 */
package org.apache.xerces.impl.xs.traversers;

import java.util.Hashtable;

import org.apache.xerces.impl.Constants;
import org.apache.xerces.impl.XMLErrorReporter;
import org.apache.xerces.impl.dv.InvalidDatatypeValueException;
import org.apache.xerces.impl.dv.xs.DecimalDV;
import org.apache.xerces.impl.xs.XSConstraints;
import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.impl.xs.XSGrammarBucket;
import org.apache.xerces.impl.xs.XSMessageFormatter;
import org.apache.xerces.impl.xs.opti.SchemaDOMParser;
import org.apache.xerces.xni.parser.XMLComponentManager;
import org.apache.xerces.xs.datatypes.XSDecimal;
import org.w3c.dom.Element;

public abstract class XSDHandlerXerces {

    protected static final String ERROR_REPORTER = Constants.XERCES_PROPERTY_PREFIX + Constants.ERROR_REPORTER_PROPERTY;

    protected short fSchemaVersion;
    protected XSConstraints fXSConstraints;
    protected XSDecimal fSupportedVersion = decimal("1.0");
    protected Hashtable<Element, Object> fHiddenNodes;
    protected SchemaDOMParser fSchemaParser;
    protected XSGrammarBucket fGrammarBucket;
    protected XSDDescription fSchemaGrammarDescription;
    protected XMLErrorReporter fErrorReporter;
    protected OverrideTransformationManager fOverrideHandler;
    protected boolean fFullXPathForCTA;

    protected XSAttributeChecker fAttributeChecker;
    protected XSDAttributeGroupTraverser fAttributeGroupTraverser;
    protected XSDAttributeTraverserXerces fAttributeTraverser;
    protected XSDComplexTypeTraverser fComplexTypeTraverser;
    protected XSDElementTraverser fElementTraverser;
    protected XSDGroupTraverser fGroupTraverser;
    protected XSDKeyrefTraverser fKeyrefTraverser;
    protected XSDNotationTraverser fNotationTraverser;
    protected XSDSimpleTypeTraverser fSimpleTypeTraverser;
    protected XSDUniqueOrKeyTraverser fUniqueOrKeyTraverser;
    protected XSDWildcardTraverser fWildCardTraverser;
    protected XSDTypeAlternativeTraverser fTypeAlternativeTraverser;

    private static XSDecimal decimal(String value) {
        try {
            return (XSDecimal) new DecimalDV().getActualValue(value, null);
        } catch (InvalidDatatypeValueException e) {
            throw new IllegalArgumentException(e);
        }
    }

    protected abstract void createTraversers();

    protected abstract void createXSD11Traversers();

    public void reset(XMLComponentManager componentManager) {
        fErrorReporter = (XMLErrorReporter) componentManager.getProperty(ERROR_REPORTER);
        if (fAttributeChecker == null) {
            createTraversers();
        }
        if (fSchemaVersion >= Constants.SCHEMA_VERSION_1_1 && fTypeAlternativeTraverser == null) {
            createXSD11Traversers();
        }
    }

    public void setSchemaVersionInfo(short version, XSConstraints sConstraints) {
        fSchemaVersion = version;
        fXSConstraints = sConstraints;
        fSupportedVersion = decimal(version >= Constants.SCHEMA_VERSION_1_1 ? "1.1" : "1.0");
        fSchemaParser.setSupportedVersion(fSupportedVersion);
    }

    /**
     * The element argument is ignored in this stub, so the error is placed wherever the reporter's
     * own locator stands; Xerces instead places it at the element's line and column when it can
     * find them.
     */
    void reportSchemaError(String key, Object[] args, Element ele, Exception exception) {
        fErrorReporter.reportError(XSMessageFormatter.SCHEMA_DOMAIN, key, args, XMLErrorReporter.SEVERITY_ERROR, exception);
    }

    /**
     * As with errors, the element is ignored here, unlike Xerces, which locates the warning at it.
     */
    void reportSchemaWarning(String key, Object[] args, Element ele, Exception exception) {
        fErrorReporter.reportError(XSMessageFormatter.SCHEMA_DOMAIN, key, args, XMLErrorReporter.SEVERITY_WARNING, exception);
    }
}
