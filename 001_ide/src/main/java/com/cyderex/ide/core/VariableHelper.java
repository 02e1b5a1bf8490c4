/*
 * Produces ParameterInfo records, which hold name, label, refId and type attributes, from the
 * parameter XML that LinkHelper resolves for model elements, relative to the directory holding the
 * model file. One entry point lists the visible output parameters of a view component, an input
 * port definition, each output port of a module or each event of an action, optionally sorting
 * holders and parameters and prefixing labels with the holder's name. The other collects the
 * visible input parameters of all view components on a top-level page. Errors are logged and give
 * empty results: the whole list in the first case, per component in the second.
 */
package com.cyderex.ide.core;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IActionEvent;
import com.cyderex.ide.model.IInputPortDefinition;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IOutputPort;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IParameterHolder;
import com.cyderex.ide.model.IViewComponent;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.dom4j.Element;

public final class VariableHelper {

	/**
	 * ParameterInfo does not override equals or hashCode, so sets of it compare by identity and
	 * two entries with equal attributes both remain.
	 */
	public static class ParameterInfo {

		public final String name;

		public final String label;

		public final String refId;

		public final String type;

		/**
		 * Cached result of toString, computed once on first use; the fields are final, so the text
		 * cannot go stale.
		 */
		private String asString;

		private ParameterInfo(Element parameter, String prefixParameterLabel) {
			super();
			name = parameter.attributeValue("name");
			if (!Strings.isNullOrEmpty(prefixParameterLabel)) {
				// With prefix "Success" and label "id" the label becomes "Success/id"; a missing
				// label attribute is appended as the text "null".
				label = new StringBuilder(prefixParameterLabel).append('/')
						.append(parameter.attributeValue("label")).toString();
			} else {
				label = parameter.attributeValue("label");
			}
			refId = parameter.attributeValue("refId");
			type = parameter.attributeValue("type");
		}

		private String computeAsString() {
			return new StringBuilder(getClass().getSimpleName()).append(" {name='").append(name)
					.append("' label='").append(label).append("' refId='").append(refId)
					.append("' type='").append(type).append("'}").toString();
		}

		@Override
		public final String toString() {
			if (asString == null) {
				asString = computeAsString();
			}
			if (asString == null) {
				asString = super.toString();
			}
			return asString;
		}

	}

	/**
	 * Utility class - Private constructor.
	 */
	private VariableHelper() {
	}

	/**
	 * Orders holders by provider name ignoring case; the provider must return a non-null name for
	 * every holder compared, or compareToIgnoreCase throws.
	 */
	private static final Comparator<IParameterHolder> parameterHolderComparatorCreator(
			@Nonnull final Function<IParameterHolder,String> parameterHolderNameProvider) {
		return new Comparator<IParameterHolder>() {

			@Override
			public int compare(IParameterHolder o1, IParameterHolder o2) {
				String txt1 = parameterHolderNameProvider.apply(o1);
				String txt2 = parameterHolderNameProvider.apply(o2);
				return txt1.compareToIgnoreCase(txt2);
			}

		};
	}

