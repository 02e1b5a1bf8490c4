/*
 * Builds and caches the input and output parameter sets of model units and flows, keyed by element
 * id, and derives parameter bindings from them. getExpandedParameterBindings asks getCouplings for
 * a flow's (output, input) pairs. getCouplings gets both sides from getOutputInput and pairs
 * parameters whose types match. getParameterSet and getOutputInput fill the same two caches
 * through registerParameters. All caches live in the instance, so results are shared only among
 * calls on the same helper.
 */
package com.cyderex.ide.ui.jobs.modeldoc;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.LinkHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.dialogs.CouplingDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.runtime.AssertionFailedException;

final class CouplingParameterHelper {
	
	/**
	 * Directory handed to LinkHelper when reading unit and flow parameter descriptions.
	 */
	private final String projectDir;
	
	public CouplingParameterHelper(String projectDir) {
		super();
		this.projectDir = projectDir;
	} 

	/**
	 * Returns the cached set for the element's id from the input or output cache. On a miss,
	 * plugin components with a WEB_OLD top plugin type get their declared parameters and any other
	 * element gets an empty set. The result is then registered, so later calls with the same id
	 * and flag return the same ParameterSet object.
	 */
	public ParameterSet getParameterSet(IMFElement elem, boolean inputFlag) {
		Map<String, ParameterSet> cache = getCache(inputFlag);
		String id = elem.valueOf("@id");
		ParameterSet parameterSet = cache.get(id);
		Set<Param> set = parameterSet != null ? parameterSet.getParams()
				: null;
		if (set == null) {
			if (elem instanceof IPluginComponent
					&& UnitHelper.getTopPluginType(elem,
							ComponentsProjectType.WEB_OLD) != null) {
				set = computeUnitParameters((IPluginComponent<?>) elem,
						inputFlag);
			} else {
				set = new HashSet<>();
			}
			parameterSet = registerParameters(id, set, cache);
		}

		return parameterSet;

	}

	/**
	 * Collects each InputParameter or OutputParameter element not marked hideCoupling='true' as a
	 * Param owned by the unit id. Any Throwable is logged with the id and the method returns
	 * whatever was collected so far, usually an empty set, so callers never receive null.
	 */
	@SuppressWarnings("unchecked")
	private Set<Param> computeUnitParameters(
			IPluginComponent<?> unit, boolean inputFlag) {
		Set<Param> set = new HashSet<Param>();
		if (UnitHelper.getTopPluginType(unit,
				ComponentsProjectType.WEB_OLD) != null) {
			String id = unit.valueOf("@id");
			try {
				  List<?> parameters=null;
				  if (inputFlag) {
					  parameters = LinkHelper.getUnitInputParameters(unit, projectDir).selectNodes("InputParameters/InputParameter[string(@hideCoupling) != 'true']");
				  }
				  else {
					  parameters = LinkHelper.getUnitOutputParameters(unit, projectDir).selectNodes("OutputParameters/OutputParameter[string(@hideCoupling) != 'true']");
				  }
				// Nodes that are not dom4j elements are skipped; the early return and the
				// fall-through both return the same set.
				if (parameters != null && !parameters.isEmpty()) {
					for (Object node : parameters) {
						if (node instanceof Element) {
							set.add(new Param((Element) node, id));
						}
					}
					return set;
				}				
			} catch (Throwable e) {
				Logs.logError(
						e,
						e.getMessage() + " id='" + id + "'",
						WRUIPlugin.getDefault().getBundle());
			}
		}
		return set;
	}

	/**
	 * Wraps the set in a new ParameterSet and stores it under the id, replacing any earlier entry
	 * for that id.
	 */
	private static ParameterSet registerParameters(String componentId,
			Set<Param> set, Map<String, ParameterSet> cache) {
		ParameterSet oldParamSet = cache.get(componentId);
		// report an unexpected re-registration or missing set without failing
		if (oldParamSet != null || set == null) {
			new AssertionFailedException("").printStackTrace();
		}
		ParameterSet parameterSet = new ParameterSet(set);
		cache.put(componentId, parameterSet);
		return parameterSet;
	}

