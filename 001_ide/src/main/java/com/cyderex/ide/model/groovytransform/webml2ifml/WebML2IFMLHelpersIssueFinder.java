/*
 * Registers a table of global helper names whose use calls for a change, for an issue finder over
 * Groovy helper calls. Each name is tied to an issue category and to zero or more corrections, all
 * built through the small builders below. Every issue gets the Family of its category as metadata,
 * taken from a static map built once per category. An assisted correction may carry a
 * CallPredicate, set as its perfect matcher, and a CallReplacer that rebuilds the call as a new
 * Groovy AST expression from a name and the original argument expressions. The nested replacers
 * reshape argument lists, wrap calls in null tests or closures, or put in enum constants, while
 * the predicates inspect literal arguments.
 */
package com.cyderex.ide.model.groovytransform.webml2ifml;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.cyderex.ide.model.groovytransform.CheckFamily;
import com.cyderex.ide.model.groovytransform.GlobalFunctionIssueFinder;
import com.cyderex.model.FlowType;
import com.cyderex.model.layout.LayoutType;
import com.cyderex.model.layout.StylePageType;
import com.cyderex.model.webold.LandmarkType;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.codehaus.groovy.ast.Parameter;
import org.codehaus.groovy.ast.expr.ArgumentListExpression;
import org.codehaus.groovy.ast.expr.BinaryExpression;
import org.codehaus.groovy.ast.expr.ClosureExpression;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.PropertyExpression;
import org.codehaus.groovy.ast.expr.TupleExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.ast.stmt.BlockStatement;
import org.codehaus.groovy.ast.stmt.ExpressionStatement;
import org.codehaus.groovy.ast.stmt.Statement;
import org.codehaus.groovy.syntax.Token;
import org.codehaus.groovy.syntax.Types;

/**
 * Builds on GlobalFunctionIssueFinder for the issue registry and for the createIssue,
 * createAssistedCorrection, createManualCorrection and addFunctionIssue builders. All entries are
 * registered in the constructor; beyond that, the class only maps issues to check families.
 */
final class WebML2IFMLHelpersIssueFinder extends GlobalFunctionIssueFinder {
	/**
	 * Holds one Family per HelpersIssueCategory constant, shared by every issue of that category.
	 * createIssue attaches these instances as metadata and getFunctionIssueCheckFamily casts them
	 * back, so all issues of one category report the same Family object.
	 */
	private static final Map<HelpersIssueCategory, Family> CATEGORIES_BY_HELPER_ISSUE_CATEGORY;

	static {
		// Runs before any instance exists, so the constructor can already attach families.
		// ImmutableMap keeps insertion order, which here is the enum's declaration order, and
		// getCheckFamilies returns the families in that order.
		ImmutableMap.Builder<HelpersIssueCategory, Family> map = ImmutableMap
				.builder();
		for (HelpersIssueCategory issueCategory : HelpersIssueCategory
				.values()) {
			// Every constant gets an entry, so the lookup in createIssue finds a Family for any
			// category passed to it.
			map.put(issueCategory, new Family(issueCategory));
		}
		CATEGORIES_BY_HELPER_ISSUE_CATEGORY = map.build();
	}

