/*
 * Defines the nodes that fill the grid tree view of a panel layout, and each node can report its
 * parent so the tree can be walked upward. Panel-owned nodes (roaming events, spacers, grid and
 * cell containers, fragment types) use the panel as their parent and supply their own label and
 * image. Id-reference nodes point by id at an element inside an owning model element. They build
 * their icon from a base image key plus overlay keys chosen by their Mode and a visibility flag.
 * Wrappers for view components, modules and toolbars are equal when they hold the same object, so
 * two separately built wrappers still match in the tree.
 */
package com.cyderex.ide.ui.grid.views;

import static com.google.common.base.Preconditions.checkNotNull;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.IRoamingEventDescriptor;
import com.cyderex.ide.core.LayoutFragmentHelper.LayoutFragmentType;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.WebMLImages.Key;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Comparator;

import org.eclipse.swt.graphics.Image;

@SuppressWarnings("javadoc")
public final class GridTreeNodes {
	/**
	 * Common root of every grid tree node. getParent may return another node or a plain model
	 * element, so callers must not assume a node type.
	 */
	public static interface GenericGridTreeNode {
		Object getParent();
	}
	
	public static interface FooGridTreeNode extends GenericGridTreeNode {
		String getLabel();
		Image getImage();
	}
	
	/**
	 * Base for nodes that belong to a panel, which is their parent. The field is assigned before
	 * checkNotNull, but a null page still makes the constructor throw a NullPointerException.
	 */
	private static abstract class AbstractFooGridTreeNode implements FooGridTreeNode {
		private final IGenericPanelLike page;
		public AbstractFooGridTreeNode(IGenericPanelLike page) {
			this.page = page;
			checkNotNull(page);
		}
		@Override public final IGenericPanelLike getParent() {
			return page;
		}
	}
	
	/**
	 * The label is display text. For ERROR it differs from the string that getModeFor accepts.
	 */
	public static enum Mode {
		FULL("full"),
		LABEL("label"),
		VALUE("value"),
		ERROR("validation error message"),
		;
		private String label;
		private Mode(String label) {
			this.label = label;
		}
		public String getLabel() {
			return label;
		}
	}
	
	/**
	 * Maps a mode string to its Mode by exact, case-sensitive match. Null or any other string,
	 * such as "Full" or "validation error message", yields null.
	 */
	public static final Mode getModeFor(String modeValue) {
		if ("full".equals(modeValue)) {
			return Mode.FULL;
		}
		if ("label".equals(modeValue)) {
			return Mode.LABEL;
		}
		if ("value".equals(modeValue)) {
			return Mode.VALUE;
		}
		if ("error".equals(modeValue)) {
			return Mode.ERROR;
		}
		return null;
	}
	
	/**
	 * Equality and hash use only the wrapped component, compared by identity, so the project type
	 * plays no part in matching nodes.
	 */
	public final static class ViewComponentGridTreeNode implements GenericGridTreeNode {
		private final IViewComponent viewComponent;
		public final ComponentsProjectType componentsProjectType;
		ViewComponentGridTreeNode(IViewComponent viewComponent, ComponentsProjectType componentsProjectType) {
			this.viewComponent = viewComponent;
			this.componentsProjectType = checkNotNull(componentsProjectType);
		}
		public final IViewComponent getViewComponent() {
			return viewComponent;
		}
		@Override public int hashCode() {
			return viewComponent.hashCode();
		}
		@Override public boolean equals(Object obj) {
			if (!(obj instanceof ViewComponentGridTreeNode))
				return false;
			if (this.getViewComponent() == ((ViewComponentGridTreeNode)obj).getViewComponent())
				return true;
			else
				return false;
		}
		/**
		 * The parent is the component's plugin component container, but only while the component
		 * has a root element. A detached or null component gives null.
		 */
		@Override public Object getParent() {
			return viewComponent != null && viewComponent.getRootElement() != null ?
				viewComponent != null ? viewComponent.getParentPluginComponentContainer() : null
				: null
			;
		}
	}
	
