/*
 * Registers rename suggestions for four input variable names whose WebML concepts became IFML
 * ones. Each gets one assisted correction giving the new name and the case it applies to. Every
 * issue carries a Family object as metadata, taken from a map built once with one entry per
 * category. getVariableIssueCheckFamily casts that metadata back, and getCheckFamilies reports all
 * the map's values. The static block fills the map before any constructor calls createIssue, which
 * class initialization order guarantees.
 */
package com.cyderex.ide.model.groovytransform.webml2ifml;

import com.google.common.collect.ImmutableMap;
import com.cyderex.ide.model.groovytransform.CheckFamily;
import com.cyderex.ide.model.groovytransform.GlobalVariableIssueFinder;

import java.util.Collection;
import java.util.Map;

public class WebML2IFMLInputVariableIssueFinder extends GlobalVariableIssueFinder {

	/*
	 * XXX The IFML renaming concerning layout concepts are UNDOCUMENTED.
	 */
	private static final Map<VariablesIssueCategory, Family> CATEGORIES_BY_VARIABLES_ISSUE_CATEGORY;
	static {
		// Builds one Family for each enum constant, so every category has metadata and the map's
		// values also serve as the full list of families.
		ImmutableMap.Builder<VariablesIssueCategory, Family> map = ImmutableMap.builder();
		for (VariablesIssueCategory issueCategory : VariablesIssueCategory.values()) {
			map.put(issueCategory, new Family(issueCategory));
		}
		CATEGORIES_BY_VARIABLES_ISSUE_CATEGORY = map.build();
	}
	
	public WebML2IFMLInputVariableIssueFinder() {
		// Each call yields an issue on the old variable name whose single correction proposes the
		// new name, and its description states when the rename applies.
		addAssistIssue("layoutLink", VariablesIssueCategory.RENAME_4_IFML, "layoutEvent", "If received as input in the UNDOCUMENTED ExpandLayoutEvent (previously, ExpandLayoutLink) script.");
		addAssistIssue("layoutUnit", VariablesIssueCategory.RENAME_4_IFML, "layoutComponent", "If received as input in the UNDOCUMENTED ExpandLayoutUnit script.");
		addAssistIssue("link", VariablesIssueCategory.RENAME_4_IFML, "event", "If received as input in a '.event.template' (previously, '.link.template') file.");
		addAssistIssue("unit", VariablesIssueCategory.RENAME_4_IFML, "component", "If received as input in a '.comp.template' (previously, '.unit.template') file or in one of the following component definition files: Logic/Input.template, Logic/Output.template, Logic/Logic.template, Logic/FormBean.template (previously, Layout/StrutsFormBean.template), Problems/Problems.groovy (previously, Warnings/WebModel.template).");
	}

	private void addAssistIssue(String variableName, VariablesIssueCategory category, String newName, String description) {
		addIssue(variableName, createIssue(category).addCorrection(createAssistedCorrection().correctedName(newName).description(description).build()));
	}
	
	private void addIssue(String variableName, VariableIssue.Builder variableIssueBuilder) {
		addVariableIssue(variableName, variableIssueBuilder.build());
	}
	
	private VariableIssue.Builder createIssue(VariablesIssueCategory category) {
		// The title comes from the category template; a description is set here only when the
		// category defines one.
		VariableIssue.Builder builder = createIssue(category.titleTemplate);
		if (category.descriptionTemplate != null) {
			builder.description(category.descriptionTemplate);
		}
		// Attaching the shared Family as metadata is what lets getVariableIssueCheckFamily recover
		// the family later by a plain cast.
		builder.metadata(CATEGORIES_BY_VARIABLES_ISSUE_CATEGORY.get(category));
		return builder;
	}
	
	private static final class Family implements CheckFamily {
		
		private final VariablesIssueCategory issueCategory;
		
		private Family(VariablesIssueCategory category) {
			this.issueCategory = category;
		}

		@Override
		public String getGenericTitle() {
			return issueCategory.genericTitle;
		}

		@Override
		public String getGenericDescription() {
			return issueCategory.genericDescription;
		}
		
		@Override
		public String toString() {
			return getGenericTitle();
		}
	}
	
	// --- Boilerplate code
	
	@Override
	public Collection<? extends CheckFamily> getCheckFamilies() {
		return CATEGORIES_BY_VARIABLES_ISSUE_CATEGORY.values();
	}
	
	@Override
	protected CheckFamily getVariableIssueCheckFamily(VariableIssue functionIssue) {
		// Relies on every issue having been built through createIssue(VariablesIssueCategory),
		// whose metadata is always a Family.
		return (CheckFamily)functionIssue.getMetadata();
	}
	
}