	/**
	 * Entries are grouped by kind. First come plain renames with one correction that matches every
	 * call, then renames whose call shape also changes, then issues with only manual guidance or
	 * none. Last come issues offering several alternative corrections, some guarded by predicates
	 * on literal arguments.
	 */
	WebML2IFMLHelpersIssueFinder() {
		// Documented renames. Each call gets one assisted correction that only swaps the name, and
		// its matcher accepts every call; the four-argument form also attaches a note. Where the
		// new name equals the old one, as for getAjaxRequestCall, the issue is still raised so
		// that the note on changed argument types is shown.
		addAssistIssue("defaultExpandLayoutUnit",
				HelpersIssueCategory.RENAME_WITHNOTES_4_IFML,
				"defaultExpand",
				"Now available only in auto-expansion scripts contributed by components, with the new meaning of invoking the \"super implementation\" of the expansion. In addition to layout component (previously, layout units), it noew works with all layout component parts (previously, layout sub units) such as fields and attributes.");

		addAssistIssue("enableAjaxForExpandedLinks",
				HelpersIssueCategory.RENAME_4_IFML,
				"isSelectiveRefreshViewComponent");
		addAssistIssue("enableURLFragments",
				HelpersIssueCategory.RENAME_4_CLEANUP, "areUrlFragmentsEnabled");
		addAssistIssue("expandLayoutUnit",
				HelpersIssueCategory.RENAME_4_IFML, "expandLayoutComponent");
		addAssistIssue(
				"expandLayoutLink",
				HelpersIssueCategory.RENAME_WITHNOTES_4_IFML,
				"expandLayoutEvent",
				"Now accepts Layout Events instead of previous Layout Links.");
		addAssistIssue(
				"getAjaxRequestCall",
				HelpersIssueCategory.RENAME_WITHNOTES_4_IFML,
				"getAjaxRequestCall",
				"Now accepts events and Layout Events instead of previous normal Links and Layout Links.");
		addAssistIssue(
				"getAjaxRequestOptions",
				HelpersIssueCategory.RENAME_WITHNOTES_4_IFML,
				"getAjaxRequestOptions",
				"Now accepts events and Layout Events instead of previous normal Links and Layout Links.");
		addAssistIssue("getAllAlternatives",
				HelpersIssueCategory.RENAME_4_IFML, "getAllXorPages");
		addAssistIssue("getAllMasterPages",
				HelpersIssueCategory.RENAME_4_IFML, "getAllMasterContainers");
		addAssistIssue("getAllTopLevelPages",
				HelpersIssueCategory.RENAME_4_IFML, "getAllTopPages");
		addAssistIssue("getAlternatives",
				HelpersIssueCategory.RENAME_4_IFML, "getXorPages");
		addAssistIssue("getAncestorEntitiesAndSelf",
				HelpersIssueCategory.RENAME_4_IFML,
				"getSuperDomainClassHierarchy");
		addAssistIssue("getAncestorTopLevelPage",
				HelpersIssueCategory.RENAME_4_IFML, "getClosestTopGenericPage");
		addAssistIssue("getAttributeConditionLabel",
				HelpersIssueCategory.RENAME_4_CLEANUP,
				"getAttributesConditionLabel");
		addAssistIssue("getAvailableConditions",
				HelpersIssueCategory.RENAME_4_IFML,
				"getAvailableActivationExpressions");
		addAssistIssue("getAvailableLayoutAttributes",
				HelpersIssueCategory.RENAME_4_CLEANUP,
				"getAvailableLayoutAttributeIds");
		addAssistIssue("getAvailableLayoutFields",
				HelpersIssueCategory.RENAME_4_CLEANUP,
				"getAvailableLayoutFieldIds");
		addAssistIssue(
				"getAvailableLayoutLinks",
				HelpersIssueCategory.RENAME_WITHNOTES_4_IFML,
				"getAvailableLayoutEventIds",
				"Now returns references to Layout Events (via their 'event' attribute) instead of the previous Layout Links.");
		addAssistIssue("getClosestAncestorAlternativePage",
				HelpersIssueCategory.RENAME_4_IFML, "getClosestXorSubPage");
		addAssistIssue("getClosestAncestorMasterPage",
				HelpersIssueCategory.RENAME_4_IFML,
				"getEffectiveMasterContainer");
		addAssistIssue("getCompatibleWebMLTypes",
				HelpersIssueCategory.RENAME_WITHNOTES_4_IFML,
				"getCompatibleDataTypes", "Noew returns List<String> instead of String[].");
		addAssistIssue(
				"getContentUnits",
				HelpersIssueCategory.RENAME_WITHNOTES_4_IFML,
				"getViewComponents",
				"No longer returns the former Module Units found within pages.");
		addAssistIssue("getDefaultPage", HelpersIssueCategory.RENAME_4_CLEANUP,
				"getDefaultElement");
		addAssistIssue("getDirectIncomingRels",
				HelpersIssueCategory.RENAME_4_IFML,
				"getDirectIncomingAssociations");
		addAssistIssue("getDirectOutgoingRels",
				HelpersIssueCategory.RENAME_4_IFML,
				"getDirectOutgoingAssociations");
		addAssistIssue(
				"getDisableCondition",
				HelpersIssueCategory.RENAME_WITHNOTES_4_IFML,
				"getDisableCondition",
				"Now accepts Layout Events instead of previous Layout Links; other accepted values do not change.");
		addAssistIssue("getEntityLabel", HelpersIssueCategory.RENAME_4_IFML,
				"getLabel");
		addAssistIssue("getHomePage", HelpersIssueCategory.RENAME_4_CLEANUP,
				"getHomeElement");
		addAssistIssue("getImportedAttributeLabel",
				HelpersIssueCategory.RENAME_4_CLEANUP,
				"getAttributeExpressionImportLabel");
		addAssistIssue("getIncomingRels",
				HelpersIssueCategory.RENAME_4_IFML, "getIncomingAssociations");
		addAssistIssue("getInputParameterType",
				HelpersIssueCategory.RENAME_4_CLEANUP,
				"getAssignableTypeExpression");
		addAssistIssue("getInverseRole", HelpersIssueCategory.RENAME_4_IFML,
				"getOppositeRole");
		addAssistIssue("getLandmarkChildren",
				HelpersIssueCategory.RENAME_4_CLEANUP, "getChildLandmarks");
		addAssistIssue("getLayoutUnitsByType",
				HelpersIssueCategory.RENAME_4_IFML, "getLayoutComponentsByType");
		addAssistIssue("getOutgoingRels",
				HelpersIssueCategory.RENAME_4_IFML, "getOutgoingAssociations");
		addAssistIssue("getOutputParameterType",
				HelpersIssueCategory.RENAME_4_CLEANUP, "getTypeExpression");
		addAssistIssue("getPageFormBasedUnits",
				HelpersIssueCategory.RENAME_4_IFML, "getFormBasedViewComponents");
		addAssistIssue("getProtectedAncestorOrSelf",
				HelpersIssueCategory.RENAME_4_CLEANUP,
				"getEffectiveProtectedElement");
		addAssistIssue("getProtectedModules",
				HelpersIssueCategory.RENAME_4_IFML, "getAllProtectedElements");
		addAssistIssue("getRoleLabel", HelpersIssueCategory.RENAME_4_IFML,
				"getLabel");
		addAssistIssue("getSecureAncestorOrSelf",
				HelpersIssueCategory.RENAME_4_CLEANUP,
				"getEffectiveSecureElement");
		addAssistIssue("getSourceEntity", HelpersIssueCategory.RENAME_4_IFML,
				"getSourceDomainClass");
		addAssistIssue(
				"getSubmitLinks",
				HelpersIssueCategory.RENAME_WITHNOTES_4_IFML,
				"getSubmitLayoutEvents",
				"Now returns references to Layout Events (via their 'event' attribute) instead of the previous Layout Links.");
		addAssistIssue("getSuperEntity",
				HelpersIssueCategory.RENAME_WITHNOTES_4_IFML,
				"getSuperDomainClass",
				"If not present, now returns null instead of Boolean.FALSE.");
		addAssistIssue("getSubPagesByTopLevelPage",
				HelpersIssueCategory.RENAME_4_CLEANUP, "getSubPages");
		addAssistIssue("getTargetEntity", HelpersIssueCategory.RENAME_4_IFML,
				"getTargetDomainClass");
		addAssistIssue("getTopAncestorEntity",
				HelpersIssueCategory.RENAME_4_IFML, "getTopSuperDomainClass");
		addAssistIssue("getUnitBasedVariables",
				HelpersIssueCategory.RENAME_4_IFML, "getComponentBasedVariables");
		addAssistIssue(
				"getUnitInputParameters",
				HelpersIssueCategory.RENAME_4_CLEANUP,
				"getInputParameters",
				"Now works on all model elements that accept inputs.");
		addAssistIssue(
				"getUnitOutputParameters",
				HelpersIssueCategory.RENAME_4_CLEANUP,
				"getOutputParameters",
				"Now works on all model elements that produce outputs.");
		addAssistIssue("getVisibilityPolicy",
				HelpersIssueCategory.RENAME_4_CLEANUP,
				"getInaccessibleEventPolicy");
		addAssistIssue("isAjaxLink", HelpersIssueCategory.RENAME_WITHNOTES_4_IFML,
				"isAjaxEvent",
				"Now accepts Layout Events instead of previous Layout Links.");
		addAssistIssue("isAjaxPage", HelpersIssueCategory.RENAME_4_IFML,
				"isAjaxGenericPage");
		addAssistIssue("isAlternativePage",
				HelpersIssueCategory.RENAME_4_IFML, "isXorSubPage");
		addAssistIssue("isDefaultPage", HelpersIssueCategory.RENAME_4_CLEANUP,
				"isDefaultElement");
		addAssistIssue("isInverseRole", HelpersIssueCategory.RENAME_4_CLEANUP,
				"isWeakRole");
		addAssistIssue("isOperationSameLandmark",
				HelpersIssueCategory.RENAME_WITHNOTES_4_CLENUP,
				"isSourceLandmark", "The first parameter must be the Page, the second must be the possible source landmark.");
		addAssistIssue("isRequired", HelpersIssueCategory.RENAME_4_CLEANUP,
				"isRequiredConditionalExpressionPart");
		addAssistIssue("isSameLandmark",
				HelpersIssueCategory.RENAME_WITHNOTES_4_CLENUP,
				"isSourceLandmark", "The first parameter must be the Page, the second must be the possible source landmark.");
		addAssistIssue("isUnaryHQLPredicate",
				HelpersIssueCategory.RENAME_4_CLEANUP, "isUnaryPredicate");
		
		// Renames under HelpersIssueCategory.UNDOC_RENAME use the same single-correction form as
		// above; only the category differs, and with it the title, description and Family.
		addAssistIssue("activatesOperation",
				HelpersIssueCategory.UNDOC_RENAME, "isActivatingFlow");
		addAssistIssue("addScrollLinks",
				HelpersIssueCategory.UNDOC_RENAME, "addScrollEvents");
		addAssistIssue("addSortLinks",
				HelpersIssueCategory.UNDOC_RENAME, "addSortEvents");
		addAssistIssue("autoExpand",
				HelpersIssueCategory.UNDOC_RENAME, "expandComponent");
		addAssistIssue("enableBrowserIntegration",
				HelpersIssueCategory.UNDOC_RENAME, "isBrowserIntegrationEnabled");
		addAssistIssue("enableInspectElements",
				HelpersIssueCategory.UNDOC_RENAME, "isInspectElementsEnabled");
		addAssistIssue("getAutomaticLinkParameters",
				HelpersIssueCategory.UNDOC_RENAME, "getAutomaticParameterBindings");
		addAssistIssue("getConditionUsedContextParameters",
				HelpersIssueCategory.UNDOC_RENAME, "getUsedContextParameters");
		addAssistIssue("getConditionUsedVariables",
				HelpersIssueCategory.UNDOC_RENAME, "getUsedVariables");
		addAssistIssue("getDefaultValidationLinks",
				HelpersIssueCategory.UNDOC_RENAME, "getDefaultValidationFlows");
		addAssistIssue("getFullId",
				HelpersIssueCategory.UNDOC_RENAME, "getOriginalId");
		addAssistIssue("getLinksByTopLevelPage",
				HelpersIssueCategory.UNDOC_RENAME, "getFlowsByTopPanel");
		addAssistIssue("getLogicSubmitLinks",
				HelpersIssueCategory.UNDOC_RENAME, "getLogicSubmitFlows");
		addAssistIssue("getManualLinksByTopLevelPage",
				HelpersIssueCategory.UNDOC_RENAME, "getNavigationFlowsByTopPanel");
		addAssistIssue("getNavigationAncestors",
				HelpersIssueCategory.UNDOC_RENAME, "getAncestorNavigationContainers");
		addAssistIssue("getOperationReachableUnits",
				HelpersIssueCategory.UNDOC_RENAME, "getReachableComponents");
		addAssistIssue("getOperationStartingPages",
				HelpersIssueCategory.UNDOC_RENAME, "getStartingPanels");
		addAssistIssue("getPresentationElements",
				HelpersIssueCategory.UNDOC_RENAME, "getLayoutElements");
		addAssistIssue("getReachableAlternativePages",
				HelpersIssueCategory.UNDOC_RENAME, "getReachableXorSubPages");
		addAssistIssue("getStyleRequiredResources",
				HelpersIssueCategory.UNDOC_RENAME, "getRequiredResources");
		addAssistIssue("getVisibilityConditionExpression",
				HelpersIssueCategory.UNDOC_RENAME, "getVisibilityExpression");		
		addAssistIssue("isAccessUnit",
				HelpersIssueCategory.UNDOC_RENAME, "isAccess");
		addAssistIssue("isLayoutExcludedLink",
				HelpersIssueCategory.UNDOC_RENAME, "isClientLogicLayoutEvent", "Now accepts Layout Events instead of previous Layout Links.");
		addAssistIssue("isSelectiveRefreshLink",
				HelpersIssueCategory.UNDOC_RENAME, "isSelectiveRefreshEvent", "Now accepts events instead of Navigation Flows (previously, 'normal Links').");
		addAssistIssue("isSelectiveRefreshPage",
				HelpersIssueCategory.UNDOC_RENAME, "isSelectiveRefreshGenericPage");
		addAssistIssue("reorderPageLinks",
				HelpersIssueCategory.UNDOC_RENAME, "expandPage");

		// Renames that also append an enum argument. ArgEnumConstAddition with only constants
		// keeps every original argument and puts the constant last, so arguments (el) for
		// getCellLayout become (el, LayoutType.CELL). Several old helpers fold into one new helper
		// that is told apart only by that constant.
		addAssistIssue("getAttributeLayout",
				HelpersIssueCategory.RENAME_CHANGE_4_CLEANUP, "getLayout",
				new ArgEnumConstAddition(LayoutType.ATTRIBUTE));
		addAssistIssue("getCellLayout",
				HelpersIssueCategory.RENAME_CHANGE_4_CLEANUP, "getLayout",
				new ArgEnumConstAddition(LayoutType.CELL));
		addAssistIssue("getErrorPage",
				HelpersIssueCategory.RENAME_CHANGE_4_CLEANUP, "getStylePage",
				new ArgEnumConstAddition(StylePageType.ERROR));
		addAssistIssue("getExpirePage",
				HelpersIssueCategory.RENAME_CHANGE_4_CLEANUP, "getStylePage",
				new ArgEnumConstAddition(StylePageType.EXPIRE));
		addAssistIssue(
				"getFieldLayout",
				HelpersIssueCategory.RENAME_CHANGE_4_CLEANUP,
				"getLayout",
				new ArgEnumConstAddition(LayoutType.FIELD));
		addAssistIssue("getFrameLayout",
				HelpersIssueCategory.RENAME_CHANGE_4_CLEANUP, "getLayout",
				new ArgEnumConstAddition(LayoutType.FRAME));
		addAssistIssue("getGridLayout",
				HelpersIssueCategory.RENAME_CHANGE_4_CLEANUP, "getLayout",
				new ArgEnumConstAddition(LayoutType.GRID));
		addAssistIssue("getLinkLayout",
				HelpersIssueCategory.RENAME_CHANGE_4_CLEANUP, "getLayout",
				new ArgEnumConstAddition(LayoutType.EVENT));
		addAssistIssue("getLoginPage",
				HelpersIssueCategory.RENAME_CHANGE_4_CLEANUP, "getStylePage",
				new ArgEnumConstAddition(StylePageType.LOGIN));
		addAssistIssue("getPageLayout",
				HelpersIssueCategory.RENAME_CHANGE_4_CLEANUP, "getLayout",
				new ArgEnumConstAddition(LayoutType.PAGE));
		// No new name is given, so the replacer alone produces the result: a string concatenation
		// of label lookups that stands in for the single old call.
		addAssistIssue(
				"getRoleAttributeLabel",
				HelpersIssueCategory.RENAME_CHANGE_4_CLEANUP,
				new CallReplacer() {
					@Override
					public Expression constructExpression(
							String functionName, List<Expression> functionArgs) {
						// With fewer than two arguments there is no role and attribute to split,
						// so the call is rebuilt from the name it is given and its unchanged
						// arguments. When there are two or more, any argument past the second is
						// not used.
						if (functionArgs.size() < 2) {
							return createHelperCall(functionName, functionArgs);
						}
	
						// getLabel(getTargetDomainClass(role)) + "." +
						// getLabel(attr) + "(" + getLabel(role) + ")"
						Expression role = functionArgs.get(0);
						Expression attr = functionArgs.get(1);
						MethodCallExpression classCall = createHelperCall(
								"getTargetDomainClass",
								ImmutableList.of(role));
						MethodCallExpression classLabelCall = createHelperCall(
								"getLabel", ImmutableList.of((Expression) classCall));
						MethodCallExpression attrLabelCall = createHelperCall(
								"getLabel", ImmutableList.of(attr));
						MethodCallExpression roleLabelCall = createHelperCall(
								"getLabel", ImmutableList.of(role));
	
						// The chain nests to the left, ((((a + ".") + b) + "(") + c) + ")", which
						// evaluates in the same order as one flat line of pluses. Each operator
						// token is built by token() and carries no source position.
						BinaryExpression concat = new BinaryExpression(
								classLabelCall, token(Types.PLUS),
								new ConstantExpression("."));
						concat = new BinaryExpression(concat, token(Types.PLUS),
								attrLabelCall);
						concat = new BinaryExpression(concat, token(Types.PLUS),
								new ConstantExpression("("));
						concat = new BinaryExpression(concat, token(Types.PLUS),
								roleLabelCall);
						concat = new BinaryExpression(concat, token(Types.PLUS),
								new ConstantExpression(")"));
						return concat;
					}
				});
		addAssistIssue("getUnitLayout",
				HelpersIssueCategory.RENAME_CHANGE_4_CLEANUP, "getLayout",
				new ArgEnumConstAddition(LayoutType.COMPONENT));
		// PresenceOfCallResultReplacement wraps the rebuilt call in a comparison with null. A
		// boolean helper is thus replaced by testing whether the new helper returns an element.
		addAssistIssue("isLocalizedAncestorOrSelf",
				HelpersIssueCategory.RENAME_CHANGE_4_IFML,
				"getEffectiveLocalizedElement",
				new PresenceOfCallResultReplacement());
		addAssistIssue("isProtectedAncestorOrSelf",
				HelpersIssueCategory.RENAME_CHANGE_4_IFML,
				"getClosestAccessAwareElement",
				new PresenceOfCallResultReplacement());
		addAssistIssue("isSubEntity",
				HelpersIssueCategory.RENAME_CHANGE_4_IFML,
				"getSuperDomainClass",
				new PresenceOfCallResultReplacement());
		
		
		// Manual issues offer no automatic rewrite. Without a description the issue has no
		// correction at all; with one it carries a single manual correction holding that advice
		// text.
		addManualIssue("connectsAlternativePages",
				HelpersIssueCategory.REMOVED_4_CLEANUP);
		addManualIssue(
				"getAllKOLinks",
				HelpersIssueCategory.NOEQUIV_4_IFML,
				"Rewrite by using 'getAllFlows' and filtering only Navigation Flows starting from outside pages and Error Flows.");
		addManualIssue(
				"getAllLinks",
				HelpersIssueCategory.NOEQUIV_4_IFML,
				"Rewrite by using 'getAllFlows' and filtering only Navigation Flows and Data Flows starting from within pages.");
		addManualIssue(
				"getAllOKLinks",
				HelpersIssueCategory.NOEQUIV_4_IFML,
				"Rewrite by using 'getAllFlows' and filtering only Navigation Flows starting from outside pages and Success Flows.");
		addManualIssue(
				"getAttributeInfo",
				HelpersIssueCategory.REMOVED_4_CLEANUP,
				"Rewrite code for using 'createQuery', which no longer requires this helper.");
		addManualIssue(
				"getAttributeInfos",
				HelpersIssueCategory.REMOVED_4_CLEANUP,
				"Rewrite code for using 'createQuery', which no longer requires this helper.");
		addManualIssue("getCloseQuote", HelpersIssueCategory.REMOVED_4_CLEANUP);
		addManualIssue("getClosestAncestorPage",
				HelpersIssueCategory.REMOVED_4_CLEANUP);
		addManualIssue("getCustomLocations",
				HelpersIssueCategory.REMOVED_4_CLEANUP);
		addManualIssue(
				"getExternalAttributeInfo",
				HelpersIssueCategory.REMOVED_4_CLEANUP,
				"Rewrite code for using 'createQuery', which no longer requires this helper.");
		addManualIssue(
				"getExtraJoins",
				HelpersIssueCategory.REMOVED_4_CLEANUP,
				"Rewrite code for using 'createQuery', which no longer requires this helper.");
		addManualIssue(
				"getHQLAttributeConditionProperties",
				HelpersIssueCategory.REMOVED_4_CLEANUP,
				"Rewrite code for using 'createQuery', which no longer requires this helper.");
		addManualIssue(
				"getHQLKeyConditionProperties",
				HelpersIssueCategory.REMOVED_4_CLEANUP,
				"Rewrite code for using 'createQuery', which no longer requires this helper.");
		addManualIssue(
				"getHQLRoleChainConditionProperties",
				HelpersIssueCategory.REMOVED_4_CLEANUP,
				"Rewrite code for using 'createQuery', which no longer requires this helper.");
		addManualIssue(
				"getHQLRoleConditionProperties",
				HelpersIssueCategory.REMOVED_4_CLEANUP,
				"Rewrite code for using 'createQuery', which no longer requires this helper.");
		addManualIssue("getOpenQuote", HelpersIssueCategory.REMOVED_4_CLEANUP);
		addManualIssue(
				"getQueryAttribute",
				HelpersIssueCategory.NOEQUIV_4_CLEANUP,
				"Rewrite code for using 'createQuery', which no longer requires this helper.");
		addManualIssue(
				"getQueryAttributes",
				HelpersIssueCategory.NOEQUIV_4_CLEANUP,
				"Rewrite code for using 'createQuery', which no longer requires this helper.");
		addManualIssue(
				"getSelectorInfo",
				HelpersIssueCategory.REMOVED_4_CLEANUP,
				"Rewrite code for using 'createQuery', which no longer requires this helper.");
		addManualIssue("getTaglibs", HelpersIssueCategory.REMOVED_4_CLEANUP);
		addManualIssue("getUnitBundle", HelpersIssueCategory.REMOVED_4_CLEANUP);
		addManualIssue("getUnitDirectory",
				HelpersIssueCategory.REMOVED_4_CLEANUP);
		addManualIssue(
				"getUnitLayoutFile",
				HelpersIssueCategory.NOEQUIV_4_IFML,
				"Rewrite by obtaining the layout path from 'getLayout' invoked with LayoutType.COMPONENT and then by invoking 'getLayoutFile' with the obtained layout path, Layout.COMPONENT and the component type (previously, the unit type).");
		addManualIssue(
				"getUnitLayoutFileByPath",
				HelpersIssueCategory.NOEQUIV_4_IFML,
				"Rewrite by invoking 'getLayoutFile' with the path, LayoutType.COMPONENT and the component type (previously, the unit type).");
		addManualIssue("getUnitName", HelpersIssueCategory.REMOVED_4_CLEANUP);
		addManualIssue("getValidationRuleBundle",
				HelpersIssueCategory.REMOVED_4_CLEANUP);
		addManualIssue("getValidationRuleDirectory",
				HelpersIssueCategory.REMOVED_4_CLEANUP);
		addManualIssue("isBLOB", HelpersIssueCategory.REMOVED_4_CLEANUP);
		addManualIssue("isUnitDefined", HelpersIssueCategory.REMOVED_4_CLEANUP);
		addManualIssue("isValidAttributeType",
				HelpersIssueCategory.REMOVED_4_CLEANUP);
		addManualIssue("isValidCustomLocation",
				HelpersIssueCategory.REMOVED_4_CLEANUP);
		addManualIssue("prepareQuery",
				HelpersIssueCategory.NOEQUIV_4_CLEANUP,
				"Rewrite the entire code block using 'createQuery' and the builder it returns in order to create the query.");
		
		// Same manual form under the undocumented categories. The texts name replacements that
		// cannot be derived from the call itself.
		addManualIssue("expand",
				HelpersIssueCategory.UNDOC_NOEQUIV,
				"Rewrite using 'ProjectHelper#expandElements'.");
		addManualIssue("getAjaxDebugLevel",
				HelpersIssueCategory.UNDOC_CHANGE,
				"Review: now returns enum values from 'AjaxDebugLevel'.");
		addManualIssue("getAvailableUnitsForComputation",
				HelpersIssueCategory.UNDOC_REMOVED);
		addManualIssue("getBooleanValues",
				HelpersIssueCategory.UNDOC_REMOVED);
		addManualIssue("getCalendarPattern",
				HelpersIssueCategory.UNDOC_REMOVED);
		addManualIssue("getChainRunInfo",
				HelpersIssueCategory.UNDOC_NOEQUIV,
				"Rewrite using 'RuntimeHelper#getChainRunInfo'.");
		addManualIssue("getDocType",
				HelpersIssueCategory.UNDOC_REMOVED);
		addManualIssue("getEnsembleRunInfo",
				HelpersIssueCategory.UNDOC_NOEQUIV,
				"Rewrite using 'RuntimeHelper#getEnsembleRunInfo'.");
		addManualIssue("getLinkParameterInfos",
				HelpersIssueCategory.UNDOC_CHANGE,
				"Rewrite using 'getParamenterBindingInfos'. Review for changes in the returned beans: 'SourceType.UNIT_OUTPUT' is now 'Source.COMPONENT_OUTPUT', 'SourceType.LINK_PARAMETER' is now 'Source.PARAMETER_BINDING', 'TargetType.UNIT_INPUT' is now 'TargetType.COMPONENT_INPUT', 'sourceUnitId' is now 'sourceComponentId', 'sourceLinkParameterId' is now 'sourceBindingId', 'linkId' is now 'flowId', 'linkTargetId' is now 'flowTargetId'.");
		addManualIssue("getLinkRunInfo",
				HelpersIssueCategory.UNDOC_NOEQUIV,
				"Rewrite using 'RuntimeHelper#getFlowRunInfo'.");
		addManualIssue("getLinkTargetPath",
				HelpersIssueCategory.UNDOC_REMOVED);
		addManualIssue("getOperationRunInfo",
				HelpersIssueCategory.UNDOC_NOEQUIV,
				"Rewrite using 'RuntimeHelper#getOperationRunInfo'.");
		addManualIssue("getPageDirectives",
				HelpersIssueCategory.UNDOC_REMOVED);
		addManualIssue("getPageRunInfo",
				HelpersIssueCategory.UNDOC_NOEQUIV,
				"Rewrite using 'RuntimeHelper#getPageRunInfo'.");
		addManualIssue("getPageSetUnits",
				HelpersIssueCategory.UNDOC_REMOVED);
		addManualIssue("getPropagationMode",
				HelpersIssueCategory.UNDOC_CHANGE,
				"Review: now returns enum values from 'PropagationMode'.");
		addManualIssue("getStrutsActionType",
				HelpersIssueCategory.UNDOC_REMOVED);
		addManualIssue("getUnitDefinition",
				HelpersIssueCategory.UNDOC_NOEQUIV,
				"Rewrite using 'getDefinition' from 'ViewComponentTypesExplorer'.");
		addManualIssue("getUnitOutputSourceSessionParameter",
				HelpersIssueCategory.UNDOC_REMOVED);
		addManualIssue("getValidationRuleDefinition",
				HelpersIssueCategory.UNDOC_NOEQUIV,
				"Rewrite using 'getDefinition' from 'ValidationRuleTypesExplorer'.");
		addManualIssue("isSingleLayoutModule",
				HelpersIssueCategory.UNDOC_NOEQUIV,
				"Rewrite by directly testing the \"singleLayout\" attribute on the Module Definition (previously, Module).");
		addManualIssue("parseWebProject",
				HelpersIssueCategory.UNDOC_NOEQUIV,
				"Rewrite using 'parseWebProject' always passing the entity resolver paramenter (even if null). Review for changes in the returned value, which is now a special bean and not directly a DOM document.");
		addManualIssue("parseExpandWebProject",
				HelpersIssueCategory.UNDOC_NOEQUIV,
				"Rewrite using 'parseExpandWebProject', always passing the entity resolver paramenter (even if null). Review for changes in the returned value, which is now a special bean and not directly a DOM document.");
		addManualIssue("removeNameSpaces",
				HelpersIssueCategory.UNDOC_REMOVED);
		addManualIssue("removeUselessLayoutElements",
				HelpersIssueCategory.UNDOC_REMOVED);

		
		
		// From here, issues carry several corrections, added in the order listed. Only corrections
		// given a predicate have a perfect matcher. Here IsStringArg(0) accepts getAttribute("x"),
		// whose first argument is a string literal, for getById, while getAttribute(attr) with a
		// variable satisfies no predicate.
		addIssue(
				"getAttribute",
				createIssue(HelpersIssueCategory.RENAME_CHANGE_4_IFML)
						.addCorrection(nameCorrection("getInteractionElement", "If receiving a layout attribute."))
						.addCorrection(nameCorrection("getById", "If receiving an identifier that is always present.", new IsStringArg(0)))
						.addCorrection(nameCorrection("getByIdOptional", "If receiving an identifier that may be missing."))
				);
		// TruePredicate on the getById correction accepts every call, so it always counts as a
		// perfect match; the getByIdOptional alternative has no matcher at all.
		addIssue(
				"getAttributeById",
				createIssue(HelpersIssueCategory.RENAME_CHANGE_4_CLEANUP)
						.addCorrection(nameCorrection("getById", "If receiving an identifier that is always present. The result is no longer guaranteed to be an attribute.", new TruePredicate()))
						.addCorrection(nameCorrection("getByIdOptional", "If receiving an identifier that may be missing. The result is no longer guaranteed to be an attribute."))
				);
		addIssue(
				"getAttributeLabel",
				createIssue(HelpersIssueCategory.RENAME_CHANGE_4_CLEANUP)
						.addCorrection(nameCorrection("getLabel", "If receiving an element."))
						.addCorrection(nameCorrection("getAttributeExpressionLabel", "If receiving a string.", new IsStringArg(0)))
				);
		addIssue(
				"getById",
				createIssue(HelpersIssueCategory.RENAME_CHANGE_4_CLEANUP)
						.addCorrection(nameCorrection("getById", "If receiving an identifier that is always present.", new TruePredicate()))
						.addCorrection(nameCorrection("getByIdOptional", "If receiving an identifier that may be missing."))
				);
		// Each of the first seven corrections matches only when the second argument is exactly the
		// given string literal. ArgEnumConstReplacement then swaps that literal for the LayoutType
		// constant: getElementLayoutFile(path, ".grid.template") gets arguments (path,
		// LayoutType.GRID) and the name getLayoutFile. The last correction has no matcher and only
		// renames, covering other extensions.
		addIssue(
				"getElementLayoutFile",
				createIssue(HelpersIssueCategory.RENAME_CHANGE_4_CLEANUP)
						.addCorrection(callCorrection("getLayoutFile", new ArgEnumConstReplacement(1, LayoutType.PAGE), "If attempting to obtain a '.page.template' file.", new IsStringArg(1, ".page.template")))
						.addCorrection(callCorrection("getLayoutFile", new ArgEnumConstReplacement(1, LayoutType.GRID), "If attempting to obtain a '.grid.template' file.", new IsStringArg(1, ".grid.template")))
						.addCorrection(callCorrection("getLayoutFile", new ArgEnumConstReplacement(1, LayoutType.CELL), "If attempting to obtain a '.cell.template' file.", new IsStringArg(1, ".cell.template")))
						.addCorrection(callCorrection("getLayoutFile", new ArgEnumConstReplacement(1, LayoutType.FRAME), "If attempting to obtain a '.frame.template' file.", new IsStringArg(1, ".frame.template")))
						.addCorrection(callCorrection("getLayoutFile", new ArgEnumConstReplacement(1, LayoutType.ATTRIBUTE), "If attempting to obtain a '.attr.template' file.", new IsStringArg(1, ".attr.template")))
						.addCorrection(callCorrection("getLayoutFile", new ArgEnumConstReplacement(1, LayoutType.FIELD), "If attempting to obtain a '.field.template' file.", new IsStringArg(1, ".field.template")))
						.addCorrection(callCorrection("getLayoutFile", new ArgEnumConstReplacement(1, LayoutType.EVENT), "If attempting to obtain a '.link.template' file.", new IsStringArg(1, ".link.template")))
						.addCorrection(nameCorrection("getLayoutFile", "If receiving a non-standard extension (2nd argument). Standard exceptions are no longer accepted."))
				);
		addIssue(
				"getEntityById",
				createIssue(HelpersIssueCategory.RENAME_CHANGE_4_CLEANUP)
						.addCorrection(nameCorrection("getById", "If receiving an identifier that is always present. The result is no longer guaranteed to be a class (previosuly, an entity).", new TruePredicate()))
						.addCorrection(nameCorrection("getByIdOptional", "If receiving an identifier that may be missing. The result is no longer guaranteed to be a class (previosuly, an entity)."))
				);
		addIssue(
				"getField",
				createIssue(HelpersIssueCategory.RENAME_CHANGE_4_IFML)
						.addCorrection(nameCorrection("getInteractionElement", "If receiving a layout element."))
						.addCorrection(nameCorrection("getById", "If receiving an identifier that is always present.", new IsStringArg(0)))
						.addCorrection(nameCorrection("getByIdOptional", "If receiving an identifier that may be missing."))
				);
		// ArgElementAttributeExtraction(0, "attribute") rewrites the first argument x as the
		// subscript x["attribute"] and keeps the name. The plain rename matches only when the
		// first argument is a string literal.
		addIssue(
				"getFieldName",
				createIssue(HelpersIssueCategory.RENAME_CHANGE_4_CLEANUP)
						.addCorrection(signatureCorrection(new ArgElementAttributeExtraction(0, "attribute"), "If receiving a layout attribute."))						
						.addCorrection(nameCorrection("getFieldName", "If receiving a string or an element other than a layout attribute.", new IsStringArg(0)))
				);
		// With several constants, ArgEnumConstAddition appends them all in order, so the third
		// correction gives getIncomingFlows the arguments (e, FlowType.NAVIGATION, FlowType.DATA)
		// for getIncomingLinks(e). None of these corrections has a matcher, since the old link
		// kind cannot be read from the call.
		addIssue(
				"getIncomingLinks",
				createIssue(HelpersIssueCategory.RENAME_CHANGE_4_IFML)
						.addCorrection(callCorrection("getIncomingFlows", new ArgEnumConstAddition(FlowType.NAVIGATION), "If previously referring to 'normal links' that directly point at the element."))
						.addCorrection(callCorrection("getIncomingFlows", new ArgEnumConstAddition(FlowType.DATA), "If previously referring to 'transport links' that directly point at the element."))
						.addCorrection(callCorrection("getIncomingFlows", new ArgEnumConstAddition(FlowType.NAVIGATION, FlowType.DATA), "If previously referring to 'normal links' and 'transport links' that directly point at the element."))
						.addCorrection(callCorrection("getEnteringFlows", new ArgEnumConstAddition(FlowType.NAVIGATION), "If previously referring to 'normal links' that directly point at the element and that can now point also at boundary events or ports found inside the element."))
						.addCorrection(callCorrection("getEnteringFlows", new ArgEnumConstAddition(FlowType.DATA), "If previously referring to 'transport links' that directly point at the element and that can now point also at boundary events or ports found inside the element."))
						.addCorrection(callCorrection("getEnteringFlows", new ArgEnumConstAddition(FlowType.NAVIGATION, FlowType.DATA), "If previously referring to 'normal links' and 'transport links' that directly point at the element and that can now point also at boundary events or ports found inside the element."))
				);
		addIssue(
				"getIncomingLinksAllTypes",
				createIssue(HelpersIssueCategory.RENAME_CHANGE_4_IFML)
						.addCorrection(nameCorrection("getIncomingFlows", "If previously referring to 'links' that directly point at the element."))
						.addCorrection(nameCorrection("getEnteringFlows", "If previously referring to 'links' that directly point at the element and that can now point also at boundary events or ports found inside the element."))
				);
		addIssue(
				"getIncomingKOLinks",
				createIssue(HelpersIssueCategory.RENAME_CHANGE_4_IFML)
						.addCorrection(callCorrection("getIncomingFlows", new ArgEnumConstAddition(FlowType.NAVIGATION), "If previously referring to 'KO links' that directly pointed at a page, Jump Unit or collector unit of an Hybrid Module."))
						.addCorrection(callCorrection("getIncomingFlows", new ArgEnumConstAddition(FlowType.ERROR), "If previously referring to 'KO links' that directly pointed an operation unit, excluding \"hybrid\" Module Units, Jump Units and collector units of an Hybrid Module."))
						.addCorrection(callCorrection("getEnteringFlows", new ArgEnumConstAddition(FlowType.NAVIGATION), "If previously referring to 'KO links' that directly pointed an \"hybrid\" or \"content\" Module Unit and thus now point to an input port of the module."))
				);
		addIssue(
				"getIncomingOKLinks",
				createIssue(HelpersIssueCategory.RENAME_CHANGE_4_IFML)
						.addCorrection(callCorrection("getIncomingFlows", new ArgEnumConstAddition(FlowType.NAVIGATION), "If previously referring to 'OK links' that directly pointed at a page, Jump Unit or collector unit of an Hybrid Module."))
						.addCorrection(callCorrection("getIncomingFlows", new ArgEnumConstAddition(FlowType.SUCCESS), "If previously referring to 'OK links' that directly pointed an operation unit, excluding \"hybrid\" Module Units, Jump Units and collector units of an Hybrid Module."))
						.addCorrection(callCorrection("getEnteringFlows", new ArgEnumConstAddition(FlowType.NAVIGATION), "If previously referring to 'OK links' that directly pointed an \"hybrid\" or \"content\" Module Unit and thus now point to an input port of the module."))
				);
		addIssue(
				"getJavaType",
				createIssue(HelpersIssueCategory.RENAME_CHANGE_4_CLEANUP)
						.addCorrection(nameCorrection("getJavaType", "If not receiving an element."))
						.addCorrection(signatureCorrection(new ArgElementAttributeExtraction(0, "type"), "If receiving an element."))
				);
		// The index arrays select arguments before the constant is appended. With {2}, (a, b,
		// ancestor) becomes (ancestor, LandmarkType.AREA). With {0, 1}, (a, b) becomes (a, b,
		// LandmarkType.AREA), and a lone (a) becomes (a, null, LandmarkType.AREA) because an
		// absent selected index turns into a null literal.
		addIssue(
				"getLandmarkAreas",
				createIssue(HelpersIssueCategory.RENAME_CHANGE_4_IFML)
						.addCorrection(callCorrection("getChildLandmarks", new ArgEnumConstAddition(new int[]{2}, LandmarkType.AREA), "If receiving a required ancestor (3rd argument)."))
						.addCorrection(callCorrection("getAvailableLandmarks", new ArgEnumConstAddition(new int[]{0, 1}, LandmarkType.AREA), "If not receiving a required ancestor (3rd argument)."))
				);
		addIssue(
				"getLandmarkOperationUnits",
				createIssue(HelpersIssueCategory.RENAME_CHANGE_4_IFML)
						.addCorrection(callCorrection("getChildLandmarks", new ArgEnumConstAddition(new int[]{2}, LandmarkType.ACTION, LandmarkType.FLOATING_EVENT), "If receiving a required ancestor (3rd argument)."))
						.addCorrection(callCorrection("getAvailableLandmarks", new ArgEnumConstAddition(new int[]{0, 1}, LandmarkType.ACTION, LandmarkType.FLOATING_EVENT), "If not receiving a required ancestor (3rd argument)."))
				);
		addIssue(
				"getLandmarkPages",
				createIssue(HelpersIssueCategory.RENAME_CHANGE_4_IFML)
						.addCorrection(callCorrection("getChildLandmarks", new ArgEnumConstAddition(new int[]{2}, LandmarkType.PAGE), "If receiving a required ancestor (3rd argument)."))
						.addCorrection(callCorrection("getAvailableLandmarks", new ArgEnumConstAddition(new int[]{0, 1}, LandmarkType.PAGE), "If not receiving a required ancestor (3rd argument)."))
				);
		// IsConstantArg(2) matches when the third argument is any literal, and
		// IsMisisngOrNullArg(2) when it is absent or the null literal. ArgsProjection(0, 1) then
		// keeps only the first two arguments, so (a, b, c) becomes (a, b).
		addIssue(
				"getLandmarks",
				createIssue(HelpersIssueCategory.RENAME_CHANGE_4_CLEANUP)
						.addCorrection(callCorrection("getChildLandmarks", new ArgsProjection(0, 1), "If receiving the required ancestor (3rd parameter).", new IsConstantArg(2)))
						.addCorrection(callCorrection("getAvailableLandmarks", new ArgsProjection(0, 1), "If not receiving the required ancestor (3rd parameter).", new IsMisisngOrNullArg(2)))
				);
		addIssue(
				"getLink",
				createIssue(HelpersIssueCategory.RENAME_CHANGE_4_IFML)
						.addCorrection(nameCorrection("getInteractionElement", "If receiving a layout element."))
						.addCorrection(nameCorrection("getById", "If receiving an identifier that is always present.", new IsStringArg(0)))
						.addCorrection(nameCorrection("getByIdOptional", "If receiving an identifier that may be missing."))
				);
		// The runtime-id rename always matches. The second correction has no matcher and gives no
		// new name; its replacer throws the call away and returns the first argument subscripted
		// with "event", so getLinkId(l) becomes l["event"].
		addIssue(
				"getLinkId",
				createIssue(HelpersIssueCategory.RENAME_WITHNOTES_4_IFML)
						.addCorrection(nameCorrection("getEventRuntimeId", "If printing the result as part of the invocation of a runtime tag or EL function, such as cyderex:Link or cyderex:isTargetAccessible. Now accepts Layout Events instead of previous Layout Links.", new TruePredicate()))
						.addCorrection(signatureCorrection(new CallReplacer(){
	
							@Override
							public Expression constructExpression(String functionName, List<Expression> functionArgs) {
								// Builds a Groovy subscript, the AST form of arg["event"]; no
								// method call remains in the result.
								return new BinaryExpression(functionArgs.get(0), token(Types.LEFT_SQUARE_BRACKET), new ConstantExpression("event"));
							}
						}, "If passing the result to 'getById'. Now accepts only Layout Events."))
				);
		// ArgsProjection() with no indexes drops every argument, so getPackageName(null) becomes
		// getPackageName(). Its matcher accepts the call only when the first argument is absent or
		// the null literal.
		addIssue(
				"getPackageName",
				createIssue(HelpersIssueCategory.RENAME_CHANGE_4_CLEANUP)
						.addCorrection(nameCorrection("getPackageName", "If receiving an element. Null is no longer accepted."))
						.addCorrection(callCorrection("getPackageName", new ArgsProjection(), "If receiving null.", new IsMisisngOrNullArg(0)))
				);
		addIssue(
				"getPageById",
				createIssue(HelpersIssueCategory.RENAME_CHANGE_4_CLEANUP)
						.addCorrection(nameCorrection("getById", "If receiving an identifier that is always present. The result is no longer guaranteed to be a page.", new TruePredicate()))
						.addCorrection(nameCorrection("getByIdOptional", "If receiving an identifier that may be missing. The result is no longer guaranteed to be a page."))
				);
		// Same two-way pattern as getLinkId, reading the "id" entry instead, so getPageId(p)
		// becomes p["id"].
		addIssue(
				"getPageId",
				createIssue(HelpersIssueCategory.RENAME_WITHNOTES_4_CLENUP)
						.addCorrection(nameCorrection("getPageRuntimeId", "If printing the result.", new TruePredicate()))
						.addCorrection(signatureCorrection(new CallReplacer(){
	
							@Override
							public Expression constructExpression(String functionName, List<Expression> functionArgs) {
								return new BinaryExpression(functionArgs.get(0), token(Types.LEFT_SQUARE_BRACKET), new ConstantExpression("id"));
							}
						}, "If passing the result to 'getById'."))
				);
		addIssue(
				"getRelById",
				createIssue(HelpersIssueCategory.RENAME_CHANGE_4_CLEANUP)
						.addCorrection(nameCorrection("getById", "If receiving an identifier that is always present. The result is no longer guaranteed to be an association (previosuly, a relationship).", new TruePredicate()))
						.addCorrection(nameCorrection("getByIdOptional", "If receiving an identifier that may be missing. The result is no longer guaranteed to be an association (previosuly, a relationship)."))
				);
		addIssue(
				"getRoleById",
				createIssue(HelpersIssueCategory.RENAME_CHANGE_4_CLEANUP)
						.addCorrection(nameCorrection("getRoleByExpression", "If receiving a role expression, such as the one read from the \"role\" attribute of an Association Role Condition (previously, Relationship Role Condition)."))
						.addCorrection(nameCorrection("getById", "If receiving an identifier that is always present. The result is no longer guaranteed to be a role."))
						.addCorrection(nameCorrection("getByIdOptional", "If receiving an identifier that may be missing. The result is no longer guaranteed to be a role."))
						
				);
		// CallMultiplication(0) maps the helper over a list argument: units becomes the receiver
		// of collect, and the closure calls the helper on it. The result is units.collect { f(it)
		// }.sum(), with f the name the replacer is given.
		addIssue(
				"getSubmitLinkIds",
				createIssue(HelpersIssueCategory.RENAME_CHANGE_4_IFML)
						.addCorrection(nameCorrection("getSubmitLayoutEventIds", "If receiving a single component (previously, unit). Former Module Units are no longer accepted. Now returns references to Layout Events (via their 'event' attribute) instead of the previous Layout Links."))
						.addCorrection(callCorrection("getSubmitLayoutEventIds", new CallMultiplication(0), "If receiving a list of components (previously, units). Former Module Units are no longer accepted. Now returns references to Layout Events (via their 'event' attribute) instead of the previous Layout Links."))
				);
		// signatureCorrection keeps the helper name and only swaps the literal second argument for
		// a StylePageType constant; each case is guarded by an exact match on that literal.
		addIssue(
				"getStylePageFile",
				createIssue(HelpersIssueCategory.RENAME_CHANGE_4_CLEANUP)
						.addCorrection(signatureCorrection(new ArgEnumConstReplacement(1, StylePageType.ERROR), "If attempting to obtain a '.error.page' file.", new IsStringArg(1, ".error.page")))
						.addCorrection(signatureCorrection(new ArgEnumConstReplacement(1, StylePageType.EXPIRE), "If attempting to obtain a '.expire.page' file.", new IsStringArg(1, ".expire.page")))
						.addCorrection(signatureCorrection(new ArgEnumConstReplacement(1, StylePageType.LOGIN), "If attempting to obtain a '.login.page' file.", new IsStringArg(1, ".login.page")))
				);
		addIssue(
				"getUnit",
				createIssue(HelpersIssueCategory.RENAME_CHANGE_4_IFML)
						.addCorrection(nameCorrection("getViewComponent", "If receiving a layout element."))
						.addCorrection(nameCorrection("getById", "If receiving an identifier that is always present.", new IsStringArg(0)))
						.addCorrection(nameCorrection("getByIdOptional", "If receiving an identifier that may be missing."))
				);
		addIssue(
				"getUnitById",
				createIssue(HelpersIssueCategory.RENAME_CHANGE_4_CLEANUP)
						.addCorrection(nameCorrection("getById", "If receiving an identifier that is always present. The result is no longer guaranteed to be a view component or operation (previously, a unit).", new TruePredicate()))
						.addCorrection(nameCorrection("getByIdOptional", "If receiving an identifier that may be missing. The result is no longer guaranteed to be a view component or operation (previously, a unit)."))
				);
		// The id-based rename matches a string literal first argument. For an element,
		// ArgElementAttributeExtraction passes x["id"] instead, and this correction has no
		// matcher.
		addIssue(
				"isBpmLocalizedAttribute",
				createIssue(HelpersIssueCategory.RENAME_CHANGE_4_CLEANUP)
						.addCorrection(nameCorrection("isBpmLocalizedAttributeId", "If receiving an identifier.", new IsStringArg(0)))
						.addCorrection(callCorrection("isBpmLocalizedAttributeId", new ArgElementAttributeExtraction(0, "id"), "If receiving an element."))						
				);
		// ArgsProjection(0, 1) keeps the first two arguments and drops any others. A one-argument
		// call stays at one argument, because a missing last index adds nothing.
		addIssue(
				"serializeXML",
				createIssue(HelpersIssueCategory.RENAME_CHANGE_4_CLEANUP)
						.addCorrection(signatureCorrection(new ArgsProjection(0, 1), "If receiving a node as 1st parameter."))
						.addCorrection(nameCorrection("serializeXML", "If receiving a string as 1st parameter", new IsStringArg(0)))
				);
		
		
		// Manual and assisted corrections can mix in one issue; a manual correction carries only
		// advice text and produces no rewrite.
		addIssue("getAllContentUnits",
				createIssue(HelpersIssueCategory.RENAME_CHANGE_4_IFML)
					.addCorrection(manualCorrection("If former Module Units were meant to be returned, rewrite as an union expression of 'getAllViewComponents', 'getAllModules' (filtering only those in pages), 'getAllActions' (filtering only those in pages)."))
					.addCorrection(nameCorrection("getAllViewComponents", "If former Module Units were not meant to be returned."))
				);
		addIssue("getAllOperationUnits",
				createIssue(HelpersIssueCategory.RENAME_CHANGE_4_IFML)
					.addCorrection(manualCorrection("If former Module Units, module collector units, Parameter Collector Units and Jump Units were meant to be returned, rewrite as an union expression of 'getAllOperations', 'getAllModules' (filtering only those outside pages), 'getAllActions' (filtering only those outside pages), 'getAllPortDefinitions', 'getAllFloatingEvents'."))
					.addCorrection(nameCorrection("getAllOperations", "If former Module Units, module collector units, Parameter Collector Units and Jump Units were not meant to be returned."))
				);
		addIssue("getAncestorLandmarkAreas",
				createIssue(HelpersIssueCategory.RENAME_CHANGE_4_CLEANUP)
					.addCorrection(manualCorrection("If not receiving a top page, rewrite by retrieving the top page of the element and passing it to 'getAncestorLandmarks'."))
					.addCorrection(nameCorrection("getAncestorLandmarks", "If receiving a top page."))
				);
		addIssue("isContentUnit",
				createIssue(HelpersIssueCategory.RENAME_CHANGE_4_IFML)
					.addCorrection(manualCorrection("If former Module Units were meant to be included, rewrite as an \"or\" expression of 'isViewComponent' and of the test for modules inside pages and actions inside pages."))
					.addCorrection(nameCorrection("isViewComponent", "If former Module Units were not meant to be returned."))
				);
		addIssue("isFormBased",
				createIssue(HelpersIssueCategory.RENAME_CHANGE_4_IFML)
					.addCorrection(nameCorrection("isFormBased", "If receiving an element. Modules and actions found inside pages are not accepted."))
					.addCorrection(manualCorrection("If receiving a string (extremely rare case), rewrite to directly access the unit definition."))
				);
		addIssue("isOperationUnit",
				createIssue(HelpersIssueCategory.RENAME_CHANGE_4_IFML)
					.addCorrection(manualCorrection("If former Module Units were meant to be included, rewrite as an \"or\" expression of 'isOperation' and of the test for port definitions, modules outside pages and actions outside pages."))
					.addCorrection(nameCorrection("isOperation", "If former Module Units were not meant to be returned."))
				);
		
		
		// Only manual corrections, one per kind of argument, each also noting the changed
		// properties of the returned bean.
		addIssue(
				"getEntityClass",
				createIssue(HelpersIssueCategory.RENAME_CHANGE_4_CLEANUP)
						.addCorrection(manualCorrection("If receiving an element, rewrite to call 'getClassInfo'. The resulting bean has also changed: 'entityName' property is now 'mappedName', 'path' property has been removed."))
						.addCorrection(manualCorrection("If receiving an identifier that is always present, rewrite to use 'getById' on the identifier and pass the result to 'getClassInfo'. The resulting bean has also changed: 'entityName' property is now 'mappedName', 'path' property has been removed."))
						.addCorrection(manualCorrection("If receiving an identifier that may be missing, rewrite to use 'getByIdOptional' on the identifier and to pass the result, if found, to 'getClassInfo'. The resulting bean has also changed: 'entityName' property is now 'mappedName', 'path' property has been removed."))
				);
		addIssue(
				"getLayoutParameters",
				createIssue(HelpersIssueCategory.RENAME_CHANGE_4_CLEANUP)
						.addCorrection(manualCorrection("If receiving an element (extremely rare case), rewrite to not use the ${old}."))
						.addCorrection(manualCorrection("If receiving two parameters, rewrite as 'getLayoutParameterDeclarations' passing the layout path, LayoutType.COMPONENT and the component type name (previously, unit type name). The resulting object has also changed: it is no longer a map of strings to arrays made of (type,values,label,defaultValue), but instead a map of strings to maps containing the keys \"type\", \"values\", \"label\", \"default\"."))
				);
	
	}

