package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.editors.MFRefreshHandler;
import com.cyderex.ide.core.operations.JumpEventClipboardHandler;
import com.cyderex.ide.model.ICustomLinkPropagations;
import com.cyderex.ide.model.IDefaultElementReference;
import com.cyderex.ide.model.IHomeViewElementReference;
import com.cyderex.ide.model.ILandingEvent;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IRole;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.ui.editors.SiteViewEditorConfigs;

import java.util.Set;

import org.eclipse.gef.EditPart;

/**
 * Takes care of refreshing (parts of) an opened Site View Editor
 * outline in response to changes made to the underlying Web application model.
 *
 */
public final class SiteViewOutlineRefreshStrategy extends AbstractCydeRexViewOutlineRefreshStrategy {
	
	@Override
	protected void doRefreshOutline(MFElementChangedEvent event, MFRefreshHandler<Object, EditPart> refreshHandler) {
		// Runs the inherited refresh first, then the site-view specific refreshes below.
		super.doRefreshOutline(event, refreshHandler);
		doRefresh3(event, refreshHandler);
	}
	
	/**
	 * Only queues elements on the refresh handler; nothing here performs the refresh. It covers
	 * nodes whose displayed text depends on other elements: jump events, home and default
	 * references, propagations and screens.
	 */
	public static void doRefresh3(MFElementChangedEvent event, MFRefreshHandler<Object, ? extends EditPart> refreshHandler) {
		final String idAttrName = "id";
		// Refresh the JumpEvent tree nodes because their name depends on the JumpEvent targets
		for (IMFElementDelta delta : event.getDeltas(ILandingEvent.class, IMFElementDelta.ATTRIBUTE_CHANGED)) {
			if (!delta.isAttributeChanged("name")) {
				continue;
			}
			IMFRootElement rootElement = delta.getRootElement();
			// Jump events refer to landing events by id. Both the target and back-target
			// attributes are compared, so a jump event pointing at the renamed event through
			// either one is refreshed.
			String eventId = delta.getElement().valueOf("@" + idAttrName);
			for (IMFElement jumpEvent : rootElement.getElementsByQualifiedName("JumpEvent")) {
				for (String jumpTargetAttrName : new String[] {JumpEventClipboardHandler.TARGET_EVENT.getAttributeName(), JumpEventClipboardHandler.BACK_TARGET_EVENT.getAttributeName()}) {
					if (eventId.equals(jumpEvent.valueOf('@' + jumpTargetAttrName))) {
						refreshHandler.prepareToRefresh(jumpEvent);
					}
				}
			}
		}
		// When changing the homeable view, refresh previous and current home view.
		for (IMFElementDelta delta : event.getDeltasByAttributeName("homeSiteView")) {
			// The homeSiteView attribute is handled only on the web model itself; other elements
			// carrying an attribute of that name are skipped.
			if (!(delta.getElement() instanceof IWebModel)) {
				continue;
			}
			IMFRootElement rootElement = delta.getRootElement();
			// Both the previous and the current target are refreshed, so the old home loses its
			// marking and the new one gains it.
			refreshHandler.prepareToRefresh(rootElement.getElementById(delta.getOldAttributeValue("homeSiteView")));
			refreshHandler.prepareToRefresh(rootElement.getElementById(delta.getElement().valueOf("@" + "homeSiteView")));
		}
		// When changing the home event, refresh previous and current home event.
		for (IMFElementDelta delta : event.getDeltasByAttributeName("home")) {
			if (!(delta.getElement() instanceof IHomeViewElementReference)) {
				continue;
			}
			IMFRootElement rootElement = delta.getRootElement();
			refreshHandler.prepareToRefresh(rootElement.getElementById(delta.getOldAttributeValue("home")));
			refreshHandler.prepareToRefresh(rootElement.getElementById(delta.getElement().valueOf("@" + "home")));
		}
		// When changing the default event, refresh previous and current default event.
		for (IMFElementDelta delta : event.getDeltasByAttributeName("default")) {
			if (!(delta.getElement() instanceof IDefaultElementReference)) {
				continue;
			}
			IMFRootElement rootElement = delta.getRootElement();
			refreshHandler.prepareToRefresh(rootElement.getElementById(delta.getOldAttributeValue("default")));
			refreshHandler.prepareToRefresh(rootElement.getElementById(delta.getElement().valueOf("@" + "default")));
		}
		// Propagations can refer to the name of a role/event. So, if the ids of those change, we
		// must refresh the whole outline of the parent view using that role/event.
		refreshHandler.prepareToRefreshAllParentsDueStructureChanges(ICustomLinkPropagations.class, event);
		// Screens reference explicitly roles. So, if the role name changes, refresh the whole outline
		// of the screen/screenset site view, because it contains the name of the role
		for (IMFElementDelta delta : event.getDeltas(IRole.class, IMFElementDelta.ATTRIBUTE_CHANGED)) {
			if (!delta.isAttributeChanged("name")) {
				continue;
			}
			IMFRootElement rootElement = delta.getRootElement();
			// Every Screen and ScreenSet in the model is refreshed, not only those referencing the
			// renamed role, since the delta does not say which screens use it.
			refreshHandler.prepareToRefresh(rootElement.getElementsByQualifiedName("Screen"));
			refreshHandler.prepareToRefresh(rootElement.getElementsByQualifiedName("ScreenSet"));
		}
	}
	
	@Override
	protected Set<Class<? extends IParameterFlow>> computeParameterFlowPublicTypes() {
		return (Set<Class<? extends IParameterFlow>>)(Set<?>)SiteViewEditorConfigs.CONNECTION_CONFIGS.keySet();
	}
	
	@Override
	protected Set<Class<? extends IMFElement>> computeNodePublicTypes() {
		return SiteViewEditorConfigs.TREE_NODE_CONFIGS.keySet();
	}
	
}
