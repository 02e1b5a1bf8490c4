package com.cyderex.commons.mf.ui.editors.script.helpers;

import com.cyderex.commons.mf.ui.editors.script.assistant.MethodProposal;
import com.cyderex.commons.mf.ui.editors.script.assistant.TagAttributeProposal;
import com.cyderex.commons.mf.ui.editors.script.assistant.TagProposal;
import com.cyderex.commons.mf.ui.editors.script.assistant.VariableProposal;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.eclipse.swt.graphics.Image;

/**
 * Builds proposals from their XML descriptions: Variable (name, type, Description), Function
 * (signature, returnType, static, Description), Tag (name, hasBody, Attribute children with name
 * and required, Description) and the tag elements of a TLD. An element applies to the script
 * kinds listed in its "kinds" attribute (scope.kind or kind, separated by spaces; all when absent).
 */
public final class TemplateEditorHelper {

	private TemplateEditorHelper() {
	}

	public static boolean acceptProposal(ScriptKind scriptKind, Element element) {
		String kinds = element.attributeValue("kinds");
		if (kinds == null || kinds.trim().isEmpty() || scriptKind == null) {
			return true;
		}
		for (String k : kinds.trim().split("\\s+")) {
			if (k.equals(scriptKind.getKind()) || k.equals(scriptKind.toString())) {
				return true;
			}
		}
		return false;
	}

	public static VariableProposal getVariableProposal(String name, String type, String description, Image image) {
		return new VariableProposal(name, type, description, image);
	}

	public static VariableProposal getVariableProposal(Element variable) {
		return new VariableProposal(variable.attributeValue("name"), variable.attributeValue("type"),
				variable.valueOf("Description"), null);
	}

	public static MethodProposal getFunctionProposal(Element function) {
		String signature = function.attributeValue("signature");
		if (signature == null) {
			signature = function.attributeValue("name") + "()";
		}
		int modifiers = Modifier.PUBLIC | ("true".equals(function.attributeValue("static")) ? Modifier.STATIC : 0);
		return new MethodProposal(signature, function.attributeValue("returnType"), function.valueOf("Description"),
				modifiers);
	}

	/** A field (a member without parentheses) of the type, e.g. a key of a parameter. */
	public static MethodProposal getFieldProposal(String name, String type, String description) {
		return new MethodProposal(name, type, description, Modifier.PUBLIC);
	}

	@SuppressWarnings("unchecked")
	public static TagProposal getTagProposal(String prefix, String name, Element tag) {
		List<TagAttributeProposal> attrs = new ArrayList<TagAttributeProposal>();
		for (Element a : (List<Element>) tag.elements("Attribute")) {
			attrs.add(new TagAttributeProposal(a.attributeValue("name"), a.attributeValue("default"),
					"true".equals(a.attributeValue("required")), a.valueOf("Description")));
		}
		return new TagProposal(prefix, name, "true".equals(tag.attributeValue("hasBody")), attrs, null,
				tag.valueOf("Description"));
	}

	/** A tag of a TLD (tag elements with name, body-content, attribute children). */
	@SuppressWarnings("unchecked")
	public static TagProposal getRuntimeTagProposal(String prefix, Element tag) {
		List<TagAttributeProposal> attrs = new ArrayList<TagAttributeProposal>();
		for (Element a : (List<Element>) tag.selectNodes("*[local-name() = 'attribute']")) {
			attrs.add(new TagAttributeProposal(a.valueOf("*[local-name() = 'name']"), "",
					"true".equals(a.valueOf("*[local-name() = 'required']").trim()),
					a.valueOf("*[local-name() = 'description']")));
		}
		String bodyContent = tag.valueOf("*[local-name() = 'body-content' or local-name() = 'bodycontent']").trim();
		return new TagProposal(prefix, tag.valueOf("*[local-name() = 'name']").trim(),
				!bodyContent.isEmpty() && !"empty".equalsIgnoreCase(bodyContent), attrs, null,
				tag.valueOf("*[local-name() = 'description']").trim());
	}
}