	/**
	 * Single-correction rename used by most entries. The correction renames the call, keeps its
	 * arguments, and its TruePredicate matcher accepts every call.
	 */
	private void addAssistIssue(String functionName, HelpersIssueCategory category, String newName) {
		addIssue(functionName,
			createIssue(category)
				.addCorrection(createAssistedCorrection()
					.correctedName(newName)
					.perfectMatcher(new TruePredicate())
					.build()));
	}

	/**
	 * Same as the three-argument form, plus a note describing what changed besides the name.
	 */
	private void addAssistIssue(String functionName, HelpersIssueCategory category, String newName, String description) {
		addIssue(functionName,
			createIssue(category)
				.addCorrection(createAssistedCorrection()
					.correctedName(newName)
					.description(description)
					.perfectMatcher(new TruePredicate())
					.build()));
	}

	/**
	 * Renames and reshapes the call through the replacer. The matcher still accepts every call,
	 * and the replacers passed here, ArgEnumConstAddition with constants only and
	 * PresenceOfCallResultReplacement, handle any argument count.
	 */
	private void addAssistIssue(String functionName, HelpersIssueCategory category, String newName, CallReplacer replacer) {
		addIssue(functionName,
				createIssue(category)
					.addCorrection(createAssistedCorrection()
						.correctedName(newName)
						.refactoring(replacer)
						.perfectMatcher(new TruePredicate())
						.build()));
	}

