/*
 * Answers layout questions about model elements: it reads layout properties inherited from
 * ancestors, reads cell spans and cell children, and works out which attribute, field and link ids
 * each content unit offers for layout. Id lists come from a fast path in Java for data units,
 * entry units and unit types without a layout-links script. Other units fall back to evaluating a
 * Groovy template from the core bundle. Both paths deliver results through a LayoutSubElements
 * keyed by unit @id, and templates report back by writing entries into the binding map they are
 * given.
 */
package com.cyderex.ide.core;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyTemplate;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.ILayoutUnit;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitType;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Static-only helper; the private constructor keeps it from being instantiated.
 */
public class LayoutHelper {
	private LayoutHelper() {
	}

	public static final String getAttributeLayout(IMFElement e) {
		return getLayoutProperty(e, "@layout:attributeLayout");
	}

	public static final String getCellLayout(IMFElement e) {
		return getLayoutProperty(e, "@layout:cellLayout");
	}

	public static final String getFieldLayout(IMFElement e) {
		return getLayoutProperty(e, "@layout:fieldLayout");
	}

	public static final String getFrameLayout(IMFElement e) {
		return getLayoutProperty(e, "@layout:frameLayout");
	}

	public static final String getGridLayout(IMFElement e) {
		return getLayoutProperty(e, "@layout:gridLayout");
	}

	public static final String getLinkLayout(IMFElement e) {
		return getLayoutProperty(e, "@layout:linkLayout");
	}

	public static final String getPageLayout(IMFElement e) {
		return getLayoutProperty(e, "@layout:pageLayout");
	}

	public static final String getUnitLayout(IMFElement e) {
		return getLayoutProperty(e, "@layout:unitLayout");
	}

	public static final String getStyle(IMFElement e) {
		return getLayoutProperty(e, "@layout:style");
	}

	private static final String getLayoutProperty(IMFElement e, String name) {
		if (e == null) {
			return "";
		}
		String v = e.valueOf(name);
		if (!v.equals("")) {
			return v;
		}
		return getLayoutProperty(e.getParentElement(), name);
	}

	/**
	 * Each of the three support checks answers false when the unit type cannot be resolved or is
	 * not a content type, before asking the type itself.
	 */
	public static final boolean supportsLayoutAttributes(IContentUnit element) {
		IUnitType unitType = UnitHelper.getUnitType(element);
		if (unitType == null) {
			return false;
		}
		if (!unitType.isContent()) {
			return false;
		}
		return unitType.supportsLayoutAttributes();
	}

	public static final boolean supportsLayoutFields(IContentUnit element) {
		IUnitType unitType = UnitHelper.getUnitType(element);
		if (unitType == null) {
			return false;
		}
		if (!unitType.isContent()) {
			return false;
		}
		return unitType.supportsLayoutFields();
	}

	public static final boolean supportsLayoutLinks(IContentUnit element) {
		IUnitType unitType = UnitHelper.getUnitType(element);
		if (unitType == null) {
			return false;
		}
		if (!unitType.isContent()) {
			return false;
		}
		return unitType.supportsLayoutLinks();
	}

	public static final List<String> getAvailableLayoutAttributeIds(IContentUnit unit) throws Throwable {
		return getAvailableLayoutElementIds(unit, "Attributes");
	}

	public static final List<String> getAvailableLayoutFieldIds(IContentUnit unit) throws Throwable {
		return getAvailableLayoutElementIds(unit, "Fields");
	}

	public static final List<String> getAvailableLayoutLinkIds(IContentUnit unit) throws Throwable {
		return getAvailableLayoutElementIds(unit, "Links");
	}

	public static final List<String> getAvailableLayoutElementIds(ILayoutUnit layoutUnit, String elementType) throws Throwable {
		IMFElement unit = layoutUnit.getElementById(layoutUnit.valueOf("@unitId"));
		if (unit instanceof IContentUnit) {

			return getAvailableLayoutElementIds((IContentUnit) unit, elementType);
		}
		return Collections.emptyList();
	}

