/*
 * Tests XSDHandler: schema errors and warnings placed at their XSD element, sharing of the error
 * reporter with the handler's schema parser, one override handler for XSD 1.1, and the XSD element
 * carried by an attribute declaration. load resets the handler with a manager holding only the
 * error reporter, parses the fixed schema through the handler's own parser and hands back its two
 * xs:attribute elements. Problems gather in the per-instance list through the recorder from
 * XMLSchemaValidatorTest.
 */
package org.apache.xerces.impl.xs.traversers;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.xerces.impl.Constants;
import org.apache.xerces.impl.XMLErrorReporter;
import org.apache.xerces.impl.locator.XMLLocatingErrorReporter;
import org.apache.xerces.impl.msg.XMLMessageFormatter;
import org.apache.xerces.impl.xs.XSAttributeDecl;
import org.apache.xerces.impl.xs.XSGrammarBucket;
import org.apache.xerces.impl.xs.XMLSchemaValidatorTest;
import org.apache.xerces.util.DOMUtil;
import org.apache.xerces.util.ParserConfigurationSettings;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xs.XSObjectList;
import org.junit.Test;
import org.w3c.dom.Element;

public class XSDHandlerTest {

    private static final String XSD =
            "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>\n"
            + "  <xs:attribute name='plain'/>\n"
            + "  <xs:attribute name='documented'>\n"
            + "    <xs:annotation><xs:documentation>Doc</xs:documentation></xs:annotation>\n"
            + "  </xs:attribute>\n"
            + "</xs:schema>\n";

    private final List<String> problems = new ArrayList<>();

    /**
     * The handler starts as an XSD 1.0 handler with its own grammar bucket.
     */
    private final XSDHandler handler = new XSDHandler(new XSGrammarBucket(), Constants.SCHEMA_VERSION_1_0, null);

    private static ParserConfigurationSettings manager(XMLErrorReporter reporter) {
        ParserConfigurationSettings manager = new ParserConfigurationSettings();
        // The error reporter property must be recognized before it can be set.
        manager.addRecognizedProperties(new String[] {XSDHandlerXerces.ERROR_REPORTER});
        manager.setProperty(XSDHandlerXerces.ERROR_REPORTER, reporter);
        return manager;
    }

    /** Resets the handler as the schema loader does, then parses the schema and returns its attributes. */
    private List<Element> load(XMLErrorReporter reporter) throws Exception {
        // The recorder must be on the reporter before reset, since the handler and the parser
        // report through that reporter.
        reporter.setProperty(XMLSchemaValidatorTest.ERROR_HANDLER, XMLSchemaValidatorTest.recorder(problems));
        handler.reset(manager(reporter));
        handler.fSchemaParser.parse(new XMLInputSource(null, "file:/test.xsd", null, new StringReader(XSD), null));
        // DOMUtil skips the whitespace text between tags, so the first child element is 'plain'
        // and its next sibling element is 'documented'.
        Element plain = DOMUtil.getFirstChildElement(handler.fSchemaParser.getDocument().getDocumentElement());
        return Arrays.asList(plain, DOMUtil.getNextSiblingElement(plain));
    }

    @Test
    public void schemaProblemsAreReportedAtTheXSDElement() throws Exception {
        XMLLocatingErrorReporter reporter = new XMLLocatingErrorReporter();
        List<Element> attributes = load(reporter);
        // The error is about the second element and the warning about the first, so the expected
        // places 3:35 and 2:31 come from those elements, in that order.
        handler.reportSchemaError("s4s-att-not-allowed", new Object[] {"attribute", "x"}, attributes.get(1), null);
        handler.reportSchemaWarning("src-annotation", new Object[] {"attribute"}, attributes.get(0), null);
        assertEquals(Arrays.asList("s4s-att-not-allowed file:/test.xsd 3:35", "warning src-annotation 2:31"), problems);

        // The parser gets its own reporter with a German locale and an XML message formatter, to
        // see what a later reset carries over.
        XMLErrorReporter parserReporter = new XMLErrorReporter();
        parserReporter.setLocale(Locale.GERMAN);
        parserReporter.putMessageFormatter("http://www.w3.org/TR/1998/REC-xml-19980210", new XMLMessageFormatter());
        handler.fSchemaParser.setProperty(XSDHandlerXerces.ERROR_REPORTER, parserReporter);
        handler.reset(manager(reporter));
        // After reset the handler's reporter has the parser reporter's formatter and locale and is
        // installed back as the parser's reporter.
        assertSame(parserReporter.getMessageFormatter("http://www.w3.org/TR/1998/REC-xml-19980210"),
                reporter.getMessageFormatter("http://www.w3.org/TR/1998/REC-xml-19980210"));
        assertEquals(Locale.GERMAN, reporter.getLocale());
        assertSame(reporter, handler.fSchemaParser.getProperty(XSDHandlerXerces.ERROR_REPORTER));
    }

    @Test
    public void xsd11GetsTheOverrideHandlerOnce() {
        // The extended 1.0 version creates no override handler; 1.1 creates one, and asking for
        // 1.1 again keeps the same instance.
        handler.setSchemaVersionInfo(Constants.SCHEMA_VERSION_1_0_EXTENDED, null);
        assertNull(handler.fOverrideHandler);
        handler.setSchemaVersionInfo(Constants.SCHEMA_VERSION_1_1, null);
        OverrideTransformationManager overrideHandler = handler.fOverrideHandler;
        assertNotNull(overrideHandler);
        handler.setSchemaVersionInfo(Constants.SCHEMA_VERSION_1_1, null);
        assertSame(overrideHandler, handler.fOverrideHandler);
        handler.reset(manager(new XMLErrorReporter()));
        // A reset after switching to 1.1 leaves the type alternative traverser set.
        assertNotNull(handler.fTypeAlternativeTraverser);
    }

    @Test
    public void attributeDeclarationCarriesItsElement() throws Exception {
        List<Element> attributes = load(new XMLErrorReporter());
        XSDAttributeTraverser traverser = (XSDAttributeTraverser) handler.fAttributeTraverser;
        // 'plain' yields one annotation and 'documented' two, its xs:annotation plus the wrapper,
        // so the wrapper holding the element sits at index i in both cases.
        for (int i = 0; i < 2; i++) {
            XSAttributeDecl decl = traverser.traverseNamedAttr(attributes.get(i), null, null, null, true, null);
            XSObjectList annotations = decl.getAnnotations();
            assertEquals(i + 1, annotations.getLength());
            assertSame(attributes.get(i), ((WrapperXSObject) annotations.item(i)).getElement());
        }
        // The schema root is not an xs:attribute, and the traverser is expected to return null for
        // it.
        assertNull(traverser.traverseNamedAttr(handler.fSchemaParser.getDocument().getDocumentElement(),
                null, null, null, true, null));
    }
}