	/**
	 * No corrected name is set, so the replacer alone decides the resulting expression; used where
	 * the old helper becomes an expression of several new calls.
	 */
	private void addAssistIssue(String functionName, HelpersIssueCategory category, CallReplacer replacer) {
		addIssue(functionName,
			createIssue(category)
				.addCorrection(createAssistedCorrection()
					.refactoring(replacer)
					.perfectMatcher(new TruePredicate())
					.build()));
	}

	/**
	 * Issue with no correction at all, only the category's title and description.
	 */
	private void addManualIssue(String functionName, HelpersIssueCategory category) {
		addIssue(functionName, createIssue(category));
	}

	/**
	 * One manual correction carrying the given advice text.
	 */
	private void addManualIssue(String functionName, HelpersIssueCategory category, String description) {
		addIssue(functionName, 
			createIssue(category)
				.addCorrection(createManualCorrection(description)));
	}

	/**
	 * Builds the issue and registers it under the old helper name, so every correction must
	 * already be on the builder.
	 */
	private void addIssue(String functionName, FunctionIssue.Builder functionIssueBuilder) {
		addFunctionIssue(functionName, functionIssueBuilder.build());
	}

	/**
	 * Uses the inherited createIssue overload that takes the title template. The description is
	 * set only when the category defines one. The metadata set here is what
	 * getFunctionIssueCheckFamily reads back.
	 */
	private FunctionIssue.Builder createIssue(HelpersIssueCategory category) {
		FunctionIssue.Builder builder = createIssue(category.titleTemplate);
		if (category.descriptionTemplate != null) {
			builder.description(category.descriptionTemplate);
		}
		builder.metadata(CATEGORIES_BY_HELPER_ISSUE_CATEGORY.get(category));
		return builder;
	}	
	
