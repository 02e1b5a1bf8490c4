/*
 * Supplies the palette for the web view graph editor. A component type is shown when it is enabled
 * for "WebView" under the project's nature and is marked as content. One built-in event tool
 * creates on-select event commands bound to this handler's editor.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.mf.ui.editors.IMFDynamicPaletteHandler;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.palette.ISpecialInputElementType;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AbstractAddEventCommand;
import com.cyderex.ide.ui.commands.AddOnSelectEventCommand;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IEventType;

import java.util.List;

import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.requests.CreationFactory;

/**
 * Web view palette handler.
 */
public final class WebViewEditorPaletteHandler
		extends
		AbstractCydeRexViewEditorPaletteHandler {
	
	/**
	 * Creates a new web view palette handler.
	 * @param editor graph editor
	 */
	public WebViewEditorPaletteHandler(MFGraphEditor editor) {
		super(editor);
	}

	@Override
	protected final boolean doIsEnabled(IComponentType operationType) {
		// A null type, a type not enabled for "WebView", or a non-content type each yield false,
		// so only a type that passes both checks is enabled.
		if (operationType == null) {
			return false;
		}
		if (!operationType.isEnabledForViewType("WebView", getProjectNatureId())) {
			return false;
		}
		if (operationType.isContent()) {
			return true;
		}

		return false;
	}

	@Override
	protected boolean validate(IComponentType operationType, ISpecialInputElementType specialInputElementType) {
		// The special input element type is ignored, so validation gives the same result as plain
		// enablement.
		return doIsEnabled(operationType);
	}

	@Override
	protected CreationFactory createBuiltInEventToolFactory(
			final Class<? extends AbstractAddEventCommand<?>> addEventCommandClass) {
		return new WebViewToolCommandCreationFactory() {

			@Override
			public Object getNewObject() {
				// Each call builds a new command tied to this handler's editor, so every use of
				// the tool gets its own instance.
				final SelectionCommand cmd = AbstractAddEventCommand
						.createAddEventCommand(addEventCommandClass, true);
				cmd.setEditor(WebViewEditorPaletteHandler.this.getEditor());
				return cmd;
			}

			@Override
			public Object getObjectType() {
				return addEventCommandClass;
			}
		};
	}

	@Override
	protected void fillBuiltInEventToolEntryGroups(List<IMFDynamicPaletteHandler.ToolEntryGroup> groups) {
		// Adds one group that holds a single entry, so the on-select event is the only built-in
		// event tool.
		groups.add(new IMFDynamicPaletteHandler.ToolEntryGroup(new ToolEntry[]{createBuiltInEventCreationToolEntry(
				AddOnSelectEventCommand.class, "On Select Event",
				WebMLImages.ON_SELECT_EVENT,
				WebMLImages.TOOL_LARGE_ON_SELECT_EVENT)}));
	}

	@Override
	protected boolean doIsEnabled(IEventType operationEventType) {
		// Any non-null event type is enabled.
		if (operationEventType == null) {
			return false;
		}
		return true;
	}
}
