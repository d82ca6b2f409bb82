/*
 * Tests the schema validator by driving it straight through its XNI calls, moving one
 * SimpleLocator by hand between calls instead of parsing a document. The manager helper builds a
 * ParserConfigurationSettings holding the error reporter and features that reset reads, so each
 * test must reset the validator before use. Problems go into a list of strings through recorder,
 * whose formats fix the expected strings here and in XSDHandlerTest.
 */
package org.apache.xerces.impl.xs;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.xerces.impl.XMLErrorReporter;
import org.apache.xerces.impl.locator.XMLLocatingErrorReporter;
import org.apache.xerces.impl.xs.util.SimpleLocator;
import org.apache.xerces.util.ParserConfigurationSettings;
import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLParseException;
import org.junit.Test;

public class XMLSchemaValidatorTest {

    public static final String ERROR_HANDLER = "http://apache.org/xml/properties/internal/error-handler";
    /**
     * The validator must list this feature as recognized, and the feature sets its
     * ignoreElementDefaultValues flag on reset and on setFeature.
     */
    static final String IGNORE_DEFAULTS = "http://oxygenxml.com/xml/features/elementDefaultValues/disable";

    /** Records each problem as "key line:column". */
    public static XMLErrorHandler recorder(List<String> problems) {
        // Warnings become "warning key line:column", errors "key expandedSystemId line:column",
        // and fatal errors carry only the key, so an expected string also tells which severity was
        // reported.
        return new XMLErrorHandler() {
            public void warning(String domain, String key, XMLParseException e) {
                problems.add("warning " + key + " " + e.getLineNumber() + ":" + e.getColumnNumber());
            }
            public void error(String domain, String key, XMLParseException e) {
                problems.add(key + " " + e.getExpandedSystemId() + " " + e.getLineNumber() + ":" + e.getColumnNumber());
            }
            public void fatalError(String domain, String key, XMLParseException e) {
                problems.add("fatal " + key);
            }
        };
    }

    private final XMLSchemaValidator validator = new XMLSchemaValidator();

    /** A component manager as a parser configuration holds it, with the validator's features. */
    private ParserConfigurationSettings manager(XMLErrorReporter reporter, boolean validation) {
        ParserConfigurationSettings manager = new ParserConfigurationSettings();
        // ParserConfigurationSettings rejects a feature or property that was not added as
        // recognized, so both lists are registered before any set call.
        manager.addRecognizedFeatures(validator.getRecognizedFeatures());
        manager.addRecognizedProperties(new String[] {XMLSchemaValidatorXerces.ERROR_REPORTER});
        manager.setProperty(XMLSchemaValidatorXerces.ERROR_REPORTER, reporter);
        manager.setFeature(XMLSchemaValidatorXerces.VALIDATION, validation);
        manager.setFeature(XMLSchemaValidatorXerces.ID_IDREF_CHECKING, true);
        // Set to false on every manager, so a reset applies element default values unless a test
        // turns the feature on.
        manager.setFeature(IGNORE_DEFAULTS, false);
        return manager;
    }

    private List<String> validateIdRefs(XMLErrorReporter reporter, boolean validation) {
        List<String> problems = new ArrayList<>();
        reporter.setProperty(ERROR_HANDLER, recorder(problems));
        validator.reset(manager(reporter, validation));
        // The locator is moved before each call: start at 1:1, IDREF "a" at 3:12, IDREF "b" at
        // 7:20, then ID "a" is declared and the end is reached at 9:1. Only "b" stays unresolved,
        // so the expected problem is cvc-id.1 at 7:20, where "b" was seen, not 9:1.
        SimpleLocator locator = new SimpleLocator("doc.xml", "file:/doc.xml", 1, 1);
        validator.startDocument(locator, "UTF-8", null, null);
        locator.setValues("doc.xml", "file:/doc.xml", 3, 12);
        validator.fValidationState.addIdRef("a");
        locator.setValues("doc.xml", "file:/doc.xml", 7, 20);
        validator.fValidationState.addIdRef("b");
        validator.fValidationState.addId("a");
        locator.setValues("doc.xml", "file:/doc.xml", 9, 1);
        validator.endDocument(null);
        return problems;
    }

    @Test
    public void invalidIdRefIsReportedAtItsPlace() {
        assertEquals(Arrays.asList("cvc-id.1 file:/doc.xml 7:20"), validateIdRefs(new XMLLocatingErrorReporter(), true));
        // A plain XMLErrorReporter is expected to give the same 7:20 place as
        // XMLLocatingErrorReporter.
        assertEquals(Arrays.asList("cvc-id.1 file:/doc.xml 7:20"), validateIdRefs(new XMLErrorReporter(), true));
        // With validation off, no IDREF problem is reported at all.
        assertEquals(Arrays.asList(), validateIdRefs(new XMLLocatingErrorReporter(), false));
    }

    @Test
    public void elementDefaultValuesFeature() {
        assertTrue(Arrays.asList(validator.getRecognizedFeatures()).containsAll(
                Arrays.asList(IGNORE_DEFAULTS, XMLSchemaValidatorXerces.VALIDATION)));
        ParserConfigurationSettings manager = manager(new XMLErrorReporter(), true);
        manager.setFeature(IGNORE_DEFAULTS, true);
        validator.reset(manager);
        // reset takes the value from the manager, and a later setFeature on the validator changes
        // it again without a reset.
        assertTrue(validator.ignoreElementDefaultValues);
        validator.setFeature(IGNORE_DEFAULTS, false);
        assertFalse(validator.ignoreElementDefaultValues);
    }

    @Test
    public void schemaVersionIsPassedOnInReset() {
        validator.reset(manager(new XMLErrorReporter(), true));
        // The manager has no schema version property, so after reset the version stays null.
        assertNull(validator.fSchemaVersion);
        ParserConfigurationSettings manager = manager(new XMLErrorReporter(), true);
        // The property is made recognized before it is set, as the manager demands.
        manager.addRecognizedProperties(new String[] {XMLSchemaValidatorXerces.SCHEMA_VERSION});
        manager.setProperty(XMLSchemaValidatorXerces.SCHEMA_VERSION, "http://www.w3.org/XML/XMLSchema/v1.1");
        validator.reset(manager);
        assertEquals("http://www.w3.org/XML/XMLSchema/v1.1", validator.fSchemaVersion);
    }
}
