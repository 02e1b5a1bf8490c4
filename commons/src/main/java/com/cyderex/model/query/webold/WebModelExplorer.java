package com.cyderex.model.query.webold;

import com.cyderex.model.FlowType;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.query.ParameterBindingInfo;
import com.cyderex.model.query.WebExplorer;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * Queries over the interaction model of a web project.
 */
public class WebModelExplorer {

	private static final List<String> GENERIC_PAGES = java.util.Arrays.asList("Page", "MasterContainer", "MasterPage");

	private final WebExplorer explorer;

	public WebModelExplorer(WebExplorer explorer) {
		this.explorer = explorer;
	}

	/** True when the web model enables URL fragments (enableURLFragments="true"). */
	public boolean areUrlFragmentsEnabled() {
		Element project = explorer.getContext().getProject();
		Element webModel = project == null ? null : project.element("WebModel");
		return webModel != null && "true".equals(webModel.attributeValue("enableURLFragments"));
	}

	/** The outermost page-like container of the element. */
	public Optional<Element> getClosestTopGenericPage(Element element) {
		Element top = null;
		for (Element e = element; e != null; e = e.getParent()) {
			if (GENERIC_PAGES.contains(e.getQualifiedName())) {
				top = e;
			}
		}
		return Optional.fromNullable(top);
	}

	public List<Element> getExitingFlows(Element element, FlowType... types) {
		return explorer.intModel().getExitingFlows(element, types);
	}

	/**
	 * The bindings of a flow: its ParameterBinding children (source and target attributes), or
	 * its automatic bindings when it has none.
	 */
	public List<ParameterBindingInfo> getParameterBindingInfos(Element flow) {
		List<ParameterBindingInfo> result = Lists.newArrayList();
		for (Iterator<?> it = flow.elementIterator("ParameterBinding"); it.hasNext();) {
			Element binding = (Element) it.next();
			result.add(new ParameterBindingInfo(binding.attributeValue("source"), binding.attributeValue("target"), binding));
		}
		if (result.isEmpty()) {
			for (Map<String, String> automatic : explorer.intModel().getAutomaticParameterBindings(flow)) {
				result.add(new ParameterBindingInfo(automatic.get("source"), automatic.get("target"), null));
			}
		}
		return result;
	}

	public String getName(Element element) {
		return MElements.getName(element);
	}
}