	@SuppressWarnings("unchecked")
	public static final List<String> getAvailableLayoutElementIds(IContentUnit unit, String elementType)
			throws Throwable {
		// Only links have a fast path here: it applies when the unit type supports layout links
		// and has no layout-links script, and then the template is skipped entirely.
		if ("Links".equals(elementType)) {
			IUnitType unitType = UnitHelper.getUnitType(unit);
			if (unitType != null && unitType.supportsLayoutLinks()) {
				LayoutSubElements subElems = new LayoutSubElements();
				if (fastComputeLayoutLinks(unit, unitType, subElems)) {
					return subElems.getLayoutLinkIds(unit.valueOf("@id"));
				}
			}
		}

		// The binding is the template's whole input and output; the unit plugin directories of the
		// referenced projects are passed as one '|'-separated string.
		Map<String, Object> binding = new HashMap<>();
		binding.put(
				"unitPluginDirs",
				StringUtils.join(UnitsPlugin.getUnitModel().getAbsolutePaths(
						MFUIPlugin.getDefault().getReferencedProjects(unit.getRootElement())), '|'));
		binding.put("elementRetriever", new WRElementRetriever(unit.getRootElement()));

		// The helpers bundle is resolved to a file-system location through FileLocator.toFileURL
		// so the template receives an absolute directory path.
		Bundle helpersBundle = Platform.getBundle("com.cyderex.generator.helpers");
		URL helpersURL = FileLocator.toFileURL(helpersBundle.getEntry("/"));
		binding.put("helpersPluginDir", new File(helpersURL.getFile()).getAbsolutePath());

		binding.put("unit", unit);

		Bundle bundle = Platform.getBundle("com.cyderex.ide.core");
		// The template file name is built from elementType, so "Fields" loads
		// Layout/LayoutFields.template and its result is read from the "availableLayoutFields"
		// binding key.
		URL layoutTemplateURL = FileLocator.toFileURL(bundle.getEntry("Layout/Layout" + elementType + ".template"));
		File layoutTemplateFile = new File(layoutTemplateURL.getFile());
		GroovyTemplate template = GroovyHelper.REGISTRY.getGroovyTemplate(layoutTemplateFile,
				null, GroovyHelper.CLASS_LOADER);
		template.evaluate(binding, null);

		// The template signals failure by storing a Throwable under "exception" rather than
		// throwing, so it is rethrown here to reach the caller.
		if (binding.get("exception") instanceof Throwable) {
			throw (Throwable) binding.get("exception");
		}
		// Non-string entries in the template's result are dropped; a missing or non-collection
		// result gives an empty list.
		if (binding.get("availableLayout" + elementType) instanceof Collection<?>) {
			Collection<? extends Object> result = (Collection<? extends Object>) binding.get("availableLayout"
					+ elementType);
			List<String> ids = new ArrayList<>();
			for (Iterator<? extends Object> i = result.iterator(); i.hasNext();) {
				Object obj = i.next();
				if (obj instanceof String) {
					ids.add((String) obj);
				}
			}
			return ids;
		}
		return Collections.emptyList();
	}

	public static final int getSpan(ICell cell, boolean row) {
		String s = cell.valueOf(row ? "@rowspan" : "@colspan");
		if (!s.equals("")) {
			try {
				return Math.max(Integer.parseInt(s), 1);
			} catch (NumberFormatException nfe) {
			}
		}
		return 1;
	}

	/**
	 * Selects the layout children of a cell that match any of the '|'-separated element names in
	 * the filter.
	 */
	public static final List<IWebMLElement> getCellChildren(ICell cell) {
		return cell.selectElements(CELL_CHILD_FILTER);
	}

	private final static String CELL_CHILD_FILTER = "layout:SubPage|layout:Grid|layout:Unit|layout:Attribute|layout:Field|layout:Link";

	public static final List<IWebMLElement> getCustomLocationChildren(ICustomLocation loc) {
		return loc.selectElements(CUSTOM_LOCATION_CHILD_FILTER);
	}

	private final static String CUSTOM_LOCATION_CHILD_FILTER = "layout:SubPage|layout:Grid|layout:Unit|layout:Attribute|layout:Field|layout:Link";

	public static final IContentUnit getContentUnit(ILayoutUnit layoutUnit) {
		String unitId = layoutUnit.valueOf("@unitId");
		IMFElement elem = layoutUnit.getElementById(unitId);
		if (elem instanceof IContentUnit) {
			return (IContentUnit) elem;
		}
		return null;
	}