	/**
	 * An empty id gives an empty list. Every failure, including an id that resolves to no element
	 * or to an unhandled type, is logged and replaces any partial results with an empty list.
	 */
	public static List<ParameterInfo> getParameterInfoList(String pageComponentId, IMFRootElement rootElement, @Nullable Comparator<Element> parameterComparator, @Nullable Function<IParameterHolder,String> parameterHolderNameProvider) {
		try {
			List<ParameterInfo> parameters = Lists.newArrayList();
			if (Strings.isNullOrEmpty(pageComponentId)) {
				return parameters;
			}
			IParameterHolder elem = (IParameterHolder) rootElement.getElementById(pageComponentId);
			// Parameter lookups are resolved against the parent directory of the model file that
			// holds the root element.
			String projectDir = MFPlugin.getDefault().getFile(rootElement).
					getLocation().toFile().getParentFile().getAbsolutePath();
			
			if (elem instanceof IViewComponent) {
				fillParameterInfoList(parameters, elem, null, parameterComparator, projectDir);
			} else if (elem instanceof IModule) {
				IModule module = (IModule) elem;
				List<IOutputPort> outputPorts = module.getOutputPortList();
				if (parameterHolderNameProvider != null) {
					// Sorts the returned port list in place before collecting, so parameters are
					// grouped by port in name order.
					Collections.sort(outputPorts, parameterHolderComparatorCreator(parameterHolderNameProvider));
				}
				for (IOutputPort outputPort : outputPorts) {
					// Without a name provider, port parameters get no label prefix and ports stay
					// in list order.
					String portLabel = (parameterHolderNameProvider != null) ? parameterHolderNameProvider.apply(outputPort) : null;
					fillParameterInfoList(parameters, outputPort, portLabel, parameterComparator, projectDir);
				}
			} else if (elem instanceof IAction) {
				IAction action = (IAction) elem;
				List<IActionEvent<?>> actionEvents = action.getEventList();
				if (parameterHolderNameProvider != null) {
					Collections.sort(actionEvents, parameterHolderComparatorCreator(parameterHolderNameProvider));
				}
				for (IActionEvent<?> actionEvent : actionEvents) {
					String actionEventLabel = (parameterHolderNameProvider != null) ? parameterHolderNameProvider.apply(actionEvent) : null;
					fillParameterInfoList(parameters, actionEvent, actionEventLabel, parameterComparator, projectDir);
				}
			} else if (elem instanceof IInputPortDefinition) {
				fillParameterInfoList(parameters, elem, null, parameterComparator, projectDir);
			} else {
				throw new RuntimeException("TODO: missing code for " + elem);
			}
			return parameters;
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage() + " processing " + pageComponentId, WRCorePlugin.getDefault().getBundle());
			return Collections.emptyList();
		}
	}

	/**
	 * Keeps OutputParameter elements whose hideCoupling is not "true"; string() of a missing
	 * attribute is "", so parameters without the attribute are kept. Each entry is appended after
	 * any already in the list.
	 */
	private static final void fillParameterInfoList(List<ParameterInfo> parameters,
			IParameterHolder parameterHolder, @Nullable String prefixParameterLabel,
			Comparator<Element> comparator, String projectDir) throws Throwable {
		List<Element> outputParameters = Elements.selectElements(
				LinkHelper.getUnitOutputParameters(parameterHolder, projectDir),
				"OutputParameters/OutputParameter[string(@hideCoupling) != 'true']");
		if (comparator != null) {
			Collections.sort(outputParameters, comparator);
		}
		for (Element p : outputParameters) {
			parameters.add(new ParameterInfo(p, prefixParameterLabel));
		}
	}

	/**
	 * Returns an empty set for a null or non-top-level page. A component whose input parameters
	 * fail to load is logged and skipped while the others are still collected.
	 */
	public static Set<ParameterInfo> getParameterInfoList(IPage page, IMFRootElement rootElement) {
		if (page == null || !page.isTopLevel()) {
			return Collections.emptySet();
		}
		Set<ParameterInfo> res = Sets.newHashSet();
		String projectDir = MFPlugin.getDefault().getFile(rootElement).
				getLocation().toFile().getParentFile().getAbsolutePath();

		for (IViewComponent viewComponent : WebModelHelper.getAllViewComponents(page)) {
			try {
				Element unitInput = LinkHelper.getUnitInputParameters(viewComponent, projectDir);
				for (Element p : Elements.selectElements(unitInput,
						"InputParameters/InputParameter[string(@hideCoupling) != 'true']")) {
					res.add(new ParameterInfo(p, null));
				}
			} catch (Throwable e) {
				Logs.logError(e, WRCorePlugin.getDefault().getBundle());
			}

		}
		return res;
	}
}
