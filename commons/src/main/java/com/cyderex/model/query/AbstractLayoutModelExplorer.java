package com.cyderex.model.query;

import com.cyderex.model.Constants;
import com.cyderex.model.elements.EventElements;
import com.cyderex.model.layout.ConditionType;
import com.cyderex.model.layout.LayoutType;
import com.cyderex.model.layout.StylePageType;
import com.cyderex.model.query.layout.ConditionInfo;
import com.cyderex.model.query.layout.LayoutFinder;
import com.cyderex.model.query.layout.LayoutInfo;
import com.cyderex.model.query.layout.LayoutManagerInfo;
import com.cyderex.model.query.layout.LocationInfo;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Queries over the layout of the model. Layout settings (style, layouts, conditions, layout
 * manager) are attributes of the layout namespace; an element without one inherits it from the
 * closest ancestor that has it.
 * 
 * @param <T> the concrete explorer
 */
public abstract class AbstractLayoutModelExplorer<T extends AbstractLayoutModelExplorer<T>> {

	protected final Explorer explorer;

	protected AbstractLayoutModelExplorer(Explorer explorer) {
		this.explorer = explorer;
	}

	public StylesExplorer styles() {
		return explorer.styles();
	}

	public LayoutFinder finder() {
		return new LayoutFinder(this);
	}

	/** The value of a layout attribute on the element or the closest ancestor that sets it, or null. */
	protected static String inherited(Element element, QName attribute) {
		for (Element e = element; e != null; e = e.getParent()) {
			String value = e.attributeValue(attribute);
			if (!Strings.isNullOrEmpty(value)) {
				return value;
			}
		}
		return null;
	}

	/** The style in effect on the element, or the styling profile's default style. */
	public String getStyle(Element element) {
		String style = inherited(element, QName.get("style", Constants.LAYOUT_NS));
		if (style == null && explorer.getContext().getStylingProfile() != null) {
			style = explorer.getContext().getStylingProfile().getDefaultStyle();
		}
		return style;
	}

	public String getStylePage(Element element, StylePageType type) {
		return inherited(element, type.getAttributeQName());
	}

	/**
	 * The template of the special page in effect on the element ("Style/Name" gives Name.SUFFIX.page); where none is
	 * named on it or an ancestor, the style's Layout.xml, whose own special pages the style builder checks.
	 */
	public File getStylePageFile(Element element, StylePageType type) {
		String path = Strings.nullToEmpty(getStylePage(element, type));
		int slash = path.indexOf('/');
		String style = slash < 0 ? getStyle(element) : path.substring(0, slash);
		File dir = style == null ? null : styles().getStyleDir(style);
		String fileName = path.isEmpty() ? "Layout.xml" : (slash < 0 ? path : path.substring(slash + 1)) + "." + type.getSuffix() + ".page";
		return dir == null ? new File(fileName) : new File(dir, fileName);
	}

	public LayoutInfo getLayout(Element element, LayoutType type) {
		return getLayout(element, type, null);
	}

	/**
	 * The layout in effect on the element: the inherited layout attribute, else the one configured
	 * by the style for the component type, else the style's default for the kind.
	 */
	public LayoutInfo getLayout(Element element, LayoutType type, String componentType) {
		String style = getStyle(element);
		String path = inherited(element, type.getAttributeQName());
		Element configuration = style == null ? null : styles().getConfiguration(style);
		if (path == null && configuration != null) {
			Element holder = configuration;
			if (componentType != null) {
				for (Object o : configuration.elements()) {
					Element e = (Element) o;
					if ("ComponentConfiguration".equals(e.getName())
							&& componentType.equals(e.attributeValue("componentType"))) {
						holder = e;
					}
				}
			}
			path = holder.attributeValue(type.getLayoutConfAttributeName());
		}
		if (path == null) {
			path = "";
		}
		File file = styles().getLayoutFile(path, type, componentType);
		Map<String, Map<String, String>> declarations = styles().getLayoutParameterDeclarations(file);
		return new LayoutInfo(type, path, componentType, file, layoutParameters(element), declarations);
	}

