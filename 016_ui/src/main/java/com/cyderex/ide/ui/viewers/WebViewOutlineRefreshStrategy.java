/*
 * Outline refresh for the web view tree. It extends the shared view refresh with updates for
 * elements that are referenced by id from attributes. When one of those attributes changes, both
 * the element the old id named and the one the new value names are queued. Node and connection
 * types come from the key sets of the web view editor configuration maps.
 */
package com.cyderex.ide.ui.viewers;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.editors.MFRefreshHandler;
import com.cyderex.ide.model.IDefaultElementReference;
import com.cyderex.ide.model.IHomeViewElementReference;
import com.cyderex.ide.model.ILoginPanelReference;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.ui.editors.WebViewEditorConfigs;

import java.util.Set;

import org.eclipse.gef.EditPart;

/**
 * The refresh strategy for the TreeViewer
 */
public final class WebViewOutlineRefreshStrategy extends AbstractCydeRexViewOutlineRefreshStrategy {

	/**
	 * The base refresh runs first, and the reference refresh then adds its items to the same
	 * handler.
	 */
	@Override
	protected void doRefreshOutline(MFElementChangedEvent event, MFRefreshHandler<Object, EditPart> refreshHandler) {
		super.doRefreshOutline(event, refreshHandler);
		doRefresh3(event, refreshHandler);
	}

	/**
	 * Refresh the references.
	 *
	 * @param event the event
	 * @param refreshHandler the refresh handler
	 */
	public static void doRefresh3(MFElementChangedEvent event, MFRefreshHandler<Object, ? extends EditPart> refreshHandler) {
		// Public and static so it can be called with any handler of EditPart subtype. Each loop
		// picks deltas by attribute name and then checks the element type, because the same
		// attribute name can occur on other kinds of element.
		for (IMFElementDelta delta : event.getDeltasByAttributeName("homeWebView")) {
			IMFElement element = delta.getElement();
			if (element instanceof IWebModel) {
				IMFRootElement rootElement = delta.getRootElement();
				refreshHandler.prepareToRefresh(rootElement.getElementById(
						delta.getOldAttributeValue("homeWebView")));
				refreshHandler.prepareToRefresh(rootElement.getElementById(
						element.valueOf("@homeWebView")));
			}
		}
		
		// For home references, the old and new @home targets are both queued.
		for (IMFElementDelta delta : event.getDeltasByAttributeName("home")) {
			IMFElement element = delta.getElement();
			if (element instanceof IHomeViewElementReference) {
				IMFRootElement rootElement = delta.getRootElement();
				refreshHandler.prepareToRefresh(rootElement.getElementById(
						delta.getOldAttributeValue("home")));
				refreshHandler.prepareToRefresh(rootElement.getElementById(
						element.valueOf("@home")));
			}
		}
			
		// Same pairing for @default on default element references.
		for (IMFElementDelta delta : event.getDeltasByAttributeName("default")) {
			IMFElement element = delta.getElement();
			if (element instanceof IDefaultElementReference) {
				IMFRootElement rootElement = delta.getRootElement();
				refreshHandler.prepareToRefresh(rootElement.getElementById(
						delta.getOldAttributeValue("default")));
				refreshHandler.prepareToRefresh(rootElement.getElementById(
						element.valueOf("@default")));
			}
			}
			
			// Same pairing for @login on login panel references.
			for (IMFElementDelta delta : event.getDeltasByAttributeName("login")) {
				IMFElement element = delta.getElement();
				if (element instanceof ILoginPanelReference) {
					IMFRootElement rootElement = delta.getRootElement();
					refreshHandler.prepareToRefresh(rootElement.getElementById(
							delta.getOldAttributeValue("login")));
					refreshHandler.prepareToRefresh(rootElement.getElementById(
							element.valueOf("@login")));
				}
			}
			
			// Besides the old and new login definitions themselves, the elements found through the
			// actionsByDefinition key for each id are queued. For example, if the value changes
			// from "a" to "b", the elements keyed under "a" and under "b" are all redrawn.
			for (IMFElementDelta delta : event.getDeltasByAttributeName("loginDefinition")) {
				IMFElement element = delta.getElement();
				if (element instanceof IWebModel) {
					IMFRootElement rootElement = delta.getRootElement();
					String oldValue = delta.getOldAttributeValue("loginDefinition");
					String newValue = element.valueOf("@loginDefinition");
					refreshHandler.prepareToRefresh(rootElement.getElementById(oldValue));
					refreshHandler.prepareToRefresh(rootElement.getElementById(newValue));
					refreshHandler.prepareToRefresh(element.selectElements(
							"key('actionsByDefinition','" + oldValue + "')"));
					refreshHandler.prepareToRefresh(element.selectElements(
							"key('actionsByDefinition','" + newValue + "')"));
				}
			}
	}

	@Override
	protected Set<Class<? extends IParameterFlow>> computeParameterFlowPublicTypes() {
		// The raw Set cast bridges the key type of CONNECTION_CONFIGS to the declared return type.
		// The cast is unchecked, so those keys must be IParameterFlow classes.
		return (Set<Class<? extends IParameterFlow>>) (Set) WebViewEditorConfigs.CONNECTION_CONFIGS.keySet();
	}

	@Override
	protected Set<Class<? extends IMFElement>> computeNodePublicTypes() {
		// The outline's node types are exactly the keys of TREE_NODE_CONFIGS.
		return WebViewEditorConfigs.TREE_NODE_CONFIGS.keySet();
	}
}
