/*
 * Runs the post-update pass for layout elements. It builds one RedoUndoOperations set, strips
 * invalid conditional-visibility references when the element supports them, then appends whatever
 * the subclass's postUpdate returns. Because postUpdateChanges is final, this order is fixed and
 * subclasses only supply postUpdate.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IConditionalVisibility;
import com.cyderex.ide.model.ILayoutElement;

import org.eclipse.core.resources.IFile;

abstract class AbstractLayoutElementPostUpdateStrategy<T extends ILayoutElement>
		extends AbstractWebMLPostUpdateStrategy<T> {

	@Override
    final public RedoUndoOperations postUpdateChanges(T elem,
    		IMFRootElement rootElem) {
        RedoUndoOperations extraChanges = new RedoUndoOperations();
		IFile f = MFPlugin.getDefault().getFile(rootElem);

		// When the root element's file is accessible and its project has the named nature, a
		// warning is logged and the empty set is returned. In that case neither the visibility
		// cleanup nor postUpdate runs.
		if (f != null && f.isAccessible() && ProjectNatures.hasNature(f.getProject(), "com.cyderex.ide.WebNature")) {
			Logs.logWarning("TODO...");
			return extraChanges;
		}
		
        if (elem instanceof IConditionalVisibility) {
            PostUpdateStrategyOperationHelper.removeInvalidConditionalVisibilityReferences(
            		(IConditionalVisibility)elem, rootElem, extraChanges);
        }

        RedoUndoOperations ops = postUpdate(elem, rootElem);
        if (ops != null && !ops.isEmpty()) {
        	extraChanges.addAll(ops);
        }
        return extraChanges;
	}

	abstract RedoUndoOperations postUpdate(T elem, IMFRootElement rootElem);
}
