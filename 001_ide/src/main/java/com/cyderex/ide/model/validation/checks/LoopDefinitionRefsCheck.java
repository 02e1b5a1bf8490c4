/*
 * Detects self-referencing and nested-transaction expansions for Action and Module elements that
 * point to a definition. Starting from the referenced definition, it walks depth first through
 * every definition reachable by following Action children (for action definitions) or Module
 * children (for hybrid or content module definitions), collecting each one once. A self-reference
 * is reported when the enclosing definition of the checked element is among those reached. Inside
 * a transactional ActionDefinition, one nested-transaction problem is reported when any reached
 * definition has transaction="true".
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.InteractionProblem;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.model.elements.ActionDefinitionElements;
import com.cyderex.model.elements.ContentModuleDefinitionElements;
import com.cyderex.model.elements.HybridModuleDefinitionElements;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.QName;

public class LoopDefinitionRefsCheck extends AbstractIfmlCheck {

	private static final Set<QName> QNAMES = Collections.unmodifiableSet(toQNames("Action", "Module"));

	public LoopDefinitionRefsCheck() {
		super(QNAMES);
	}

	@Override
	protected void doCheck(Element checkElem) {
		String id = checkElem.attributeValue("id", "");
		String definition = checkElem.attributeValue("definition", "");

		// Both attributes default to "", so this skips elements lacking either an id or a
		// definition.
		if (Strings.isNullOrEmpty(definition) || Strings.isNullOrEmpty(id)) {
			return;
		}

		List<Element> modules = Lists.newArrayList();
		Element parentModule = null;
		Element parentTransaction = null;

		Element moduleDefinition = explorer.getById(definition);
		// The kind of the referenced definition selects the element name to follow and the
		// enclosing-definition XPath; any other kind leaves the list empty and both parents null,
		// so nothing is reported.
		if (ActionDefinitionElements.is(moduleDefinition)) {
			findAllModules(modules, checkElem, "Action");
			parentModule = Elements.selectSingleElement(checkElem, "ancestor::*[self::ActionDefinition]");
			// Only action definitions are tested for an enclosing transaction; module definitions
			// leave parentTransaction null.
			parentTransaction = Elements.selectSingleElement(checkElem, "ancestor::ActionDefinition[@transaction = 'true']");
		} else if (HybridModuleDefinitionElements.is(moduleDefinition)  || ContentModuleDefinitionElements.is(moduleDefinition)) {
			findAllModules(modules, checkElem,"Module");
			parentModule = Elements.selectSingleElement(checkElem, "ancestor::*[self::HybridModuleDefinition or self::ContentModuleDefinition]");
		}
		// The list includes the referenced definition itself: an Action inside D1 that refers to
		// D2, where D2 holds an Action referring to D1, collects [D2, D1] and is reported.
		if ((parentModule != null && modules.contains(parentModule))) {
			createProblem(StructureProblem.REFERENCE_ILLEGAL, "The %s %s references itself",
					checkElem.getName(), checkElem.attributeValue("name", id)).add();
		}
		if (parentTransaction != null) {
			// The break limits the report to one problem per checked element, however many
			// transactional definitions are reached.
			for (Element refModule : modules) {
				if ("true".equals(refModule.attributeValue("transaction"))) {
					createProblem(InteractionProblem.DATA_IMPLEMENTATION,
                            "The expansion of the Action %s produces nested transactions.", checkElem.attributeValue("name", id)).add();
					break;
				}
			}
		}
	}

	/**
	 * Recursive walk that adds each resolved definition once, with the list doubling as the
	 * visited set.
	 */
	private void findAllModules(List<Element> modules, Element checkElem, String actionOrModule) {
		Element module = explorer.getById(checkElem.attributeValue("definition"));
		// Stopping on an already-collected definition ends cycles such as D1 → D2 → D1; an
		// unresolved definition id ends that branch.
		if (module == null || modules.contains(module)) {
			return;
		}
		modules.add(module);
		for (Element childElem : Elements.selectElements(module, actionOrModule)) {
			findAllModules(modules, childElem, actionOrModule);
		}
	}
	
	
}
