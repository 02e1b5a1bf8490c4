/*
 * Reports REFERENCE_ILLEGAL when a Module references a definition kind that its parent element
 * does not allow. Modules whose definition reference does not resolve are skipped silently.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.model.elements.ContentModuleDefinitionElements;
import com.cyderex.model.elements.HybridModuleDefinitionElements;
import com.cyderex.model.elements.ModuleElements;

import org.dom4j.Element;

public class ModuleDefinitionRefCheck extends AbstractWebCheck {
	public ModuleDefinitionRefCheck() {
		super("Module");
	}

	protected void doCheck(Element module) {
		Optional<Element> o = explorer.getByIdOptional(module, "definition");
		if (!o.isPresent()) {
			return;
		}
		final Element definition = o.get();
		
		String parentQualifiedName = module.getParent().getQualifiedName();
		// Under a page or master container, the allowed definitions are content module definitions
		// and hybrid definitions that have a content page. Anywhere else, the allowed definitions
		// are hybrid ones without a content page, or content definitions when the parent is itself
		// a ContentModuleDefinition.
		if("MasterContainer".equals(parentQualifiedName)
			|| "Page".equals(parentQualifiedName)) {
			if(ContentModuleDefinitionElements.is(definition)) {
				return;
			}
			if(HybridModuleDefinitionElements.is(definition) && !Strings.isNullOrEmpty(definition.attributeValue("contentPage"))) {
				return;
			}
		} else {
			if(HybridModuleDefinitionElements.is(definition) && Strings.isNullOrEmpty(definition.attributeValue("contentPage"))) {
				return;
			}
			if(ContentModuleDefinitionElements.is(definition) && "ContentModuleDefinition".equals(parentQualifiedName)) {
				return;
			}
		}

		// Every combination not accepted above reaches this line, including definitions that are
		// neither content nor hybrid.
		createProblem( StructureProblem.REFERENCE_ILLEGAL, "The Module %s cannot reference the %s.", 
				ModuleElements.getName(module), definition.attributeValue("name", "")).add();
	}
	
}
