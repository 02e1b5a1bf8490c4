/*
 * Renames a navigation flow whose parent is an action event to the flow element name that the
 * event type maps to. Flows under any other parent are left untouched.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.ide.model.transform.IdManager;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;

final class NormalizeNavigationFlowsOutgoingActionEventsTransformation extends AbstractNodeTransformation {

  public NormalizeNavigationFlowsOutgoingActionEventsTransformation(IdManager idManager) {
    super(idManager);
  }

  @Override
  public void doTransform(Node target, TransformationContext context) {
    final Element navigationFlow = (Element) target;
    final String parentQualifiedName = navigationFlow.getParent().getQualifiedName();
    final ActionDefinitionHandler.ActionEventType actionEventType = ActionDefinitionHandler.ActionEventType.getByQualifiedName(parentQualifiedName);
    if (actionEventType == null) {
      // ignore it
      return;
    }
    // The QName is rebuilt with the root element's document factory, so the renamed element shares
    // the factory of the rest of the document.
    final DocumentFactory documentFactory = target.getDocument().getRootElement().getQName().getDocumentFactory();
    WebML2IFMLTransformerHelper.changeQName(navigationFlow, actionEventType.flowType.qualifiedName, documentFactory);
  }
}
