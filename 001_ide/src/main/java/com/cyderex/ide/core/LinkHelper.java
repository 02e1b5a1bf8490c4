/*
 * Answers questions about parameter flows between model elements. It tells whether a flow stays
 * within one container subtree, whether it targets a window-like element, which input and output
 * parameter DOM elements a flow or unit exposes, and which codes an action flow may carry.
 * Parameter lookups go through a context's explorer intModel, and wrapParentsInElement regroups
 * the results under a new named element. Codes come from a Groovy script supplied by the source
 * unit's top plugin type, run with helper closures bound in. Lookup failures are either rethrown
 * as their root cause or logged and replaced by a shared empty element.
 */
package com.cyderex.ide.core;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.model.IActionFlow;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IErrorFlow;
import com.cyderex.ide.model.IGenericModuleDefinitionReference;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.IInteractionFlow;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IModuleDefinition;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IOperations;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IParameterHolder;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.ISuccessFlow;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.ICydeRexView;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.model.ElementRetriever;
import com.cyderex.model.problems.ProblemCue;
import com.cyderex.model.query.Context;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.Script;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;

public class LinkHelper {
	/**
	 * string() turns a missing hideCoupling attribute into empty text. Parameters without the
	 * attribute are therefore kept, and only those marked exactly "true" are excluded.
	 */
	public static final String INPUT_XPATH = "InputParameters/InputParameter[string(@hideCoupling) != 'true']";

	public static final String OUTPUT_XPATH = "OutputParameters/OutputParameter[string(@hideCoupling) != 'true']";

	// Empty link input/output
	private static final Element EMPTY_LINK_INPUT_OUTPUT = DocumentHelper.createElement("LinkInputOutput");

	/**
	 * Returned by the output lookup when the holder is null.
	 */
	private static final Element EMPTY_UNIT_OUTPUT = DocumentHelper.createElement("UnitOutput");

	/**
	 * Returned by both input lookups when the holder or unit is null.
	 */
	private static final Element EMPTY_UNIT_INPUT = DocumentHelper.createElement("UnitInput");

	private LinkHelper() {
		// Doesn't need to be instantiated
	}

