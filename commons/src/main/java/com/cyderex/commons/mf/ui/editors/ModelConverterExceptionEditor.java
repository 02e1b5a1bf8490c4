package com.cyderex.commons.mf.ui.editors;

import java.util.Collections;
import java.util.Map;

import com.cyderex.commons.mf.IMFElement;

/**
 * The page a multi-page editor shows in place of a model it could not open: no diagram, the form
 * that the selection handler of the model converter exception's handler fills (the message and
 * what the user can do).
 */
public final class ModelConverterExceptionEditor extends MFGraphEditor {

	private final IModelConverterExceptionHandler handler;

	private final IMFSelectionHandler selectionHandler;

	public ModelConverterExceptionEditor(IModelConverterExceptionHandler handler) {
		this.handler = handler;
		this.selectionHandler = handler.createSelectionHandler();
	}

	@Override
	protected String getModelId() {
		return handler.getModelId();
	}

	@Override
	protected Map<Class<? extends IMFElement>, IMFGraphNodeConfig> getGraphNodeConfigs() {
		return Collections.emptyMap();
	}

	@Override
	protected Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> getConnectionConfigs() {
		return Collections.emptyMap();
	}

	@Override
	public Map<Class<? extends IMFElement>, IMFTreeNodeConfig<? extends IMFElement>> getTreeNodeConfigs() {
		return Collections.emptyMap();
	}

	@Override
	public IMFSelectionHandler getSelectionHandler() {
		return selectionHandler;
	}

	@Override
	public IMFTitlePresentation getTitlePresentation() {
		return null;
	}

	@Override
	protected IMFGotoMarkerHandler getGotoMarkerHandler() {
		return null;
	}

	@Override
	public IMFEditorRefreshStrategy getRefreshStrategy() {
		return null;
	}
}
