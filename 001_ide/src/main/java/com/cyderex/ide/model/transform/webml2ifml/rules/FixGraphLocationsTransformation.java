/*
 * Rescales the diagram coordinates in a converted model document and spreads out flows that would
 * be drawn on top of each other. doTransform walks the children of WebModel. For SiteView and
 * ServiceView elements, fixView rescales every descendant. For ModuleView trees, the definition
 * elements are found and fixDefinition rescales their content and then shifts it. During both
 * walks, each element's outgoing flows that have no bendpoints are grouped by their "to" value,
 * and every group of two or more goes into the shared flowGroups. Only after the whole walk does
 * separateOverlapping give each flow in a group a sideways bendpoint.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.model.transform.IdManager;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.GraphNodeLocation;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * This transformation:<br/>
 * <ul>
 * <li>multiplies coordinate by 1.3</li>
 * <li>sets 'grX' to 0, and 'grY' to 0 when it is empty, if it's found a
 * <ul>
 * <li>InputPortDefinition</li>
 * <li>OutputPortDefinition</li>
 * <li>SuccessPortDefinition</li>
 * <li>ErrorPortDefinition</li>
 * </ul>
 * </li>
 * <li>if there are two or more flows without bendpoints, having the same
 * source and the same target:
 * <ul>
 * <li>gets the mid point</li>
 * <li>computes perpendicular direction</li>
 * <li>build the bendpoints starting from this an alternating left and right
 * calculated with this formuma: 15 * (i / 2) * n_or_r, that n_or_r is -1 or 1
 * depending on the parity of "i".</li>
 * </ul>
 * </li>
 * </ul>
 */
final class FixGraphLocationsTransformation extends AbstractNodeTransformation {

  /**
   * Both coordinates are multiplied by this and then truncated to int, so 100 becomes 130 and 7
   * becomes 9 (9.1 truncated).
   */
  private static final float RATIO = 1.3f;

  /**
   * fixModuleView hands elements with these tags to fixDefinition and keeps descending through
   * every other element under a ModuleView.
   */
  private static final Set<String> DEFINITION_TAGS = ImmutableSet.of(
      "ActionDefinition",
      "ContentModuleDefinition",
      "HybridModuleDefinition");

  /**
   * For these tags, fixLocation pins x to 0 and returns null, so fixDefinition neither counts them
   * toward the minimum nor shifts them.
   */
  private static final Set<String> PORT_DEFINITION_TAGS = ImmutableSet.of(
      "InputPortDefinition",
      "OutputPortDefinition",
      "SuccessPortDefinition",
      "ErrorPortDefinition");

  public FixGraphLocationsTransformation(IdManager idManager) {
    super(idManager);
  }

  @Override
  public void doTransform(Node target, TransformationContext context) {
    Document doc = (Document) target;
    Element rootElement = doc.getRootElement();

    Collection<Collection<Element>> flowGroups = Sets.newHashSet();
    // Shared by both walks so that each element registers its outgoing flows at most once.
    Collection<Element> visitedSources = Sets.newHashSet();

    for (Element view : Elements.elements(rootElement.element("WebModel"))) {
      String qualifiedName = view.getQualifiedName();

      if ("SiteView".equals(qualifiedName) || "ServiceView".equals(qualifiedName)) {
        fixView(view, flowGroups, visitedSources);
      }

      else if ("ModuleView".equals(qualifiedName)) {
        fixModuleView(view, flowGroups, visitedSources);
      }
    }

    // This runs after every view has been walked, so the endpoint locations that
    // separateOverlapping reads are already rescaled and shifted.
    for (Collection<Element> flows : flowGroups) {
      try {
        separateOverlapping(flows, context, doc);
      } catch(Exception e) {
        Logs.logWarning(e, WRCorePlugin.getDefault().getBundle());
      }
    }
  }

