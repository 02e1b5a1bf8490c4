/*
 * Supplies the labels, images, background colors, editor inputs and editor ids that the debug UI
 * shows for elements of the "web.debugModel" debug model: targets, threads, stack frames,
 * breakpoints and variables, plus model elements and Model.wr files. Most lookups take a debug
 * element's model file and location string and resolve an IMFElement through getElementByLocation.
 * They then delegate the label or image to WebMLElementLabelProvider, or fall back to raw names
 * when no element resolves. Errors during these lookups are swallowed or logged, so label calls
 * return a fallback instead of throwing. For editor navigation, addAnnotations builds a temporary
 * marker via buildNavigationMarker and WebDebugGraphicalLocation, jumps to it in an MFMultiEditor
 * and deletes it; removeAnnotations clears the selected location again.
 */
package com.cyderex.ide.ui.debug.presentation;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.graphics.ColorProvider;
import com.cyderex.commons.eclipse.ui.graphics.SystemColor;
import com.cyderex.commons.mf.IBag;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.editors.IMFDebugLocationManager;
import com.cyderex.commons.mf.ui.editors.MFDebugLocationLayer;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.debug.ModelURI;
import com.cyderex.debug.profile.ILocationStepGroup;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.debug.core.debug.WebDebugCoreDebug;
import com.cyderex.ide.debug.core.model.WebBreakpoint;
import com.cyderex.ide.debug.core.model.WebDebugElement;
import com.cyderex.ide.debug.core.model.WebDebugLocation;
import com.cyderex.ide.debug.core.model.WebDebugTarget;
import com.cyderex.ide.debug.core.model.WebStackFrame;
import com.cyderex.ide.debug.core.model.WebThread;
import com.cyderex.ide.debug.core.model.WebVariable;
import com.cyderex.ide.debug.ui.adapters.IWebDebugModelPresentation;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.ui.WRIdProvider;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.editors.AbstractWebMLSelectionHandler;
import com.cyderex.ide.ui.editors.WebMLDebugLocationManager;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.rtx.debug.LocationStep;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.ui.IValueDetailListener;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.part.FileEditorInput;

/**
 * The class has no fields and setAttribute ignores its arguments, so its output depends only on
 * the element passed in.
 */
