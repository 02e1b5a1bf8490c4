package com.cyderex.commons.mf.ui.editors;

import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.action.IMenuManager;

import com.cyderex.commons.mf.ui.editors.MFDebugLocationLayer.MFDebugLocationLayerInfo;
import com.cyderex.commons.mf.ui.editors.MFDebugLocationLayer.MFDebugLocationLayerInfoSet;

/** The debugger's view of a model editor: breakpoints and executing locations of its elements (created by {@link MFMultiEditor#createMFDebugLocationManager()}). */
public interface IMFDebugLocationManager {

	/** The locations being executed by suspended threads, shared by all editors. */
	public interface IMFExecutingDebugLocationManager {

		boolean isEmpty();

		Collection<String> getModelExecutingLocationsByFile(IFile modelFile);

		Object getWebDebugLocation(IFile modelFile, String location, String typeName, String stepName);

		void addExecutingWebDebugLocation(Object thread, Object webLocation);

		void removeExecutingWebDebugLocation(Object thread, Object webLocation);
	}

	/** What a debug location figure shows: the info of its location, if any. */
	public static final class MFDebugLocationFigureInfo {
		public final MFDebugLocationLayerInfo debugLocationLayerInfo;

		public MFDebugLocationFigureInfo(MFDebugLocationLayerInfo debugLocationLayerInfo) {
			this.debugLocationLayerInfo = debugLocationLayerInfo;
		}

		public boolean hasInfo() {
			return debugLocationLayerInfo != null;
		}
	}

	boolean isAvailableFor(MFGraphEditor graphEditor);

	boolean hasBookmarks(EditPart child);

	Collection<EditPart> getEditPartsWithBookmarks(MFMultiEditor multiEditor);

	String getBreakpointModelIdentifier();

	void contributeToMenu(MFGraphEditor graphEditor, IMenuManager menu, Point location);

	MFDebugLocationLayerInfoSet getDebugLocationLayerInfoSet(MFMultiEditor multiEditor);

	void setSelectedWebLocation(Object webLocation);

	Object getSelectedWebLocation();
}