  /**
   * Every flow in a group shares the same source parent and the same "to" value, so the first flow
   * is enough to resolve both endpoints and their midpoint.
   */
  private void separateOverlapping(Collection<Element> flows, TransformationContext context, Document doc) {
    Element target, source;
    GraphNodeLocation srcLoc, tgxLoc, middleLoc;
    try {
      Element aFlow = flows.iterator().next();
      target = getElementById(doc, aFlow.attributeValue("to")).get();
      source = WebML2IFMLTransformerHelper.toLogically(aFlow.getParent());
      srcLoc = GraphNodeLocation.read(source);
      tgxLoc = GraphNodeLocation.read(target);
      middleLoc = GraphNodeLocation.get((srcLoc.x + tgxLoc.x) / 2, (srcLoc.y + tgxLoc.y) / 2);
    } catch (Exception e) {
      return;
    }
    int dx = tgxLoc.x - srcLoc.x;
    int dy = tgxLoc.y - srcLoc.y;
    double d = Math.sqrt((dx * dx) + (dy * dy));
    // When the endpoints coincide there is no direction to take a perpendicular from, and the
    // division below would be by zero.
    if (d == 0) {
      return;
    }
    // Starting at 2 makes the offsets 15, -15, 30, -30 and so on, so no flow stays on the straight
    // line. For i=2, k=15; for i=3, k=-15; for i=4, k=30.
    int i = 2;
    for (Element flow : flows) {
      int k = 15 * (i / 2);
      if (i % 2 != 0) {
        k *= -1;
      }
      ++i;
      // (dy, -dx)/d is the unit vector perpendicular to source→target, scaled by k. For source
      // (0,0) and target (100,0): dx=100, dy=0 and d=100, so k=15 gives the offset (0,-15) and the
      // point (50,-15).
      double x = (k * dy) / d;
      double y = -(k * dx) / d;
      GraphNodeLocation pt = GraphNodeLocation.get((int) (middleLoc.x + x), (int) (middleLoc.y + y));
      // Four comma-separated numbers: the point relative to the source, then relative to the
      // target. The example above yields "50,-15,-50,-15".
      String v = new StringBuilder().append(pt.x - srcLoc.x).append(",").append(
          pt.y - srcLoc.y).append(",").append(pt.x - tgxLoc.x).append(",").append(
          pt.y - tgxLoc.y).toString();
      flow.addAttribute(GraphNodeLocation.GR_BENDPOINTS, v);
    }
  }

  /**
   * After rescaling, the collected locations are shifted so the smallest x becomes 350 and the
   * smallest y becomes 0. For example, (400,200) and (500,260) become (350,0) and (450,60).
   */
  private static void fixDefinition(Element definition, Collection<Collection<Element>> flowGroups, Collection<Element> visitedSources) {
    // Starts at MAX_VALUE so the first valid location sets it. With no collected location the map
    // is empty and nothing is shifted.
    final Point minPt = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
    final Map<Element, GraphNodeLocation> locationsToChange = Maps.newHashMap();

    for (Element element : Elements.elements(definition)) {
      fixDefinitionContent(element, locationsToChange, minPt, flowGroups, visitedSources);
    }

    for (Map.Entry<Element, GraphNodeLocation> entry : locationsToChange.entrySet()) {
      GraphNodeLocation location = entry.getValue();
      int newX = location.x - minPt.x + 350;
      int newY = location.y - minPt.y;
      GraphNodeLocation.write(entry.getKey(), newX, newY);
    }
  }

  /**
   * ViewComponents, Operations and Events are transparent here, so their children count as direct
   * content. Any other element is rescaled and its location collected for the shift. Its
   * descendants are rescaled and checked for flows, but they are not shifted.
   */
  private static void fixDefinitionContent(Element element,
                                           final Map<Element, GraphNodeLocation> locationsToChange,
                                           final Point minPt, Collection<Collection<Element>> flowGroups, Collection<Element> visitedSources) {
    String qualifiedName = element.getQualifiedName();
    if ("ViewComponents".equals(qualifiedName) ||
        "Operations".equals(qualifiedName) ||
        "Events".equals(qualifiedName)) {
      for (Element e : Elements.elements(element)) {
        fixDefinitionContent(e, locationsToChange, minPt, flowGroups, visitedSources);
      }
      return;
    }
    GraphNodeLocation location = fixLocation(element);
    // Port definitions and elements whose location can't be read give null, so they leave minPt
    // unchanged and are not shifted.
    if (location != null) { // use valid locations only
      minPt.x = Math.min(minPt.x, location.x);
      minPt.y = Math.min(minPt.y, location.y);
      locationsToChange.put(element, location);
    }
    registerFlowToSeparate(element, flowGroups, visitedSources);
    for (Element e : Elements.selectElements(element, ".//*")) {
      fixLocation(e);
      registerFlowToSeparate(e, flowGroups, visitedSources);
    }
  }

