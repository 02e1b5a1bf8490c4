/*
 * Builds the rules of the WebML to IFML model conversion: each static factory pairs a dom4j node
 * filter, which picks the nodes a rule applies to, with a transformation object through
 * FixedRule.create. Every transformation receives an IdManager, and some also get the project
 * converter handler, a report object or a set of target ids. The class keeps no state and cannot
 * be instantiated, so the order in which rules run is left to the caller.
 * OnSelectEventsTransformationReport is taken by three factories and
 * LinkSequenceTransformationReport by two, so one instance of each can be passed to all of them.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import static com.cyderex.commons.dom4j.NodeFilters.document;
import static com.cyderex.commons.dom4j.NodeFilters.element;
import static com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer.FlowType.NAVIGATION_FLOW;
import static com.cyderex.ide.model.transform.webml2ifml.rules.WebML2IFMLNodeFilters.DOMAIN_MODEL_ELEMENT_WITH_RESERVED_IDS;
import static com.cyderex.ide.model.transform.webml2ifml.rules.WebML2IFMLNodeFilters.ELEMENT_WITH_CHANGEABLE_ID;
import static com.cyderex.ide.model.transform.webml2ifml.rules.WebML2IFMLNodeFilters.FLOWS;
import static com.cyderex.ide.model.transform.webml2ifml.rules.WebML2IFMLNodeFilters.MODULE_AND_ACTION;
import static com.cyderex.ide.model.transform.webml2ifml.rules.WebML2IFMLNodeFilters.PAGE_COMPONENT_WITH_OUTGOING_DATA_FLOW;
import static com.cyderex.ide.model.transform.webml2ifml.rules.WebML2IFMLNodeFilters.PORT_DEFINITION_INSIDE_CONTENT_PAGE;
import static com.cyderex.ide.model.transform.webml2ifml.rules.WebML2IFMLNodeFilters.SIDE_COMPONENT_CAPABLE;

import com.cyderex.commons.dom4j.transform.FixedRule;
import com.cyderex.commons.dom4j.transform.Rule;
import com.cyderex.ide.model.transform.IdManager;
import com.cyderex.ide.model.transform.webml2ifml.AbstractWebML2IFMLProjectConverterHandler;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;
import com.cyderex.ide.model.transform.webml2ifml.rules.chain.ChainTransformation;

import java.util.Set;

import javax.annotation.Nonnull;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.NodeFilter;

public final class WebML2IFMLRules {

	/**
	 * Private so that the rules are reached only through the static factories.
	 */
	private WebML2IFMLRules() {
		// nothing to do
	}
	
	/**
	 * Selects elements through the ELEMENT_WITH_CHANGEABLE_ID filter and hands each to a
	 * TestChangeIdTransformation, which works with the given IdManager.
	 */
	public static final Rule changeAllIds(@Nonnull final IdManager idManager) {
		return FixedRule.create(
				ELEMENT_WITH_CHANGEABLE_ID, 
				new TestChangeIdTransformation(idManager));
	}
	
	public static final Rule promoteModulePortDefinitionFromContentPage(@Nonnull final IdManager idManager) {
		return FixedRule.create(
				PORT_DEFINITION_INSIDE_CONTENT_PAGE, 
				new PromoteModulePortDefinitionFromContentPageTransformation(idManager));
	}

	public static final Rule removeSimpleOperationGroup(@Nonnull IdManager idManager) {
	    // <OperationGroup componentType="basic.operation.Group" 
	    //                 componentFamily="basic.operation" 
        // id="Logic-Project-all000-0100000-1">
	    //      <Content componentFamily="basic.operation" 
        //            componentType="basic.operation.SetAttributeUnit" id="Logic-Project-all000-0100000-2">
	    return FixedRule.create(element("OperationGroup"), new RemoveSimpleOperationGroupTransformation(idManager));
	}
	
	/**
	 * Matches Module elements, like addPorts below; two rules may share a filter and differ only
	 * in the transformation they run.
	 */
	public static final Rule duplicateDataFlowsWithImplicitPortCodeRefs(
			@Nonnull final IdManager idManager) {
		return FixedRule.create(
				element("Module"), 
				new DuplicateDataFlowsWithImplicitPortCodeRefsTransformation(idManager));
	}
	
	public static final Rule addPorts(@Nonnull final IdManager idManager) {
		return FixedRule.create(
				element("Module"),
				new AddPortsTransformation(idManager));
	}
	
	public static final Rule transferInputPortDefinitionLPSProperties(@Nonnull final IdManager idManager) {
		return FixedRule.create(
				element("InputPortDefinition"),
				new TransferInputPortDefinitionLPSPropertiesTransformation(idManager));
	}

	public static final Rule addActionEvents(@Nonnull final IdManager idManager) {
		return FixedRule.create(
				element("Action"), 
				new AddActionEventsTransformation(idManager));
	}
	
	/**
	 * Matches ViewComponents elements; the report passed here is the same type that
	 * translateToLayoutEvents and splitAutomaticFlows take.
	 */
	public static Rule addOnSelectEventsForOutgoingNavigationFlows(
			final IdManager idManager,
			final OnSelectEventsTransformationReport report) {
		return FixedRule.create(
				element("ViewComponents"), 
				new AddOnSelectEventsForOutgoingNavigationFlowsTransformation(idManager, report));
	}

	public static Rule fixLinkSequenceElements(final IdManager idManager, LinkSequenceTransformationReport report) {
		return FixedRule.create(element("LinkSequence"), new LinkSequenceElementsTransformation(idManager, report));
	}
	
	public static Rule translateToLayoutEvents(final IdManager idManager, OnSelectEventsTransformationReport report) {
		return FixedRule.create(element("WebModel"), new LayoutEventsTransformation(idManager, report));
	}

	public static Rule splitAutomaticFlows(
			final IdManager idManager, 
			final OnSelectEventsTransformationReport report,
			LinkSequenceTransformationReport linkSequenceTransformationReport) {
		// The only factory that takes both report types; it matches elements named
		// __AutomaticFlow__.
		return FixedRule.create(element("__AutomaticFlow__"), 
				new SplitAutomaticFlowsTransformation(
						idManager,
						report,
						linkSequenceTransformationReport));
	}

	public static Rule onLoadPattern(final IdManager idManager) {
		// Matches the page components chosen by PAGE_COMPONENT_WITH_OUTGOING_DATA_FLOW.
		return FixedRule.create(PAGE_COMPONENT_WITH_OUTGOING_DATA_FLOW, new OnLoadPatternTransformation(idManager));
	}
	
	public static Rule domainModelReservedIds(final IdManager idManager) {
		return FixedRule.create(
				DOMAIN_MODEL_ELEMENT_WITH_RESERVED_IDS, 
				new DomainModelReservedIdsTransformation(idManager));
	}
		
	public static Rule applyLoginAction(IdManager idManager,
			AbstractWebML2IFMLProjectConverterHandler converterHandler) {
		// The element name comes from PreTransformer.getNewComponentQualifiedName, so this filter
		// matches the qualified name PreTransformer derives for LoginUnit; the logout,
		// change-group, parameter-collector and is-not-null rules below build their names the same
		// way.
		return FixedRule.create(
				element(PreTransformer.getNewComponentQualifiedName("LoginUnit")), 
				new ApplyLoginActionTransformation(idManager, converterHandler));
	}
	
	public static Rule applyLogoutAction(IdManager idManager) {
		return FixedRule.create(
				element(PreTransformer.getNewComponentQualifiedName("LogoutUnit")), 
				new ApplyLogoutActionTransformation(idManager));
	}
	
	public static Rule applyChangeRoleAction(IdManager idManager,
			AbstractWebML2IFMLProjectConverterHandler converterHandler) {
		return FixedRule.create(
				element(PreTransformer.getNewComponentQualifiedName("ChangeGroupUnit")), 
				new ApplyChangeRoleActionTransformation(idManager, converterHandler));
	}
	
	public static Rule parameterCollectorUnit(IdManager idManager,
			AbstractWebML2IFMLProjectConverterHandler converterHandler) {
		return FixedRule.create(
				element(PreTransformer.getNewComponentQualifiedName("ParameterCollectorUnit")), 
				new ParameterCollectorTransformation(idManager, converterHandler));
	}
	
	public static Rule isNotNullUnit(IdManager idManager,
			AbstractWebML2IFMLProjectConverterHandler converterHandler) {
		return FixedRule.create(
				element(PreTransformer.getNewComponentQualifiedName("IsNotNullUnit")), 
				new IsNotNullTransformation(idManager, converterHandler));
	}
	
	public static Rule forceAttributeValues(IdManager idManager,
			AbstractWebML2IFMLProjectConverterHandler converterHandler) {
		// element() is called without a name, unlike the named filters above; forceIds and
		// explicitInputForEntranceElements use it too.
		return FixedRule.create(
				element(), 
				new ForceAttributeValuesTransformation(idManager, converterHandler));
	}
	
	public static Rule splitJumpEvent(IdManager idManager,
			AbstractWebML2IFMLProjectConverterHandler converterHandler) {
		return FixedRule.create(
				element("JumpEvent"), 
				new SplitJumpEventTransformation(idManager, converterHandler));
	}
	
	public static Rule extraInitJobSolictFromOperationGroups(IdManager idManager) {
		// Uses an inline filter instead of a shared one, because the match depends both on the
		// element's name and on where it sits in the tree.
		return FixedRule.create(
				new NodeFilter() {
					
					@Override
					public boolean matches(Node node) {
						// Attributes, text and the document node are rejected before the cast to
						// Element.
						if (!(node instanceof Element)) {
							return false;
						}
						Element element = (Element) node;
						String qualifiedName = element.getQualifiedName();
						// Only InitJobUnit and SolicitUnit components, under the names
						// PreTransformer derives for them, go on to the position check.
						if (!PreTransformer.getNewComponentQualifiedName("InitJobUnit").equals(qualifiedName) && !PreTransformer.getNewComponentQualifiedName("SolicitUnit").equals(qualifiedName)) {
							return false;
						}
						element = element.getParent();
						// Checked only when assertions are enabled; with them off any parent is
						// accepted and only the grandparent decides.
						assert "Operations".equals(element.getQualifiedName());
						element = element.getParent();
						// Example: an InitJobUnit inside Operations inside OperationGroup matches,
						// while one whose grandparent is a Module does not.
						return "OperationGroup".equals(element.getQualifiedName());
					}
				}, 
				new ExtraFromOperationGroup(idManager));
	}
	
	public static Rule normalizeNavigationFlowsOutgoingActionEvents(IdManager idManager) {
		return FixedRule.create(
				element(NAVIGATION_FLOW.qualifiedName), 
				new NormalizeNavigationFlowsOutgoingActionEventsTransformation(idManager));
	}

	public static Rule processInputSideComponents(IdManager idManager) {
		// Input side components are handled from the WebModel root, while the output and approach
		// rules below select side-component-capable elements directly.
		return FixedRule.create(
				element("WebModel"), 
				new ProcessInputSideComponentsTransformation(idManager));
	}

	public static Rule processOutputSideComponents(IdManager idManager) {
		return FixedRule.create(
				SIDE_COMPONENT_CAPABLE, 
				new ProcessOutputSideComponentsTransformation(idManager));
	}
	
	public static Rule approachSideComponents(IdManager idManager) {
		// Same filter as processOutputSideComponents; only the transformation differs.
		return FixedRule.create(
				SIDE_COMPONENT_CAPABLE, 
				new ApproachSideComponentsTransformation(idManager));
	}
		
	public static Rule explicitNamesForModuleAndActionLandmark(IdManager idManager) {
		return FixedRule.create(
				MODULE_AND_ACTION, 
				new ExplicitNamesForModuleAndActionLandmarkTransformation(idManager));
	}
	
	public static Rule explicitAutomaticBindings(
			IdManager idManager, 
			AbstractWebML2IFMLProjectConverterHandler converterHandler, 
			Set<String> targetIds) {
		// FLOWS is also the filter of realignFlowTypes; targetIds is handed to the transformation
		// as given.
		return FixedRule.create(
				FLOWS, 
				new ExplicitAutomaticBindingsTransformation(
						idManager, 
						converterHandler,
						targetIds
						)
					);
	}
	
	public static Rule explicitInputForEntranceElements(
			IdManager idManager, 
			AbstractWebML2IFMLProjectConverterHandler converterHandler,
			Set<String> automaticParametersTargetIds) {
		// automaticParametersTargetIds is a Set<String> like the targetIds of
		// explicitAutomaticBindings and is handed to the transformation as given.
		return FixedRule.create(
				element(), 
				new ExplicitInputForEntranceElementsTransformation(
						idManager, 
						converterHandler,
						automaticParametersTargetIds));
	}
		
	public static Rule realignFlowTypes(IdManager idManager) {
		return FixedRule.create(
				FLOWS, 
				new RealignFlowTypesTransformation(idManager));
	}
	
	public static Rule forceIds(IdManager idManager,
			AbstractWebML2IFMLProjectConverterHandler converterHandler) {
		return FixedRule.create(
				element(), 
				new ForceIdsTransformation(idManager, converterHandler));
	}
	
	public static Rule factorizeOperationChains(IdManager idManager,
			AbstractWebML2IFMLProjectConverterHandler converterHandler) {
		// Operation chains are factorized by ChainTransformation from the chain package, starting
		// from the WebModel element.
		return FixedRule.create(
				element("WebModel"),
				new ChainTransformation(idManager, converterHandler));
	}
	
	public static Rule fixGraphLocations(IdManager idManager) {
		// document() selects the document node, so this transformation starts from the whole tree;
		// emptyForTest below uses the same filter.
		return FixedRule.create(
				document(), 
				new FixGraphLocationsTransformation(idManager));
	}
	
	public static Rule removeUselessDataFlows(IdManager idManager) {
		return FixedRule.create(
				element("Action"), 
				new RemoveUselessDataFlowsTransformation(idManager));
	}
	
	public static Rule collapseFlows(IdManager idManager) {
		return FixedRule.create(
				element("WebModel"),
				new CollapseFlowsTransformation(idManager));
	}
	
	public static Rule moveFlowValidateProperty(IdManager idManager) {
		// Like collapseFlows, this starts from the WebModel element.
		return FixedRule.create(
				element("WebModel"),
				new MoveFlowValidatePropertyTransformation(idManager));
	}
	
	public static Rule emptyForTest(IdManager idManager) {
		// Pairs the document filter with an EmptyTransformation.
		return FixedRule.create(
				document(), 
				new EmptyTransformation(idManager));
	}

}
