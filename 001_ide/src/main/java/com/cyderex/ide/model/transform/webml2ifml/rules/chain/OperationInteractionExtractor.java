/*
 * Adds IFML jump and landing events around a WebML operation element when the operation's jumping
 * behavior asks for it. extract asks BehaviorProvider for a JumpingBehavior, and returns without
 * touching the model unless that behavior reports jumping. Otherwise it places a JumpEvent above
 * the operation and adds a success flow from the operation to it, and, when landing back is
 * requested, a LandingEvent to its right with a navigation flow back into the operation. All new
 * elements are registered through the helper's markAsNewElement, and flow targets are recorded in
 * the context's shared incomingFlows.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules.chain;

import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.GraphNodeLocation;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;

import org.dom4j.Element;

/**
 * @See {@link BehaviorProvider} and {@link JumpingBehavior} for customization.
 */
final class OperationInteractionExtractor {

  /**
   * Only the static extract entry point is used, so instances are never created.
   */
  private OperationInteractionExtractor() {
    super();
  }

  /**
   * 
   * @param operation
   *          current transfomation operation
   * @param chainTransformationContext
   *          full chain transfomation context
   */
  public static void extract(Element operation, ChainTransformationContext chainTransformationContext) {

    JumpingBehavior jumpingBehavior = BehaviorProvider.getOperationJumpingBehavior(operation);
    if (!jumpingBehavior.isJumping()) {
      // Nothing to do
      return;
    }

    // The operation must sit inside an Operations node, which makes its grandparent the site view
    // that receives the new events.
    assert ("Operations".equals(operation.getParent().getQualifiedName()));

    Element siteView = operation.getParent().getParent(); // Used to hook the new stuff

    // Read once; both events are positioned relative to this origin.
    GraphNodeLocation operationLocation = GraphNodeLocation.readUnchecked(operation);

    // Jump and landing events share this events container under the site view, which the helper
    // creates when it is absent.
    Element cContainer = WebML2IFMLTransformerHelper.getOrCreateEventsNode(siteView);

    // Create jump event (right on the top of the operation).
    Element jumpEvent = WebML2IFMLTransformerHelper.markAsNewElement(cContainer.addElement("JumpEvent"));
    jumpEvent.addAttribute("id", "prefix:jmpe");
    // NOTE: above, the origin of the unit is used as the TOP-LEFT of the jump event.
    GraphNodeLocation.write(jumpEvent, //
        operationLocation.x,//
        operationLocation.y - 70);

    // The success flow is owned by the operation; connectTarget records the jump event as its
    // target in the context shared by the whole chain transformation.
    Element successFlow = WebML2IFMLTransformerHelper.markAsNewElement(operation.addElement(PreTransformer.FlowType.SUCCESS_FLOW.qualifiedName)//
        .addAttribute("id", PreTransformer.FlowType.SUCCESS_FLOW.idGeneratorCode));
    chainTransformationContext.incomingFlows.connectTarget(successFlow, jumpEvent);

    // Called only after the event and its flow exist, so the behavior can decorate both.
    jumpingBehavior.bindToJumpEvent(operation, jumpEvent, successFlow);

    if (!jumpingBehavior.isLandingBack()) {
      //  Nothing more to do
      return;
    }

    Element landingEvent = WebML2IFMLTransformerHelper.markAsNewElement(cContainer.addElement("LandingEvent"));
    landingEvent.addAttribute("id", "prefix:lnde");
    // Example: an operation at (300, 400) gets its jump event at (300, 330) and this landing event
    // at (420, 330), side by side above it.
    GraphNodeLocation.write(landingEvent, //
        operationLocation.x + 120,//
        operationLocation.y - 70);
    // The id must already be set on the landing event, because its current value is copied here
    // into the jump event's backTarget.
    jumpEvent.addAttribute("backTarget", landingEvent.attributeValue("id"));

    Element landingFlow = WebML2IFMLTransformerHelper.markAsNewElement(landingEvent.addElement(PreTransformer.FlowType.NAVIGATION_FLOW.qualifiedName)//
        .addAttribute("id", PreTransformer.FlowType.NAVIGATION_FLOW.idGeneratorCode));
    // The navigation flow belongs to the landing event and targets the operation, so control
    // re-enters the operation after landing.
    chainTransformationContext.incomingFlows.connectTarget(landingFlow, operation);
    jumpingBehavior.bindToLandingEvent(operation, landingEvent, landingFlow);

  }

  /**
   * Provide operation locally jumping capabilities
   */
  private final static class BehaviorProvider {

    /**
     * Returns a new JumpingBehavior on each call, so flags set for one operation never carry over
     * to another.
     */
    static JumpingBehavior getOperationJumpingBehavior(Element operation) {

      //-------------------------------- HERE THE BUSINESS CAN BE CUSTOMIZED --------------------------------//

      if ("".equals("")) {
        return new JumpingBehavior();
      }

      JumpingBehavior jumpingBehavior = new JumpingBehavior();
      // Only the NoOP is currently configured
      if ("NoOpOperationUnit".equals(operation.getQualifiedName())) {
        jumpingBehavior.setJumping(true);
        jumpingBehavior.setLandingBack(true);
      }
      return jumpingBehavior;

    }
  }

  /**
   * Both flags start false; the setters are private, so only code inside the enclosing class can
   * turn jumping or landing back on.
   */
  private static final class JumpingBehavior {

      private boolean fJumping;
      private boolean fLandingBack;

      private void setJumping(boolean jumping) {
        fJumping = jumping;
      }

      public boolean isJumping() {
        return fJumping;
      }

      private void setLandingBack(boolean landingBack) {
        fLandingBack = landingBack;
      }

      public boolean isLandingBack() {
        return fLandingBack;
      }

      /**
       * Extension hook run after the jump event and success flow are wired; it requires jumping to
       * be enabled.
       */
      public void bindToJumpEvent(Element operation, Element jumpEvent, Element successFlow) {
        assert (isJumping());
        // NOP
      }

      /**
       * Extension hook run only on the landing-back path, after the landing event and its
       * navigation flow are wired.
       */
      public void bindToLandingEvent(Element operation, Element landingEvent, Element landingFlow) {
        assert (isLandingBack());
        // NOP
      }

  }

}
