/*
 * Keeps one shared instance holding the structure diff listeners. It stores them in a
 * CopyOnWriteArrayList, so the list can be iterated while listeners are added or removed.
 */
package com.cyderex.commons.mf.ui.compare;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The state shared by the MF structure compares: the listeners of the diffs.
 */
public final class MFComparePlugin {

	public static final String PLUGIN_ID = "com.cyderex.commons.mf.ui.compare";

	private static final MFComparePlugin INSTANCE = new MFComparePlugin();

	private final List<MFStructureDiffViewer.MFStructureDiffListener> listeners = new CopyOnWriteArrayList<MFStructureDiffViewer.MFStructureDiffListener>();

	private MFComparePlugin() {
	}

	public static MFComparePlugin getDefault() {
		return INSTANCE;
	}

	/**
	 * A listener that is already present, by equals, is not added a second time.
	 */
	public void addWRStructureDiffListener(MFStructureDiffViewer.MFStructureDiffListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeWRStructureDiffListener(MFStructureDiffViewer.MFStructureDiffListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Returns the live list rather than a copy.
	 */
	public List<MFStructureDiffViewer.MFStructureDiffListener> getStructureDiffListeners() {
		return listeners;
	}
}
