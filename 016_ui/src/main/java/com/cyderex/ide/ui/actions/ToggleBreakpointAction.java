/*
 * Adds or removes a debugger breakpoint on the selected model element for one location type and
 * step group. Each instance is built for a fixed state: alreadyAdded decides whether run creates a
 * WebBreakpoint or finds the matching one in the breakpoint manager and deletes it. The icon shows
 * whether the breakpoint is enabled, only added, or absent.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFDebugLocationLayer.MFDebugLocationLayerInfo.ExecutionType;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.debug.profile.ILocationStepGroup;
import com.cyderex.debug.profile.ILocationType;
import com.cyderex.ide.debug.core.WebDebugConstants;
import com.cyderex.ide.debug.core.model.WebBreakpoint;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.debug.presentation.WebModelPresentation;
import com.cyderex.ide.ui.editors.WebMLDebugLocationManager;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchPart;

public final class ToggleBreakpointAction extends LazySelectionAction {

	private final boolean alreadyAdded;
	private final String typeName;
	private final String groupName;
	
	public ToggleBreakpointAction(IWorkbenchPart part, boolean alreadyAdded, boolean alreadyEnabled, String typeName, String groupName) {
		super(part);
		this.alreadyAdded = alreadyAdded;
		// Null names become empty strings, so the id and the later equals checks never see null.
		this.typeName = StringUtils.defaultString(typeName);
		this.groupName = StringUtils.defaultString(groupName);
		// The id joins class name, type and group with "$", giving each type and group pair its
		// own action id.
		setId(ToggleBreakpointAction.class.getName()+"$"+this.typeName+"$"+this.groupName);
		ImageDescriptor imageDescriptor = null;
		if (alreadyEnabled) {
			// For an enabled breakpoint, the group's execution type picks the begin, end or plain
			// breakpoint icon.
			ExecutionType executionType = WebMLDebugLocationManager.getExecutionType(this.groupName);
			if (ExecutionType.BEGIN == executionType) {
				imageDescriptor = WebMLImages.BEGIN_BREAKPOINT.getDescriptor();
			} else if (ExecutionType.END == executionType) {
				imageDescriptor = WebMLImages.END_BREAKPOINT.getDescriptor();
			} else {
				imageDescriptor = MFImages.BREAKPOINT.getDescriptor();
			}
		} else if (alreadyAdded) {
			imageDescriptor = MFImages.BREAKPOINT.getDisabledDescriptor();
		}
		// With alreadyAdded and alreadyEnabled both false, no icon was chosen and the blank one is
		// used.
		if (imageDescriptor == null) {
			imageDescriptor = MFImages.BLANK.getDescriptor();
		}
		setImageDescriptor(imageDescriptor);
	}

	@Override
	protected final boolean calculateEnabled() {
		if (getElement() == null) {
			return false;
		}
		return true;
	}
	
	private IMFElement getElement() {
		// Returns null, which disables the action, for an empty selection, a navigation flow, or a
		// project the supported-nature predicate rejects; the project is null when no model file
		// is found, and that null is passed to the predicate.
		IMFElement element = SelectionHelper.getModelElement(getSelection(), true);
		if (element == null) {
			return null;
		}
		if (element instanceof INavigationFlow) {
			return null;
		}
		IFile modelFile = MFPlugin.getDefault().getFile(element.getRootElement());
		IProject project = modelFile != null ? modelFile.getProject() : null;
		if (!WebDebugConstants.SUPPORTED_PROJECT_NATURES_PREDICATE.apply(project)) {
			return null;
		}
		return element;
	}

	@Override
	public void run() {
		try {
			// The element is looked up again, so a selection that no longer qualifies makes run do
			// nothing.
			IMFElement element = getElement();
			if (element == null) {
				return;
			}
			IFile modelFile = MFPlugin.getDefault().getFile(element.getRootElement());
			if (!alreadyAdded) {
				addBreakpoint(modelFile, element);
			} else {
				// Removal matches on model file, element XPath, type and group; if nothing
				// matches, the exception is logged by the catch below like any other failure.
				WebBreakpoint wbkp = findWebBreakpoint(modelFile, element.getXPath(), typeName, groupName);
				if (wbkp == null) {
					throw new RuntimeException("Breakpoint not found for element "+element.getFinalId()+" type="+typeName+" group="+groupName);
				}
				removeBreakpoint(wbkp);
			}
		} catch (Throwable exception) {
			// Catching Throwable keeps every failure, errors included, inside the action and sends
			// it to the plugin log.
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
	}

	private void addBreakpoint(IFile modelFile, IMFElement element) throws CoreException {
		String preferredText = WebMLElementLabelProvider.INSTANCE.getText(element);
		WebModelPresentation.WebDebugGraphicalLocation grLoc = WebModelPresentation.WebDebugGraphicalLocation.get(element);
		// The breakpoint carries the graphical location data and the element's label; registering
		// it with the breakpoint manager makes it known to the debug framework.
		WebBreakpoint wbkp = new WebBreakpoint(modelFile, typeName, groupName, grLoc.locations, grLoc.graphEditorPath, grLoc.graphEditorInputPath, preferredText);
		DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(wbkp);
	}

	private void removeBreakpoint(WebBreakpoint wbkp) throws CoreException {
		wbkp.delete();
	}

	private final static WebBreakpoint findWebBreakpoint(IFile modelFile, String location, String typeName, String groupName) {
		// Only breakpoints of the "web.debugModel" model are scanned, each cast to WebBreakpoint;
		// the first that matches every field is returned, otherwise null. A breakpoint with a null
		// type or group never matches.
		IBreakpoint bkps[] = DebugPlugin.getDefault().getBreakpointManager().getBreakpoints("web.debugModel");
		if (bkps != null && bkps.length > 0) {
			for (IBreakpoint bkp : bkps) {
				WebBreakpoint wbkp = (WebBreakpoint) bkp;
				if (modelFile.equals(wbkp.getModelFile()) && location.equals(wbkp.getLocation())) {
					ILocationType type = wbkp.getType();
					if (type == null || !typeName.equals(type.name())) {
						continue;
					}
					ILocationStepGroup group = wbkp.getGroup();
					if (group == null || !groupName.equals(group.name())) {
						continue;
					}
					return wbkp;
				}
			}
		}
		return null;
	}

}
