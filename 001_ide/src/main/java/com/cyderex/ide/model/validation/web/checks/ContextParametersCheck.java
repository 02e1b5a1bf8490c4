/*
 * Validates a context parameter against all context parameters of its web project's interaction
 * model. It first reports duplicate names and invalid identifiers, then checks the type. A missing
 * type gets a fix defaulting it to string, type class needs a resolvable class reference, and any
 * other type must be one of the listed simple types. The type checks stop at the first failure.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.InteractionProblem;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.model.elements.InteractionModelElements;
import com.cyderex.model.elements.WebProjectElements;

import java.util.Iterator;

import org.dom4j.Element;

public class ContextParametersCheck extends AbstractWebCheck {
	
	/**
	 * The simple type names accepted for non-class parameters. Matching is exact and
	 * case-sensitive.
	 */
	static final private ImmutableList<String> VALID_TYPES = ImmutableList.of(
				"blob",
				"boolean",
				"date",
				"decimal",
				"float",
				"integer",
				"password",
				"string",
				"text",
				"time",
				"timestamp",
				"url");
	
	public ContextParametersCheck() {
		super("ContextParameter");
	}

	@Override
	protected void doCheck(Element ctxParameter) {

		String name = ctxParameter.attributeValue("name", "");
		Element webModel = WebProjectElements.getInteractionModel(InteractionModelElements.getWebProject(ctxParameter));
		Iterable<Element> contextParameters = InteractionModelElements.getContextParameters(webModel);
		boolean alreadyPresent = false;
		// Duplicate names
		Iterator<Element> ctxParametersIterator = contextParameters.iterator();
		while(ctxParametersIterator.hasNext()) {
			Element elem = ctxParametersIterator.next();
			String elemName = InteractionModelElements.getName(elem);
			// The first parameter with this name is passed over, and each later one adds a
			// problem. With three parameters named x, checking any one of them reports the
			// duplicate twice.
			if (elemName.equals(name) && !alreadyPresent) {
				alreadyPresent = true;
				continue;
			}else if (elemName.equals(name) && alreadyPresent) {
				createProblem(
						InteractionProblem.DATA_IMPLEMENTATION,
						"The context parameter %s is duplicated", name).add();
			}
		}
		
		// Invalid name
		if (!helper.isValidName(name)) {
			createProblem(
					InteractionProblem.DATA_IMPLEMENTATION,
					"The context parameter name %s is not a valid Java/Groovy identifier.",
					name).add();
		}
		
		// Not valid type
		String type = ctxParameter.attributeValue("type");
		// Returning here keeps the later equals calls off a null type.
		if (Strings.isNullOrEmpty(type)) {
			IFix<?> fix = fixFactory.changeAttribute("Set the context parameter type.", "type", "string");
			createProblem(
					StructureProblem.MISSING,
					"The type of the context parameter %s is undefined.", name).withFix(fix).add();
			return;
		}
		
		// Class not found
		String dClass = ctxParameter.attributeValue("class");
		if (type.equals("class") && Strings.isNullOrEmpty(dClass)) {
			createProblem(
					StructureProblem.REFERENCE_MISSING,
					"The context parameter %s is not associated to a class.",
					name).add();
			return;
		}

		// A class id that does not resolve is reported with a fix that removes the class
		// attribute. A class id that resolves passes with no further check.
		if (type.equals("class") && !Strings.isNullOrEmpty(dClass)) {
			Element klass = explorer.getByIdOptional(dClass).orNull();
			if (klass == null) {
				IFix<?> fix = fixFactory.removeAttribute(
						"Remove the invalid class attribute " + dClass,
						"class");
				createProblem(
						StructureProblem.REFERENCE_INVALID,
						"Invalid class %s for the context parameter %s.",
						dClass, name).withFix(fix).add();
				return;
			}
		}

		// Not valid attribute type
		if (!type.equals("class") && !isValidAttributeType(type)) {
			createProblem(
					StructureProblem.VALUE_INVALID,
					"Invalid type %s for the context parameter %s.", type,
					name).add();
			return;
		}

	}

	/**
	 * Returns true only for a non-empty type found in VALID_TYPES. For example, integer passes,
	 * while Integer and class do not.
	 */
	private boolean isValidAttributeType(String type) {
		if (Strings.isNullOrEmpty(type))
			return false;
		return VALID_TYPES.contains(type);
	}
}
