/*
 * Singleton registry of layout systems, built on the first call to any public instance method and
 * indexed by name. It also resolves which system a model uses. It reads a layout-namespace
 * layoutManager attribute from the model's DOM element or from the nearest ancestor that sets it,
 * and falls back to a default name when none is found. Each public instance method calls checkInit
 * before it reads the list or the map.
 */
package com.cyderex.ide.core.grid.managers;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.ide.model.IWebProject;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.QName;
import org.eclipse.core.resources.IFile;

public final class LayoutSystemManager {

	/**
	 * The order of registration here is the order that getAvailableLayoutSystems reports.
	 */
	private static List<ILayoutSystem> findAvailableLayoutSystems() {
		List<ILayoutSystem> list = Lists.newArrayList();
		list.add(new StandardSystem());
		list.add(new GridSystem());
		list.add(new MobileLayoutSystem());
		return list;
	}

	private static final String LAYOUT_MANAGER = "layoutManager";

	public static final String LAYOUT_MANAGER_PARAMETER_TYPE = "layoutManager";

	public static final LayoutSystemManager INSTANCE = new LayoutSystemManager();

	/**
	 * Set to true only after both the list and the map are built, so an initialisation that fails
	 * leaves it false.
	 */
	private boolean ready;

	private List<ILayoutSystem> fLayoutSystems;

	private Map<String, ILayoutSystem> fLayoutSystemByName;

	private LayoutSystemManager() {
	}

	/**
	 * Builds the unmodifiable list and name map once. The checkArgument calls require that neither
	 * field was set before. If two systems share a name, IllegalStateException is thrown before
	 * the map is published.
	 */
	private void checkInit() {
		if (ready) {
			return;
		}
		Preconditions.checkArgument(fLayoutSystems == null);
		fLayoutSystems = Collections
				.unmodifiableList(findAvailableLayoutSystems());
		Preconditions.checkArgument(fLayoutSystemByName == null);
		Map<String, ILayoutSystem> layoutSystemByName = Maps
				.newHashMap();
		for (ILayoutSystem layoutSystem : fLayoutSystems) {
			String name = layoutSystem.getName();
			Preconditions
					.checkState(!layoutSystemByName.containsKey(name));
			layoutSystemByName.put(name, layoutSystem);
		}
		fLayoutSystemByName = Collections.unmodifiableMap(layoutSystemByName);
		ready = true;
	}

	public List<ILayoutSystem> getAvailableLayoutSystems() {
		checkInit();
		return fLayoutSystems;
	}

	/**
	 * Returns null for an unknown or null name.
	 */
	public ILayoutSystem getLayoutSystemByName(String name) {
		checkInit();
		return fLayoutSystemByName.get(name);
	}

	/**
	 * Returns null when the model is null or has no backing file. Otherwise a name stored in the
	 * model's DOM overrides the default "grid". The result is null if no registered system carries
	 * the resolved name.
	 */
	public ILayoutSystem getCurrentLayoutSystem(IMFElement model) {
		checkInit();
		if (model == null) {
			return null;
		}
		IFile file = MFPlugin.getDefault().getFile(model.getRootElement());
		if (file == null) {
			return null;
		}
		String currentName;
		if (ProjectNatures.hasNature(file.getProject(),
				"com.cyderex.ide.MobileNature")) {
			currentName = "grid";
		} else {
			currentName = "grid";
		}
		currentName = readCurrentLayoutSystemName(model, currentName);
		return fLayoutSystemByName.get(currentName);
	}

	/**
	 * A web project is replaced by its web model before reading. The model must be an MFElement or
	 * the cast throws ClassCastException. A null model, or a stored name that is missing or empty,
	 * yields defaultName.
	 */
	public static String readCurrentLayoutSystemName(IMFElement model,
			String defaultName) {
		if (model instanceof IWebProject) {
			IWebProject px = (IWebProject) model;
			model = px.getWebModel();
		}
		Element e = model != null ? ((MFElement) model).getDOMElement() : null;
		String layoutManagerName = doReadCurrentLayoutSystemName(e);
		if (Strings.isNullOrEmpty(layoutManagerName)) {
			return defaultName;
		}
		return layoutManagerName;
	}

	/**
	 * Recurses through e's parents until one carries a non-empty layoutManager attribute in the
	 * layout namespace. Passing the root's null parent returns null. Example: a child without the
	 * attribute, under a parent set to "mobile", yields "mobile".
	 */
	public static String doReadCurrentLayoutSystemName(Element e) {
		if (e == null) {
			return null;
		}
		String layoutManager = e
				.attributeValue(QName.get("layout:" + LAYOUT_MANAGER,
						"http://www.cyderex.com/2006/WebML/Layout"));
		if (!Strings.isNullOrEmpty(layoutManager)) {
			return layoutManager;
		}
		return doReadCurrentLayoutSystemName(e.getParent());
	}

}
