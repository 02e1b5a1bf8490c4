/*
 * Resolves a problem marker by applying one fix to the model elements that the marker's
 * "FIX_LOCATIONS" attribute selects. run calls runFix and then deletes the marker in a finally
 * block, and it logs any throwable instead of passing it on. runFix finds the project model for
 * the marker's file and selects the target elements. It then lets a WRFixer gather the fix's edits
 * into one compound command and runs that command on the project's command stack, where the edits
 * can be undone.
 */
package com.cyderex.ide.ui.validation;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IMarkerResolution2;

/**
 * Marker resolution that applies a single fix to the elements located by the marker.
 *
 */
final class WRSingleMarkerResolution implements IMarkerResolution2 {

	/**
	 * The only fix this resolution applies; the constructor rejects null.
	 */
	private final IFix<IWebMLElement> fix;

	public WRSingleMarkerResolution(IFix<IWebMLElement> fix) {
		this.fix = Preconditions.checkNotNull(fix);
	}

	/**
	 * The label and the description are the same text, both taken from the fix.
	 */
	public final String getLabel() {
		return getDescription();
	}

	public final String getDescription() {
		return fix.getDescription();
	}

	public final Image getImage() {
		return null;
	}
	
	public final void run(IMarker marker) {
		try {
			try {
				runFix(fix, marker);
			} finally {
				// Deleting in finally removes the marker even when runFix returns early, finds no
				// elements or throws.
				marker.delete();
			}
		} catch (Throwable e) {
			Logs.logError(e, "Unable to apply resolutions", WRUIPlugin.getDefault().getBundle());
		}
	}

	private static void runFix(IFix<IWebMLElement> fix, IMarker marker) throws CoreException {
		// 0. model
		IFile projectFile = (IFile)marker.getResource();
		// The lookup yields null when the file's project has no open model; a warning is logged
		// and nothing is changed.
		IWebProject webProject = (IWebProject)MFPlugin.getDefault().getModel(projectFile);
		if (webProject == null) {
			Logs.logWarning("Missing opened project " + projectFile, WRUIPlugin.getDefault().getBundle());
			return;
		}
		// 1. gets elements
		String xpath = (String)marker.getAttribute("FIX_LOCATIONS");
		// A null or empty selection means there is nothing to fix, so the method ends without
		// building any command.
		List<IWebMLElement> elems = webProject.selectElements(xpath, null);
		if (elems == null || elems.isEmpty()) {
			return;
		}
		// 2. applies fixes with command
		CompoundCommand compoundCommand = new CompoundCommand();
		WRFixer wrFixer = new WRFixer(WRFixFactory.INSTANCE, compoundCommand);
		wrFixer.applyFix(fix, elems);
		// A fix that produced no edits leaves the compound empty, and nothing is executed on the
		// stack.
		if (compoundCommand.isEmpty()) {
			return;
		}
		// 3. executes if not empty
		CommandStack cmdStack = Preconditions.checkNotNull(MFUIPlugin.getDefault().getEditDomain(webProject).getCommandStack());
		// With exactly one command, unwrap hands the stack that command itself instead of a
		// one-element wrapper.
		if (compoundCommand.size() == 1) {
			cmdStack.execute(compoundCommand.unwrap());
		} else {
			cmdStack.execute(compoundCommand);
		}
	}
}
