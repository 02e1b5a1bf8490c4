package com.cyderex.model.query.mobile;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.List;

import org.dom4j.Element;

/**
 * Queries over the model of a mobile application: screens and their toolbars.
 */
public class MobileModelExplorer {

	private final MobileExplorer explorer;

	public MobileModelExplorer(MobileExplorer explorer) {
		this.explorer = explorer;
	}

	public List<Element> getAllOperations() {
		return explorer.intModel().getAllOperations();
	}

	public List<Element> getAllViewComponents() {
		return explorer.intModel().getAllViewComponents();
	}

	public List<Element> getAllFloatingEvents() {
		return explorer.intModel().getAllFloatingEvents();
	}

	/** The screen that holds the element, if any. */
	public Optional<Element> getClosestScreen(Element element) {
		for (Element e = element; e != null; e = e.getParent()) {
			if ("Screen".equals(e.getQualifiedName())) {
				return Optional.of(e);
			}
		}
		return Optional.absent();
	}

	/**
	 * The toolbars shown with a panel: its own, then those of its containers (screen sets, app
	 * view) nearest first.
	 */
	public List<Element> getEffectiveToolbars(Element panel) {
		List<Element> result = Lists.newArrayList();
		for (Element e = panel; e != null; e = e.getParent()) {
			for (Object o : e.elements("Toolbar")) {
				result.add((Element) o);
			}
		}
		return result;
	}
}
