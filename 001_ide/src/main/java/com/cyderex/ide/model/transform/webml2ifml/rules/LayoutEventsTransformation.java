/*
 * Converts link references into event references for the WebModel. doTransform first walks each
 * page that the report lists through transformElement. That step renames ordering and ajax link
 * attributes to their event counterparts and turns layout:Link elements into layout Event
 * elements. Then translateRemaingElements walks the whole WebModel, converting any layout:Link it
 * meets and removing linkOrder from ports, modules, actions and operations. Both steps depend on
 * computeNewValue, which replaces each space-separated link id the report knows with its event's
 * id.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.ide.model.transform.IdManager;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;
import com.cyderex.model.Constants;

import java.util.Iterator;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;

final class LayoutEventsTransformation extends AbstractNodeTransformation {

  /**
   * Supplies the pages to walk and the mapping from link ids to event elements.
   */
  private final OnSelectEventsTransformationReport report;

  public LayoutEventsTransformation(IdManager idManager,
      OnSelectEventsTransformationReport report) {
    super(idManager);
    this.report = report;
  }

  @Override
  public void doTransform(Node target, TransformationContext context) {
    Element webModel = (Element) target;
    Document document = webModel.getDocument();
    DocumentFactory documentFactory = document.getRootElement().getQName()
        .getDocumentFactory();
    // Pages go first; the later whole-model pass also reaches elements outside the listed pages.
    for (Element page : report.getPages()) {
      transformElement(page, document, getIdManager(), report, documentFactory);
    }
    translateRemaingElements(
        webModel, document, getIdManager(), report, documentFactory);
  }

  private void translateRemaingElements(
      Element element,
      Document document,
      IdManager idManager,
      OnSelectEventsTransformationReport report,
      DocumentFactory documentFactory) {
    String qualifiedName = element.getQualifiedName();
    if ("layout:Link".equals(qualifiedName)) {
      translateLayoutLink(element, document, getIdManager(), report,
        documentFactory);
    }
    if ("InputPortDefinition".equals(qualifiedName) || 
        "OutputPortDefinition".equals(qualifiedName) ||
        "SuccessPortDefinition".equals(qualifiedName) ||
        "ErrorPortDefinition".equals(qualifiedName) ||
        "Module".equals(qualifiedName) ||
        "Action".equals(qualifiedName) ||
        "Operations".equals(element.getParent().getQualifiedName())) {
      // In dom4j a null value removes the attribute, so these elements lose linkOrder.
      element.addAttribute("linkOrder", null);
    }
    for (Element child : Elements.elements(element)) {
      translateRemaingElements(
        child, document, idManager, report, documentFactory);
    }
  }

  /**
   * Component children of ViewComponents, as well as pages and master containers, get linkOrder
   * renamed to eventOrder. Components also get the drag, drop and tooltip attributes renamed, and
   * every descendant with an id gets the ajaxEvent and ajaxAutocomplete attributes renamed; the
   * walk stops at the component. Operations lose linkOrder, and a layout:Link is converted instead
   * of being descended into.
   */
  private static void transformElement(
      Element element,
      Document document,
      IdManager idManager,
      OnSelectEventsTransformationReport report,
      DocumentFactory documentFactory) {
    String qualifiedName = element.getQualifiedName();
    String parentQualifiedName = element.getParent().getQualifiedName();
    if ("ViewComponents".equals(parentQualifiedName) ||
        "Page".equals(qualifiedName) ||
        "MasterContainer".equals(qualifiedName)) {
      translateAttriubte("linkOrder",
        "eventOrder",
        element,
        document,
        idManager,
        report);
    }
    if ("ViewComponents".equals(parentQualifiedName)) {
      translateAttriubte(
        "ajaxDragLink",
        "ajaxDragEvent",
        element,
        document,
        idManager,
        report);
      translateAttriubte(
        "ajaxDropLink",
        "ajaxDropEvent",
        element,
        document,
        idManager,
        report);
      translateAttriubte("ajaxTooltipLink",
        "ajaxTooltipEvent",
        element,
        document,
        idManager,
        report);
      // Selects descendants that carry a non-empty id.
      for (Element subUnit : Elements.selectElements(element, ".//*[string(@id) != '']")) {
        translateAttriubte("ajaxEventLink",
          "ajaxEventEvent",
          subUnit,
          document,
          idManager,
          report);
        translateAttriubte(
          "ajaxAutocompleteLink",
          "ajaxAutocompleteEvent",
          subUnit,
          document,
          idManager,
          report);
      }
      // Nothing below a component is walked further here, so a layout:Link inside it waits for the
      // whole-model pass.
      return;
    } else if ("Operations".equals(parentQualifiedName)) {
      // operation
      element.addAttribute("linkOrder", null);
      return;
    } else if ("layout:Component".equals(qualifiedName)) {
      translateAttriubte(
          "manualLinkOrder",
          "manualEventOrder",
          element,
          document,
          idManager,
          report);
    }
    if ("layout:Link".equals(qualifiedName)) {
      translateLayoutLink(
          element, document, idManager, report, documentFactory);
    } else {
      for (Element child : Elements.elements(element)) {
        transformElement(
          child, document, idManager, report, documentFactory);
      }
    }
  }

  /**
   * The event type is the qualified name of the report's event when the link is known, and
   * "OnSelectEvent" otherwise. The element is renamed to Event in the layout namespace, "event"
   * receives the translated ids, and "link" is removed.
   */
  private static void translateLayoutLink(
      Element layoutLink,
      Document document,
      IdManager idManager,
      OnSelectEventsTransformationReport report,
      DocumentFactory documentFactory) {
    String linkId = layoutLink.attributeValue("link");
    String eventType;
    if (report.isLinkId(linkId)) {
      Element event = report.getEventFromFlowId(linkId);
      eventType = event.getQualifiedName();
    } else {
      eventType = "OnSelectEvent";
    }
    String event = computeNewValue(linkId, document, idManager, report);
    Element layoutEvent = WebML2IFMLTransformerHelper.changeQName(layoutLink, "Event", Constants.LAYOUT_NS, documentFactory);
    layoutEvent.addAttribute("event", event);
    layoutEvent.addAttribute("link", null);
    layoutEvent.addAttribute("eventType", eventType);
  }

  /**
   * Does nothing when the old attribute is absent. Otherwise it adds the new attribute with
   * translated ids and detaches the old one. For example, linkOrder="l1 l2", where l1 maps to the
   * event with id e7, becomes eventOrder="e7 l2".
   */
  private static void translateAttriubte(
      String oldAttrName,
      String newAttrName,
      Element element,
      Document document,
      IdManager idManager,
      OnSelectEventsTransformationReport report) {
    Attribute oldAttribute = element.attribute(oldAttrName);
    if (oldAttribute == null) {
      return;
    }
    String newValue = computeNewValue(
      oldAttribute.getValue(), document, idManager, report);
    element.addAttribute(newAttrName, newValue);
    oldAttribute.detach();
  }

  /**
   * Splits on single spaces, drops the empty tokens that repeated spaces produce, and rejoins with
   * one space, so "a  b" becomes "a b" and an empty value gives "".
   */
  private static String computeNewValue(
      String oldValue,
      Document document,
      IdManager idManager,
      OnSelectEventsTransformationReport report) {
    StringBuilder sb = new StringBuilder();
    for (Iterator<String> i = Splitter.on(' ')
        .omitEmptyStrings()
        .split(oldValue)
        .iterator(); i.hasNext();) {
      String oldToken = i.next();
      String newToken;
      if (report.isLinkId(oldToken)) {
        Element event = report.getEventFromFlowId(oldToken);
        newToken = event.attributeValue("id");
      } else {
        newToken = oldToken;
      }
      // Every token must end up non-empty; an event without an id raises IllegalStateException.
      Preconditions.checkState(!Strings.isNullOrEmpty(newToken));
      sb.append(newToken);
      if (i.hasNext()) {
        sb.append(' ');
      }
    }
    return sb.toString();
  }
}
