package com.cyderex.commons.mf.ui.actions;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.requests.CreateConnectionRequest;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.gef.tools.CreationTool;
import org.eclipse.gef.ui.palette.PaletteViewer;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.AbstractMFElementLabelProvider;

/**
 * "Join with <connection>": with two elements selected, makes the connection of the connection
 * action's palette tool from the first to the second (in diagram order, left to right then top
 * to bottom, when sorting is asked for; else in selection order), when the connection action
 * allows it between them.
 */
public abstract class AbstractJoinWithConnectionAction extends LazySelectionAction {

	private final MFGraphEditor graphEditor;

	private final AbstractConnectionAction connectionAction;

	private final boolean needSorting;

	public AbstractJoinWithConnectionAction(MFGraphEditor graphEditor,
			Class<? extends AbstractConnectionAction> connectionActionClass, boolean needSorting) {
		super(graphEditor);
		this.graphEditor = graphEditor;
		this.needSorting = needSorting;
		try {
			this.connectionAction = connectionActionClass.getConstructor(org.eclipse.ui.IWorkbenchPart.class)
					.newInstance(graphEditor);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("No (IWorkbenchPart) constructor in " + connectionActionClass.getName(), e);
		}
	}

	/** The labels of the elements joined (e.g. in the command's label). */
	protected abstract AbstractMFElementLabelProvider getElementLabelProvider();

	/** The element a selected element stands for in the connection (itself by default). */
	protected IMFElement recomputeSelectedElement(IMFElement element) {
		return element;
	}

	/** The two selected edit parts, source first; null unless exactly two elements are selected. */
	private GraphicalEditPart[] getEnds() {
		List<?> selection = getSelectedObjects();
		if (selection == null || selection.size() != 2) {
			return null;
		}
		List<GraphicalEditPart> parts = new ArrayList<GraphicalEditPart>();
		for (Object o : selection) {
			if (!(o instanceof GraphicalEditPart) || !(((EditPart) o).getModel() instanceof IMFElement)) {
				return null;
			}
			parts.add((GraphicalEditPart) o);
		}
		if (needSorting) {
			parts.sort((a, b) -> {
				Rectangle ra = a.getFigure().getBounds();
				Rectangle rb = b.getFigure().getBounds();
				return ra.x != rb.x ? Integer.compare(ra.x, rb.x) : Integer.compare(ra.y, rb.y);
			});
		}
		return parts.toArray(new GraphicalEditPart[2]);
	}

	private IMFElement modelOf(GraphicalEditPart part) {
		return recomputeSelectedElement((IMFElement) part.getModel());
	}

	@Override
	protected boolean calculateEnabled() {
		GraphicalEditPart[] ends = getEnds();
		if (ends == null) {
			return false;
		}
		IMFElement source = modelOf(ends[0]);
		IMFElement target = modelOf(ends[1]);
		return source != null && target != null && connectionAction.canJoin(source, target);
	}

	@Override
	public void run() {
		GraphicalEditPart[] ends = getEnds();
		Command command = ends == null ? null : createCommand(ends[0], ends[1]);
		if (command != null && command.canExecute()) {
			IMFElement source = modelOf(ends[0]);
			IMFElement target = modelOf(ends[1]);
			AbstractMFElementLabelProvider labels = getElementLabelProvider();
			if (labels != null && command.getLabel() == null) {
				command.setLabel(getText() + " (" + labels.getText(source) + " - " + labels.getText(target) + ")");
			}
			execute(command);
		}
	}

	/** The connection command of the palette tool, as the tool asks the two edit parts for it. */
	private Command createCommand(GraphicalEditPart source, GraphicalEditPart target) {
		PaletteViewer paletteViewer = graphEditor.getEditDomain() == null ? null
				: graphEditor.getEditDomain().getPaletteViewer();
		ToolEntry entry = paletteViewer == null ? null : connectionAction.find(paletteViewer.getPaletteRoot());
		Object factory = entry == null ? null : entry.getToolProperty(CreationTool.PROPERTY_CREATION_FACTORY);
		if (!(factory instanceof CreationFactory)) {
			return null;
		}
		CreateConnectionRequest request = new CreateConnectionRequest();
		request.setFactory((CreationFactory) factory);
		request.setType(RequestConstants.REQ_CONNECTION_START);
		request.setSourceEditPart(source);
		request.setTargetEditPart(source);
		Command start = source.getCommand(request);
		if (start == null) {
			return null;
		}
		request.setStartCommand(start);
		request.setType(RequestConstants.REQ_CONNECTION_END);
		request.setTargetEditPart(target);
		return target.getCommand(request);
	}
}
