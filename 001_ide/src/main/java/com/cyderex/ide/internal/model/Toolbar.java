/*
 * Models a toolbar in a mobile view: a container of boundary events that can tell whether it is
 * top level and find the flows coming into it. Its events are the children of its Events element,
 * filtered to IBoundaryEvent, and that same filtered list is what it reports as its boundary
 * elements. Incoming navigation flows come from an XPath key on the toolbar's id, while incoming
 * parameter flows come from Flows. The class is not final but every overriding method is, so
 * subclasses cannot replace these lookups.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.operations.ToolbarPostUpdateStrategy;
import com.cyderex.ide.core.operations.ToolbarUpdateStrategy;
import com.cyderex.ide.model.IAppView;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IBoundaryEvent;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IScreenSet;
import com.cyderex.ide.model.IToolbar;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/** Toolbar model element implementation. */
public class Toolbar extends MobileViewContainer implements IToolbar {

  /** QName of this element. */
  public static final QName QNAME = getQName("Toolbar");

  /** Public type of this element. */
  private static final Class<IToolbar> PUBLIC_TYPE = IToolbar.class;

  /** Update strategy. */
  private static final IMFUpdateStrategy<?> UPDATE_STRATEGY
      = new ToolbarUpdateStrategy();

  /** Post update strategy. */
  private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY
      = new ToolbarPostUpdateStrategy();

  /**
   * Constructor.
   *
   * @param elem   DOM element.
   * @param modelId model identifier.
   */
  public Toolbar(Element elem, String modelId) {
    // The superclass MobileViewContainer keeps the DOM element and model identifier.
    super(elem, modelId);
  }

  /**
   * {@inheritDoc}
   *
   * @see IMFElement#getUpdateStrategy()
   */
  public final IMFUpdateStrategy<?> getUpdateStrategy() {
    // A single static strategy instance is shared by all toolbars.
    return UPDATE_STRATEGY;
  }

  /**
   * {@inheritDoc}
   *
   * @see IMFElement#getPostUpdateStrategy()
   */
  public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
    return POST_UPDATE_STRATEGY;
  }
  /*
   * (non-Javadoc)
   *
   * @see IWebMLElement#getPublicType()
   */
  @Override
  public final Class<IToolbar> getPublicType() {
    return PUBLIC_TYPE;
  }

  /** A toolbar is top level when it lies directly in an app view or a screen set. */
  @Override
	public final boolean isTopLevel() {
	  // Only the direct parent is examined; a toolbar nested one level deeper under an app view is
	  // not top level.
	  final IMFElement parentElement = getParentElement();
    // A null parent gives false, because instanceof is false for null.
    return parentElement instanceof IAppView || parentElement instanceof IScreenSet;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see IBoundaryElementsContainer#getEvents()
	 */
	@Override
	public final IEvents getEvents() {
    // The Events child holds the toolbar's boundary events, and the cast fails if the selected
    // element is not an IEvents.
    return (IEvents) selectSingleElement("Events", null);
	}


  /**
   * {@inheritDoc}
   *
   * @see IToolbar#getEventList()
   */
  @Override
  public final List<IBoundaryEvent> getEventList() {
    // Selects every child of Events, whatever its type, before filtering.
    List<IBoundaryEvent> elems = selectElements("Events/*", null);
    for (Iterator<?> i = elems.iterator(); i.hasNext();) {
      // Children that are not boundary events are dropped through the iterator, which allows
      // removal while walking the list.
      if (!(i.next() instanceof IBoundaryEvent)) {
        i.remove();
      }
    }
    // The list now holds only IBoundaryEvent entries, so the unchecked element type holds.
    return elems;
  }

  /*
   * (non-Javadoc)
   *
   * @see IToolbar#getBoundaryElementList()
   */
  @Override
  public final List<? extends IBoundaryElement> getBoundaryElementList() {
    // A toolbar's boundary elements are exactly its events, so the filtered event list is reused.
    return getEventList();
  }
  /*
   * (non-Javadoc)
   *
   * @see IMobileViewElement#getIncomingNavigationFlowList()
   */
  @Override
  public final List<INavigationFlow> getIncomingNavigationFlowList() {
    // The variable set is built for this toolbar, so $id resolves to its own id attribute.
    MFElement.XPathVariableSet vars = new MFElement.XPathVariableSet(this);
    vars.addVariable("id", "@id");
    // The incomingNavigationFlows key maps the toolbar's id to the navigation flows that target
    // it.
    return selectElements("key('incomingNavigationFlows', $id)",vars.evaluate(this));
  }

  /**
   * {@inheritDoc}
   *
   * @see IToolbar#getIncomingParameterFlowList()
   */
  @Override
  public final Collection<? extends IParameterFlow> getIncomingParameterFlowList() {
    // Parameter flows come from Flows, with this toolbar as the target, not from a key lookup.
    return Flows.getIncomingFlowsPhysically(this);
  }

}
