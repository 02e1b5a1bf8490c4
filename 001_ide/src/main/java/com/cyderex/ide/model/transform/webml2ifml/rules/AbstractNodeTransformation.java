package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.dom4j.transform.NodeTransformation;
import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.ide.model.transform.IdManager;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLTransformerHelper;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;
import com.cyderex.ide.model.transform.webml2ifml.rules.chain.ChainTransformation;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;

/**
 * Base class for WebML-2-IFML node transformations.
 * 
 * <p>
 * Derived classes must implement {@link #doTransform(Node, TransformationContext)} method.
 * </p>
 * 
 */
public abstract class AbstractNodeTransformation implements NodeTransformation {
  private final IdManager idManager;

  public AbstractNodeTransformation(@Nonnull  IdManager idManager) {
    this.idManager = Preconditions.checkNotNull(idManager);
  }
  
  /**
   * Gets the current id manager.
   * @return
   *         the id manager
   */
  protected final IdManager getIdManager() {
    return idManager;
  }

  @Override
  public final void transform(Node element, TransformationContext context) {
    // The id manager context is entered for every call and left in the finally block. Exiting it
    // even on failure keeps later transformations from running inside a stale context.
    idManager.enterTransformationContext(context);
    try {
      if (ChainTransformation.DEBUG && "" == "xxxx") {
        Document document = element.getDocument();
        for (Object object : document.selectNodes("//*")) {
          if (object instanceof Element) {
            try {
              String rndId = WebML2IFMLTransformerHelper.getRndId((Element) object);
              List<?> result = document.selectNodes("//*[string(@temp:rndId) = '" + rndId + "']");
              int count;
              Preconditions.checkState((count = result.size()) == 1, "Invalid count %s", count);
              Object other;
              Preconditions.checkState((other = result.iterator().next()) == object, "Invalid element\n%s\ninstead of\n%s", other, object);
            } catch (Throwable exc) {
              Throwables.propagate(exc);
            }
          }
        }
        for (Element item : Elements.selectElements(document.getRootElement(), ".//*[string(@landmark) = 'true']")) {
          assert !Strings.isNullOrEmpty(item.attributeValue("name"));
        }
      }
      doTransform(element, context);
    } catch (Exception exc) {
      // Only Element nodes get a message naming the element. Its id, name and oldId each appear
      // only when present, followed by this transformation's class name.
      if (element instanceof Element) {
        Element element2 = (Element)element;
        String id = element2.attributeValue("id");
        String name = element2.attributeValue("name");
        String oldId = WebML2IFMLTransformerHelper.getOldId(element2);
        if (ChainTransformation.DEBUG) {
          exc.printStackTrace();
        }
        throw new RuntimeException("The following element cannot be converted to IFML: <" + element2.getQualifiedName() 
                 + ( id != null ? (" id='" + id + "'") : "")
                 + ( name != null ? (" name='" + name + "'") : "") 
                 + ( oldId != null ? (" oldId='" + oldId + "'") : "") 
                 + " ... > by " + this.getClass().getSimpleName(), exc);
      }
      // Non-element nodes rethrow the original exception unchanged, since doTransform declares no
      // checked exceptions.
      Throwables.propagateIfPossible(exc);
    } finally {
      idManager.exitTransformationContext();
    }
  }
  
  /**
   * do the transformation
   * @param element
   * @param context
   */
  protected abstract void doTransform(Node element, TransformationContext context);
  
  protected final Collection<Element> findReferencers(String id, QName attribute, Set<QName> elementQNames) {
    return getIdManager().findReferencers(id, attribute, elementQNames);
  }
  
