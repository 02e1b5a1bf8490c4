package com.cyderex.commons.mf.ui.editors;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;

/**
 * The layer of the debug locations of a graph editor: the breakpoint bullets and the executing-location marks of the
 * figures implementing {@link IMFDebugLocationFigureManager}. The breakpoints come from the multi-editor's
 * {@link MFDebugLocationLayerInfoSet}.
 */
public class MFDebugLocationLayer extends AbstractMFBookmarkLayer {

	/** The key of the layer in the root edit part. */
	public static final String LAYER_ID = "MF_DEBUG_LOCATION_LAYER";

	/** Implemented by the figures that show debug locations. */
	public interface IMFDebugLocationFigureManager extends IMFBookmarkFigureManager {
	}

	/** A debug location figure of an edit part. */
	public abstract static class MFDebugLocationFigure extends AbstractMFBookmarkFigure {

		public MFDebugLocationFigure(GraphicalEditPart ownerEditPart, IMFBookmarkFigureManager bookmarkFigureManager,
				MFScrollingGraphicalViewer viewer, String id, String layerName) {
			super(ownerEditPart, bookmarkFigureManager, viewer, id, layerName);
		}

		/** Reads the breakpoint and execution state of the owner's location and shows it. */
		protected abstract void updateBreakpoint();

		@Override
		public void update() {
			updateBreakpoint();
		}
	}

	/** What is known about one debug location (model location, type, step): its breakpoint and execution state. */
	public static class MFDebugLocationLayerInfo {

		/** Whether the location's step group begins or ends an execution. */
		public static enum ExecutionType {
			BEGIN, END
		}

		public final String location;
		public final String label;
		public final String typeName;
		public final String groupName;
		public final String groupLabel;
		public final String stepName;
		/** null: no breakpoint at the location; else whether it is enabled. */
		public final Boolean enabledBreakpoint;
		public final ExecutionType executionType;
		private boolean onCallStack;
		private boolean onIP;

		public MFDebugLocationLayerInfo(String location, String label, String typeName, String groupName,
				String groupLabel, String stepName, Boolean enabledBreakpoint, ExecutionType executionType) {
			this.location = location;
			this.label = label;
			this.typeName = typeName;
			this.groupName = groupName;
			this.groupLabel = groupLabel;
			this.stepName = stepName;
			this.enabledBreakpoint = enabledBreakpoint;
			this.executionType = executionType;
		}

		/** Sets the execution state: on a suspended thread's call stack, and at the instruction pointer. */
		public void update(boolean isOnCallStack, boolean isOnIP) {
			this.onCallStack = isOnCallStack;
			this.onIP = isOnIP;
		}

		public boolean isOnCallStack() {
			return onCallStack;
		}

		public boolean isOnIP() {
			return onIP;
		}

		static String key(String location, String typeName, String stepName) {
			return location + '\u0000' + typeName + '\u0000' + stepName;
		}

		@Override
		public String toString() {
			return location + " " + typeName + "/" + groupName + "/" + stepName + " bp=" + enabledBreakpoint;
		}
	}

	/** The debug location infos of a model file, by location, type and step. */
	public static class MFDebugLocationLayerInfoSet {
		private final Map<String, MFDebugLocationLayerInfo> infos = new HashMap<String, MFDebugLocationLayerInfo>();

		public void addMFDebugLocationLayerInfo(MFDebugLocationLayerInfo info) {
			infos.put(MFDebugLocationLayerInfo.key(info.location, info.typeName, info.stepName), info);
		}

		public MFDebugLocationLayerInfo getInfo(String location, String typeName, String stepName) {
			return infos.get(MFDebugLocationLayerInfo.key(location, typeName, stepName));
		}

		public boolean isEmpty() {
			return infos.isEmpty();
		}

		public int size() {
			return infos.size();
		}
	}

	@Override
	protected boolean accept(EditPart editPart) {
		return editPart instanceof GraphicalEditPart
				&& ((GraphicalEditPart) editPart).getFigure() instanceof IMFDebugLocationFigureManager;
	}
}
