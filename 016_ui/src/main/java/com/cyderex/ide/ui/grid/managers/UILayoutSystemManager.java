package com.cyderex.ide.ui.grid.managers;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.ide.core.grid.managers.ILayoutSystem;
import com.cyderex.ide.core.grid.managers.LayoutSystemManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class UILayoutSystemManager {

	public static final UILayoutSystemManager INSTANCE = new UILayoutSystemManager();

	/**
	 * Creates the UI part for the layout system named {@code name}
	 *
	 * @return {@code null} if the name is not known
	 */
	@SuppressWarnings("squid:UndocumentedApi")
	private static IUILayoutSystem<?> createUILayoutSystem(String name) {
		// These names must cover every name LayoutSystemManager reports as available. An available
		// system without a branch here makes findAvailableLayoutSystems throw.
		if ("standard".equals(name)) {
			return new UIStandardSystem();
		}
		if ("grid".equals(name)) {
			return new UIGridSystem();
		}
		if ("mobile".equals(name)) {
			return new UIMobileLayoutSystem();
		}
		return null;
	}

	/**
	 * @return All the sub systems associated with the available {@link ILayoutSystem}s. Fail fast if we do not find matching
	 *         {@link IUILayoutSystem}
	 */
	@SuppressWarnings("squid:UndocumentedApi")
	private static List<? extends IUILayoutSystem<?>> findAvailableLayoutSystems() {
		List<IUILayoutSystem<?>> list = Lists.newArrayList();
		LayoutSystemManager manager = LayoutSystemManager.INSTANCE;
		for (ILayoutSystem lsys : manager.getAvailableLayoutSystems()) {
			IUILayoutSystem<?> uils = createUILayoutSystem(lsys.getName());
			if (uils == null) {
				// Fails fast so that a layout system lacking a UI counterpart is found on first
				// access, not when it is later looked up by name.
				throw new RuntimeException("Missing "
						+ IUILayoutSystem.class.getSimpleName()
						+ " implementation for " + lsys);
			}
			list.add(uils);
		}
		return list;
	}

	private boolean ready;
	private List<? extends IUILayoutSystem<?>> fUILayoutSystems;
	private Map<String, IUILayoutSystem<?>> fUILayoutSystemByName;

	private UILayoutSystemManager() {
	}

	/**
	 * Builds the list and the by-name map on the first call. The ready flag is set only after both
	 * are in place.
	 */
	private void checkInit() {
		// Lazily builds the UI layout systems on first access
		if (ready) {
			return;
		}
		Preconditions.checkArgument(fUILayoutSystems == null);
		fUILayoutSystems =
				Collections.unmodifiableList(findAvailableLayoutSystems());
		Preconditions.checkArgument(fUILayoutSystemByName == null);
		Map<String, IUILayoutSystem<?>> theMap = Maps.newHashMap();
		for (IUILayoutSystem<?> uils : fUILayoutSystems) {
			// The cast holds for every instance createUILayoutSystem returns, since each one
			// extends AbstractUILayoutSystem.
			String name = ((AbstractUILayoutSystem)uils).getName();
			// Two UI systems reporting the same name throw IllegalStateException rather than one
			// silently replacing the other.
			Preconditions.checkState(!theMap.containsKey(name));
			theMap.put(name, uils);
		}
		fUILayoutSystemByName = Collections.unmodifiableMap(theMap);
		ready = true;
	}

	public List<? extends IUILayoutSystem<?>> getAvailableUILayoutSystems() {
		checkInit();
		return fUILayoutSystems;
	}

	/**
	 * UI part of the {@link ILayoutSystem} named {@code name}, {@code null} if there's none
	 *
	 * @param name {@link ILayoutSystem#getName() Model part's name}
	 * @return {@code null} if no UI part was found
	 */
	public IUILayoutSystem<?> getUILayoutSystemByName(String name) {
		checkInit();
		// Returns null for an unknown name.
		return fUILayoutSystemByName.get(name);
	}

}