	/**
	 * Works in two passes over every child of every ContentUnits element. Units the fast paths
	 * handle are stored at once, and the rest are grouped by layout kind and passed together to a
	 * single AllLayoutElements template evaluation. Units whose type cannot be resolved are
	 * skipped.
	 */
	@SuppressWarnings("unchecked")
	public static final LayoutSubElements getAllAvailableLayoutElementIds(IWebProject webProject) throws Throwable {
		List<IMFElement> attrUnits = new ArrayList<IMFElement>();
		List<IMFElement> fieldUnits = new ArrayList<IMFElement>();
		List<IMFElement> linkUnits = new ArrayList<IMFElement>();
		LayoutSubElements subElems = new LayoutSubElements();
		for (IMFElement contentUnits : webProject.getElementsByQName("ContentUnits")) {
			for (IMFElement unit : contentUnits.selectElements("*")) {
				IUnitType unitType = UnitHelper.getUnitType(unit);
				if (unitType != null) {
					// Each fast-compute call stores its result as a side effect and returns true;
					// a false return means the unit is left for the template.
					if (unitType.supportsLayoutAttributes() && !fastComputeLayoutAttributes(unit, subElems)) {
						attrUnits.add(unit);
					}
					if (unitType.supportsLayoutFields() && !fastComputeLayoutFields(unit, subElems)) {
						fieldUnits.add(unit);
					}
					if (unitType.supportsLayoutLinks() && !fastComputeLayoutLinks(unit, unitType, subElems)) {
						linkUnits.add(unit);
					}
				}
			}
		}

		Map<String, Object> binding = new HashMap<String, Object>();
		binding.put("project", webProject);
		binding.put("attrUnits", attrUnits);
		binding.put("fieldUnits", fieldUnits);
		binding.put("linkUnits", linkUnits);
		binding.put(
				"unitPluginDirs",
				StringUtils.join(UnitsPlugin.getUnitModel().getAbsolutePaths(
						MFUIPlugin.getDefault().getReferencedProjects(webProject.getRootElement())), '|'));
		binding.put("elementRetriever", new WRElementRetriever(webProject));

		Bundle helpersBundle = Platform.getBundle("com.cyderex.generator.helpers");
		URL helpersURL = FileLocator.toFileURL(helpersBundle.getEntry("/"));
		binding.put("helpersPluginDir", new File(helpersURL.getFile()).getAbsolutePath());

		Bundle bundle = Platform.getBundle("com.cyderex.ide.core");
		URL layoutTemplateURL = FileLocator.toFileURL(bundle.getEntry("Layout/AllLayoutElements.template"));
		File layoutTemplateFile = new File(layoutTemplateURL.getFile());
		GroovyTemplate template = GroovyHelper.REGISTRY.getGroovyTemplate(layoutTemplateFile,
				null, GroovyHelper.CLASS_LOADER);
		template.evaluate(binding, null);
		if (binding.get("exception") instanceof Throwable) {
			throw (Throwable) binding.get("exception");
		}
		// The template returns one map per kind, keyed by unit element. Entries whose value is not
		// a collection are ignored, and each id list replaces any list already stored under the
		// same unit @id.
		Map<Object, Object> availableLayoutAttributes = (Map<Object, Object>) binding.get("availableLayoutAttributes");
		for (Iterator<Entry<Object, Object>> i = availableLayoutAttributes.entrySet().iterator(); i.hasNext();) {
			Entry<Object, Object> entry = i.next();
			String unitId = ((IMFElement) entry.getKey()).valueOf("@id");
			Object values = entry.getValue();
			if (values instanceof Collection<?>) {
				List<String> ids = new ArrayList<String>();
				for (Iterator<? extends Object> j = ((Collection<? extends Object>) values).iterator(); j.hasNext();) {
					Object obj = j.next();
					if (obj instanceof String) {
						ids.add((String) obj);
					}
				}
				subElems.addLayoutAttributeIds(unitId, ids);
			}
		}
		Map<Object, Object> availableLayoutFields = (Map<Object, Object>) binding.get("availableLayoutFields");
		for (Iterator<Entry<Object, Object>> i = availableLayoutFields.entrySet().iterator(); i.hasNext();) {
			Entry<Object, Object> entry = i.next();
			String unitId = ((IMFElement) entry.getKey()).valueOf("@id");
			Object values = entry.getValue();
			if (values instanceof Collection<?>) {
				List<String> ids = new ArrayList<String>();
				for (Iterator<? extends Object> j = ((Collection<? extends Object>) values).iterator(); j.hasNext();) {
					Object obj = j.next();
					if (obj instanceof String) {
						ids.add((String) obj);
					}
				}
				subElems.addLayoutFieldIds(unitId, ids);
			}
		}
		Map<Object, Object> availableLayoutLinks = (Map<Object, Object>) binding.get("availableLayoutLinks");
		for (Iterator<Entry<Object, Object>> i = availableLayoutLinks.entrySet().iterator(); i.hasNext();) {
			Entry<Object, Object> entry = i.next();
			String unitId = ((IMFElement) entry.getKey()).valueOf("@id");
			Object values = entry.getValue();
			if (values instanceof Collection<?>) {
				List<String> ids = new ArrayList<String>();
				for (Iterator<? extends Object> j = ((Collection<?>) values).iterator(); j.hasNext();) {
					Object obj = j.next();
					if (obj instanceof String) {
						ids.add((String) obj);
					}
				}
				subElems.addLayoutLinkIds(unitId, ids);
			}
		}
		return subElems;
	}

