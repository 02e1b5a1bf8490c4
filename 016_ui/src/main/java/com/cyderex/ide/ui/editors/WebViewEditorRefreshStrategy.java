/*
 * Refreshes the web view graph editor. Node and parameter-flow types come from the key sets of
 * WebViewEditorConfigs. The title needs refreshing when the element's name or protection changes,
 * or when a "homeWebView" change lands on a web model. Every refresh also runs the outline
 * refresh.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.ui.editors.MFRefreshHandler;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.ui.viewers.WebViewOutlineRefreshStrategy;

import java.util.Iterator;
import java.util.Set;

import org.eclipse.gef.GraphicalEditPart;

/**
 * Refresh strategies for WebML web view graph editor.
 */
public final class WebViewEditorRefreshStrategy
		extends
		AbstractViewEditorRefreshStrategy {
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected Set<Class<? extends IParameterFlow>> computeParameterFlowPublicTypes() {
		// The cast through the raw Set gives the key set this element type, and its entries are
		// not checked at runtime.
		return (Set<Class<? extends IParameterFlow>>) (Set) WebViewEditorConfigs.CONNECTION_CONFIGS.keySet();
	}

	@Override
	protected Set<Class<? extends IMFElement>> computeNodePublicTypes() {
		return WebViewEditorConfigs.GRAPH_NODE_CONFIGS.keySet();
	}

	public final boolean refreshTitle(IMFElement elem, MFElementChangedEvent event) {
		IMFElementDelta elemDelta = event.getDelta(elem);
		// With no delta for the element, only the "homeWebView" deltas below can make this true.
		if (elemDelta != null
				&& (elemDelta.isAttributeChanged("name") ||
						elemDelta.isAttributeChanged("protected"))) {
			return true;
		}

		Iterator<?> iterator = event.getDeltasByAttributeName("homeWebView").iterator();
		while (iterator.hasNext()) {
			IMFElementDelta delta = (IMFElementDelta) iterator.next();
			if (delta.getElement() instanceof IWebModel) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void doRefresh(MFElementChangedEvent event, MFRefreshHandler<Object, GraphicalEditPart> handler) {
		super.doRefresh(event, handler);
		// Runs after the inherited refresh, on the same event and handler.
		WebViewOutlineRefreshStrategy.doRefresh3(event, handler);
	}
}