	/**
	 * Rename without a matcher, for alternatives that depend on what an argument means rather than
	 * on its literal form.
	 */
	private static AssistedCorrection nameCorrection(String newName, String description) {
		return createAssistedCorrection()
				.correctedName(newName)
				.description(description)
				.build();
	}

	/**
	 * Rename whose predicate decides for which calls it is a perfect match.
	 */
	private static AssistedCorrection nameCorrection(String newName, String description, CallPredicate perfectMatchPredicate) {
		return createAssistedCorrection()
				.correctedName(newName)
				.description(description)
				.perfectMatcher(perfectMatchPredicate)
				.build();
	}

	/**
	 * Keeps the helper name and rewrites only through the replacer.
	 */
	private static AssistedCorrection signatureCorrection(CallReplacer replacer, String description) {
		return createAssistedCorrection()
				.refactoring(replacer)
				.description(description)
				.build();
	}

	/**
	 * Replacer-only correction guarded by a predicate, as for the StylePageType literal swaps.
	 */
	private static AssistedCorrection signatureCorrection(CallReplacer replacer, String description, CallPredicate perfectMatchPredicate) {
		return createAssistedCorrection()
				.refactoring(replacer)
				.description(description)
				.perfectMatcher(perfectMatchPredicate)
				.build();
	}

