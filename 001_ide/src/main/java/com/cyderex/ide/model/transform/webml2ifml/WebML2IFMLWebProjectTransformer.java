/*
 * Builds a dom4j-based migration that turns a WebML project model into IFML form. The constructor
 * registers two listeners on the underlying transformer, attaches attribute handlers for ids,
 * references, expressions and layout references, and queues an ordered series of rule steps. One
 * IdManager is shared by the id handlers and every rule, while two transformation reports and a
 * targetIds set are each handed to more than one step so that results carry between them. An error
 * handler records undeclared id references instead of throwing. When the transform finishes,
 * handleTransformDone logs those references and the values that each special-case handler could
 * not resolve.
 */
package com.cyderex.ide.model.transform.webml2ifml;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.collect.Collections3;
import com.cyderex.commons.dom4j.NodeFilters;
import com.cyderex.commons.dom4j.transform.DefaultErrorHandler;
import com.cyderex.commons.dom4j.transform.FixedStep;
import com.cyderex.commons.dom4j.transform.InvalidInputException;
import com.cyderex.commons.dom4j.transform.NodeHandler;
import com.cyderex.commons.dom4j.transform.Rule;
import com.cyderex.commons.dom4j.transform.Scope;
import com.cyderex.commons.dom4j.transform.Token;
import com.cyderex.ide.model.transform.AbstractWebProjectTransformer;
import com.cyderex.ide.model.transform.ConditionalExpressionAttributeHandler;
import com.cyderex.ide.model.transform.DerivationQueryAttributeHandler;
import com.cyderex.ide.model.transform.ElementRetrieverProvider;
import com.cyderex.ide.model.transform.IModelInfoProvider;
import com.cyderex.ide.model.transform.IdAttributeHandler;
import com.cyderex.ide.model.transform.IdManager;
import com.cyderex.ide.model.transform.LoggingNodeHandler;
import com.cyderex.ide.model.transform.RefAttributeFilter;
import com.cyderex.ide.model.transform.RefAttributeHandler;
import com.cyderex.ide.model.transform.webml2ifml.rules.LinkSequenceTransformationReport;
import com.cyderex.ide.model.transform.webml2ifml.rules.OnSelectEventsTransformationReport;
import com.cyderex.ide.model.transform.webml2ifml.rules.WebML2IFMLRules;
import com.cyderex.model.Constants;

import java.util.List;
import java.util.Set;

import org.dom4j.Node;
import org.dom4j.QName;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * All configuration happens in the constructor; the only later behaviour is the report written
 * when the inherited transformer signals that it is done.
 */