	/**
	 * True only for an interaction flow whose source and target climb to the same ancestor, where
	 * that ancestor is not an IOperations. A missing source or target gives false.
	 */
	public static final boolean isIntraPage(IParameterFlow flow) {
		if (!(flow instanceof IInteractionFlow)) {
			return false;
		}
		IMFElement sourceParent = flow.getSourceElementLogically();
		if (sourceParent == null) {
			return false;
		}
		// Climbs until the next parent is null or is a view, area or hybrid module definition, so
		// sourceParent ends as the outermost ancestor below such a container. For example, with
		// source X inside component C inside view V, sourceParent becomes C. With no container, it
		// becomes the topmost element.
		for (IMFElement sourceAncestor = sourceParent.getParentElement(); sourceAncestor != null
				&& !(sourceAncestor instanceof ICydeRexView)
				&& !(sourceAncestor instanceof IArea)
				&& !(sourceAncestor instanceof IHybridModuleDefinition); sourceAncestor = sourceParent.getParentElement()) {
			sourceParent = sourceAncestor;
		}
		IMFElement targetParent = flow.getTargetElement();
		if (targetParent == null) {
			return false;
		}
		// Uses the same climb as the source, so both ends are compared at the same level.
		for (IMFElement targetAncestor = targetParent.getParentElement(); targetAncestor != null
				&& !(targetAncestor instanceof ICydeRexView)
				&& !(targetAncestor instanceof IArea)
				&& !(targetAncestor instanceof IHybridModuleDefinition); targetAncestor = targetParent.getParentElement()) {
			targetParent = targetAncestor;
		}
		if (sourceParent.equals(targetParent)) {
			// A shared ancestor that is an operations container does not count as intra-page.
			if (sourceParent instanceof IOperations) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Pages and view components always count as window targets. Modules count only when their
	 * definition is hybrid and has a blank contentPage attribute. Anything else, including a
	 * missing target, gives false.
	 */
	public static final boolean isWindowTarget(IParameterFlow flow) {
		IMFElement targetElement = flow.getTargetElementLogically();
		if (targetElement == null) {
			return false;
		}
		if (targetElement instanceof IGenericPage) {
			return true;
		} else if (targetElement instanceof IViewComponent) {
			return true;
		} else if (targetElement instanceof IModule) {
			IModuleDefinition<?> moduleDefinition = (IModuleDefinition<?>) ((IModule) targetElement)
					.getDefinition();
			return moduleDefinition instanceof IHybridModuleDefinition
					&& StringUtils.isBlank(moduleDefinition
							.valueOf("@contentPage"));
		}
		return false;
	}
	/**
	 * Logs any failure and returns an empty element instead of throwing.
	 */
	public static final Element getFlowInputOutputUnchecked(IParameterFlow flow, String projectDir) {
		try {
			return doGetFlowInputOutput(flow, projectDir);
		} catch (Exception e) {
			// Only the root cause is logged, so the wrapping exceptions do not appear in the
			// warning.
			Throwable tr = Throwables.getRootCause(e);
			Logs.logWarning(tr, WRCorePlugin.getDefault().getBundle());
			return EMPTY_LINK_INPUT_OUTPUT;
		}
	}
	/**
	 * Propagates the root cause of any failure.
	 */
	public static final Element getFlowInputOutput(IParameterFlow flow, String projectDir) {
		try {
			return doGetFlowInputOutput(flow, projectDir);
		} catch (Exception e) {
			Throwable tr = Throwables.getRootCause(e);
			// Guava's propagate always throws. It rethrows a RuntimeException or Error as is and
			// wraps a checked throwable in a RuntimeException.
			Throwables.propagate(tr);
			return EMPTY_LINK_INPUT_OUTPUT;
		}
	}
	
	/**
	 * Inputs come from the flow's target and outputs from its source, each only when that end is a
	 * parameter holder. A missing end gives the shared empty element.
	 */
	public static final Element doGetFlowInputOutput(IParameterFlow flow, String projectDir) {
		IMFElement source = flow.getSourceElement();
		IMFElement target = flow.getTargetElement();
		if (source == null || target == null) {
			return EMPTY_LINK_INPUT_OUTPUT;
		}
		WRContext context = new WRContext(flow.getRootElement());
		// Both lists start empty, so an end that is not a holder, or a lookup that fails with an
		// ignored ProblemCue, leaves its side empty.
		List<Element> inputs = ImmutableList.of();
		List<Element> outputs = ImmutableList.of();
		if (target instanceof IParameterHolder) {
			try {
				inputs = context.getExplorer().intModel().getInputParameters(
							((MFElement) target).getDOMElement(), ((MFElement) flow).getDOMElement());
				} catch (Exception e) {
					Throwable tr = Throwables.getRootCause(e);
					// problem cues are ignored
					if (!(tr instanceof ProblemCue)) {
						// Any root cause other than a ProblemCue is rethrown and ends the whole
						// lookup.
						throw Throwables.propagate(tr);
					}
				}
		}
		if (source instanceof IParameterHolder) {
			try {
				outputs = context.getExplorer().intModel().getOutputParameters(
							((MFElement) source).getDOMElement(), ((MFElement) flow).getDOMElement());
				} catch (Exception e) {
					Throwable tr = Throwables.getRootCause(e);
					// problem cues are ignored
					if (!(tr instanceof ProblemCue)) {
						throw Throwables.propagate(tr);
					}
				}
		}
		// concat keeps input containers ahead of output containers in the result.
		return wrapParentsInElement("LinkInputOutput", Iterables.concat(inputs, outputs));
	}

	/**
	 * Input parameters of a single holder, looked up without a flow and grouped under UnitInput.
	 * Any failure is rethrown as its root cause.
	 */
	public static final Element getUnitInputParameters(IParameterHolder parameterHolder, String projectDir) throws Exception {
		if (parameterHolder == null) {
			return EMPTY_UNIT_INPUT;
		}
		WRContext context = new WRContext(parameterHolder.getRootElement());
		try {
			List<Element> inputs = context.getExplorer().intModel().getInputParameters(((MFElement) parameterHolder).getDOMElement());
			return wrapParentsInElement("UnitInput", inputs);
		} catch (Exception e) {
			throw Throwables.propagate(Throwables.getRootCause(e));
		}
	}

	/**
	 * Works on a raw DOM unit through a transitional context. The null-unit check comes first, so
	 * a null unit returns the empty element even when the components type is null. Otherwise a
	 * null type fails with "Unsupported components type".
	 */
	public static final Element getUnitInputParameters(Element unit, ElementRetriever elementRetriever, String projectDir, IProject[] referencedProjects, ComponentsProjectType supportedComponentsProjectType) throws Exception {
		if (unit == null) {
			return EMPTY_UNIT_INPUT;
		}
		
		Preconditions.checkNotNull(supportedComponentsProjectType, "Unsupported components type");
		
		final Context context = TransitionalContext.newContext(unit, elementRetriever, projectDir, referencedProjects, supportedComponentsProjectType);
		
		try {
			List<Element> inputs = context.getExplorer().intModel().getInputParameters(unit);
			return wrapParentsInElement("UnitInput", inputs);
		} catch (Exception e) {
			throw Throwables.propagate(Throwables.getRootCause(e));
		}
	}

	/**
	 * Output counterpart of getUnitInputParameters, grouping the source's output parameters under
	 * UnitOutput.
	 */
	public static final Element getUnitOutputParameters(IParameterHolder parameterHolder, String projectDir) throws Throwable {
		if (parameterHolder == null) {
			return EMPTY_UNIT_OUTPUT;
		}
		WRContext context = new WRContext(parameterHolder.getRootElement());
		try {
			List<Element> inputs = context.getExplorer().intModel().getOutputParameters(
							((MFElement) parameterHolder).getDOMElement());
			return wrapParentsInElement("UnitOutput", inputs);
		} catch (Exception e) {
			throw Throwables.propagate(Throwables.getRootCause(e));
		}
	}

	/**
	 * Moves each child's parent container, not the child itself, under a new element. The parent
	 * check skips containers that were already moved. For example, inputs a and b both inside
	 * container P move P once, and the result holds one P containing a and b. detach removes each
	 * container from its previous tree.
	 */
	private static Element wrapParentsInElement(String elementName, Iterable<Element> childElements) {
		final Element result = DocumentHelper.createElement(elementName);
		for (Element childElement : childElements) {
			Element parent = childElement.getParent();
			if (parent.getParent() != result) {
				parent.detach();
				result.add(parent);
			}
		}
		return result;
	}
		



    /**
     * @return if the kind of reference created by this link is more like a code
     *         than an id.
     */
    public static boolean useCodesAsIdReference(IActionFlow flow, ComponentsProjectType componentsProjectType) {
        // Checks run in order: an explicit codeRef attribute wins, then a generic module
        // definition reference source gives true. A source that is not a plugin component, or one
        // with no known top plugin type, gives false.
        if (flow == null)
            return false;
        if (!Strings.isNullOrEmpty(flow.valueOf("@codeRef")))
            return true;
        IParameterHolder source = flow.getSourceElementLogically();
        if (source instanceof IGenericModuleDefinitionReference)
            return true;
        if (!(source instanceof IPluginComponent))
            return false;
        ITopPluginType unitType = UnitHelper.getTopPluginType(source, componentsProjectType);
        if (unitType == null) {
            return false;
        }
        // Any flow that is not an error flow uses the success-flow setting.
        if (flow instanceof IErrorFlow)
            return unitType.useErrorFlowCodesAsIdRefs();
        else
            return unitType.useSuccessFlowCodesAsIdRefs();
    }

	/**
     * return the possible codes that can be assigned to a link
     */
    public static String[] getCodes(IActionFlow flow, ComponentsProjectType componentsProjectType) {
        // Only operation sources have codes, and any other source gets an empty array.
        IMFElement source = flow.getSourceElement();
        if (!(source instanceof IOperation))
            return ArrayUtils.EMPTY_STRING_ARRAY;

        Collection<String> coll = getCodes((IOperation) source, flow instanceof ISuccessFlow, componentsProjectType);
        if (coll == null || coll.isEmpty())
            return ArrayUtils.EMPTY_STRING_ARRAY;
        // One extra slot holds the empty default first. For example, codes OK and KO give ["",
        // "OK", "KO"], while no codes give an empty array without the default.
        String[] res = new String[coll.size() + 1];
        res[0] = ""; // THIS IS THE DEFAULT
        int i = 1;
        for (Iterator<String> it = coll.iterator(); it.hasNext(); i++)
            res[i] = it.next();
        return res;
    }
    /**
     * Chooses the type's success or error code script and runs it. A missing type, a null or
     * whitespace script, or a non-collection result gives an empty set.
     */
    private static Collection<String> getCodes(IOperation unit, boolean isSuccess, ComponentsProjectType componentsProjectType) {
        ITopPluginType sourceUnitType = UnitHelper.getTopPluginType(unit, componentsProjectType);
        if (sourceUnitType == null) {
            return Collections.emptySet();
        }
        String scriptText = null;
        if (isSuccess) {
            scriptText = sourceUnitType.getSuccessFlowCodes();
        } else {
            scriptText = sourceUnitType.getErrorFlowCodes();
        }
        if (scriptText != null && !StringUtils.isWhitespace(scriptText)) {
            try {
                // The registry compiles the script text with GroovyHelper's class loader, and only
                // the resulting class is used here.
                Class<?> script = GroovyHelper.REGISTRY.getGroovyScript(
                        scriptText, GroovyHelper.CLASS_LOADER, null)
                        .getScriptClass();
                final Binding binding = new Binding();
                // Scripts see the unit's DOM element as the variable component.
                binding
                        .setVariable("component", ((MFElement) unit)
                                .getDOMElement());
                 final WRElementRetriever elementRetriever = new WRElementRetriever(unit.getRootElement());
                 // Lets a script resolve ids through a retriever over the unit's root. The
                 // argument is looked up by its string form, and null returns null.
                 Closure<Object> getById = new Closure<Object>(script) {
                     private static final long serialVersionUID = -8392635888378455243L;

                     public Object doCall(Object object) {
                         if(object == null) {
                             return null;
                         }
                         return elementRetriever.getById(object.toString());
                     } 
                 };
                binding.setProperty("getById", getById);
                Closure<Object> getIncomingLinksAllTypes = new Closure<Object>(
                        script) {
                    private static final long serialVersionUID = -1965468744671796032L;

                    // Accepts an id string or a DOM element, whose @id is used. Other argument
                    // types leave the id null.
                    public Object doCall(Object object) {
                        String id = null;
                        if (object instanceof String) {
                            id = (String) object;
                        } else if (object instanceof Element) {
                            id = ((Element) object).valueOf("@id");
                        }
                        IMFElement element = ((MFElement)unit).getElementById(id);
                        // Only plugin components return their incoming flows, as DOM elements. Any
                        // other result, including an id that is not found, returns null.
                        if(element instanceof IPluginComponent) {
                            List<Element> links = new ArrayList<Element>();
                            for(IParameterFlow genericLink : Flows.getIncomingFlowsPhysically(element)) {
                                links.add(((MFElement)genericLink).getDOMElement());
                            }
                            return links;
                        }
                        
                        return null;
                    }
                };
                binding
                        .setProperty("getIncomingLinksAllTypes",
                                getIncomingLinksAllTypes);

                // Each call builds a new script instance bound to this binding, so closures and
                // variables from one run do not carry over to the next.
                Script scriptObject = InvokerHelper.createScript(script,
                        binding);
                Object result = scriptObject.run();
                if (result instanceof Collection)
                    return (Collection<String>) result;
            } catch (Throwable e) {
                // A failure while compiling or running the script is printed, and the method falls
                // through to an empty set.
                e.printStackTrace();
            }
        }

        return Collections.emptySet();
    }

}
