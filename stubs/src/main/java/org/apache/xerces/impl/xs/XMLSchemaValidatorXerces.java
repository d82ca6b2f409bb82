/*
 * Stand-in for the editor's patched Xerces: its schema validator under the name it gives the original,
 * which the project's XMLSchemaValidator extends. It keeps the state the project reads and writes, takes its
 * settings from the component manager, checks the IDREFs at the end of the document and reports errors
 * through the XMLErrorReporter. It does not validate the document against a grammar.
 */
package org.apache.xerces.impl.xs;

import java.util.Iterator;

import org.apache.xerces.impl.Constants;
import org.apache.xerces.impl.XMLErrorReporter;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.NamespaceContext;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.XMLAttributes;
import org.apache.xerces.xni.XMLLocator;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLComponentManager;
import org.apache.xerces.xni.parser.XMLConfigurationException;

public class XMLSchemaValidatorXerces {

    protected static final String VALIDATION = Constants.SAX_FEATURE_PREFIX + Constants.VALIDATION_FEATURE;

    protected static final String ID_IDREF_CHECKING = Constants.XERCES_FEATURE_PREFIX + Constants.ID_IDREF_CHECKING_FEATURE;

    protected static final String ERROR_REPORTER = Constants.XERCES_PROPERTY_PREFIX + Constants.ERROR_REPORTER_PROPERTY;

    protected static final String SCHEMA_VERSION = Constants.XERCES_PROPERTY_PREFIX + Constants.XML_SCHEMA_VERSION_PROPERTY;

    /** Reports the validation errors. */
    protected final class XSIErrorReporter {

        XMLErrorReporter fErrorReporter;

        public void reportError(String domain, String key, Object[] arguments, short severity) throws XNIException {
            fErrorReporter.reportError(domain, key, arguments, severity);
        }

        public void reportError(XMLLocator location, String domain, String key, Object[] arguments, short severity)
                throws XNIException {
            fErrorReporter.reportError(location, domain, key, arguments, severity);
        }
    }

    protected XSValidationState fValidationState = new XSValidationState();

    protected final XSIErrorReporter fXSIErrorReporter = new XSIErrorReporter();

    protected boolean fDoValidation;

    protected boolean ignoreElementDefaultValues;

    protected String fSchemaVersion;

    /**
     * Xerces' XMLSchemaValidator reads many more settings from the component manager here, such as
     * the entity resolver and grammar pool. This stub reads only the error reporter, the
     * validation feature and ID/IDREF checking.
     */
    public void reset(XMLComponentManager componentManager) throws XMLConfigurationException {
        fXSIErrorReporter.fErrorReporter = (XMLErrorReporter) componentManager.getProperty(ERROR_REPORTER);
        fDoValidation = componentManager.getFeature(VALIDATION);
        fValidationState.setIdIdrefChecking(componentManager.getFeature(ID_IDREF_CHECKING));
        fValidationState.resetIDTables();
    }

    public String[] getRecognizedFeatures() {
        return new String[] {VALIDATION, ID_IDREF_CHECKING};
    }

    public void setFeature(String featureId, boolean state) throws XMLConfigurationException {
        if (VALIDATION.equals(featureId)) {
            fDoValidation = state;
        } else if (ID_IDREF_CHECKING.equals(featureId)) {
            fValidationState.setIdIdrefChecking(state);
        }
    }

    public void setProperty(String propertyId, Object value) throws XMLConfigurationException {
        if (SCHEMA_VERSION.equals(propertyId)) {
            fSchemaVersion = (String) value;
        }
    }

    /**
     * Xerces' XMLSchemaValidator passes startDocument and startElement on to the next document
     * handler in its pipeline. This stub forwards neither event.
     */
    public void startDocument(XMLLocator locator, String encoding, NamespaceContext namespaceContext,
            Augmentations augs) throws XNIException {
        fValidationState.resetIDTables();
    }

    public void startElement(QName element, XMLAttributes attributes, Augmentations augs) throws XNIException {
        // No grammar: the element is accepted as it is.
    }

    public void endDocument(Augmentations augs) throws XNIException {
        Iterator missing = fValidationState.checkIDRefID();
        while (missing != null && missing.hasNext()) {
            reportSchemaError("cvc-id.1", new Object[] {missing.next()});
        }
    }

    void reportSchemaError(String key, Object[] arguments) {
        if (fDoValidation) {
            fXSIErrorReporter.reportError(XSMessageFormatter.SCHEMA_DOMAIN, key, arguments, XMLErrorReporter.SEVERITY_ERROR);
        }
    }
}