  /**
   * Gets the element with the given id that belongs to the given document. 
   * @param id
   *          the id of the element that must belong to the given document
   * @param document
   * @return
   *   the element found, or an absent value if the id is empty
   */
  protected final Optional<Element> getElementById(@Nonnull Document document, @Nonnull String id) {
    // The id must not be null, because equals would throw. An empty id returns absent without
    // consulting the id manager.
    if (id.equals("")) {
      return Optional.absent();
    }
    return getIdManager().getElementById(document, id);
  }

  
  /**
   * Returns the hybrid parent module that encloses the current element.
   * 
   * @param currentElement
   * @return
   *    the parent module element, or {@code null}, if none.
   */
  public static Element getAncestorHybridModule(@Nonnull Element currentElement) {
    // Names are matched by qualified name, so a prefixed element name does not count as a hybrid
    // module. An element that is itself a module is returned as is.
    String currentName = currentElement.getQualifiedName();
    if ("HybridModuleDefinition".equals(currentName) || "HybridModule".equals(currentName))  {
      return currentElement;
    } else {
      Element parent = currentElement.getParent();
      if (parent == null) {
        return null;
      } else {
        // The walk goes up one parent at a time and returns null once it passes the root.
        return getAncestorHybridModule(parent);
      }
    }
  }
  
  /**
   * Collects all the outgoing flows from the given element.
   * 
   * @param sourceElement
   * @return
   *    the outgoing flows from the given element.
   */
  public static Collection<Element> collectOutgoingFlows(@Nonnull Element sourceElement) {
    // The result is a hash set, so it keeps no document order and holds each flow element once.
    Collection<Element> set = Sets.newHashSet();
    // Only direct children are inspected, so flows nested under Events are not included.
    for (Element child: Elements.elements(sourceElement)) {
      if (PreTransformer.FLOW_QNAMES.contains(child.getQName())) {
        set.add(child);
      }
    }
    return set;
  }

  /**
   * Collects all the outgoing flows from the given element, going down the {@code Events} element children.
   * 
   * @param sourceElement
   * @return
   *    the outgoing flows from the given element.
   */
  public static Collection<Element> collectOutgoingFlowsLogically(@Nonnull Element sourceElement) {
    Collection<Element> set = Sets.newHashSet();
    for (Element child: Elements.elements(sourceElement)) {
      if (PreTransformer.FLOW_QNAMES.contains(child.getQName())) {
        set.add(child);
      } else if ("Events".equals(child.getQualifiedName())) {
        for (Element event: Elements.elements(child)) {
          set.addAll(collectOutgoingFlowsLogically(event));
        }
      }
    }
    return set;
  }

  /**
   * Collects all the incoming flows that points to the given element.
   * 
   * @param targetElement
   * @return
   *    the incoming flows to the given element.
   */
  public static Collection<Element> collectIncomingFlows(@Nonnull Element targetElement, IdManager idManager) {
    // Incoming flows are the flow elements whose "to" attribute references the target's id.
    return idManager.findReferencers(targetElement.attributeValue("id"), QName.get("to"), PreTransformer.FLOW_QNAMES);
  }

  /**
   * Gets whether there is at least an incoming flow that points to the given element.
   * 
   * @param targetElement
   * @return
   *    whether the given element has incoming flows.
   */
  public static boolean hasIncomingFlows(@Nonnull Element targetElement, IdManager idManager) {
    return idManager.hasReferencers(targetElement.attributeValue("id"), QName.get("to"), PreTransformer.FLOW_QNAMES);
  }
  
  /**
   * Adds the given flow connecting the given source and target, by using the target element id.
   * 
   * @param source
   * @param target
   * @return
   *    the added flow
   */
  public static Element connect(@Nonnull PreTransformer.FlowType type, @Nonnull Element source,  @Nonnull Element target) {
    // A target without an id passes null, which the checkNotNull in the overload rejects.
    return connect(type, source, target.attributeValue("id"));
  }

  /**
   * @deprecated 
   * Adds the given flow connecting the given source and target id.
   * @param source
   * @param targetId
   * @return
   *    the added flow
   */
  @Deprecated
  public static Element connect(@Nonnull PreTransformer.FlowType type, @Nonnull Element source,  @Nonnull String targetId) {
    // The new flow is appended as the last child of the source and marked as new. Its id attribute
    // is set to the type's idGeneratorCode.
    return WebML2IFMLTransformerHelper.markAsNewElement(source.addElement(type.qualifiedName))
      .addAttribute("to", Preconditions.checkNotNull(targetId))
      .addAttribute("id", type.idGeneratorCode);
      
  }
}
