/*
 * Extends XSDHandlerXerces so that schema errors and warnings can be tied to the schema element
 * that caused them. The constructors build a SchemaDOMParser and keep the entity scanner of its
 * entity manager as a locator. reset copies message formatters and the locale from the parser's
 * own error reporter into fErrorReporter, attaches the locator, and then installs fErrorReporter
 * back into the parser. The report methods mark the offending element before delegating, and
 * setSchemaVersionInfo adds an override manager for XML Schema 1.1; the nested classes supply an
 * annotation grammar pool, a lookup key and SAX-to-XNI exception conversion.
 */
package org.apache.xerces.impl.xs.traversers;

import java.util.Hashtable;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.apache.xerces.impl.Constants;
import org.apache.xerces.impl.XMLEntityManager;
import org.apache.xerces.impl.XMLErrorReporter;
import org.apache.xerces.impl.locator.XMLLocatingErrorReporter;
import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.impl.xs.SchemaSymbols;
import org.apache.xerces.impl.xs.XSConstraints;
import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.impl.xs.XSGrammarBucket;
import org.apache.xerces.impl.xs.opti.ElementImpl;
import org.apache.xerces.impl.xs.opti.SchemaDOMParser;
import org.apache.xerces.impl.xs.opti.SchemaParsingConfig;
import org.apache.xerces.util.ErrorHandlerWrapper;
import org.apache.xerces.util.MessageFormatter;
import org.apache.xerces.xni.XMLLocator;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.grammars.XMLGrammarPool;
import org.apache.xerces.xni.grammars.XMLSchemaDescription;
import org.apache.xerces.xni.parser.XMLComponentManager;
import org.apache.xerces.xni.parser.XMLParseException;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XSDHandler extends XSDHandlerXerces {
	/**
	 * Used only to log, at debug level, elements passed to the report methods that are not
	 * ElementImpl instances.
	 */
	private static Logger logger=Logger.getLogger(XSDHandler.class.getName());
	
	/**
	 * Entity scanner of the schema parser's entity manager, set once in the constructor and handed
	 * to a locating error reporter in reset.
	 */
	private XMLLocator locator;
	
    /**
     * The entity manager is read from the same configuration object given to fSchemaParser, so the
     * captured scanner is the one that reads schema documents; the cast assumes that property
     * holds an XMLEntityManager.
     */
    public XSDHandler(short schemaVersion, XSConstraints constraintEngine) {
    	fSchemaVersion = schemaVersion;
        fXSConstraints = constraintEngine;
        fHiddenNodes = new Hashtable<>();
        SchemaParsingConfig parser = new SchemaParsingConfig();
        fSchemaParser = new SchemaDOMParser(parser);
        fSchemaParser.setSupportedVersion(fSupportedVersion);     
        XMLEntityManager entity=(XMLEntityManager) parser.getProperty("http://apache.org/xml/properties/internal/entity-manager");
        locator=entity.getEntityScanner();
    }

    /**
     * Runs the base constructor first, so parser and locator exist, then attaches the caller's
     * grammar bucket and a fresh description object.
     */
    public XSDHandler(XSGrammarBucket grammarBucket,
            short schemaVersion,
            XSConstraints constraintEngine) {
    	this(schemaVersion,constraintEngine);
    	fGrammarBucket = grammarBucket;
        fSchemaGrammarDescription = new XSDDescription();
    }
    
    /**
     * The attribute checker is created first because every traverser constructor receives it, so
     * all traversers share one checker.
     */
    protected void createTraversers() {
        fAttributeChecker = new XSAttributeChecker(this);
        fAttributeGroupTraverser = new XSDAttributeGroupTraverser(this,fAttributeChecker);
        fAttributeTraverser = new XSDAttributeTraverser(this,fAttributeChecker);
        fComplexTypeTraverser = new XSDComplexTypeTraverser(this,fAttributeChecker);
        fElementTraverser = new XSDElementTraverser(this,fAttributeChecker);
        fGroupTraverser = new XSDGroupTraverser(this,fAttributeChecker);
        fKeyrefTraverser = new XSDKeyrefTraverser(this,fAttributeChecker);
        fNotationTraverser = new XSDNotationTraverser(this,fAttributeChecker);
        fSimpleTypeTraverser = new XSDSimpleTypeTraverser(this,fAttributeChecker);
        fUniqueOrKeyTraverser = new XSDUniqueOrKeyTraverser(this,fAttributeChecker);
        fWildCardTraverser = new XSDWildcardTraverser(this,fAttributeChecker);
    }    
    
    /**
     * Reuses fAttributeChecker, so it expects createTraversers to have run already; otherwise null
     * is passed to the traverser.
     */
    protected void createXSD11Traversers(){
    	fTypeAlternativeTraverser = new XSDTypeAlternativeTraverser(this,fAttributeChecker);
    }
    

	/**
	 * When the reporter is an XMLLocatingErrorReporter and the element is an ElementImpl, the
	 * element is recorded as the current error element before the superclass reports. Any other
	 * element is only logged, and the error is still reported, just without that element being
	 * set.
	 */
	void reportSchemaError(String key, Object[] args, Element ele, Exception exception) {
        if (fErrorReporter instanceof XMLLocatingErrorReporter){
        	if(ele instanceof ElementImpl){
            	XMLLocatingErrorReporter locatingErrorReporter=(XMLLocatingErrorReporter)fErrorReporter;
            	locatingErrorReporter.setCurrentXSDErrorElement((ElementImpl)ele);
            }
            else{
                if (logger.isDebugEnabled()){
                	logger.debug("The element is not instance of ElementImpl "+ele);
                }
            }        	
        }
        super.reportSchemaError(key, args, ele, exception);
	}
	    
    /**
     * Same element tagging as reportSchemaError, applied before a warning is passed to the
     * superclass.
     */
    void reportSchemaWarning(String key, Object[] args, Element ele, Exception exception) {
        if (fErrorReporter instanceof XMLLocatingErrorReporter){
        	if(ele instanceof ElementImpl){
            	XMLLocatingErrorReporter locatingErrorReporter=(XMLLocatingErrorReporter)fErrorReporter;
            	locatingErrorReporter.setCurrentXSDErrorElement((ElementImpl)ele);
            }
            else{
                if (logger.isDebugEnabled()){
                	logger.debug("The element is not instance of ElementImpl "+ele);
                }
            }        	
        }
        super.reportSchemaWarning(key, args, ele, exception);
	}
    
    /**
     * After the superclass reset, formatters for the XML, namespaces and schema message domains
     * are copied from the parser's current reporter; a domain whose formatter is null is skipped
     * and a null locale leaves the locale unchanged.
     */
    public void reset(XMLComponentManager componentManager) {
    	super.reset(componentManager);
        // get needed components
        XMLErrorReporter errorReporter = (XMLErrorReporter) fSchemaParser.getProperty("http://apache.org/xml/properties/internal/error-reporter");

        if (errorReporter != null) {
            MessageFormatter formatter = errorReporter.getMessageFormatter("http://www.w3.org/TR/1998/REC-xml-19980210");
            if (formatter != null) fErrorReporter.putMessageFormatter("http://www.w3.org/TR/1998/REC-xml-19980210", formatter);
            formatter = errorReporter.getMessageFormatter("http://www.w3.org/TR/1999/REC-xml-names-19990114");
            if (formatter != null) fErrorReporter.putMessageFormatter("http://www.w3.org/TR/1999/REC-xml-names-19990114", formatter);
            formatter = errorReporter.getMessageFormatter("http://www.w3.org/TR/xml-schema-1");
            if (formatter != null) fErrorReporter.putMessageFormatter("http://www.w3.org/TR/xml-schema-1", formatter);
            Locale locale=errorReporter.getLocale();
            if(locale!=null){
            	fErrorReporter.setLocale(locale);
            }
        }
        // Only a locating reporter gets the scanner as its document locator, so its positions
        // follow the schema being parsed.
        if(fErrorReporter instanceof XMLLocatingErrorReporter && locator!=null){
        	fErrorReporter.setDocumentLocator(locator);
        }
        
        // Done last so the formatters and locale are read from the parser's previous reporter
        // before it is replaced; afterwards parser errors go through the handler's reporter.
        fSchemaParser.setProperty("http://apache.org/xml/properties/internal/error-reporter", 
                                  fErrorReporter);        
    }
	
    /**
     * For version 1.1 or later, an override manager is created only when none exists, so repeated
     * calls keep the first one.
     */
    public void setSchemaVersionInfo(short version, XSConstraints sConstraints) {
    	super.setSchemaVersionInfo(version, sConstraints);
        if (version >= Constants.SCHEMA_VERSION_1_1 && fOverrideHandler==null) {
        	fOverrideHandler=new OverrideTransformationManager(this, new DOMOverrideImpl(this));
        }
    }
    
    
    /**
     * Exposes the protected static conversion methods of ErrorHandlerWrapper.
     */
    private static final class SAX2XNIUtil extends ErrorHandlerWrapper {
    	
    	public static XMLParseException createXMLParseException0(SAXParseException exception) {
    		return createXMLParseException(exception);
    	}

    	public static XNIException createXNIException0(SAXException exception) {
    		return createXNIException(exception);
    	}

    }
    
    /**
     * Grammar pool that serves grammars from the current bucket plus the schema-for-schemas
     * annotation grammar; caching, locking and clearing do nothing.
     */
    private static class XSAnnotationGrammarPool implements XMLGrammarPool {

        private XSGrammarBucket fGrammarBucket;
        /**
         * Cached result of retrieveInitialGrammarSet, kept until refreshGrammars clears it.
         */
        private Grammar[] fInitialGrammarSet;
        private short fSchemaVersion;

        XSAnnotationGrammarPool(short schemaVersion) {
            fSchemaVersion = schemaVersion;
        }
        
        /**
         * The grammar type is compared by reference, and any other type gets an empty array.
         * Example: a bucket with two grammars, neither in the schema-for-schemas namespace, yields
         * a new three-element array with the annotation grammar last; if one is in that namespace,
         * the bucket's array is used unchanged.
         */
        public Grammar[] retrieveInitialGrammarSet(String grammarType) {

            if (grammarType == XMLSchemaDescription.XML_SCHEMA) {
                if (fInitialGrammarSet == null) {
                    if (fGrammarBucket == null) {
                        fInitialGrammarSet = new Grammar[] {SchemaGrammar.Schema4Annotations.getSchema4Annotations(fSchemaVersion)};
                    }
                    else {
                        SchemaGrammar[] ga = fGrammarBucket.getGrammars();
                        for (int i=0; i<ga.length; ++i) {
                            // we already have S4S; no need to add it to the array...
                            if (SchemaSymbols.URI_SCHEMAFORSCHEMA.equals(ga[i].getTargetNamespace())) {
                                fInitialGrammarSet = ga;
                                return fInitialGrammarSet;
                            }
                        }
                        // but in most cases that we're interested in we'll need to 
                        // add it; here we go with that...
                        Grammar[] tempGA = new Grammar[ga.length+1];
                        System.arraycopy(ga, 0, tempGA, 0, ga.length);
                        tempGA[tempGA.length-1] = SchemaGrammar.Schema4Annotations.getSchema4Annotations(fSchemaVersion);
                        // store new set
                        fInitialGrammarSet = tempGA;
                    }
                }
                return fInitialGrammarSet;
            }
            else return new Grammar[0];
        }

        public void cacheGrammars(String grammarType, Grammar[] grammars) {
            // no-op
        }
        
        /**
         * Looks in the bucket first by target namespace; only if that fails is the annotation
         * grammar returned for the schema-for-schemas namespace, otherwise null.
         */
        public Grammar retrieveGrammar(XMLGrammarDescription desc) {
            if (desc.getGrammarType() == XMLGrammarDescription.XML_SCHEMA) {
                String tns = ((XMLSchemaDescription)desc).getTargetNamespace();
                if (fGrammarBucket != null) {
                    SchemaGrammar grammar = fGrammarBucket.getGrammar(tns);
                    if (grammar != null) {
                        return grammar;
                    }
                }
                // now we want to decide whether this is a "special" case, that is, S4S itself...
                if (SchemaSymbols.URI_SCHEMAFORSCHEMA.equals(tns)) {
                    return SchemaGrammar.Schema4Annotations.getSchema4Annotations(fSchemaVersion);
                }
            }
            return null;
        }

        /**
         * Clearing the cached set forces the next retrieveInitialGrammarSet call to rebuild it
         * from the new bucket.
         */
        public void refreshGrammars(XSGrammarBucket gBucket) {
            fGrammarBucket = gBucket;
            // must reinitialize the set...
            fInitialGrammarSet = null;
        }

        public void lockPool() { }
        public void unlockPool() { }
        public void clear() { }
    }


    /**
     * Key made of a system id, a reference type and a referring namespace.
     */
    private static class XSDKey {
        String systemId;
        short referType;
        String referNS;

        XSDKey(String systemId, short referType, String referNS) {
            this.systemId = systemId;
            this.referType = referType;
            this.referNS = referNS;
        }

        /**
         * Hashes only referNS, a null namespace giving 0; keys that are equal share referNS, so
         * this agrees with equals.
         */
        public int hashCode() {
            return referNS == null ? 0 : referNS.hashCode();
        }

        /**
         * referNS is compared by reference and referType is ignored; keys match only when both
         * namespaces are the same object and a non-null systemId equals the other's, so a key with
         * a null systemId equals no key, itself included.
         */
        public boolean equals(Object obj) {
            if (!(obj instanceof XSDKey))
                return false;
            XSDKey key = (XSDKey) obj;
            // first to compare namespace
            if (this.referNS != key.referNS)
                return false;
            // then compare system id
            if (systemId != null && systemId.equals(key.systemId))
                return true;
            return false;
        }
    }

}
