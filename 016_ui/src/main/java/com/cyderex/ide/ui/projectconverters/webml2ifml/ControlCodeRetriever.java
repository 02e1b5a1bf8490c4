/*
 * Derives a control value from a model document and either returns it for comparison or writes it
 * to the document's control attribute. The owner element is the WebModel root or the WebModel
 * child of a WebProject root; any other root yields no value. The value is Base64 of the
 * baseVersion attribute joined with at most five context parameter names. The non-reserved names
 * come first, sorted, and the reserved ones follow, sorted.
 */
package com.cyderex.ide.ui.projectconverters.webml2ifml;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

final class ControlCodeRetriever {

	/**
	 * The ids of the predefined context parameters; a parameter with one of these ids is ordered
	 * after all the others.
	 */
	private static final Collection<String> RESERVED_CONTEXT_PARAMETER_IDS = ImmutableSet.of(
			"UserCtxParam", "RoleCtxParam", "GroupCtxParam", "LanguageISOCtxParam",  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
			"CountryISOCtxParam", "RunningProfileCtxParam", //$NON-NLS-1$//$NON-NLS-2$
			new String[0]);
	
	public static String computeControlValueBeforeIFML(final Document inputDoc) {
		final ControlCode cc = doComputeControlValue(inputDoc,"baseVersion"); //$NON-NLS-1$
		if (cc == null) {
			// Null when the document has no owner element.
			return null;
		}
		return cc.controlCodeValue;
	}

	public static final void updateControlCode(final Document inputDoc) {
		final ControlCode cc = doComputeControlValue(inputDoc,"baseVersion"); //$NON-NLS-1$
		if (cc != null) {
			// Overwrites any existing control attribute on the owner element.
			cc.controlCodeOwnerElement.addAttribute("control", cc.controlCodeValue); //$NON-NLS-1$
		}
	}
	
	private static final ControlCode doComputeControlValue(final Document inputDoc, final String attributeName) {
		final Element element = retrieveControlCodeOwnerElement(inputDoc);
		if (element == null) {
			return null;
		}
		
		final List<String> tokens = Lists.newArrayList();
		// A missing attribute contributes an empty string.
		tokens.add(element.valueOf("@" + attributeName)); //$NON-NLS-1$
		final List<String> notPredefinedCtxParamNames = new ArrayList<String>();
		final List<String> predefinedCtxParamNames = new ArrayList<String>();
		for (final Object obj : element.selectNodes("ContextParameter")) { //$NON-NLS-1$
			final Element ctxParam = (Element) obj;
			final String ctxParamId = ctxParam.valueOf("@id"); //$NON-NLS-1$
			final String ctxParamName = ctxParam.valueOf("@name"); //$NON-NLS-1$
			if (RESERVED_CONTEXT_PARAMETER_IDS.contains(ctxParamId)) {
				predefinedCtxParamNames.add(ctxParamName);
			} else {
				notPredefinedCtxParamNames.add(ctxParamName);
			}
		}
		Collections.sort(notPredefinedCtxParamNames);
		Collections.sort(predefinedCtxParamNames);
		final List<String> result = new ArrayList<String>();
		result.addAll(notPredefinedCtxParamNames);
		result.addAll(predefinedCtxParamNames);
		
		int cnt = 0;
		for (final String ctxParamName : result) {
			tokens.add(ctxParamName);
			// The cap counts the merged list, so reserved names count only when there are fewer
			// than five others. Example: baseVersion "3" with non-reserved "b", "a" and a
			// parameter "User" whose id is reserved gives tokens 3, a, b, User, joined as
			// "3abUser".
			if (++cnt >= 5) {
				break;
			}
		}
		final String controlCodeValue = encodeControlValue(StringUtils.join(tokens, ""));
		return new ControlCode(attributeName, controlCodeValue, element);
	}
	
	private static Element retrieveControlCodeOwnerElement(final Document inputDoc) {
		final Element rootElem = inputDoc.getRootElement();      
		final String rootTag = rootElem.getQualifiedName(); 
		Element ret;
		if ("WebProject".equals(rootTag)) { //$NON-NLS-1$
			ret = (Element) rootElem.selectSingleNode("WebModel"); //$NON-NLS-1$
		} else if ("WebModel".equals(rootTag)) { //$NON-NLS-1$
			ret = rootElem;
		} else {
			ret = null;
		}
		return ret;
	}
	
	private static final String encodeControlValue(final String value) {
	    String newControlValue = ""; //$NON-NLS-1$
		try {
	    	// Characters outside ASCII become '?' before encoding, so names that differ only in
	    	// such characters yield the same value.
	    	final String controlCode = new String(value.getBytes("ASCII")); //$NON-NLS-1$
	    	newControlValue =  new String(Base64.encodeBase64(controlCode.getBytes("ISO-8859-1")), "ISO-8859-1"); //$NON-NLS-1$ //$NON-NLS-2$
	    } catch (final UnsupportedEncodingException e) {
	        // On an encoding failure the error is logged and an empty value is returned.
	        Logs.logError(e, null);
	    }
	    return newControlValue;
	 }
	
	/**
	 * Holds the computed value together with the element it belongs to, so updateControlCode can
	 * write the value where it was derived.
	 */
	private static final class ControlCode {
		
		private final String controlCodeName;
		
		public final String controlCodeValue;
		
		public final Element controlCodeOwnerElement;
		
		private final int hashCode;	
		
		private ControlCode(final String controlCodeName, final String controlCodeValue, final Element controlCodeOwnerElement) {
			this.controlCodeName = controlCodeName;
			Preconditions.checkArgument(!Strings.isNullOrEmpty(controlCodeName));
			// A null value is stored as an empty string.
			this.controlCodeValue = Strings.nullToEmpty(controlCodeValue);
			this.controlCodeOwnerElement = Preconditions.checkNotNull(controlCodeOwnerElement);
			// All fields are final, so the hash is computed once here.
			this.hashCode = Objects.hashCode(controlCodeName, controlCodeValue, controlCodeOwnerElement);
		}
		
		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj instanceof ControlCode) {
				ControlCode other = (ControlCode) obj;
				if (Objects.equal(controlCodeName, other.controlCodeName) &&
						Objects.equal(controlCodeValue, other.controlCodeValue) &&
						Objects.equal(controlCodeOwnerElement, other.controlCodeOwnerElement)) {
					return true;
				} else {
					return false;
				}				
			}
			return false;
		}

		@Override
		public int hashCode() {
			return this.hashCode;
		}
		
	}
	
}
