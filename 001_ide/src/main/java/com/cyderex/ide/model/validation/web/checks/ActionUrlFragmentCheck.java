/*
 * Checks the space-separated ids in an Action's urlFragment against the input port parameters of
 * its definition, but only when the web model enables URL fragments. Ids that name other model
 * elements are reported, with a fix that keeps just the parameter ids. An id found nowhere in the
 * model stops the check with no report.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.InteractionProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.model.elements.ActionElements;
import com.cyderex.model.webold.elements.OldWebElements;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class ActionUrlFragmentCheck extends AbstractWebCheck {
	public ActionUrlFragmentCheck() {
		super("Action");
	}
	
	@Override
	protected void doCheck(Element action) {
		if(!explorer.webModel().areUrlFragmentsEnabled()){
			return;
		}
		
		// Actions without a resolvable definition are skipped, as there are no parameters to
		// compare against.
		Optional<Element> o=explorer.getByIdOptional(action, "definition");
		if(!o.isPresent()){
			return;
		}
		
		String urlFragment=action.attributeValue("urlFragment");
		
		if(Strings.isNullOrEmpty(urlFragment)){
			return;
		}
		
		Element actionDefinition=o.get();
		Element inputPortDefinition=Elements.selectSingleElement(actionDefinition, "InputPortDefinition");
		
		List<Element> portDefinitionParams=Elements.selectElements(inputPortDefinition, "PortDefinitionParameter");
		List<String> portDefinitionParamsIds=Lists.newArrayList();
		List<String> validUrlFragments=Lists.newArrayList();
		
		for (Element portDefinitionParam:portDefinitionParams){
			String id=OldWebElements.getId(portDefinitionParam);
			portDefinitionParamsIds.add(id);
		}
		
		// Example: with urlFragment "p1 x9", where p1 is a parameter id and x9 an element
		// elsewhere in the model, the valid list is [p1]. The join "p1" differs from the original,
		// and the fix sets urlFragment to "p1".
		for (String urlFragmentId:Splitter.on(' ').omitEmptyStrings().split(urlFragment)){
			if(portDefinitionParamsIds.contains(urlFragmentId)){
				validUrlFragments.add(urlFragmentId);
				continue;
			}
			
			// do we find an element with such id in the model?
			if(!explorer.getByIdOptional(urlFragmentId).isPresent()){
				// unknown id: skip this action
				return;
			}
			
		}

		// Because empty tokens were dropped, extra spaces alone also make the join differ, e.g.
		// "p1  p2" is reported and rewritten as "p1 p2"; repeats such as "p1 p1" are kept and
		// pass.
		String validUrlFragment=StringUtils.join(validUrlFragments, " ");
		
		//problem found, the tentative fix is to clear all the invalid references
		if(!urlFragment.equals(validUrlFragment)){
			IFix<?> fix = fixFactory.changeAttribute("Clear invalid references from the 'URL Fragment' property.", "urlFragment", validUrlFragment);
			
			createProblem(InteractionProblem.PARAM_INVALID, 
						  "Invalid URL Fragment for the component %s.",
						  ActionElements.getName(action))
			.withFix(fix)
			.add();			
		}
	}

}
