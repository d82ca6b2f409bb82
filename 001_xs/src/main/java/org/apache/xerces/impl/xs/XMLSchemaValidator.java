/*
 * Extends the base schema validator so that an unresolved-ID error ("cvc-id.1") can point at the
 * place where the dangling IDREF appeared, and adds a feature that switches off element default
 * values. The constructor installs a validation state that hands each IDREF name to the locator
 * storer, but only while ID/IDREF checking is on. startDocument binds that storer to the document
 * locator and error reporter before the base class starts, and reportSchemaError later looks the
 * name up in it. reset copies the schema version property and reads the default-values feature
 * before delegating, and setFeature can change that flag afterwards.
 */
package org.apache.xerces.impl.xs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.xerces.impl.XMLErrorReporter;
import org.apache.xerces.impl.locator.AttributeOrElementLocator;
import org.apache.xerces.impl.locator.XMLLocatingErrorReporter;
import org.apache.xerces.impl.xs.util.SimpleLocator;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.NamespaceContext;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.XMLAttributes;
import org.apache.xerces.xni.XMLLocator;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLComponentManager;
import org.apache.xerces.xni.parser.XMLConfigurationException;

public class XMLSchemaValidator extends XMLSchemaValidatorXerces { 
	
	/**
	 * Holds a location for each IDREF name; it is bound per document in startDocument and queried
	 * in reportSchemaError.
	 */
	private IDRefLocatorStorer idrefLocatorStorer=new IDRefLocatorStorer();

	
	private final class ConfigurableLocatableValidationState extends XSValidationState {
		/**
		 * Kept locally because addIdRef must test the setting itself; setIdIdrefChecking keeps it
		 * equal to the value handed to the base state.
		 */
		private boolean fIdIdrefChecking;
		
		/**
		 * When checking is off, the name reaches neither the storer nor the base state, so no
		 * cvc-id.1 can be raised for it.
		 */
		public void addIdRef(String name){
			if(fIdIdrefChecking){
				XMLSchemaValidator.this.idrefLocatorStorer.addIdRef(name);
				super.addIdRef(name);
			}			
		}
		
		public void setIdIdrefChecking(boolean setting){
			fIdIdrefChecking=setting;
			super.setIdIdrefChecking(setting);
		}
	};
	
	/**
	 * Replaces the state the superclass would otherwise use, so IDREF locations are captured.
	 */
	public XMLSchemaValidator(){
		fValidationState=new ConfigurableLocatableValidationState();
	}
	
	protected XSDAssertionValidator createValidator(){
		return new XSDAssertionValidator(this);
	}

	protected XSDTypeAlternativeValidator createTypeAlternativeValidator(){
		return new XSDTypeAlternativeValidator(this);
	}
	
    public void startDocument(XMLLocator locator, String encoding,
            NamespaceContext namespaceContext, Augmentations augs)
    throws XNIException {
    	// Done before delegating, so the storer already has the document's locator when references
    	// start arriving.
    	idrefLocatorStorer.init(locator,fXSIErrorReporter.fErrorReporter);
    	super.startDocument(locator,encoding,namespaceContext,augs);
    }

    public void startElement(QName element, XMLAttributes attributes, Augmentations augs) throws XNIException {
    	super.startElement(element, attributes, augs);
    }		
    
    public void reset(XMLComponentManager componentManager)
            throws XMLConfigurationException{
    	try{
    		// A manager that does not know this property throws XMLConfigurationException, which
    		// is ignored, and the version is then left unset here.
    		Object schemaVersion=componentManager.getProperty("http://apache.org/xml/properties/validation/schema/version");
    		if(schemaVersion!=null){
                setProperty("http://apache.org/xml/properties/validation/schema/version",schemaVersion);
    		}
    	}
    	catch(XMLConfigurationException e){
    		//ignore
    	}
    	
    	//set up state for ignoring element default values
    	ignoreElementDefaultValues = componentManager.getFeature("http://oxygenxml.com/xml/features/elementDefaultValues/disable");
    	super.reset(componentManager);
    }
    
    /**
     * Nothing is reported unless fDoValidation is set. For cvc-id.1, the single argument is the
     * unresolved name, and its stored location is used. A locating reporter receives that locator
     * directly. Any other reporter gets a SimpleLocator built from its system id, line and column.
     */
    void reportSchemaError(String key, Object[] arguments) {
        if (fDoValidation){
        	// The length check ensures that arguments[0] exists and is the IDREF name.
        	if("cvc-id.1".equals(key) && arguments.length==1 ){
        		AttributeOrElementLocator locator=idrefLocatorStorer.getLocatorForIdRef(arguments[0]);
    	    	if(fXSIErrorReporter.fErrorReporter instanceof XMLLocatingErrorReporter){
    	    		((XMLLocatingErrorReporter)fXSIErrorReporter.fErrorReporter).setInvalidIdRefLocator(locator);
    	            fXSIErrorReporter.reportError(XSMessageFormatter.SCHEMA_DOMAIN, key, arguments, XMLErrorReporter.SEVERITY_ERROR);
    	    	}
    	    	else{
    	    		XMLLocator simpleLocator=null;
    	    		// If no location was stored, a null locator is passed to the reporter.
    	    		if(locator!=null){
    	    			simpleLocator=new SimpleLocator("",locator.getSystemId(),locator.getLineNumber(),locator.getColumnNumber());
    	    		}        	        			
    	            fXSIErrorReporter.reportError(simpleLocator, XSMessageFormatter.SCHEMA_DOMAIN, key, arguments, XMLErrorReporter.SEVERITY_ERROR);
    	    	}
        	}
        	else{
        		fXSIErrorReporter.reportError(XSMessageFormatter.SCHEMA_DOMAIN, key, arguments, XMLErrorReporter.SEVERITY_ERROR);	
        	}
        }
    }

    /**
     * Appends the extra feature to the base list, so it is advertised as recognised.
     */
    public String[] getRecognizedFeatures(){
    	List<String> features=new ArrayList<String>(Arrays.asList(super.getRecognizedFeatures()));
    	features.add("http://oxygenxml.com/xml/features/elementDefaultValues/disable");
    	return features.toArray(new String[]{});
    }
    
    public void setFeature(String featureId, boolean state)throws XMLConfigurationException{
    	super.setFeature(featureId,state);
    	
        // The base class handles the id first. The flag can then change between documents as well
        // as in reset.
        if ("http://oxygenxml.com/xml/features/elementDefaultValues/disable".equals(featureId)) {
            ignoreElementDefaultValues = state;
        }    	
    }
}