	/**
	 * Picks the input cache when inputFlag is true and the output cache otherwise; getOutputInput
	 * reads and writes these same two maps directly.
	 */
	private Map<String, ParameterSet> getCache(boolean inputFlag) {
		if (inputFlag) {
			return unitIds2InputParameters;
		} else {
			return unitIds2OutputParameters;
		}
	}

	private final Map<String, ParameterSet> unitIds2InputParameters = Maps.newHashMap();
	private final Map<String, ParameterSet> unitIds2OutputParameters = Maps.newHashMap();
	/**
	 * Maps a flow id to the unmodifiable set of (output, input) Param pairs computed for it.
	 */
	private final Map<String, Set<Pair<Param, Param>>> couplingMap = Maps.newHashMap();

	private Pair<Set<Param>, Set<Param>> getOutputInput(IParameterFlow flow) {
		String sourceFlowId = flow.getSourceElementLogically().valueOf("@id");
		String targetFlowId = flow.valueOf("@to");
		ParameterSet outParamSet = unitIds2OutputParameters.get(sourceFlowId);
		Set<Param> outSet = outParamSet != null ? outParamSet.getParams()
				: null;
		ParameterSet inParamSet = unitIds2InputParameters.get(targetFlowId);
		Set<Param> inSet = inParamSet != null ? inParamSet.getParams()
				: null;
		if (outSet == null || inSet == null) {
			Element inputOutput = null;
            
			try {
				inputOutput = LinkHelper.getFlowInputOutputUnchecked(flow, projectDir).createCopy();
			}
			catch (Throwable e) {
				Logs.logError(e, WRUIPlugin.getDefault().getBundle());
			}
			
			if (outSet == null) {
				outSet = new HashSet<Param>();
				if (inputOutput != null) {
					for (Object node : inputOutput.selectNodes("OutputParameters/OutputParameter[string(@hideCoupling) != 'true']")) {
						if (node instanceof Element) {
							outSet.add(new Param((Element) node, sourceFlowId));
						}
					}
				}
				registerParameters(sourceFlowId, outSet,
						unitIds2OutputParameters);
			}
			if (inSet == null) {
				inSet = new HashSet<Param>();
				if (inputOutput != null) {
					for (Object node : inputOutput.selectNodes("InputParameters/InputParameter[string(@hideCoupling) != 'true']")) {
						if (node instanceof Element) {
							inSet.add(new Param((Element) node, targetFlowId));
						}
					}
				}

				registerParameters(targetFlowId, inSet,
						unitIds2InputParameters);
			}
		}

		return new Pair<Set<Param>, Set<Param>>(outSet, inSet);
	}
	
	/**
	 * Computes the cross product of output and input params once per flow id, keeping pairs whose
	 * types match. For example, outputs {a:int, b:string} and inputs {x:int} give only (a,x) if
	 * areMatchingTypes accepts int for int but not string for int.
	 */
	private Set<Pair<Param, Param>> getCouplings(IParameterFlow flow) {
		String flowId = flow.valueOf("@id");
		Set<Pair<Param, Param>> coupling = couplingMap.get(flowId);
		if(coupling == null) {
			coupling = Sets.newHashSet();
			Pair<Set<Param>, Set<Param>> output_input = getOutputInput(flow);
			
			for (Param outParam : output_input.first) {
				for (Param inParam : output_input.second) {
					if (CouplingDialog.areMatchingTypes(outParam.type, inParam.type)) {
						coupling.add(new Pair<CouplingParameterHelper.Param, CouplingParameterHelper.Param>(outParam, inParam));						
					}
				}
		    }
			couplingMap.put(flowId, Collections.unmodifiableSet(coupling));
			// This first call returns the mutable set, while the cache holds an unmodifiable view
			// of it; later calls receive the view.
			return coupling;
		}
		return coupling;
		
	}
	