@SuppressWarnings("restriction")
public final class WebModelPresentation extends LabelProvider implements
		IWebDebugModelPresentation, IColorProvider {

	/**
	 * getText compares against this same identifier, so debug elements of any other model get an
	 * empty label.
	 */
	public String getModelIdentifier() {
		return "web.debugModel";
	}

	public void setAttribute(String attribute, Object value) {
	}

	/**
	 * The model-id check runs before the type dispatch. A Model.wr file is labelled with its
	 * project's name, and any other file or unknown object yields the empty string rather than
	 * null.
	 */
	public String getText(Object element) {
		if ((element instanceof IDebugElement)
				&& !"web.debugModel"
						.equals(((IDebugElement) element).getModelIdentifier())) {
			return "";
		}
		if (element instanceof WebDebugTarget) {
			return getDebugTargetText((WebDebugTarget) element);
		} else if (element instanceof WebThread) {
			return getThreadText((WebThread) element);
		} else if (element instanceof WebStackFrame) {
			return getStackFrameText((WebStackFrame) element);
		} else if (element instanceof WebBreakpoint) {
			return getBreakpointText((WebBreakpoint) element);
		} else if (element instanceof IMFElement) {
			return WebMLElementLabelProvider.INSTANCE.getText(element);
		} else if (element instanceof IFile) {
			IFile file = (IFile) element;
			if ("Model.wr".equals(file.getName())) {
				return file.getProject().getName();
			}
		}
		return "";
	}

	/**
	 * Builds the path root-first by walking parents and inserting each element at index 0. The
	 * walk stops before the IWebModel, and an IBag parent is skipped by stepping one more level
	 * up. For example, element E in bag B under page P under the model gives [P, E]. On any error
	 * the partial list built so far is returned after logging.
	 */
	public Iterable<Object> getPathElements(WebBreakpoint breakpoint) {
		List<Object> path = new ArrayList<Object>();
		try {
			String location = breakpoint.getLocation();
			IMFElement mfElement = getElementByLocation(
					breakpoint.getModelFile(), location);
			while (mfElement != null && !(mfElement instanceof IWebModel)) {
				path.add(0, mfElement);
				mfElement = mfElement.getParentElement();
				if (mfElement instanceof IBag)
					mfElement = mfElement.getParentElement();
			}
		} catch (Throwable exception) {
			WRUIPlugin plugin = WRUIPlugin.getDefault();
			Logs.logError(exception, exception.getLocalizedMessage(),
					plugin.getBundle());
		}
		return path;
	}

	public String getElementText(WebBreakpoint breakpoint) {
		return doGetElementText(breakpoint);
	}

	/**
	 * Fallback order is the resolved element's label, then the breakpoint's preferred text. If an
	 * exception occurs after the location was read, the raw location string is returned; the
	 * result is null only if reading the location itself fails.
	 */
	private static String doGetElementText(WebBreakpoint breakpoint) {
		String name = null;
		try {
			String location = breakpoint.getLocation();
			name = location;
			IMFElement mfElement = getElementByLocation(
					breakpoint.getModelFile(), location);
			if (mfElement != null) {
				name = WebMLElementLabelProvider.INSTANCE.getText(mfElement);
			} else {
				name = breakpoint.getPreferredText();
			}
		} catch (Throwable e) {
		}
		return name;
	}

	/**
	 * Appends the group description, e.g. a label "Home" and a description "D" give "Home : D". If
	 * the group lookup throws, the name is kept without the suffix. A null name falls back to the
	 * breakpoint id and then to a fixed text.
	 */
	public static final String getBreakpointText(WebBreakpoint breakpoint) {
		String name = doGetElementText(breakpoint);
		try {
			if (name != null) {
				String groupDescr = breakpoint.getGroup().getDescription();
				name = name + " : " + groupDescr;
			}
		} catch (Throwable e) {
		}
		if (name == null) {
			try {
				name = breakpoint.getId();
			} catch (Throwable e) {
				WRUIPlugin plugin = WRUIPlugin.getDefault();
				Logs.logError(e, e.getLocalizedMessage(), plugin.getBundle());
			}
		}
		if (name == null)
			name = "Uknown stack frame";
		return name;
	}

	/**
	 * An empty frame name is treated as missing through emptyToNull, which leads to the
	 * element-label-plus-step form built by getText(IFile, WebDebugLocation). When either debug
	 * trace option is enabled, the frame id is appended in brackets.
	 */
	private String getStackFrameText(WebStackFrame webStackFrame) {
		String name = null;
		try {
			name = Strings.emptyToNull(webStackFrame.getName());
		} catch (Throwable e) {
		}
		if (name == null) {
			name = getText(webStackFrame.getModelFile(),
					webStackFrame.getWebDebugLocation());
		}
		if (name == null)
			name = "Uknown stack frame";
		if ((WebDebugCoreDebug.BASE.isEnabled() || WebDebugCoreDebug.WEB_VARIABLES
				.isEnabled()) && webStackFrame != null) {
			name += "    [" + webStackFrame.getId() + "]";
		}
		return name;
	}

	/**
	 * Returns null rather than a partial label if any step throws, including reading the step
	 * description, and the caller then substitutes its fixed text. When no element resolves, the
	 * raw location string is used as the element part.
	 */
	private static final String getText(IFile modelFile,
			WebDebugLocation webDebugLocation) {
		String name = null;
		try {
			String remoteElementText = webDebugLocation.location;
			IMFElement element = getElementByLocation(modelFile,
					webDebugLocation.location);
			if (element != null) {
				remoteElementText = WebMLElementLabelProvider.INSTANCE
						.getText(element);
			}
			String stepDescr = webDebugLocation.step.getDescription();
			name = remoteElementText + " : " + stepDescr;
		} catch (Throwable e) {
		}
		return name;
	}

	/**
	 * A terminated target whose web application is reloading is shown as reconnecting instead of
	 * terminated.
	 */
	private String getDebugTargetText(WebDebugTarget debugTarget) {
		String label = debugTarget.getLabel();
		if (debugTarget.isTerminated()) {
			if (debugTarget.isReloadingWebApp()) {
				label = "<attempting to reconnect> " + label;
			} else {
				label = "<terminated> " + label;
			}
		}
		return label;
	}

	/**
	 * The label comes from the model element the thread maps to, or from the thread name. On
	 * failure it becomes "? ", the thread id and the error message, so the problem shows in the
	 * view. The state suffixes are exclusive: terminated takes precedence over stepping, which
	 * takes precedence over suspended.
	 */
	private String getThreadText(WebThread webThread) {
		String label = "";
		try {
			IMFElement element = getElementByItem(webThread.getModelFile(),
					webThread.getModelURI());
			if (element == null) {
				label = webThread.getName();
			} else {
				label = WebMLElementLabelProvider.INSTANCE.getText(element);
			}
		} catch (Throwable e) {
			label = "? " + webThread.getId() + " " + e.getLocalizedMessage();
			WRUIPlugin plugin = WRUIPlugin.getDefault();
			Logs.logError(e, e.getLocalizedMessage(), plugin.getBundle());
		}
		if (webThread.isTerminated()) {
			label = "<terminated> " + label;
		} else if (webThread.isStepping()) {
			label += " (Stepping)";
		} else if (webThread.isSuspended()) {
			label += " (Suspended)";
		}
		if ((WebDebugCoreDebug.BASE.isEnabled() || WebDebugCoreDebug.WEB_VARIABLES
				.isEnabled()) && webThread != null) {
			label += "    [" + webThread.getId() + "]";
		}
		return label;
	}

	/**
	 * The debug-element lookups run first. If they yield null, the method falls through to the
	 * model-element and file cases and finally to LabelProvider's default, which returns null.
	 */
	public Image getImage(Object element) {
		Image img = null;
		if (element instanceof WebThread) {
			img = getThreadImage((WebThread) element);
		} else if (element instanceof WebStackFrame) {
			img = getStackFrameImage((WebStackFrame) element);
		} else if (element instanceof WebVariable) {
			img = getVariableImage((WebVariable) element);
		}
		if (img != null) {
			return img;
		}
		if (element instanceof IMFElement) {
			return WebMLElementLabelProvider.INSTANCE.getImage(element);
		} else if (element instanceof IFile) {
			IFile file = (IFile) element;
			if ("Model.wr".equals(file.getName())) {
				return WebMLImages.MODEL_WR.get();
			}
		}
		return super.getImage(element);
	}

	/**
	 * Returns null, meaning no custom image, in four cases: the breakpoint is null, the global
	 * breakpoint manager is disabled, the breakpoint is disabled, or it has no group. A
	 * CoreException while reading the enabled state is ignored, and the breakpoint is then treated
	 * as enabled. The group name maps to an execution type that picks a begin or end icon; any
	 * other type gets the generic breakpoint icon.
	 */
	public ImageDescriptor getBreakpointImageDescriptor(
			WebBreakpoint breakpoint) {
		if (breakpoint == null) {
			return null;
		}
		if (!DebugPlugin.getDefault().getBreakpointManager().isEnabled()) {
			return null;
		}
		try {
			if (!breakpoint.isEnabled()) {
				return null;
			}
		} catch (CoreException e) {
		}
		final ILocationStepGroup group = breakpoint.getGroup();
		if (group == null) {
			return null;
		}
		MFDebugLocationLayer.MFDebugLocationLayerInfo.ExecutionType executionType = WebMLDebugLocationManager
				.getExecutionType(group.name());
		if (MFDebugLocationLayer.MFDebugLocationLayerInfo.ExecutionType.BEGIN == executionType) {
			return WebMLImages.BEGIN_BREAKPOINT.getDescriptor();
		} else if (MFDebugLocationLayer.MFDebugLocationLayerInfo.ExecutionType.END == executionType) {
			return WebMLImages.END_BREAKPOINT.getDescriptor();
		}
		return MFImages.BREAKPOINT.getDescriptor();
	}

	private Image getThreadImage(WebThread webThread) {
		try {
			IMFElement element = getElementByItem(webThread.getModelFile(),
					webThread.getModelURI());
			if (element == null) {
				return null;
			}
			return WebMLElementLabelProvider.INSTANCE.getImage(element);
		} catch (Throwable e) {
			WRUIPlugin plugin = WRUIPlugin.getDefault();
			Logs.logError(e, e.getLocalizedMessage(), plugin.getBundle());
			return null;
		}
	}

	/**
	 * Propagation steps get a fixed parameter-binding icon without touching the model. Other steps
	 * use the image of the element at the frame's location.
	 */
	private Image getStackFrameImage(WebStackFrame webStackFrame) {
		try {
			if (webStackFrame.getWebDebugLocation().step == LocationStep.PROPAGATE) {
				return WebMLImages.PARAMETER_BINDING.get();
			}

			IMFElement element = getElementByLocation(
					webStackFrame.getModelFile(), webStackFrame
							.getWebDebugLocation().location);
			if (element == null) {
				return null;
			}
			return WebMLElementLabelProvider.INSTANCE.getImage(element);
		} catch (Throwable e) {
			WRUIPlugin plugin = WRUIPlugin.getDefault();
			Logs.logError(e, e.getLocalizedMessage(), plugin.getBundle());
			return null;
		}
	}

	/**
	 * A variable with a null or empty model location gets no icon.
	 */
	private Image getVariableImage(WebVariable webVariable) {
		try {
			String modelLocation = webVariable.getModelLocation();
			if (Strings.isNullOrEmpty(modelLocation))
				return null;
			IMFElement element = getElementByLocation(
					webVariable.getModelFile(), modelLocation);
			if (element == null) {
				return null;
			}
			return WebMLElementLabelProvider.INSTANCE.getImage(element);
		} catch (Throwable e) {
			WRUIPlugin plugin = WRUIPlugin.getDefault();
			Logs.logError(e, e.getLocalizedMessage(), plugin.getBundle());
			return null;
		}
	}

	/**
	 * Only a file, or a breakpoint whose model file exists and is accessible, yields an input;
	 * everything else gives null.
	 */
	public IEditorInput getEditorInput(Object element) {
		if (element instanceof IFile) {
			return new FileEditorInput((IFile) element);
		} else if (element instanceof WebBreakpoint) {
			WebBreakpoint bkp = (WebBreakpoint) element;
			IFile file = bkp.getModelFile();
			if (file != null && file.isAccessible()) {
				return new FileEditorInput(file);
			}
			return null;
		}
		return null;
	}

	/**
	 * The project editor is chosen only for a Model.wr file placed directly in its project's root,
	 * in a project that CydeRexNatures reports as model-file project based; otherwise null is
	 * returned.
	 */
	public String getEditorId(IEditorInput input, Object element) {
		if (input instanceof IFileEditorInput) {
			IFile file = ((IFileEditorInput) input).getFile();
			if (file != null
					&& file.getName().equals("Model.wr")
					&& file.getParent() == file.getProject()
					&& CydeRexNatures.isModelFileProjectBased(file
							.getProject())) {
				return "com.cyderex.ide.ui.editors.WebProjectEditor";
			}
		}
		return null;
	}

	/**
	 * The variable's expression, not its evaluated value, serves as the value text.
	 */
	public String getValueText(WebVariable variable) {
		return variable.getExpression();
	}

	/**
	 * If reading the value fails, the empty detail is still reported, so the listener is notified
	 * in every case.
	 */
	public void computeDetail(IValue value, IValueDetailListener listener) {
		String detail = "";
		try {
			detail = value.getValueString();
		} catch (DebugException e) {
		}
		listener.detailComputed(value, detail);
	}

	public Color getForeground(Object element) {
		return null;
	}

	/**
	 * Variables whose value changed get a yellow background. Every other element, and a failure
	 * while checking, gives null for the default color.
	 */
	public Color getBackground(Object element) {
		try {
			if (element instanceof WebVariable
					&& ((WebVariable) element).hasValueChanged()) {
				return ColorProvider.fromSystem(SystemColor.YELLOW).get();
			}
		} catch (DebugException e) {
		}
		return null;
	}

	/**
	 * Any exception during navigation is swallowed and reported as false.
	 */
	public boolean addAnnotations(IEditorPart editorPart, IStackFrame frame) {
		if (editorPart instanceof MFMultiEditor
				&& frame instanceof WebStackFrame) {
			try {
				return gotoEditor(editorPart, frame);
			} catch (Throwable t) {
			}
		}
		return false;
	}

	/**
	 * Navigates only when the editor shows the same model file as the frame. The selected web
	 * location is set on the editor's debug location manager before gotoMarker runs. The marker is
	 * only a carrier for the graphical location and is deleted in the finally block even if
	 * navigation throws, so markers do not pile up on the project.
	 */
	private boolean gotoEditor(IEditorPart editorPart,
			final IStackFrame frame) {
		MFMultiEditor multiEditor = (MFMultiEditor) editorPart;
		IEditorInput editorInput = multiEditor.getEditorInput();
		if (!(editorInput instanceof IFileEditorInput))
			return false;
		IFileEditorInput fileEditorInput = (IFileEditorInput) editorInput;
		IFile file = fileEditorInput.getFile();
		IFile modelFile = ((WebDebugElement) frame).getModelFile();
		if (file != null && file.equals(modelFile)) {
			WebDebugLocation webLocation = ((WebStackFrame) frame)
					.getWebDebugLocation();
			final IMarker marker = buildNavigationMarker(modelFile,
					webLocation.location);
			if (marker == null) {
				return false;
			}
			// Wrapping the marker text in toString defers building that string until the trace
			// message formats its argument.
			WebDebugCoreDebug.EXT_UI.debug("Goto Editor: %s",
					new Object() {
						public String toString() {
							return WebBreakpoint.getMarkerToString(marker);
						}
					});
			IMFDebugLocationManager debugLocationManager = multiEditor
					.getDebugLocationManager();
			if (debugLocationManager != null) {
				debugLocationManager.setSelectedWebLocation(webLocation);
			}
			try {
				multiEditor.gotoMarker(marker);
			} finally {
				try {
					marker.delete();
				} catch (CoreException e) {
				}
			}
			// The breakpoint layers are refreshed after the selected location changes.
			multiEditor.refreshBreakpointsLayersVisibility();
			return true;
		}
		return false;
	}

	/**
	 * For an editor showing the thread's model file, clears the selected web location that
	 * gotoEditor set, then refreshes the breakpoint layers.
	 */
	public void removeAnnotations(IEditorPart editorPart, IThread thread) {
		if (!(thread instanceof WebDebugElement))
			return;
		MFMultiEditor multiEditor = (MFMultiEditor) editorPart;
		IEditorInput editorInput = multiEditor.getEditorInput();
		if (!(editorInput instanceof IFileEditorInput))
			return;
		IFileEditorInput fileEditorInput = (IFileEditorInput) editorInput;
		IFile file = fileEditorInput.getFile();
		IFile modelFile = ((WebDebugElement) thread).getModelFile();
		if (file != null && file.equals(modelFile)) {
			IMFDebugLocationManager debugLocationManager = multiEditor
					.getDebugLocationManager();
			if (debugLocationManager != null) {
				debugLocationManager.setSelectedWebLocation(null);
			}
			multiEditor.refreshBreakpointsLayersVisibility();
		}
	}

	/**
	 * Loads the file's root model through MFPlugin and selects one element by the location string.
	 * Returns null for a null or inaccessible file, a null location or a missing model; otherwise
	 * it returns whatever selectSingleElement returns.
	 */
	private static final IMFElement getElementByLocation(IFile file,
			String location) {
		if (file != null && file.isAccessible() && location != null) {
			IMFRootElement rootElement = MFPlugin.getDefault().getModel(file);
			if (rootElement == null) {
				return null;
			}
			return rootElement.selectSingleElement(location);
		}
		return null;
	}

	/**
	 * Resolves a full element id through WRIdProvider for the file's project and looks that id up
	 * in the root model. Returns null for a null or inaccessible file, a null URI, a missing model
	 * or an unresolved id.
	 */
	private static final IMFElement getElementByItem(IFile file,
			ModelURI modelURI) {
		if (file != null && file.isAccessible() && modelURI != null) {
			IMFRootElement rootElement = MFPlugin.getDefault().getModel(file);
			if (rootElement == null) {
				return null;
			}
			// the model URI is not resolved to an element id yet
			String rtxElementId = null;
			if (modelURI != null)
				Logs.logWarning(new Exception("Missing management of "
						+ ModelURI.class.getSimpleName()), null, null);
			String fullId = WRIdProvider.findFullId(rtxElementId, file
					.getProject());
			return fullId != null ? rootElement
					.getElementById(fullId) : null;
		}
		return null;
	}

	/**
	 * Creates the marker on the file's project, not on the file, and stores the element's XPath
	 * and graph editor paths as attributes. Returns null if no element resolves or marker creation
	 * fails. The caller owns the marker and must delete it, as gotoEditor does.
	 */
	public static final IMarker buildNavigationMarker(IFile file,
			String location) {
		IMFElement element = getElementByLocation(file, location);
		WebDebugGraphicalLocation grLoc = WebDebugGraphicalLocation
				.get(element);
		if (grLoc == null) {
			return null;
		}
		try {
			IMarker marker = file.getProject().createMarker(
					"com.cyderex.commons.mf.ui.marker");
			marker.setAttribute("LOCATIONS", grLoc.locations);
			marker.setAttribute("GRAPHEDITOR_PATH", grLoc.graphEditorPath);
			marker.setAttribute("GRAPHEDITOR_INPUT_PATH",
					grLoc.graphEditorInputPath);
			return marker;
		} catch (CoreException e) {
		}
		return null;
	}

	/**
	 * Immutable holder for the three strings a navigation marker carries. Instances are created
	 * only through get, which returns null for a null element.
	 */
	public static final class WebDebugGraphicalLocation {
		public final String locations;
		public final String graphEditorPath;
		public final String graphEditorInputPath;

		private WebDebugGraphicalLocation(String locations,
				String graphEditorPath, String graphEditorInputPath) {
			this.locations = locations;
			this.graphEditorPath = graphEditorPath;
			this.graphEditorInputPath = graphEditorInputPath;
		}

		public static final WebDebugGraphicalLocation get(IMFElement element) {
			if (element == null)
				return null;
			// The element's XPath is stored as the marker's LOCATIONS value.
			String locations = element.getXPath();
			String graphEditorPath = AbstractWebMLSelectionHandler
					.computeGraphEditorPath(element);
			String graphEditorInputPath = AbstractWebMLSelectionHandler
					.computeGraphEditorInputPath(element);
			return new WebDebugGraphicalLocation(locations, graphEditorPath,
					graphEditorInputPath);
		}
	}
}
