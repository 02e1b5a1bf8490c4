package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.operations.SubUnitPostUpdateStrategy;
import com.cyderex.ide.core.operations.SubUnitUpdateStrategy;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IVRules;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/** SubUnit model element implementation. */
public class SubUnit extends WebMLElement implements ISubUnit {

  /** Public type of this element. */
  private static final Class<ISubUnit> PUBLIC_TYPE = ISubUnit.class;

  /** Update strategy. */
  private static final IMFUpdateStrategy<?> UPDATE_STRATEGY
      = new SubUnitUpdateStrategy();

  /** Post update strategy. */
  private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY
      = new SubUnitPostUpdateStrategy();

  /**
   * Constructor.
   *
   * @param elem   DOM element.
   * @param modelId model identifier.
   */
  public SubUnit(Element elem, String modelId) {
    super(elem, modelId);
  }

  /**
   * {@inheritDoc}
   *
   * @see IMFElement#getUpdateStrategy()
   */
  public final IMFUpdateStrategy<?> getUpdateStrategy() {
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

  
  /**
   * {@inheritDoc}
   *
   * @see IWebMLElement#getPublicType()
   */
  @Override
  public final Class<ISubUnit> getPublicType() {
    return PUBLIC_TYPE;
  
  }
  
  @Override
  public final IVRules getVRules() {
    // The cast assumes the VRules child is mapped to an IVRules element.
    return (IVRules) selectSingleElement("VRules", null);
  }
  /** Returns the children of the VRules element, keeping only the validation rules. */
  @Override
  public final List<IVRule> getVRuleList() {
    // The wildcard returns every child of VRules, not only rules. The loop below filters the list
    // in place, so the list must be mutable.
    List<IVRule> elems = selectElements("VRules/*", null);
    // Removing through the iterator avoids a ConcurrentModificationException while filtering.
    for (Iterator<?> i = elems.iterator(); i.hasNext();) {
      if (!(i.next() instanceof IVRule)) {
        i.remove();
      }
    }
    return elems;
  }
  
  
  /** Returns the child elements, keeping only the sub-units. */
  @Override
  public final  List<ISubUnit> getSubUnitList() {
    // Selects every direct child, including non-sub-unit children such as VRules. The loop below
    // drops anything that is not a sub-unit.
    List<ISubUnit> elems = selectElements("*", null);
    for (Iterator<?> i = elems.iterator(); i.hasNext();) {
      if (!(i.next() instanceof ISubUnit)) {
        i.remove();
      }
    }
    return elems;
  }
 
  /**
   * {@inheritDoc}
   *
   * @see ISubUnit#getClosestPluginComponent()
   */
  @Override
  public final IPluginComponent<?> getClosestPluginComponent() {
    // The search for the enclosing plugin component is delegated to UnitHelper, starting from this
    // element.
    return UnitHelper.getClosestPluginComponent(this);
  }

}
