package com.cyderex.ide.model.transform.webml2ifml.rules.chain;

import com.cyderex.ide.model.transform.webml2ifml.AbstractWebML2IFMLProjectConverterHandler;

import org.dom4j.Element;

/**
 * Template method. Subclasses implement doConvert, and callers use the final convert so every
 * failure carries the container id.
 */
abstract class AbstractConverter {
	
	/**
	 * Takes the original container (i.e. an operation container) and converts it
	 * in IFML. Any failure is rethrown with the id of the container in the message.
	 */
	public final void convert(
			Element original, 
			ChainTransformationContext chainTransformationContext,
			AbstractWebML2IFMLProjectConverterHandler converterHandler) {
		
		// Any Exception is rethrown as a RuntimeException whose message holds the container id,
		// with the cause kept. If the id attribute is absent, the message shows "null". Errors are
		// not wrapped.
		try {
			doConvert(original, chainTransformationContext, converterHandler);
		} catch(Exception exc) {
			throw new RuntimeException("Cannot convert the container with id='" 
						+ original.attributeValue("id") + "'", 
					exc);
		}
	}
	
	/**
	 * Takes the original container (i.e. an operation container) and converts it
	 * in IFML.
	 */
	abstract void doConvert(
			Element original,
			ChainTransformationContext chainTransformationContext,
			AbstractWebML2IFMLProjectConverterHandler converterHandler);
	
}