  /**
   * Recurses until it meets a definition tag; the content of a definition is handled only by
   * fixDefinition.
   */
  private static void fixModuleView(Element input, Collection<Collection<Element>> flowGroups, Collection<Element> visitedSources) {
    for (Element element : Elements.elements(input)) {
      String qualifiedName = element.getQualifiedName();
      if (DEFINITION_TAGS.contains(qualifiedName)) {
        fixDefinition(element, flowGroups, visitedSources);
      } else {
        fixModuleView(element, flowGroups, visitedSources);
      }
    }
  }

  /**
   * Views get a plain rescale of every descendant, with no shift.
   */
  private static void fixView(Element view, Collection<Collection<Element>> flowGroups, Collection<Element> visitedSources) {
    for (Element element : Elements.selectElements(view, ".//*")) {
      fixLocation(element);
      registerFlowToSeparate(element, flowGroups, visitedSources);
    }
  }

  /**
   * Flows that already have bendpoints are dropped from the working list. The rest are grouped by
   * "to", and only groups of two or more are kept. For example, three unbent flows to A and one to
   * B give one group of three.
   */
  private static void registerFlowToSeparate(Element element, Collection<Collection<Element>> flowGroups, Collection<Element> visitedSources) {
    if (visitedSources.contains(element)) {
      return;
    }
    // Marking happens before the flows are collected, so any later visit returns at once.
    visitedSources.add(element);
    Collection<Element> outgoingFlows = collectOutgoingFlows(element);
    Multimap<String, Element> groups = HashMultimap.create();
    for (Iterator<Element> i = outgoingFlows.iterator(); i.hasNext();) {
      Element flow = i.next();
      if (!Strings.isNullOrEmpty(flow.attributeValue(GraphNodeLocation.GR_BENDPOINTS))) {
        i.remove();
      } else {
        groups.put(flow.attributeValue("to"), flow);
      }
    }
    // With fewer than two unbent flows left, no two of them can overlap.
    if (outgoingFlows.size() <= 1) {
      return;
    }
    for (Collection<Element> flows : groups.asMap().values()) {
      if (flows.size() <= 1) {
        continue;
      }
      flowGroups.add(flows);
    }
  }

  /**
   * If reading the location throws ExecutionException, the exception is swallowed and location
   * stays null.
   */
  private static GraphNodeLocation fixLocation(Element element) {
    GraphNodeLocation location = null;
    try {
      location = GraphNodeLocation.read(element);
      location = GraphNodeLocation.write(element, (int) (location.x * RATIO), (int) (location.y * RATIO));
    } catch (ExecutionException e) {
    }
    // Port definitions get x forced to 0 and y set to 0 only when it is absent or empty. The null
    // return excludes them from the definition shift.
    if (PORT_DEFINITION_TAGS.contains(element.getQualifiedName())) { // PortDefinitions are locked on the left
      element.addAttribute(GraphNodeLocation.GR_X, "0");
      if (Strings.isNullOrEmpty(element.attributeValue(GraphNodeLocation.GR_Y, ""))) {
        element.addAttribute(GraphNodeLocation.GR_Y, "0");
      }
      return null;
    }
    return location;
  }

  /**
   * A mutable pair that fixDefinition updates in place as the running minimum; equality is by both
   * coordinates.
   */
  private static final class Point {
    public int x;
    public int y;

    public Point(int x, int y) {
      this.x = x;
      this.y = y;
    }

    @Override
    public boolean equals(Object object) {
      if (object == this) {
        return true;
      }
      if (!(object instanceof Point)) {
        return false;
      }
      Point p = (Point) object;
      if (p.x == this.x && p.y == this.y) {
        return true;
      }
      return false;
    }

    @Override
    public int hashCode() {
      return x ^ y;
    }

    @Override
    public String toString() {
      return new StringBuilder().append("Point {").append(x).append(", ").append(y).append("}").toString();
    }
  }
}
