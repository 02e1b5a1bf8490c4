/*
 * Records, for one input element of an action definition, which port parameters were created for
 * each master parameter binding. Registration methods call checkState(false) while getters call
 * checkState(true), so filling and reading run as separate calls on the same instance. Input
 * parameters, non-data output parameters and data output parameters are kept in separate maps
 * keyed by the binding element or by an element-and-binding pair. Duplicate registrations fail
 * through Preconditions.checkState, so they are rejected even when assertions are disabled.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules.chain;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.cyderex.ide.model.transform.webml2ifml.rules.ActionDefinitionHandler;
import com.cyderex.ide.model.transform.webml2ifml.rules.ActionDefinitionHandler.ParameterHandler;
import com.cyderex.ide.model.transform.webml2ifml.rules.ActionDefinitionHandler.PortDefinitionHandler;
import com.cyderex.ide.model.transform.webml2ifml.rules.EntranceInfo;

import java.util.Map;

import org.dom4j.Element;

/**
 * Internal collection of information about a single input element definition.
 */
final class SingleInputDefinitionInfo extends AbstractOriginalDefinitionInfo implements IOriginalInputDefinitionInfo, ISingleInputDefinitionInfo {
  
  /**
   * The input element this info describes; never null.
   */
  private final Element fInputElement;
  
  /**
   * Null until registerEntranceInfo sets it, which may happen only once.
   */
  private EntranceInfo fEntranceInfo;

  /**
   * One input port parameter per master parameter binding; a second registration for the same
   * binding throws IllegalStateException.
   */
  private final Map<Element, ParameterHandler> fInputPortParameterByMasterParameterBinding = Maps.newHashMap();
  /**
   * Links each non-data master parameter binding to the single output element it was registered
   * with, so readers can check the element they pass.
   */
  private final Map<Element, Element> fOutputElementByMasterParameterBinding = Maps.newHashMap();
  /**
   * Per master parameter binding, the output parameter registered for each port definition.
   */
  private final Map<Element, Map<PortDefinitionHandler, ParameterHandler>> fOutputParameterHandler = Maps.newHashMap();
  /**
   * Keyed by the data output element together with the binding, so one binding may serve several
   * data output elements independently.
   */
  private final Map<DataOutputElement_N_ParameterBinding, Map<PortDefinitionHandler, ParameterHandler>> fDataOutputPortParametersByDataOutputElementAndParameterBinding = Maps.newHashMap();

  SingleInputDefinitionInfo(ActionDefinitionHandler definition, Element inputElement) {
    super(definition);
    fInputElement = inputElement;
    assert (inputElement != null);
  }

  @Override
  public final Element getInputElement() {
    checkState(true);
    return fInputElement;
  }

  /**
   * Returns this so calls can be chained; the entrance info must be non-null and not set before.
   */
  public ISingleInputDefinitionInfo registerEntranceInfo(EntranceInfo entranceInfo) {
    checkState(false);
    assert (entranceInfo != null);
    assert (fEntranceInfo == null);
    fEntranceInfo = entranceInfo;
    return this;
  }

  @Override
  public final EntranceInfo getEntranceInfo() {
    checkState(true);
    return fEntranceInfo;
  }

  @Override
  void registerInputPortParameter(Element inputElement, Element masterParameterBinding, ParameterHandler inputPortDefParam) {
    checkState(false);
    assert (inputElement == fInputElement);
    assert (checkPortDefParam(inputPortDefParam));
    assert (masterParameterBinding != null);
    assert (inputPortDefParam != null);
    Preconditions.checkState(!fInputPortParameterByMasterParameterBinding.containsKey(masterParameterBinding));
    fInputPortParameterByMasterParameterBinding.put(masterParameterBinding, inputPortDefParam);
  }