	/**
	 * Sets a new name and an argument rewrite together, as when flow-type constants are added to
	 * getIncomingFlows.
	 */
	private static AssistedCorrection callCorrection(String newName, CallReplacer replacer, String description) {
		return createAssistedCorrection()
				.correctedName(newName)
				.refactoring(replacer)
				.description(description)
				.build();
	}

	/**
	 * Like the three-argument callCorrection, with a predicate marking the calls it fits
	 * perfectly.
	 */
	private static AssistedCorrection callCorrection(String newName, CallReplacer replacer, String description, CallPredicate perfectMatchPredicate) {
		return createAssistedCorrection()
				.correctedName(newName)
				.refactoring(replacer)
				.description(description)
				.perfectMatcher(perfectMatchPredicate)
				.build();
	}

	/**
	 * Thin alias so that manual corrections read like the other factories inside addCorrection
	 * chains.
	 */
	private static ManualCorrection manualCorrection(String description) {
		return createManualCorrection(description);
	}

	/**
	 * Replacer that keeps the call and compares its result with null.
	 */
	private static class PresenceOfCallResultReplacement implements CallReplacer {

		@Override
		public Expression constructExpression(String functionName, List<Expression> functionArgs) {
			MethodCallExpression call = createHelperCall(functionName, functionArgs);
			// Builds name(args) != null with a COMPARE_NOT_EQUAL token and the null literal on the
			// right, so truth depends on whether the rebuilt call returns something.
			BinaryExpression nullTest = new BinaryExpression(call, token(Types.COMPARE_NOT_EQUAL), ConstantExpression.NULL);
			return nullTest;
		}
		
	}