	/**
	 * Module wrapper, equal to another only when both hold the same module instance.
	 */
	public final static class ModuleGridTreeNode implements GenericGridTreeNode {
		private final IModule module;
		ModuleGridTreeNode(IModule module) {
			this.module = module;
		}
		public final IModule getModule() {
			return module;
		}
		@Override public int hashCode() {
			return module.hashCode();
		}
		@Override public boolean equals(Object obj) {
			if (!(obj instanceof ModuleGridTreeNode))
				return false;
			if (this.getModule() == ((ModuleGridTreeNode)obj).getModule())
				return true;
			else
				return false;
		}
		/**
		 * Same rule as for view components: the module's parent element is returned only while the
		 * module has a root element.
		 */
		@Override public Object getParent() {
			return module != null && module.getRootElement() != null ?
				module != null ? module.getParentElement() : null
				: null
			;
		}
	}
	
	/**
	 * Node that refers by id to an element held by owner. The mode selects the icon overlay, and
	 * the parent is given by the subclass constructor and returned unchanged.
	 */
	public static abstract class IdRef <T extends IMFElement> implements GenericGridTreeNode {
		public final String idRef;
		public final T owner;
		public final Mode mode;
		private final Object parent;
		IdRef(String idRef, T owner, Mode mode, Object parent) {
			this.idRef = idRef;
			this.owner = owner;
			this.mode = mode;
			this.parent = parent;
		}
		/**
		 * Resolves the id in the owner on every call, so the result follows model changes. A
		 * missing id gives null, and any found element is cast to IWebMLElement.
		 */
		public IWebMLElement getRefElement() {
			return (IWebMLElement)owner.getElementById(idRef);
		}
		public abstract Image getImage();
		private boolean visible;
		/**
		 * Orders nodes by the label of the referenced element, ignoring case, and falls back to
		 * the raw id when it no longer resolves. For example, "beta" and "Alpha" sort with Alpha
		 * first.
		 */
		static final Comparator<IdRef<?>> COMPARATOR = new Comparator<IdRef<?>>() {
			@Override public int compare(IdRef<?> node1, IdRef<?> node2) {
				String s1 = null;
				IWebMLElement elem1 = node1.getRefElement();
				if (elem1 != null) {
					s1 = WebMLElementLabelProvider.INSTANCE.getText(elem1);
				} else {
					s1 = node1.idRef;
				}
				String s2 = null;
				IWebMLElement elem2 = node2.getRefElement();
				if (elem2 != null) {
					s2 = WebMLElementLabelProvider.INSTANCE.getText(elem2);
				} else {
					s2 = node2.idRef;
				}
				return s1.compareToIgnoreCase(s2);
			};
		};
		/**
		 * Each overlay array has four slots. The first holds the mode overlay and the fourth holds
		 * the success overlay in the VISIBLE variants; the other slots stay null.
		 */
		static final Key[] FULL_OVR_KEYS = new Key[] {
			Key.F_OVR,
			null,
			null,
			null,
		};
		static final Key[] VISIBLE_FULL_OVR_KEYS = new Key[] {
			Key.F_OVR,
			null,
			null,
			Key.SUCCESS_OVR,
		};
		static final Key[] LABEL_OVR_KEYS = new Key[] {
			Key.L_OVR,
			null,
			null,
			null,
		};
		static final Key[] VISIBLE_LABEL_OVR_KEYS = new Key[] {
			Key.L_OVR,
			null,
			null,
			Key.SUCCESS_OVR,
		};
		static final Key[] VALUE_OVR_KEYS = new Key[] {
			Key.V_OVR,
			null,
			null,
			null,
		};
		static final Key[] VISIBLE_VALUE_OVR_KEYS = new Key[] {
			Key.V_OVR,
			null,
			null,
			Key.SUCCESS_OVR,
		};
		static final Key[] ERROR_OVR_KEYS = new Key[] {
			Key.E_OVR,
			null,
			null,
			null,
		};
		static final Key[] VISIBLE_ERROR_OVR_KEYS = new Key[] {
			Key.E_OVR,
			null,
			null,
			Key.SUCCESS_OVR,
		};
		/**
		 * Chooses the overlay array from the mode and the visible flag. For example, LABEL while
		 * visible gives VISIBLE_LABEL_OVR_KEYS, and a null mode gives no array at all.
		 */
		protected final Key[] getOverlayedImageKeys() {
			if (mode != null) {
				switch (mode) {
				case FULL:
					return visible ? VISIBLE_FULL_OVR_KEYS : FULL_OVR_KEYS;
				case LABEL:
					return visible ? VISIBLE_LABEL_OVR_KEYS : LABEL_OVR_KEYS;
				case VALUE:
					return visible ? VISIBLE_VALUE_OVR_KEYS : VALUE_OVR_KEYS;
				case ERROR:
					return visible ? VISIBLE_ERROR_OVR_KEYS : ERROR_OVR_KEYS;
				}
			}
			return null;
		}
		/**
		 * Hashes only the id, which stays consistent with equals because equal nodes always share
		 * the same id.
		 */
		@Override public int hashCode() {
			return idRef.hashCode();
		}
		/**
		 * Two nodes are equal only with the same concrete class, the same owner instance, equal
		 * ids and equal modes, where two null modes count as equal. So a LABEL node and a VALUE
		 * node for one field are separate tree items.
		 */
		@Override public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (!getClass().equals(obj.getClass())) {
				return false;
			}
			final IdRef<?> node = (IdRef<?>) obj;
			if (owner != node.owner) {
				return false;
			}
			if (!idRef.equals(node.idRef)) {
				return false;
			}
			if (this.mode == null) {
				if (node.mode == null) {
					return true;
				}
				return false;
			}
			return this.mode.equals(node.mode);
		}
		@Override public Object getParent() {
			return parent;
		}
	}
	
	public static abstract class IdRefOfPanel extends IdRef<IGenericPanelLike> {
		IdRefOfPanel(String idRef, IGenericPanelLike owner, Mode mode, Object parent) {
			super(idRef, owner, mode, parent);
		}
	}
	
	public static abstract class IdRefOfViewComponent extends IdRef<IViewComponent> {
		IdRefOfViewComponent(String idRef, IViewComponent owner, Mode mode, Object parent) {
			super(idRef, owner, mode, parent);
		}
	}
	
	/**
	 * Panel node for a roaming event descriptor. Its label and image come from the label
	 * provider's generic methods, and a null descriptor is rejected.
	 */
	public final static class RoamingEvent extends AbstractFooGridTreeNode {
		public final IRoamingEventDescriptor roamingEventDescriptor;
		public RoamingEvent(IGenericPanelLike page, IRoamingEventDescriptor roamingEventDescriptor) {
			super(page);
			this.roamingEventDescriptor = checkNotNull(roamingEventDescriptor);
		}
		@Override
		public Image getImage() {
			return WebMLElementLabelProvider.INSTANCE.getGenericImage(roamingEventDescriptor);
		}
		@Override
		public String getLabel() {
			return WebMLElementLabelProvider.INSTANCE.getGenericText(roamingEventDescriptor);
		}
	}
	
	/**
	 * Event owned by a panel, with that same panel as parent. Its mode is null, so its icon has no
	 * overlay.
	 */
	public final static class PanelEvent extends IdRefOfPanel {
		private final Key imageKey;
		PanelEvent(String idRef, IGenericPanelLike panel) {
			super(idRef, panel, null, panel);
			imageKey = computeImageKey(idRef, panel);
		}
		/**
		 * Looks the event up once, at construction. OnSelectEvent and OnSubmitEvent get their own
		 * icons. Any other tag, or an unresolved id (which gives qualified name ""), is logged as
		 * an error and gets the generic layout event icon.
		 */
		private final static Key computeImageKey(String idRef, IMFElement anEObject) {
			IMFElement event = anEObject.getElementById(idRef);
			String qualifiedName = event != null ? event.getQName().getQualifiedName() : "";
			Key imageKey = null;
			if ("OnSelectEvent".equals(qualifiedName)) {
				imageKey = Key.ON_SELECT_EVENT;
			} else if ("OnSubmitEvent".equals(qualifiedName)) {
				imageKey = Key.ON_SUBMIT_EVENT;
			} else {
				Logs.logError("Unexpected tag " + qualifiedName);
				imageKey = Key.LAYOUT_EVENT;
			}
			return imageKey;
		}
		@Override public Image getImage() {
			return WebMLImages.get(imageKey, getOverlayedImageKeys());
		}
	}
	
	/**
	 * Event owned by a view component. Its parent is a new ViewComponentGridTreeNode, which still
	 * equals any other wrapper of the same component; the icon is chosen as for PanelEvent.
	 */
	public final static class Event extends IdRefOfViewComponent {
		private final Key imageKey;
		Event(String idRef, IViewComponent viewComponent, ComponentsProjectType componentsProjectType) {
			super(idRef, viewComponent, null, new ViewComponentGridTreeNode(viewComponent, componentsProjectType));
			imageKey = computeImageKey(idRef, viewComponent);
		}
		private final static Key computeImageKey(String idRef, IMFElement anEObject) {
			IMFElement event = anEObject.getElementById(idRef);
			String qualifiedName = event != null ? event.getQName().getQualifiedName() : "";
			Key imageKey = null;
			if ("OnSelectEvent".equals(qualifiedName)) {
				imageKey = Key.ON_SELECT_EVENT;
			} else if ("OnSubmitEvent".equals(qualifiedName)) {
				imageKey = Key.ON_SUBMIT_EVENT;
			} else {
				Logs.logError("Unexpected tag " + qualifiedName);
				imageKey = Key.LAYOUT_EVENT;
			}
			return imageKey;
		}
		@Override public Image getImage() {
			return WebMLImages.get(imageKey, getOverlayedImageKeys());
		}
	}
	
	/**
	 * Attributes sit on two levels under a view component. The three-argument constructor builds a
	 * FULL node whose parent wraps the component, and the mode-specific constructors create nodes
	 * that hang below a FULL node.
	 */
	public final static class Attribute extends IdRefOfViewComponent {
		Attribute(String idRef, IViewComponent viewComponent, Mode mode, ComponentsProjectType componentsProjectType) {
			// Builds its own FULL parent. For example, Attribute("a1", vc, Mode.LABEL, type) has
			// parent Attribute("a1", vc, FULL), whose parent wraps vc.
			super(idRef, viewComponent, mode, new Attribute(idRef, viewComponent, componentsProjectType));
			checkNotNull(mode);
		}
		Attribute(String idRef, IViewComponent viewComponent, ComponentsProjectType componentsProjectType) {
			super(idRef, viewComponent, Mode.FULL, new ViewComponentGridTreeNode(viewComponent, componentsProjectType));
			checkNotNull(mode);
		}
		/**
		 * Takes an existing FULL node as parent and copies its id and owner.
		 */
		Attribute(Attribute parent, Mode mode) {
			super(parent.idRef, parent.owner, mode, parent);
			checkNotNull(mode);
		}
		@Override public Image getImage() {
			return WebMLImages.get(Key.LAYOUT_ATTRIBUTE, getOverlayedImageKeys());
		}
	}
	
	/**
	 * Fields use the same two-level layout as Attribute, with the icon chosen from the field's
	 * tag.
	 */
	public final static class Field extends IdRefOfViewComponent {
		private final Key imageKey;
		Field(String idRef, IViewComponent viewComponent, Mode mode, ComponentsProjectType componentsProjectType) {
			super(idRef, viewComponent, mode, new Field(idRef, viewComponent, componentsProjectType));
			imageKey = computeImageKey(idRef, viewComponent);
			checkNotNull(mode);
		}
		Field(String idRef, IViewComponent viewComponent, ComponentsProjectType componentsProjectType) {
			super(idRef, viewComponent, Mode.FULL, new ViewComponentGridTreeNode(viewComponent, componentsProjectType));
			imageKey = computeImageKey(idRef, viewComponent);
		}
		Field(Field parent, Mode mode) {
			super(parent.idRef, parent.owner, mode, parent);
			// idRef and owner here are the inherited fields, which the super call has already set.
			imageKey = computeImageKey(idRef, owner);
			checkNotNull(mode);
		}
		@Override public Image getImage() {
			return WebMLImages.get(imageKey, getOverlayedImageKeys());
		}
		/**
		 * SelectionField and MultiSelectionField get their own icons. Every other tag, including
		 * an unresolved id, gets the plain field icon and nothing is logged.
		 */
		private final static Key computeImageKey(String idRef, IMFElement anEObject) {
			IMFElement field = anEObject.getElementById(idRef);
			String qualifiedName = field != null ? field.getQName().getQualifiedName() : "";
			Key imageKey = null;
			if ("SelectionField".equals(qualifiedName)) {
				imageKey = Key.LAYOUT_SELECTION_FIELD;
			} else if ("MultiSelectionField".equals(qualifiedName)) {
				imageKey = Key.LAYOUT_MULTI_SELECTION_FIELD;
			} else {
				imageKey = Key.LAYOUT_FIELD;
			}
			return imageKey;
		}
	}
	
	/**
	 * Named location at the top of the tree, with no parent. Equality and hash depend only on the
	 * name.
	 */
	public static final class CustomLocationGridTreeNode implements GenericGridTreeNode {
		private String name;
		CustomLocationGridTreeNode(String name) {
			this.name = name;
		}
		public final String getName() {
			return name;
		}
		@Override public int hashCode() {
			return name.hashCode();
		}
		@Override public boolean equals(Object obj) {
			if (!(obj instanceof CustomLocationGridTreeNode))
				return false;
			return getName().equals(((CustomLocationGridTreeNode)obj).getName());
		}
		@Override public Object getParent() {
			return null;
		}
	}

	/**
	 * Panel node with a fixed label and icon.
	 */
	public static final class Spacer extends AbstractFooGridTreeNode {
		public Spacer(IGenericPanelLike page) {
			super(page);
		}
		@Override public Image getImage() {
			return WebMLImages.get(Key.SPACER_LOCATION);
		}
		@Override public String getLabel() {
			return "Spacer";
		}
	}

	public static abstract class AbstractContainer extends AbstractFooGridTreeNode {
		public AbstractContainer(IGenericPanelLike page) {
			super(page);
		}
	}
	
	public static final class GridContainer extends AbstractContainer {
		public static final Key IMAGE_KEY = Key.GRID;
		public static final String LABEL = "Grid";
		/**
		 * The image is looked up once, when the class is initialised, and all instances share it.
		 */
		public static final Image IMAGE = WebMLImages.get(IMAGE_KEY);
		public static final String MAIN_CONTAINER_LABEL = "Main Grid";
		public GridContainer(IGenericPanelLike page) {
			super(page);
		}
		@Override public Image getImage() {
			return IMAGE;
		}
		@Override public String getLabel() {
			return LABEL;
		}
	}
	
	public static final class CellContainer extends AbstractContainer {
		public static final String LABEL = "Cell";
		/**
		 * Shared image, loaded once at class initialisation like GridContainer's.
		 */
		public static final Image IMAGE = WebMLImages.get(Key.CELL);
		public CellContainer(IGenericPanelLike page) {
			super(page);
		}
		@Override public Image getImage() {
			return IMAGE;
		}
		@Override public String getLabel() {
			return LABEL;
		}
	}
	
	/**
	 * Panel node for a layout fragment type. The label is the provider's text for that type, and a
	 * null type is rejected.
	 */
	public static final class FragmentType extends AbstractFooGridTreeNode {
		public final LayoutFragmentType layoutFragmentType;
		public FragmentType(IGenericPanelLike page, LayoutFragmentType layoutFragmentType) {
			super(page);
			this.layoutFragmentType = checkNotNull(layoutFragmentType);
		}
		@Override public Image getImage() {
			return WebMLImages.get(Key.LAYOUT_FRAGMENT);
		}
		@Override public String getLabel() {
			return WebMLElementLabelProvider.getFragmentTypeLabel(layoutFragmentType);
		}
	}
	
	/**
	 * Toolbar wrapper, equal to another only when both hold the same toolbar instance.
	 */
	public final static class ToolbarGridTreeNode implements GenericGridTreeNode {
		private final IToolbar toolbar;
		ToolbarGridTreeNode(IToolbar toolbar) {
			this.toolbar = toolbar;
		}
		public final IToolbar getToolbar() {
			return toolbar;
		}
		@Override public int hashCode() {
			return toolbar.hashCode();
		}
		@Override public boolean equals(Object obj) {
			if (!(obj instanceof ToolbarGridTreeNode))
				return false;
			if (this.getToolbar() == ((ToolbarGridTreeNode)obj).getToolbar())
				return true;
			else
				return false;
		}
		/**
		 * The toolbar's parent element is returned only while the toolbar has a root element;
		 * otherwise the result is null.
		 */
		@Override public Object getParent() {
			return toolbar != null && toolbar.getRootElement() != null ?
				toolbar != null ? toolbar.getParentElement() : null
				: null
			;
		}
	}
}