  @Override
  void registerOutputPortParameter(Element outputElement, Element masterParameterBinding, ParameterHandler actionPortDefParam, boolean isData) {
    checkState(false);
    assert (outputElement != null);
    assert (checkPortDefParam(actionPortDefParam));
    assert (masterParameterBinding != null);
    final PortDefinitionHandler actionPortDef = actionPortDefParam.portDefinitionHandler;
    assert (actionPortDef != null);
    // Within one element-and-binding key, each port definition may map to one parameter only, and
    // a parameter may not appear under two port definitions.
    if (isData) {
      DataOutputElement_N_ParameterBinding key = //
          DataOutputElement_N_ParameterBinding.of(outputElement, masterParameterBinding);
      Map<PortDefinitionHandler, ParameterHandler> parameterByPortDef = fDataOutputPortParametersByDataOutputElementAndParameterBinding.get(key);
      if (parameterByPortDef == null) {
        fDataOutputPortParametersByDataOutputElementAndParameterBinding.put(key, parameterByPortDef = Maps.newHashMap());
      } else {
        Preconditions.checkState(!parameterByPortDef.containsKey(actionPortDef) && !parameterByPortDef.containsValue(actionPortDefParam));
      }
      parameterByPortDef.put(actionPortDef, actionPortDefParam);
    } else {
      // A non-data binding may be registered only once, which ties it to exactly one output
      // element and one port definition entry.
      Preconditions.checkState(!fOutputElementByMasterParameterBinding.containsKey(masterParameterBinding));
      fOutputElementByMasterParameterBinding.put(masterParameterBinding, outputElement);
      Map<PortDefinitionHandler, ParameterHandler> map = fOutputParameterHandler.get(masterParameterBinding);
      if (map == null) {
        fOutputParameterHandler.put(masterParameterBinding, map = Maps.newHashMap());
      } else {
        Preconditions.checkState(!map.containsKey(actionPortDef));
      }
      map.put(actionPortDef, actionPortDefParam);
    }
  }

  @Override
  public final ParameterHandler getInputPortParameter(Element parameterBinding) {
    checkState(true);
    return fInputPortParameterByMasterParameterBinding.get(parameterBinding);
  }

  @Override
  public final ParameterHandler getOutputPortParameter(Element outputElement, PortDefinitionHandler actionPortDef, Element parameterBinding) {
    checkState(true);
    // An unregistered binding makes the lookup below return null, and the chained get then throws
    // NullPointerException.
    Element masterOutputElement = fOutputElementByMasterParameterBinding.get(parameterBinding);
    assert (parameterBinding != null);
    assert (outputElement == masterOutputElement);
    return fOutputParameterHandler.get(parameterBinding).get(actionPortDef);
  }

  @Override
  public ParameterHandler getDataOutputPortParameter(Element dataOutputElement, PortDefinitionHandler actionPortDef,
      Element parameterBinding) {
    checkState(true);
    DataOutputElement_N_ParameterBinding key = //
        DataOutputElement_N_ParameterBinding.of(dataOutputElement, parameterBinding);
    // Requires a prior registerOutputPortParameter call with isData set for this element and
    // binding; otherwise the outer lookup returns null and the chained get throws
    // NullPointerException.
    final ParameterHandler result = fDataOutputPortParametersByDataOutputElementAndParameterBinding.get(key).get(actionPortDef);
    assert (result != null);
    return result;
  }
  
  /**
   * Composite map key for the data-output map; equality and hash code both combine the data output
   * element and the binding, so two keys built from the same pair find the same entry.
   */
  private static final class DataOutputElement_N_ParameterBinding {

    private final Element dataOutputElement;
    private final Element parameterBinding;

    private DataOutputElement_N_ParameterBinding(Element dataOutputElement, Element parameterBinding) {
      this.dataOutputElement = dataOutputElement;
      this.parameterBinding = parameterBinding;
      assert (dataOutputElement != null);
      assert (parameterBinding != null);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj instanceof DataOutputElement_N_ParameterBinding) {
        DataOutputElement_N_ParameterBinding other = (DataOutputElement_N_ParameterBinding) obj;
        if (Objects.equal(this.dataOutputElement, other.dataOutputElement)//
            && Objects.equal(this.parameterBinding, other.parameterBinding)) {
          return true;
        }
        return false;
      }
      return false;
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(dataOutputElement, parameterBinding);
    }

    /**
     * Static factory; both elements must be non-null, as the constructor asserts.
     */
    private static DataOutputElement_N_ParameterBinding of(Element dataOutputElement, Element parameterBinding) {
      return new DataOutputElement_N_ParameterBinding(dataOutputElement, parameterBinding);
    }
  }

}
