/*
 * Lets the user choose a Page by id reference, from a scope set when the item is built: the
 * enclosing module definition, the enclosing CydeRex view, or the whole web model of the element's
 * project. Within that scope it takes either the direct Page children or every matching Page, and
 * the chosen page can be jumped to through the same id-ref action.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.GoToMFElementAction;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.actions.GoToElementByIdRefAction;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IWorkbenchPart;

public final class PagePropertyItem extends WebMLIdRefPropertyItem {

    /**
     * These three flags are fixed at construction. When both limits are set, the module limit wins
     * over the site-view limit.
     */
    private final boolean limitToSiteView;
    private final boolean limitToModule;
    private final boolean onlyFirstLevel;

	public PagePropertyItem(String id, String labelText, boolean belongingSiteView, boolean limitToModule, boolean onlyFirstLevel, int externalEditorsCount, String jumperBtnToolTip, 
			Image jumperBtnImg, Image jumperBtnDisImg) {
        // Passes one less than the editor count when there is more than one editor, and -1
        // otherwise. For example, 3 gives 2, while 1 or 0 gives -1.
        super(id, labelText, "Choose a page:", externalEditorsCount>1 ?  externalEditorsCount - 1 : -1, externalEditorsCount, jumperBtnToolTip, jumperBtnImg, jumperBtnDisImg);
        this.limitToSiteView = belongingSiteView;
        this.limitToModule = limitToModule;
        this.onlyFirstLevel = onlyFirstLevel;
    }
    
	@Override
	protected List<?> getAvailableElements(IMFElement sourceElements, boolean multiple) {
		if (sourceElements == null) {
			// A null source gives an empty list that cannot be changed, and no scope is looked up.
			return Collections.emptyList();
		}
		IMFElement startingElem = null;
        if (limitToModule) {
        	startingElem = WebModelHelper.getAncestorOrSelfGenericModuleDefinition(sourceElements);
        } else if (limitToSiteView) {
        	startingElem = WebModelHelper.getAncestorOrSelfCydeRexView(sourceElements);
        } else {
        	// With neither limit set, the source is cast to IWebMLElement to reach its project's
        	// web model. Any other element type throws ClassCastException.
        	startingElem = ((IWebMLElement) sourceElements).getWebProject().getWebModel();
        }
        if (onlyFirstLevel) {
      	   // With onlyFirstLevel set, pages come from selectElements; otherwise they come from
      	   // getElementsByQualifiedName. In both cases the result is copied into a new mutable
      	   // list.
      	   return new ArrayList<>(startingElem.selectElements("Page"));
        }
        return new ArrayList<>(startingElem.getElementsByQualifiedName("Page"));
	}
	
    protected GoToMFElementAction createAction(
    		IWorkbenchPart part,
    		IMFElement element
		) throws IllegalArgumentException, SecurityException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        return new GoToElementByIdRefAction(part, element, getAttributeName()); 
    }
    
}