	private static boolean fastComputeLayoutAttributes(IMFElement unit, LayoutSubElements subElems) {
		String unitTypeName = unit.getQName().getName();
		if (unitTypeName.equals("DataUnit")) {
			List<String> ids = Collections.emptyList();
			if (unit.valueOf("@displayAll").equals("true")) {
				IMFElement entity = unit.getElementById(unit.valueOf("@entity"));
				if (entity instanceof IEntity) {
					ids = getIds(DataModelHelper.getNonKeyAttributes((IEntity) entity));
				}
			} else {
				ids = Arrays.asList(StringUtils.split(unit.valueOf("@displayAttributes"), " "));
			}
			subElems.addLayoutAttributeIds(unit.valueOf("@id"), ids);
			return true;
		}
		return false;
	}

	private static boolean fastComputeLayoutFields(IMFElement unit, LayoutSubElements subElems) {
		String unitTypeName = unit.getQName().getName();
		if (unitTypeName.equals("EntryUnit")) {
			List<String> fieldIds = new ArrayList<String>();
			fieldIds.addAll(getIds(unit.selectElements("Field[string(@hidden) != 'true']")));
			fieldIds.addAll(getIds(unit.selectElements("SelectionField")));
			fieldIds.addAll(getIds(unit.selectElements("MultiSelectionField")));
			Set<String> fieldIdSet = new HashSet<String>(fieldIds);
			List<String> fieldOrderIds = Arrays.asList(StringUtils.split(unit.valueOf("@fieldOrder"), " "));
			Set<String> fieldOrderIdSet = new HashSet<String>(fieldOrderIds);
			List<String> ids = new ArrayList<String>();
			for (String id : fieldOrderIds) {
				if (fieldIdSet.contains(id)) {
					ids.add(id);
				}
			}
			for (String id : fieldIds) {
				if (!fieldOrderIdSet.contains(id)) {
					ids.add(id);
				}
			}
			subElems.addLayoutFieldIds(unit.valueOf("@id"), ids);
			return true;
		}
		return false;
	}

	private static boolean fastComputeLayoutLinks(IMFElement unit, IUnitType unitType, LayoutSubElements subElems) {
		if (StringUtils.isBlank(unitType.getLayoutLinksScriptText())) {
			String[] linkOrderIds = StringUtils.split(unit.valueOf("@linkOrder"), " ");
			Set<String> linkOrderIdSet = new HashSet<String>(Arrays.asList(linkOrderIds));
			List<IMFElement> links = unit.selectElements("Link");
			List<String> linkIds = new ArrayList<String>(links.size());
			for (IMFElement link : links) {
				if (!link.valueOf("@type").equals("transport")) {
					linkIds.add(link.valueOf("@id"));
				}
			}
			Set<String> linkIdSet = new HashSet<String>(linkIds);
			List<String> ids = new ArrayList<String>(links.size());
			for (String id : linkOrderIds) {
				if (linkIdSet.contains(id)) {
					ids.add(id);
				}
			}
			for (String id : linkIds) {
				if (!linkOrderIdSet.contains(id)) {
					ids.add(id);
				}
			}
			subElems.addLayoutLinkIds(unit.valueOf("@id"), ids);
			return true;
		}
		return false;
	}

	/**
	 * Keeps the input's element order.
	 */
	private static List<String> getIds(List<? extends IMFElement> elems) {
		List<String> ids = new ArrayList<String>(elems.size());
		for (IMFElement elem : elems) {
			ids.add(elem.valueOf("@id"));
		}
		return ids;
	}

}