	/**
	 * Replacer that applies the helper to each element of one list argument and combines the
	 * results.
	 */
	private static class CallMultiplication implements CallReplacer {
		private final int argIndex;
		
		private CallMultiplication(int argIndex) {
			this.argIndex = argIndex; 
		}
		
		@Override
		public Expression constructExpression(String functionName, List<Expression> functionArgs) {
			// An index outside the argument list leaves the call as given, rebuilt under the name
			// received; for example f() with index 0.
			if (argIndex < 0 || argIndex >= functionArgs.size()) {
				return createHelperCall(functionName, functionArgs);
			}
			
			// f(list) becomes list.collect { f(it) }.sum()
			List<Expression> newArgs = Lists.newArrayList(functionArgs);
			// Only the selected argument becomes it; the others stay inside the closure, so
			// f(list, x) becomes list.collect { f(it, x) }.sum().
			newArgs.set(argIndex, new VariableExpression("it"));
			MethodCallExpression newCall = createHelperCall(functionName, newArgs);
			
			// An empty parameter array gives a closure with no declared parameters, in which
			// Groovy binds the single argument to the implicit it.
			ClosureExpression closure = new ClosureExpression(new Parameter[0], new BlockStatement(ImmutableList.<Statement>of(new ExpressionStatement(newCall)), null));
			// The original list expression becomes the receiver of collect, so it is evaluated
			// once, outside the closure.
			MethodCallExpression collectCall = createCall(functionArgs.get(argIndex), "collect", ImmutableList.<Expression>of(closure));
			// sum() with no arguments folds the per-element results with plus; when each result is
			// a list, Groovy's list plus joins them into one list.
			MethodCallExpression sumCall = createCall(collectCall, "sum", ImmutableList.<Expression>of());
			return sumCall;
		}
		
	}
	
	/**
	 * Replaces one argument, whatever it holds, by a reference to a fixed enum constant.
	 */
	private static class ArgEnumConstReplacement extends ArgReplacer {
		private final Enum<?> enumConst;
		
		private ArgEnumConstReplacement(int argIndex, Enum<?> enumConst) {
			super(argIndex);
			this.enumConst = enumConst;
		}
	
		@Override
		protected Expression replaceArg(Expression element) {
			// The old argument is discarded: for getElementLayoutFile(path, ".cell.template"),
			// argument 1 becomes LayoutType.CELL.
			return createEnumConstExpression(enumConst);
		}
		
	}

	/**
	 * Builds the new argument list from all or from selected original arguments, then appends
	 * every enum constant in order.
	 */
	private static class ArgEnumConstAddition extends ArgsReplacer {
		/**
		 * Null means keep all original arguments. An array selects and orders them, so {2} keeps
		 * only the third.
		 */
		@Nullable private final int[] projectedArgIndexes;
		private final Enum<?>[] enumConsts;
		
		private ArgEnumConstAddition(Enum<?>... enumConsts) {
			super();
			this.projectedArgIndexes = null;
			// Varargs arrays are cloned, so a caller that keeps the array cannot change a
			// registered correction later.
			this.enumConsts = enumConsts.clone();
		}