public final class WebML2IFMLWebProjectTransformer extends
      AbstractWebProjectTransformer {

   /**
    * Holds what addHandler returned for each special-case attribute. printoutResult unwraps a
    * LoggingNodeHandler and then casts each entry to AbstractHeuristicsDirtyRefNodeHandler, so
    * anything added here must be, or wrap, that type, or reporting fails with a
    * ClassCastException.
    */
   private final List<NodeHandler> nodeHandlers = Lists.newArrayList();

   // These are caught while ensuring the references are still valid
   private final Set<String> undeclaredTokenValues = Sets.newHashSet();

   /**
    * Receives every log message from printoutResult and is also handed to the special-case
    * handlers and to several rules.
    */
   private final AbstractWebML2IFMLProjectConverterHandler converterHandler;

   /**
    * idSuffix is passed only to the IdManager. The reports and targetIds are created as locals
    * before the steps that share them, and addStep is called once per step in the order the
    * migration is meant to follow.
    */
   public WebML2IFMLWebProjectTransformer(final String idSuffix,
                                          final AbstractWebML2IFMLProjectConverterHandler converterHandler) {
      this.converterHandler = converterHandler;
      // Will generate ids and manage them
      final IdManager idManager = new IdManager(idSuffix);
      // The same idManager instance is also passed to both IdAttributeHandlers and to every rule
      // below, so they all work against one id registry.
      getTransformer().addListener(idManager);

      // Will map ids to elements
      final ElementRetrieverProvider elementRetrieverProvider = new ElementRetrieverProvider();
      // elementRetrieverProvider is only registered as a listener and is not referenced again in
      // this constructor.
      getTransformer().addListener(elementRetrieverProvider);

      // Id attributes are handled at document and universe scope,
      // registering them in the id manager
      addHandler(new WebML2IFMLIdAttributeFilter(false, getInputRegistry()),
            new IdAttributeHandler(Scope.DOCUMENT, Optional.of(idManager)));
      // The two filters differ only in their boolean flag, and each is paired with a handler at a
      // different Scope: one set of id attributes is registered per document, the other across the
      // universe.
      addHandler(new WebML2IFMLIdAttributeFilter(true, getInputRegistry()),
            new IdAttributeHandler(Scope.UNIVERSE, Optional.of(idManager)));

      // One provider instance feeds both the reference filter and the reference handler, so
      // matching and handling use the same model info.
      final IModelInfoProvider infoProvider = new WebML2IFMLModelInfoProvider();

      // References accept anything, but put in the newly generated
      // ones if old ref cannot be mapped anywhere

      addHandler(new RefAttributeFilter(infoProvider),
            new RefAttributeHandler(infoProvider));

      // attributeLimited ties the "expression" attribute to one element name, so each of the six
      // conditional-expression element kinds gets its own registration and its own handler
      // instance.
      addHandler(
            NodeFilters.attributeLimited("expression", "ConditionalExpression"),
            new ConditionalExpressionAttributeHandler());
      addHandler(
            NodeFilters.attributeLimited("expression",
                  "RootConditionalExpression"),
            new ConditionalExpressionAttributeHandler());
      addHandler(
            NodeFilters.attributeLimited("expression",
                  "PreConditionalExpression"),
            new ConditionalExpressionAttributeHandler());
      addHandler(
            NodeFilters.attributeLimited("expression",
                  "SourceConditionalExpression"),
            new ConditionalExpressionAttributeHandler());
      addHandler(
            NodeFilters.attributeLimited("expression",
                  "TargetConditionalExpression"),
            new ConditionalExpressionAttributeHandler());
      addHandler(
            NodeFilters.attributeLimited("expression",
                  "DisconnectTargetConditionalExpression"),
            new ConditionalExpressionAttributeHandler());

      // Unlike the expression registrations above, derivationQuery is matched by attribute name
      // alone, on any element.
      addHandler(NodeFilters.attribute("derivationQuery"),
            new DerivationQueryAttributeHandler());

      // Special cases

      this.nodeHandlers.add(addHandler(NodeFilters.attributeLimited("source",
            "ParameterBinding"), new ParameterBindingAttributesHandler(
            this.converterHandler, "ParameterBinding@source")));

      // Keeping the handler returned by addHandler in nodeHandlers is what lets printoutResult
      // report its missing values. The last constructor argument is an element@attribute label for
      // the pair being handled.
      this.nodeHandlers.add(addHandler(NodeFilters.attributeLimited("target",
            "ParameterBinding"), new ParameterBindingAttributesHandler(
            this.converterHandler, "ParameterBinding@target")));

      // Variable@parameter reuses the same handler class as the two ParameterBinding attributes.
      this.nodeHandlers.add(addHandler(NodeFilters.attributeLimited("parameter",
            "Variable"), new ParameterBindingAttributesHandler(
            this.converterHandler, "Variable@parameter")));

      // For layout references the element name is qualified with Constants.LAYOUT_NS while the
      // attribute QName has no namespace, so an unqualified element named Attribute does not
      // match.
      this.nodeHandlers.add(addHandler(
            NodeFilters.attributeLimited(QName.get("attribute"),
                  QName.get("Attribute", Constants.LAYOUT_NS)),
            new LayoutReferenceAttributesHandler(this.converterHandler,
                  "layout:Attribute@attribute")));

      this.nodeHandlers.add(addHandler(
            NodeFilters.attributeLimited(QName.get("field"),
                  QName.get("Field", Constants.LAYOUT_NS)),
            new LayoutReferenceAttributesHandler(this.converterHandler,
                  "layout:Field@field")));

      this.nodeHandlers.add(addHandler(
            NodeFilters.attributeLimited(QName.get("link"),
                  QName.get("Link", Constants.LAYOUT_NS)),
            new LayoutReferenceAttributesHandler(this.converterHandler,
                  "layout:Link@link")));

      this.nodeHandlers.add(addHandler(
            NodeFilters.attributeLimited(QName.get("event"),
                  QName.get("Event", Constants.LAYOUT_NS)),
            new LayoutReferenceAttributesHandler(this.converterHandler,
                  "layout:Event@event")));

      // Eight registrations cover four ordering attributes (attribute, field, link, event) on two
      // layout element kinds (Component and Unit), each with its own handler and label.
      this.nodeHandlers.add(addHandler(
            NodeFilters.attributeLimited(QName.get("manualAttributeOrder"),
                  QName.get("Component", Constants.LAYOUT_NS)),
            new ManualAttributeOrderSimpleAttributeHandler(
                  this.converterHandler, "layout:Component@manualAttributeOrder")));

      this.nodeHandlers.add(addHandler(
            NodeFilters.attributeLimited(QName.get("manualFieldOrder"),
                  QName.get("Component", Constants.LAYOUT_NS)),
            new ManualAttributeOrderSimpleAttributeHandler(
                  this.converterHandler, "layout:Component@manualFieldOrder")));

      this.nodeHandlers.add(addHandler(
            NodeFilters.attributeLimited(QName.get("manualLinkOrder"),
                  QName.get("Component", Constants.LAYOUT_NS)),
            new ManualAttributeOrderSimpleAttributeHandler(
                  this.converterHandler, "layout:Component@manualLinkOrder")));

      this.nodeHandlers.add(addHandler(
            NodeFilters.attributeLimited(QName.get("manualEventOrder"),
                  QName.get("Component", Constants.LAYOUT_NS)),
            new ManualAttributeOrderSimpleAttributeHandler(
                  this.converterHandler, "layout:Component@manualEventOrder")));

      this.nodeHandlers.add(addHandler(
            NodeFilters.attributeLimited(QName.get("manualAttributeOrder"),
                  QName.get("Unit", Constants.LAYOUT_NS)),
            new ManualAttributeOrderSimpleAttributeHandler(
                  this.converterHandler, "layout:Unit@manualAttributeOrder")));

      this.nodeHandlers.add(addHandler(
            NodeFilters.attributeLimited(QName.get("manualFieldOrder"),
                  QName.get("Unit", Constants.LAYOUT_NS)),
            new ManualAttributeOrderSimpleAttributeHandler(
                  this.converterHandler, "layout:Unit@manualFieldOrder")));

      this.nodeHandlers.add(addHandler(
            NodeFilters.attributeLimited(QName.get("manualLinkOrder"),
                  QName.get("Unit", Constants.LAYOUT_NS)),
            new ManualAttributeOrderSimpleAttributeHandler(
                  this.converterHandler, "layout:Unit@manualLinkOrder")));

      this.nodeHandlers.add(addHandler(
            NodeFilters.attributeLimited(QName.get("manualEventOrder"),
                  QName.get("Unit", Constants.LAYOUT_NS)),
            new ManualAttributeOrderSimpleAttributeHandler(
                  this.converterHandler, "layout:Unit@manualEventOrder")));

      // Transformations

      final OnSelectEventsTransformationReport onSelectEventsTransformationReport = new OnSelectEventsTransformationReport();

      // Each report is passed to the first step and again to a later one ("Fix propagation flows"
      // or "Create layout events"), carrying information from the first step into those later
      // steps.
      final LinkSequenceTransformationReport linkSequenceTransformationReport = new LinkSequenceTransformationReport();

      // An array of rules groups several rules under one step label; the steps that follow pass a
      // single rule.
      addStep(FixedStep.create(
            "Create On Select events",
            new Rule[] {
                  WebML2IFMLRules.splitAutomaticFlows(idManager,
                        onSelectEventsTransformationReport,
                        linkSequenceTransformationReport),
                  WebML2IFMLRules
                        .addOnSelectEventsForOutgoingNavigationFlows(idManager,
                              onSelectEventsTransformationReport) }));

      // Receives the same link-sequence report given to splitAutomaticFlows in the previous step.
      addStep(FixedStep.create("Fix propagation flows", WebML2IFMLRules
            .fixLinkSequenceElements(idManager, linkSequenceTransformationReport)));

      addStep(FixedStep.create("Create layout events",
            WebML2IFMLRules.translateToLayoutEvents(idManager,
                  onSelectEventsTransformationReport)));

      // Five rules run under one label, and two of them also receive converterHandler.
      addStep(FixedStep.create(
            "Remove invalid elements and create required ones",
            new Rule[] { WebML2IFMLRules.domainModelReservedIds(idManager),
            WebML2IFMLRules
                  .promoteModulePortDefinitionFromContentPage(idManager),
                  WebML2IFMLRules.removeSimpleOperationGroup(idManager),
                  WebML2IFMLRules.parameterCollectorUnit(idManager,
                        converterHandler),
                  WebML2IFMLRules.isNotNullUnit(idManager, converterHandler) }));

      // The remaining steps each pass idManager, and some also receive converterHandler.
      addStep(FixedStep.create(
            "Duplicate data flows with implicit port code refs",
            WebML2IFMLRules
                  .duplicateDataFlowsWithImplicitPortCodeRefs(idManager)));

      addStep(FixedStep.create("Create action events",
            WebML2IFMLRules.addActionEvents(idManager)));

      addStep(FixedStep.create("Create ports",
            WebML2IFMLRules.addPorts(idManager)));

      addStep(FixedStep
            .create(
                  "Transfer landmark/protected/secure properties from InputPortDefinition",
                  WebML2IFMLRules
                        .transferInputPortDefinitionLPSProperties(idManager)));

      addStep(FixedStep.create("Create OnLoad events",
            WebML2IFMLRules.onLoadPattern(idManager)));

      addStep(FixedStep.create("Force external project attribute values",
            WebML2IFMLRules.forceAttributeValues(idManager, converterHandler)));

      addStep(FixedStep.create(
            "Split jump events and extra InitJob and Solict components from Operation Groups",
            new Rule[] {
                  WebML2IFMLRules.splitJumpEvent(idManager, converterHandler),
                  WebML2IFMLRules.extraInitJobSolictFromOperationGroups(idManager) }));

      // Starts empty and is given to two consecutive steps, so whatever the "Explicit automatic
      // bindings" rule puts into it is visible to "Explicit inputs for entrance elements".
      final Set<String> targetIds = Sets.newHashSet();

      addStep(FixedStep.create(
            "Explicit automatic bindings",
            WebML2IFMLRules.explicitAutomaticBindings(idManager,
                  converterHandler, targetIds)));

      addStep(FixedStep.create("Explicit inputs for entrance elements",
            WebML2IFMLRules.explicitInputForEntranceElements(idManager,
                  converterHandler, targetIds)));

      // Login and change role receive converterHandler; logout needs only idManager.
      addStep(FixedStep.create("Convert login, logout and change role pattern",
            new Rule[] {
                  WebML2IFMLRules
                        .applyLoginAction(idManager, converterHandler),
                  WebML2IFMLRules.applyLogoutAction(idManager),
                  WebML2IFMLRules.applyChangeRoleAction(idManager,
                        converterHandler) }));

      addStep(FixedStep.create(
            "Normalize navigation flows outgoing from action events",
            WebML2IFMLRules
                  .normalizeNavigationFlowsOutgoingActionEvents(idManager)));

      addStep(FixedStep.create("Process input side components",
            WebML2IFMLRules.processInputSideComponents(idManager)));

      addStep(FixedStep.create("Process output side components",
            WebML2IFMLRules.processOutputSideComponents(idManager)));

      addStep(FixedStep.create("Approach side components",
            WebML2IFMLRules.approachSideComponents(idManager)));

      addStep(FixedStep.create("Explicit names for Module and Action landmark",
            WebML2IFMLRules.explicitNamesForModuleAndActionLandmark(idManager)));

      addStep(FixedStep.create("Factorize operation chains",
            WebML2IFMLRules.factorizeOperationChains(idManager,
                  converterHandler)));

      // Flow-type realignment and id forcing run together under one label, before flows are
      // collapsed.
      addStep(FixedStep.create(
            "Align flows and protected ids",
            new Rule[] { WebML2IFMLRules.realignFlowTypes(idManager),
                  WebML2IFMLRules.forceIds(idManager, converterHandler) }));

      addStep(FixedStep.create("Collapse flows",
            WebML2IFMLRules.collapseFlows(idManager)));

      addStep(FixedStep.create("Move validate property from flows to events",
            WebML2IFMLRules.moveFlowValidateProperty(idManager)));

      // Graphical locations are fixed in the last step, after all the steps that add, split or
      // collapse elements.
      addStep(FixedStep.create("Fix graphical locations",
            WebML2IFMLRules.fixGraphLocations(idManager)));

      // Replaces the transformer's error handling with a DefaultErrorHandler subclass that
      // overrides two callbacks.
      getTransformer().setErrorHandler(new DefaultErrorHandler() {

         // Records only the token's value and returns without throwing, so the transformation
         // continues past an invalid id reference. Because the target is a HashSet, a reference
         // that occurs many times is logged once.
         public void handleUndeclaredToken(final Token token,
                                           final Node referant)
               throws InvalidInputException {
            final String value = token.getValue();
            WebML2IFMLWebProjectTransformer.this.undeclaredTokenValues
                  .add(value);
         }

         // Cancellation must reach the caller to abort the migration, so it is rethrown unchanged;
         // every other listener error goes to the default handling.
         @Override
         public void handlerListenerError(final Exception exception) {
            // re-throwing cancellation exception to abort the migration
            if (exception instanceof OperationCanceledException) {
               throw (OperationCanceledException) exception;
            } else super.handlerListenerError(exception);

         }

      });

   }

   /**
    * Called by the base class when the transform is done; its only work is logging the summary.
    */
   @Override
   protected void handleTransformDone() {
      printoutResult();
   }

   private void printoutResult() {
      // Nothing is logged when no undeclared token was seen. Values are sorted before joining to
      // keep the output stable: tokens {"b", "a"} give "The following id refs are invalid:\na\nb".
      if (this.undeclaredTokenValues != null
            && !this.undeclaredTokenValues.isEmpty()) {
         this.converterHandler
               .doLogMessage(new StringBuilder(
                     "The following id refs are invalid:\n").append(
                     Joiner.on("\n").join(
                           Collections3.getSorted(this.undeclaredTokenValues)))
                     .toString());
      }

      // Covers only the special-case handlers collected in nodeHandlers, not the id, reference or
      // expression handlers.
      for (NodeHandler nodeHandler : this.nodeHandlers) {
         if (nodeHandler instanceof LoggingNodeHandler) {
            // A handler may come back wrapped for logging, so it is unwrapped before the cast
            // below.
            nodeHandler = ((LoggingNodeHandler) nodeHandler).getDelegate();
         }
         final AbstractHeuristicsDirtyRefNodeHandler heuristicsDirtyRefNodeHandler = (AbstractHeuristicsDirtyRefNodeHandler) nodeHandler;

         // missingValues is read directly from the handler's field once the transform has
         // finished.
         final Set<String> missingValues = heuristicsDirtyRefNodeHandler.missingValues;

         // Handlers with nothing missing are skipped. Otherwise the heading is fAttributeName
         // followed by ": \n", then each sorted value on its own line indented by two spaces: if
         // fAttributeName is "Variable@parameter" and the missing values are {"y", "x"}, the
         // message is "Variable@parameter: \n  x\n  y".
         if (!missingValues.isEmpty()) {
            this.converterHandler
                  .doLogMessage(new StringBuilder(String.valueOf(heuristicsDirtyRefNodeHandler.fAttributeName))
                        .append(":" + " \n")
                        .append("  ")
                        .append(Joiner.on("\n  ").join(
                              Collections3.getSorted(missingValues)))
                        .toString());
         }

      }

   }

}
