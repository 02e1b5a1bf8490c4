/*
 * Navigates from a page, site view or area to its master container, which WebModelHelper finds and
 * which is addressed by its XPath. After opening, it warns when a page is marked to ignore its
 * master container. When there is no target, it reports that the master container is undefined.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPart;

public class GotoMasterContainerAction extends WebMLGoToWebModelElementAction {

	public GotoMasterContainerAction(IWorkbenchPart part) {
		// Delegates so that both constructors set the label, tooltip and icon.
		this(part, null);
	}
    
	public GotoMasterContainerAction(IWorkbenchPart part, IMFElement model) {
		super(part, model);
		setText("Go to Master Container");
		setToolTipText(getText());
		setImageDescriptor(WebMLImages.MASTER_CONTAINER.getDescriptor());
	}

	@Override
	protected boolean isAvailable(IMFElement model) {
		// A page inside a hybrid module definition never qualifies, and other pages qualify only
		// when top-level. Site views and areas always qualify; anything else does not.
		if (model instanceof IPage) {
			IPage page = (IPage) model;
			if (page.getParentElement() instanceof IHybridModuleDefinition) {
				return false;
			} else {
				return page.isTopLevel();
			}			
		} else if (model instanceof ISiteView || model instanceof IArea) {
			return true;
		}
		return false;
	}
	
	@Override
    protected void notifyTargetElementOpened(IMFElement model) {
        super.notifyTargetElementOpened(model);
        if (!(model instanceof IPage)) {
        	return;
        }
        String str = model.valueOf("@ignoreMasterContainer");
		// Only the exact string "true" triggers the warning; any other value, or an empty
		// attribute, does not.
		if ("true".equals(str)) {
		    MessageDialog.openWarning(Workbenches.getActiveShell(), "Ignored Master Container",
		        "The master container for the " + WebMLElementLabelProvider.INSTANCE.getText(model) + " will be ignored.");
		}
    }
	
	@Override
	protected void notifyTargetElementNotFound(IMFElement model, String xpath) {
        super.notifyTargetElementNotFound(model, xpath);
        MessageDialog.openInformation(Workbenches.getActiveShell(), "Missing Master Container",
            "The master container for the " + WebMLElementLabelProvider.INSTANCE.getText(model) + " is undefined.");
    }

	@Override
	protected String computeTargetXPath(IMFElement model) {
	    // A null model, or a model without a master container, gives null, meaning there is no
	    // target.
	    if (model==null) {
	        return null;
	    }
		IMFElement masterContainer = WebModelHelper.getMasterContainer(model);
		if (masterContainer==null) {
		    return null;
		}
		// The target is addressed by the container's own XPath rather than by an id() expression.
		return masterContainer.getXPath();
	}

}