		private ArgEnumConstAddition(int[] projectedArgIndexes, Enum<?>... enumConsts) {
			super();
			this.projectedArgIndexes = projectedArgIndexes.clone();
			this.enumConsts = enumConsts.clone();
		}
	
		@Override
		protected List<Expression> replaceAllArgs(List<Expression> functionArgs) {
			List<Expression> newArgs = Lists.newArrayList();
			if (projectedArgIndexes != null) {
				for (int argIndex : projectedArgIndexes) {
					// An index past the end of a shorter call yields a null literal that keeps
					// later positions aligned: {0, 1} on (a) gives (a, null) before the constants.
					if (argIndex < 0 || argIndex >= functionArgs.size())
						newArgs.add(ConstantExpression.NULL);
					else
						newArgs.add(functionArgs.get(argIndex));
				}
			}
			else {
				newArgs.addAll(functionArgs);
			}
			// Constants always go after the kept arguments, never among them.
			for (Enum<?> enumConst : enumConsts) {
				newArgs.add(createEnumConstExpression(enumConst));
			}
			return newArgs;
		}
		
	}

	/**
	 * Replaces one argument x by the subscript x[attributeName], reading a named attribute of the
	 * element the old helper received.
	 */
	private static class ArgElementAttributeExtraction extends ArgReplacer {
		private final String attributeName;
		
		private ArgElementAttributeExtraction(int argIndex, String attributeName) {
			super(argIndex);
			this.attributeName = attributeName;
		}
	
		@Override
		protected Expression replaceArg(Expression element) {
			// LEFT_SQUARE_BRACKET in a BinaryExpression is Groovy's subscript operator, so for
			// getJavaType this reads element["type"].
			return new BinaryExpression(element, token(Types.LEFT_SQUARE_BRACKET), new ConstantExpression(attributeName));
		}
		
	}

	/**
	 * Base for replacers that change exactly one argument position and leave the rest in place.
	 */
	private static abstract class ArgReplacer extends ArgsReplacer {
		private final int argIndex;
		
		private ArgReplacer(int argIndex) {
			super();
			this.argIndex = argIndex;
		}
	
		@Override
		protected final List<Expression> replaceAllArgs(List<Expression> functionArgs) {
			// When the call lacks that argument, the same list comes back unchanged, so
			// getFieldName() keeps no arguments rather than failing.
			if (argIndex < 0 || argIndex >= functionArgs.size())
				return functionArgs;
			
			// Works on a copy, so the list passed in is not modified.
			List<Expression> newArgs = Lists.newArrayList(functionArgs);
			// replaceArg sees only the argument at argIndex; a plain expression result takes that
			// slot, so the argument count stays the same.
			Expression newArg = replaceArg(functionArgs.get(argIndex));
			if (newArg instanceof TupleExpression) {
				newArgs.remove(argIndex);
				newArgs.addAll(argIndex, ((TupleExpression) newArgs).getExpressions());
			}
			else
				newArgs.set(argIndex, newArg);
			return newArgs;
		}

		protected abstract Expression replaceArg(Expression element);
		
	}

	/**
	 * Selects arguments by index, in the order given. Indexes may repeat or reorder, and an empty
	 * index list yields a call with no arguments.
	 */
	private static class ArgsProjection extends ArgsReplacer {
		private final int[] argIndexes;
		
		private ArgsProjection(int... argIndexes) {
			super();
			this.argIndexes = argIndexes.clone();
		}
	
		@Override
		protected List<Expression> replaceAllArgs(List<Expression> functionArgs) {
			// (0, 1, 2) on () gives (null, null), since only the final missing index is dropped,
			// while (0, 1) on (a, b, c) gives (a, b).
			List<Expression> newArgs = Lists.newArrayList();
			for (int i = 0; i < argIndexes.length; i++) {
				int argIndex = argIndexes[i];
				if (argIndex < 0 || argIndex >= functionArgs.size())
					// a missing argument becomes null, unless it is the last one
					if (i < argIndexes.length - 1)
						newArgs.add(ConstantExpression.NULL);
					else
						; // just don't add anything for trailing arguments
				else
					newArgs.add(functionArgs.get(argIndex));
			}
			return newArgs;
		}

	}
	
	/**
	 * Common shape of the argument-level replacers: compute a new argument list, then rebuild the
	 * call on this with the name received.
	 */
	private static abstract class ArgsReplacer implements CallReplacer {

		@Override
		public Expression constructExpression(String functionName, List<Expression> functionArgs) {
			List<Expression> newArgs = replaceAllArgs(functionArgs);
			return createHelperCall(functionName, newArgs);
		}

		protected abstract List<Expression> replaceAllArgs(List<Expression> functionArgs);
		
	}

	/**
	 * Accepts every call; used to mark a correction as always a perfect match.
	 */
	private static class TruePredicate implements CallPredicate {

		public boolean apply(String functionName, List<Expression> functionArgs) {
			return true;
		}
		
	}

	/**
	 * Literal-argument predicate that accepts any string literal when no value is given, and
	 * otherwise only that exact string.
	 */
	private static class IsStringArg extends IsConstantArg {
		@Nullable private final String value;
		
		private IsStringArg(int argIndex) {
			super(argIndex);
			this.value = null;
		}

		private IsStringArg(int argIndex, String value) {
			super(argIndex);
			this.value = value;
		}
		
		@Override
		protected boolean isAcceptedConstant(ConstantExpression constant) {
			// A null value means any String constant. Otherwise equals compares with the literal
			// exactly and case-sensitively, so ".grid.template" does not match ".GRID.template".
			if (value == null)
				return constant.getValue() instanceof String;
			return value.equals(constant.getValue());
		}
		
	}
	
	/**
	 * Accepts a call only when the argument at argIndex exists and is a literal; subclasses narrow
	 * which literals count.
	 */
	private static class IsConstantArg implements CallPredicate {
		private final int argIndex;
	
		private IsConstantArg(int argIndex) {
			this.argIndex = argIndex;
		}
		
		public final boolean apply(String functionName, List<Expression> functionArgs) {
			// A missing argument never matches, so getLandmarks(a, b) fails IsConstantArg(2).
			if (argIndex < 0 || argIndex >= functionArgs.size())
				return false;
			
			Expression arg = functionArgs.get(argIndex);
			// Variables, property reads and calls are not ConstantExpression and never match,
			// whatever value they would hold.
			if (arg instanceof ConstantExpression)
				return isAcceptedConstant((ConstantExpression) arg);
			return false;
		}
		
		/**
		 * By default any literal is accepted, the null literal included.
		 */
		protected boolean isAcceptedConstant(ConstantExpression constant) {
			return true;
		}
		
	}
	
	/**
	 * Accepts a call when the argument at argIndex is absent or is written as the literal null.
	 */
	private static class IsMisisngOrNullArg implements CallPredicate {
		private final int argIndex;
	
		private IsMisisngOrNullArg(int argIndex) {
			this.argIndex = argIndex;
		}
		
		public final boolean apply(String functionName, List<Expression> functionArgs) {
			// Out-of-range indexes, negative ones included, count as missing and so match.
			if (argIndex < 0 || argIndex >= functionArgs.size())
				return true;
			
			Expression arg = functionArgs.get(argIndex);
			// Only the null literal matches; an expression that merely evaluates to null at run
			// time does not.
			if (arg instanceof ConstantExpression)
				return ((ConstantExpression) arg).isNullExpression();
			return false;
		}
		
	}
	
	
	/**
	 * Builds a synthetic operator token with line and column -1, since the generated expressions
	 * have no source position.
	 */
	private static Token token(int type) {
		return Token.newSymbol(type, -1, -1);
	}

	/**
	 * Generated helper calls use this as their receiver.
	 */
	private static MethodCallExpression createHelperCall(String functionName, List<Expression> functionArgs) {
		return createCall(VariableExpression.THIS_EXPRESSION, functionName, functionArgs);
	}

	/**
	 * Wraps the arguments in an ArgumentListExpression, the positional argument form
	 * MethodCallExpression takes.
	 */
	private static MethodCallExpression createCall(Expression receiver, String functionName, List<Expression> functionArgs) {
		return new MethodCallExpression(receiver, functionName, new ArgumentListExpression(functionArgs));
	}

	/**
	 * Produces Type.CONSTANT using the enum's simple class name, for example FlowType.NAVIGATION,
	 * not a fully qualified name.
	 */
	private static PropertyExpression createEnumConstExpression(Enum<?> enumConst) {
		return new PropertyExpression(new VariableExpression(enumConst.getClass().getSimpleName()), enumConst.name());
	}
	
	
	/**
	 * CheckFamily view of one category, exposing its generic title and description; toString
	 * returns the title.
	 */
	private static final class Family implements CheckFamily {
        private final HelpersIssueCategory issueCategory;

        private Family(HelpersIssueCategory issueCategory) {
			this.issueCategory = issueCategory;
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

	/**
	 * Exposes one family per category, in enum order, whether or not any issue of that category is
	 * registered.
	 */
	@Override
	public Collection<? extends CheckFamily> getCheckFamilies() {
		return CATEGORIES_BY_HELPER_ISSUE_CATEGORY.values();
	}

	/**
	 * The cast holds for issues built through createIssue(HelpersIssueCategory), which sets a
	 * Family as metadata; every issue this class registers is built that way.
	 */
	@Override
	protected CheckFamily getFunctionIssueCheckFamily(FunctionIssue functionIssue) {
		return (CheckFamily) functionIssue.getMetadata();
	}
	
}
