package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.model.FlowType;
import com.cyderex.model.elements.ActionElements;
import com.cyderex.model.elements.FlowElements;
import com.cyderex.model.elements.HybridModuleDefinitionElements;
import com.cyderex.model.elements.NavigationFlowElements;
import com.cyderex.model.elements.PortElements;
import com.cyderex.model.web.elements.AreaElements;
import com.cyderex.model.web.elements.PageElements;

import java.util.HashSet;

import org.dom4j.Element;

/**
 * Validates NavigationFlow elements. It reports every ajax window property set to something other
 * than empty or "false" on a flow that cannot carry ajax properties.
 */
public class AjaxFlowPropertiesCheck extends AbstractWebCheck {

	// Elenco properties condivisione comuni
	private static final String[] PROPERTIES = new String[] { "ajaxOpenWindow",
			"ajaxReplaceWindow", "ajaxWindowUseTitle", "ajaxWindowTitle",
			"ajaxWindowWidth", "ajaxWindowHeight", "ajaxWindowResizable",
			"ajaxWindowAutoResizing", "ajaxWindowClosable",
			"ajaxWindowMaximizable", "ajaxWindowMinimizable",
			"ajaxWindowModal", "ajaxWindowClassName",
			"ajaxWindowShowEffect", "ajaxWindowHideEffect",
			"ajaxWindowDraggable" };

	public AjaxFlowPropertiesCheck() {
		super("NavigationFlow");
	}

	@Override
	protected void doCheck(Element flow) {
	
		// A set, so each offending property is listed once, and all of them go into a single
		// problem.
		HashSet<String> properties = Sets.newHashSet();

		Element target = NavigationFlowElements.getTarget(flow);
		
		boolean isTargetViewComponent = explorer.intModel().isViewComponent(target);
		
		boolean isTargetPage = PageElements.is(target);
		
		for (String prop : PROPERTIES) {
			// A missing attribute reads as "" and is skipped, the same as "false".
			String linkValue = flow.attributeValue(prop, "");
			// The enablement test does not depend on prop, so it gives the same answer on every
			// pass.
			if (!isAjaxEnabled(flow, target, isTargetPage, isTargetViewComponent) && !Strings.isNullOrEmpty(linkValue)
					&& !"false".equals(linkValue)) {
				properties.add(prop);
			}
		}
		
		// An empty set means the flow is ajax-enabled or sets none of the properties, so nothing
		// is reported.
		if (!properties.isEmpty()) {
			IFix<?> fix = fixFactory.postUpdateElement("Remove the following properties " + properties);
			createProblem(StructureProblem.INVALID, "The flow %s cannot support the following ajax properties: %s",
					flow.attributeValue("name"), properties).withFix(fix).add();
		}
	}

	/**
	 * Verifica che i flussi, fra i seguenti, che partono dalla componente possano avere proprietà Ajax:
	 * 1. I flussi non di tipo data verso pagine o view component (non aree)
	 * 2. Navigation flow sul port di un modulo ibrido che non ha il content page valorizzato
	 * 
	 * **/
	private boolean isAjaxEnabled(Element flow, Element linkTarget, boolean isTargetPage, boolean isTargetViewComponent) {

		// Data flows are rejected before the target type is looked at.
		FlowType flowType = FlowElements.getType(flow);

		if (flowType.equals(FlowType.DATA)) {
			return false;
		}
		else if (isTargetPage || isTargetViewComponent) {
			// A target that is also an area is rejected, even when it counts as a page or view
			// component.
			if (AreaElements.is(linkTarget)) {
				return false;
			}
			return true;
		}
		// Se si tratta di un navigation flow devo verificare se sta sulla projection del port di un modulo ibrido - 
		if (ActionElements.is(linkTarget)) {
			return false;
		}
		else if (PortElements.is(linkTarget)) {
			// For a port target, the port's parent is read as the module whose "definition" id is
			// resolved.
			Element module = linkTarget.getParent();
			String modDefId = module.attributeValue("definition");
			if (!Strings.isNullOrEmpty(modDefId)) {
				Element elemModDef = explorer.getById(modDefId);
				boolean isHybridModule = HybridModuleDefinitionElements.is(elemModDef);
				String modContentPage = elemModDef.attributeValue("contentPage", "");
				// Solo se è un modulo ibrido il flow potrà essere con tutte le proprietà ajax
				if (isHybridModule && Strings.isNullOrEmpty(modContentPage)) {
					return true;
				}
				return false;
			}
			else {
				return false;
			}
		}
		else {
			return false;		
		}				
	}
}
