package com.cyderex.commons.mf.ui.editors;

import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.BendpointConnectionRouter;
import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.ConnectionLayer;
import org.eclipse.draw2d.ConnectionRouter;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editparts.LayerManager;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.LocationRequest;
import org.eclipse.gef.requests.ReconnectRequest;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editpolicies.DefaultComponentEditPolicy;
import com.cyderex.commons.mf.ui.editpolicies.MFLayoutEditPolicy;
import com.cyderex.commons.mf.ui.figures.AbstractCommentableNodeFigure;
import com.cyderex.commons.mf.ui.figures.IMFFigure;
import com.cyderex.commons.mf.ui.tools.DefaultDirectEditManager;

/**
 * The edit part of a model element drawn as a node (or, for the element the editor shows, as the
 * diagram): figure, children, connections, policies and handlers come from its configuration.
 */
public class DefaultGraphicalNodeEditPart extends AbstractGraphicalEditPart implements NodeEditPart,
		IDefaultGraphicalBorderEditPart {

	private final boolean canBeRoot;

	private final IMFGraphNodeConfig nodeConfig;

	public DefaultGraphicalNodeEditPart(boolean canBeRoot, IMFGraphNodeConfig nodeConfig) {
		this.canBeRoot = canBeRoot;
		this.nodeConfig = nodeConfig;
	}

	public boolean canBeRoot() {
		return canBeRoot;
	}

	/** Whether this is the part of the graph editor's own element (the diagram's contents). */
	public boolean isRoot() {
		return canBeRoot && getParent() instanceof org.eclipse.gef.RootEditPart;
	}

	public IMFGraphNodeConfig getNodeConfig() {
		return nodeConfig;
	}

	/** The drag policy that the parent's layout installed, when it draws highlight borders. */
	public com.cyderex.commons.mf.ui.editpolicies.IBorderFigureEditPolicy getBorderFigureEditPolicy() {
		Object policy = getEditPolicy(EditPolicy.PRIMARY_DRAG_ROLE);
		return policy instanceof com.cyderex.commons.mf.ui.editpolicies.IBorderFigureEditPolicy
				? (com.cyderex.commons.mf.ui.editpolicies.IBorderFigureEditPolicy) policy
				: null;
	}

	public IMFElement getMFElement() {
		return (IMFElement) getModel();
	}

	/** What the configuration may ask while building figures and children. */
	protected final class Context implements IMFFigureBuilderContext, IModelChildrenBuilderContext {

		public IMFElement getGraphEditorModel() {
			Object contents = getViewer() == null || getViewer().getContents() == null ? null
					: getViewer().getContents().getModel();
			return contents instanceof IMFElement ? (IMFElement) contents : null;
		}

		public MFGraphEditor getGraphEditor() {
			Object editor = getViewer() == null ? null : getViewer().getProperty(MFGraphEditor.class.getName());
			return editor instanceof MFGraphEditor ? (MFGraphEditor) editor : null;
		}

		public IMFElement getModel() {
			return getMFElement();
		}
	}

	@Override
	protected IFigure createFigure() {
		if (nodeConfig != null) {
			IMFFigure figure = nodeConfig.createFigure(getMFElement(), new Context());
			if (figure != null) {
				return figure;
			}
		}
		if (canBeRoot) {
			FreeformLayer layer = new FreeformLayer();
			layer.setLayoutManager(new FreeformLayout());
			return layer;
		}
		Label label = new Label();
		label.setBorder(new LineBorder(ColorConstants.gray));
		label.setOpaque(true);
		label.setBackgroundColor(ColorConstants.white);
		return label;
	}

	/** The router of the diagram's connections (installed by the diagram's part): by default the flows' bendpoints. */
	protected ConnectionRouter createConnectionRouter() {
		return new BendpointConnectionRouter();
	}

	@Override
	protected void registerVisuals() {
		super.registerVisuals();
		if (canBeRoot) {
			ConnectionRouter router = createConnectionRouter();
			if (router != null) {
				((ConnectionLayer) LayerManager.Helper.find(this).getLayer(LayerConstants.CONNECTION_LAYER))
						.setConnectionRouter(router);
			}
		}
	}

	@Override
	public IFigure getContentPane() {
		return getFigure() instanceof IMFFigure ? ((IMFFigure) getFigure()).getContentPane() : getFigure();
	}

	@Override
	protected void createEditPolicies() {
		// the guide lines of the snap helper (getAdapter) while children are dragged on this part
		installEditPolicy("Snap Feedback", new org.eclipse.gef.editpolicies.SnapFeedbackPolicy());
		if (!canBeRoot) {
			installEditPolicy(EditPolicy.COMPONENT_ROLE, new DefaultComponentEditPolicy());
		}
		if (nodeConfig == null) {
			return;
		}
		Object layout = nodeConfig.createLayoutEditPolicy();
		if (layout instanceof EditPolicy) {
			installEditPolicy(EditPolicy.LAYOUT_ROLE, (EditPolicy) layout);
		}
		EditPolicy node = nodeConfig.createGraphicalNodeEditPolicy();
		if (node != null) {
			installEditPolicy(EditPolicy.GRAPHICAL_NODE_ROLE, node);
		}
	}

	/** The children moved or resized on this part snap to the other nodes' geometry while the viewer's snapping is on. */
	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class key) {
		if (key == org.eclipse.gef.SnapToHelper.class && getViewer() != null
				&& Boolean.TRUE.equals(getViewer().getProperty(org.eclipse.gef.SnapToGeometry.PROPERTY_SNAP_ENABLED))) {
			return new org.eclipse.gef.SnapToGeometry(this);
		}
		return super.getAdapter(key);
	}

	@Override
	protected List<?> getModelChildren() {
		return nodeConfig == null || !(getModel() instanceof IMFElement) ? Collections.emptyList()
				: nodeConfig.getModelChildren(getMFElement(), new Context());
	}

	@Override
	protected List<?> getModelSourceConnections() {
		return nodeConfig == null || !(getModel() instanceof IMFElement) ? Collections.emptyList()
				: nodeConfig.getModelSourceConnections(getMFElement());
	}

	@Override
	protected List<?> getModelTargetConnections() {
		return nodeConfig == null || !(getModel() instanceof IMFElement) ? Collections.emptyList()
				: nodeConfig.getModelTargetConnections(getMFElement());
	}

	@Override
	protected void refreshVisuals() {
		if (!(getModel() instanceof IMFElement)) {
			return;
		}
		IMFElement element = getMFElement();
		if (getFigure() instanceof IMFFigure) {
			((IMFFigure) getFigure()).update(element, (GraphicalViewer) getViewer());
		} else if (getFigure() instanceof Label) {
			((Label) getFigure()).setText(element.valueOf("@name"));
		}
		if (!canBeRoot && getParent() instanceof GraphicalEditPart) {
			IMFGraphNodeConfig.GraphModelInfo info = nodeConfig != null && nodeConfig.getPresentation() != null
					? nodeConfig.getPresentation().getGraphModelInfo(element, nodeConfig)
					: null;
			Rectangle bounds = new Rectangle(info == null ? 0 : info.x, info == null ? 0 : info.y, -1, -1);
			// the page's refresh strategy places the node for its parent (below the title of a page, ...)
			MFGraphEditor editor = new Context().getGraphEditor();
			if (editor != null && editor.getRefreshStrategy() instanceof AbstractEditorRefreshStrategy) {
				((AbstractEditorRefreshStrategy) editor.getRefreshStrategy()).updateConstraint(bounds, this, (GraphicalEditPart) getParent());
			}
			((GraphicalEditPart) getParent()).setLayoutConstraint(this, getFigure(), bounds);
		}
	}

	@Override
	public void performRequest(Request request) {
		if (nodeConfig == null || !(getModel() instanceof IMFElement)) {
			super.performRequest(request);
			return;
		}
		if (RequestConstants.REQ_DIRECT_EDIT.equals(request.getType())) {
			IMFDirectEditHandler handler = nodeConfig.getDirectEditHandler();
			if (handler != null && handler.isAvailableForGraphicalNode() && handler.isEnabled(getMFElement())) {
				new DefaultDirectEditManager(this, handler).show();
			}
		} else if (RequestConstants.REQ_OPEN.equals(request.getType())) {
			IMFDoubleClickHandler.IMFGraphNodeDoubleClickHandler handler = nodeConfig.getDoubleClickHandler();
			if (handler != null) {
				final boolean onTitle = request instanceof LocationRequest && getFigure() instanceof IMFFigure
						&& ((IMFFigure) getFigure()).isOnTitleFigure(((LocationRequest) request).getLocation());
				handler.handleDoubleClick(this, new IMFDoubleClickHandler.IGraphNodeRequest() {
					public boolean isOnTitleFigure() {
						return onTitle;
					}
				});
			}
		} else {
			super.performRequest(request);
		}
	}

	/**
	 * GEF's target, unless a layout policy names another for a request its layout takes
	 * (MFLayoutEditPolicy.getCustomTargetPartProvider): the policy of the part the request is over (an event's: its
	 * component), then that of the one part the request drags, for that target (an event's: the component that takes
	 * it, else its own). A dragged part over the band around a child's border, where the child's boundary elements
	 * stand, is over the child.
	 */
	@Override
	public EditPart getTargetEditPart(Request request) {
		EditPart target = super.getTargetEditPart(request);
		EditPolicy layout = getEditPolicy(EditPolicy.LAYOUT_ROLE);
		if (target != this || layout == null || layout.getTargetEditPart(request) != this) {
			return target;
		}
		List<?> parts = request instanceof ChangeBoundsRequest ? ((ChangeBoundsRequest) request).getEditParts() : null;
		EditPart dragged = parts != null && parts.size() == 1 && parts.get(0) instanceof GraphicalEditPart
				&& MFLayoutEditPolicy.getCustomTargetPartProvider((EditPart) parts.get(0)) != null ? (EditPart) parts.get(0) : null;
		GraphicalEditPart over = this;
		for (Object child : dragged != null ? getChildren() : Collections.emptyList()) {
			Rectangle bounds = ((GraphicalEditPart) child).getFigure().getBounds().getCopy();
			((GraphicalEditPart) child).getFigure().translateToAbsolute(bounds);
			if (child != dragged && bounds.contains(((ChangeBoundsRequest) request).getLocation())) {
				over = (GraphicalEditPart) child;
			}
		}
		MFLayoutEditPolicy.CustomTargetPartProvider provider = MFLayoutEditPolicy.getCustomTargetPartProvider(over);
		target = provider == null ? over : provider.computeTargetPartByRequestType(request, over, over);
		if (dragged == null || !(target instanceof GraphicalEditPart)) {
			return target;
		}
		// asked as the add it becomes on another target (GEF's tracker types the request by the target it had)
		ChangeBoundsRequest add = new ChangeBoundsRequest(RequestConstants.REQ_ADD);
		add.setEditParts(dragged);
		return MFLayoutEditPolicy.getCustomTargetPartProvider(dragged).computeTargetPartByRequestType(add, (GraphicalEditPart) dragged,
				(GraphicalEditPart) target);
	}

	public ConnectionAnchor getSourceConnectionAnchor(ConnectionEditPart connection) {
		return getConnectionAnchor((Connection) ((GraphicalEditPart) connection).getFigure(), true);
	}

	public ConnectionAnchor getTargetConnectionAnchor(ConnectionEditPart connection) {
		return getConnectionAnchor((Connection) ((GraphicalEditPart) connection).getFigure(), false);
	}

	public ConnectionAnchor getSourceConnectionAnchor(Request request) {
		// as for the target: a dragged source on the diagram's own chopbox moves the diagram's extent, so its bounds, so the anchor
		return isRoot() ? null : getConnectionAnchor(getConnection(request), true);
	}

	public ConnectionAnchor getTargetConnectionAnchor(Request request) {
		// the root's figure is the diagram, its bounds follow the diagram's extent: a flow drawn onto it ends at the pointer
		return isRoot() ? null : getConnectionAnchor(getConnection(request), false);
	}

	/** The connection a reconnect request moves (null for a new one). */
	private static Connection getConnection(Request request) {
		return request instanceof ReconnectRequest
				? (Connection) ((ReconnectRequest) request).getConnectionEditPart().getFigure() : null;
	}

	/** The node figure's own anchor for the connection's end; a chopbox on the figure when it has none. */
	private ConnectionAnchor getConnectionAnchor(Connection connection, boolean source) {
		if (getFigure() instanceof AbstractCommentableNodeFigure) {
			return ((AbstractCommentableNodeFigure) getFigure()).getConnectionAnchor(connection, source);
		}
		return new ChopboxAnchor(getFigure());
	}
}