	public File getLayoutFile(Element element, LayoutType type) {
		return getLayout(element, type).getFile();
	}

	/** The custom locations declared by the page layout of the element. */
	public List<LocationInfo> getCustomLocations(Element element) {
		return styles().getCustomLocations(getLayoutFile(element, LayoutType.PAGE));
	}

	private static Map<String, String> layoutParameters(Element element) {
		Map<String, String> result = Maps.newLinkedHashMap();
		for (Iterator<?> it = element.elementIterator(QName.get("LayoutParameter", Constants.LAYOUT_NS)); it.hasNext();) {
			Element p = (Element) it.next();
			result.put(p.attributeValue("name"), p.attributeValue("value", ""));
		}
		return result;
	}

	/** The layout manager in effect and the parameter values of the element that sets it. */
	public LayoutManagerInfo getLayoutManager(Element element) {
		QName attribute = QName.get("layoutManager", Constants.LAYOUT_NS);
		for (Element e = element; e != null; e = e.getParent()) {
			String value = e.attributeValue(attribute);
			if (!Strings.isNullOrEmpty(value)) {
				return new LayoutManagerInfo(value, layoutParameters(e));
			}
		}
		return new LayoutManagerInfo(null, layoutParameters(element));
	}

	/**
	 * The condition in effect on the element for a kind of layout element, e.g.
	 * "layout:fieldVisibilityCondition", set on it or inherited.
	 */
	public ConditionInfo getCondition(Element element, LayoutType layoutType, ConditionType conditionType) {
		String prefix = layoutType == LayoutType.COMPONENT ? "component" : layoutType.getLayoutConfAttributeName()
				.replace("Layout", "");
		QName attribute = QName.get(prefix + conditionType.getSuffix() + "Condition", Constants.LAYOUT_NS);
		for (Element e = element; e != null; e = e.getParent()) {
			String value = e.attributeValue(attribute);
			if (!Strings.isNullOrEmpty(value)) {
				return new ConditionInfo(value, e);
			}
		}
		return new ConditionInfo(null, null);
	}

	private static List<String> ids(Element component, String listAttribute, String... childNames) {
		List<String> result = Lists.newArrayList();
		String list = component.attributeValue(listAttribute);
		if (!Strings.isNullOrEmpty(list)) {
			result.addAll(Lists.newArrayList(Splitter.on(' ').omitEmptyStrings().split(list)));
			return result;
		}
		List<String> names = java.util.Arrays.asList(childNames);
		for (Iterator<?> it = component.elementIterator(); it.hasNext();) {
			Element child = (Element) it.next();
			if (names.contains(child.getName()) && child.attributeValue("id") != null) {
				result.add(child.attributeValue("id"));
			}
		}
		return result;
	}

	/** The ids of the attributes a component displays, which its layout can place. */
	public List<String> getAvailableLayoutAttributeIds(Element component) {
		return ids(component, "displayAttributes", "DisplayAttribute", "Attribute");
	}

	public List<String> getAvailableLayoutFieldIds(Element component) {
		return ids(component, "fields", "Field", "SelectionField", "MultiSelectionField");
	}

	/** The ids of the events of a component. */
	public List<String> getAvailableLayoutEventIds(Element component) {
		List<String> result = Lists.newArrayList();
		for (Element event : EventElements.getEvents(component)) {
			if (event.attributeValue("id") != null) {
				result.add(event.attributeValue("id"));
			}
		}
		return result;
	}

	/**
	 * The ids of the events placed on a panel itself, but for its back event: the layout of a screen or toolbar shows
	 * Back as a roaming event of its own.
	 */
	public List<String> getAvailablePanelLayoutEventIds(Element panel) {
		List<String> result = getAvailableLayoutEventIds(panel);
		for (Element event : EventElements.getEvents(panel)) {
			if ("BackEvent".equals(event.getName())) {
				result.remove(event.attributeValue("id"));
			}
		}
		return result;
	}
}
