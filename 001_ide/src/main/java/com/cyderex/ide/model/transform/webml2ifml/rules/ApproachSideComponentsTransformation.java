/*
 * Moves a renamed GetUnit component, or a SetContextEvent, into the component it is linked to when
 * the two belong to different owners. A get unit follows its single outgoing flow to the target
 * and moves into the Operations container of the target's owner. A context event follows its
 * single incoming flow back to the source and moves into the Events container of the source's
 * owner, but only when that owner has Operations. The moved element takes the linked element's
 * position, and the linked element is pushed down by GAP.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.ide.model.transform.IdManager;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.GraphNodeLocation;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;

import java.util.Collection;

import org.dom4j.Element;
import org.dom4j.Node;

final class ApproachSideComponentsTransformation extends AbstractNodeTransformation {

    /**
     * The vertical offset applied to the linked element. A target at (200, 100) leaves the moved
     * element at (200, 100) and the target at (200, 250).
     */
    private static final int GAP = 150;

    public ApproachSideComponentsTransformation(IdManager idManager) {
        super(idManager);
    }

    @Override
    public void doTransform(Node target, TransformationContext context) {
        final Element element = (Element) target;
        final String qualifiedName = element.getQualifiedName();
        Element parent = getParent(element);
        assert parent != null;
        // Any element that is not the renamed GetUnit is expected to be a SetContextEvent.
        boolean isGet = PreTransformer.getNewComponentQualifiedName("GetUnit").equals(qualifiedName);
        if (isGet) {
            Collection<Element> flows = collectOutgoingFlows(element);
            if (flows.isEmpty()) {
                return;
            }
            // Exactly one outgoing flow is assumed; with assertions disabled, only the first flow
            // is followed.
            assert flows.size() == 1;
            Element flow = flows.iterator().next();
            // Guava's Optional.get throws IllegalStateException if no element has the flow's "to"
            // id.
            Element targetElement = getElementById(element.getDocument(), flow.attributeValue("to")).get();
            Element other = getParent(targetElement);
            assert other != null;
            // Elements that already share an owner with their linked element stay where they are.
            if (other == parent) {
                return;
            }
            Element dest = other.element("Operations");
            // A target owner without an Operations container cannot take the get unit, so nothing
            // moves.
            if (dest == null) {
                return;
            }
            dest.add(element.detach());
            GraphNodeLocation location = GraphNodeLocation.readUnchecked(targetElement);
            GraphNodeLocation.write(element, location.x, location.y);
            GraphNodeLocation.write(targetElement, location.x, location.y + GAP);
        } else {
            assert "SetContextEvent".equals(qualifiedName);
            Collection<Element> flows = collectIncomingFlows(element, getIdManager());
            if (flows.isEmpty()) {
                return;
            }
            assert flows.size() == 1;
            Element flow = flows.iterator().next();
            // A flow is nested inside its source element, so the flow's parent is the source.
            Element sourceElement = flow.getParent();
            Element other = getParent(sourceElement);
            assert other != null;
            if (other == parent) {
                return;
            }
            // Owners without Operations are skipped, even though the event goes into the Events
            // node, which is created if it is missing.
            if (other.element("Operations") == null) {
                return;
            }
            Element dest = WebML2IFMLTransformerHelper.getOrCreateEventsNode(other);
            dest.add(element.detach());
            GraphNodeLocation location = GraphNodeLocation.readUnchecked(sourceElement);
            GraphNodeLocation.write(element, location.x, location.y);
            GraphNodeLocation.write(sourceElement, location.x, location.y + GAP);
        }
    }

    /**
     * Returns the owning component. It skips an Operations or Events container, so both kinds of
     * child report the same owner.
     */
    private static Element getParent(Element element) {
        Element p = element.getParent();
        final String pQualifiedName = p.getQualifiedName();
        if ("Operations".equals(pQualifiedName) || "Events".equals(pQualifiedName)) {
            return p.getParent();
        }
        return p;
    }

}
