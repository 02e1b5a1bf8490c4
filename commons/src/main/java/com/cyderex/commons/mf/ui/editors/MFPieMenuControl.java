package com.cyderex.commons.mf.ui.editors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.tools.AbstractTool;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.swt.MFRegionProvider;

/**
 * The pie menu of a graph node: the creation tools offered around the selected node. What a node offers comes from
 * the selection handler's {@link PieMenuConfigurationProvider}.
 */
public class MFPieMenuControl {

	/** A command the pie menu's tools let adjust itself before it runs; false cancels it. */
	public interface ICommandUpdater {
		boolean updateCommand(Command command);
	}

	public interface PieMenuConfigurationProvider {
		/** The pie menu of the edit part, null for none. */
		PieMenuConfiguration getPieMenuConfiguration(GraphicalEditPart editPart, MFRegionProvider regionProvider,
				MFGraphEditor graphEditor);
	}

	/** The items of one node's pie menu. */
	public abstract static class PieMenuConfiguration {

		/** Whether an item is offered for an edit part. */
		public interface IMFPieMenuItemValidator {
			boolean isAvailable(MFGraphEditor graphEditor, GraphicalEditPart editPart);
		}

		public static final class PieMenuItem {
			public final ToolEntry entry;
			public final Image image;
			public final String description;
			public final IMFPieMenuItemValidator validator;

			PieMenuItem(ToolEntry entry, Image image, String description, IMFPieMenuItemValidator validator) {
				this.entry = entry;
				this.image = image;
				this.description = description;
				this.validator = validator;
			}
		}

		private final Color lineColor;
		private final Color fillColor;
		private final IMFElement element;
		private final MFGraphEditor graphEditor;
		private final List<PieMenuItem> items = new ArrayList<PieMenuItem>();

		public PieMenuConfiguration(Color lineColor, Color fillColor, IMFElement element, MFGraphEditor graphEditor) {
			this.lineColor = lineColor;
			this.fillColor = fillColor;
			this.element = element;
			this.graphEditor = graphEditor;
		}

		public Color getLineColor() {
			return lineColor;
		}

		public Color getFillColor() {
			return fillColor;
		}

		public IMFElement getElement() {
			return element;
		}

		public MFGraphEditor getGraphEditor() {
			return graphEditor;
		}

		public String getModelId() {
			return element != null ? element.getModelId() : graphEditor.getModelId();
		}

		/** Below this zoom the menu is not offered. */
		public double getMinimumRequiredZoomForPieMenu() {
			return 0;
		}

		/** The properties of the tools the items start. */
		protected Map<Object, Object> getToolProperties() {
			Map<Object, Object> properties = new HashMap<Object, Object>();
			properties.put(AbstractTool.PROPERTY_UNLOAD_WHEN_FINISHED, Boolean.TRUE);
			return properties;
		}

		protected void addItem(ToolEntry entry, Image image, String description, IMFPieMenuItemValidator validator) {
			items.add(new PieMenuItem(entry, image, description, validator));
		}

		public List<PieMenuItem> getItems() {
			return Collections.unmodifiableList(items);
		}

		/** The items offered for the edit part at the viewer's zoom. */
		public List<PieMenuItem> getAvailableItems(GraphicalEditPart editPart, double zoom) {
			List<PieMenuItem> result = new ArrayList<PieMenuItem>();
			if (zoom < getMinimumRequiredZoomForPieMenu()) {
				return result;
			}
			for (PieMenuItem item : items) {
				if (item.validator == null || item.validator.isAvailable(graphEditor, editPart)) {
					result.add(item);
				}
			}
			return result;
		}
	}
}