	/**
	 * For each coupling, creates a new binding element under the flow with a fresh id from the
	 * root's id provider. Its name is the source and target labels joined by an underscore, and
	 * its source and target attributes are the param names. Bindings are built anew on every call;
	 * only the couplings are cached.
	 */
	@SuppressWarnings("unchecked")
	Set<IParameterBinding> getExpandedParameterBindings(IParameterFlow flow) {
		IMFIdProvider idProvider = flow.getRootElement().getIdProvider();
		String parentId = flow.valueOf("@id");
		Set<IParameterBinding> res = Sets.newHashSet();

		for (Pair<CouplingParameterHelper.Param, CouplingParameterHelper.Param> coupling : getCouplings(flow)) {
			 CouplingParameterHelper.Param srcParam = coupling.first;
			 CouplingParameterHelper.Param tgxParam = coupling.second;
			MFElement newLinkParam = WebMLElementHelper.createElement(IParameterBinding.class, flow, flow.getRootElement(), false, false);
			newLinkParam.setAttribute("id", idProvider.getFirstFreeId(parentId, newLinkParam.getPublicType(), null, true).idValue);
			newLinkParam.setAttribute("name", computeLabel(false, null,  srcParam.label, tgxParam.label));				
			newLinkParam.setAttribute("source", srcParam.name);
			newLinkParam.setAttribute("target", tgxParam.name);
			res.add((IParameterBinding) newLinkParam);
		}	
		

		return res;
	}
	
	/**
	 * Joins either the constant value or the source label to the target label with an underscore;
	 * a null part becomes "null" through String.valueOf. For example, computeLabel(false, null,
	 * "oid", "key") yields "oid_key".
	 */
	public static String computeLabel(boolean constant, String sourceValue, String sourceLabel, String targetLabel) {
		return new StringBuilder(String.valueOf(constant ? sourceValue : sourceLabel)).append("_").append(targetLabel).toString();
	}
	


	/**
	 * Immutable snapshot of one parameter element; missing name, label or type attributes become
	 * empty strings.
	 */
	public static final class Param {

		public final String name;
		public final String label;
		public final String type;
		public final String ownerUnitId;

		private Param(Element elem, String ownerUnitId) {
			super();
			this.name = elem.attributeValue("name", "");
			this.label = elem.attributeValue("label", "");
			this.type = elem.attributeValue("type", "");
			this.ownerUnitId = StringUtils.defaultString(ownerUnitId);
		}

		/**
		 * Hash and equality use name, label and type but not ownerUnitId, so identical parameters
		 * of different units collapse into one set entry.
		 */
		@Override
		public int hashCode() {
			return ObjectUtils.hashCode(name) ^ ObjectUtils.hashCode(label)
					^ ObjectUtils.hashCode(type);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof Param) {
				Param p = (Param) obj;
				if (!StringUtils.equals(this.name, p.name)) {
					return false;
				}
				if (!StringUtils.equals(this.label, p.label)) {
					return false;
				}
				if (!StringUtils.equals(this.type, p.type)) {
					return false;
				}
				return true;
			}
			return false;
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + " name='" + name + "' label='"
					+ label + "' type='" + type + "' ownerUnitId='" + ownerUnitId + "'";
		}

	}

	/**
	 * Holds an unmodifiable copy of the params plus an index by name; when two params share a
	 * name, the index keeps whichever one the iteration visits last.
	 */
	public static final class ParameterSet {

		private final Set<Param> params;
		private final Map<String, Param> map = new HashMap<String, Param>();

		private ParameterSet(Set<Param> params) {
			super();
			this.params = Collections
					.unmodifiableSet(new HashSet<Param>(params));
			for (Param param : params) {
				map.put(param.name, param);
			}
		}

		/**
		 * Null, empty or whitespace-only names return null without consulting the index.
		 */
		public Param getParamByName(String name) {
			if (StringUtils.isBlank(name)) {
				return null;
			}
			return map.get(name);
		}

		public Set<Param> getParams() {
			return params;
		}

		public boolean isEmpty() {
			if (params == null || params.isEmpty()) {
				return true;
			}
			return false;
		}

	}


}
