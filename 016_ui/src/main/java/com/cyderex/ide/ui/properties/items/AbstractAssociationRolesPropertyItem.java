/*
 * Edits an attribute that holds space-separated id references to elements of type childPublicType,
 * either one or many. A validator reports the first id that does not resolve, and the same check
 * decides whether the go-to action is enabled. In projects without either of two named natures,
 * the edit link opens a tree dialog. That dialog lists only the available elements, preselects the
 * currently referenced ones, and writes back the distinct chosen ids joined by spaces. Its label
 * provider shows cardinalities for association roles. It also colours and tooltips a role blue
 * when the role's inverse is already published on a service class.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.actions.GoToMFElementAction;
import com.cyderex.commons.mf.ui.dialogs.NavigateTreeSelectionDialog;
import com.cyderex.commons.mf.ui.properties.IPropertyValidator;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.views.properties.tabbed.VirtualToolTipFactory;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IDataServices;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IServiceClass;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.actions.GoToProviderAction;
import com.cyderex.ide.ui.viewers.StaticEPElementsTreeContentProvider;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.Predicate;
import org.eclipse.core.resources.IProject;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPart;

abstract class AbstractAssociationRolesPropertyItem extends
		WebMLIdRefPropertyItem {

	private final boolean multiple;
	/**
	 * Type of referenced element. It is used for the go-to action, the type test in evaluate and
	 * the generic label and image.
	 */
	protected final Class<? extends IMFElement> childPublicType;
	protected final String childLabel;

	/**
	 * Splits on single spaces and skips empty pieces, so "a  b" checks a and b. It returns
	 * "<childLabel> not found" at the first id that does not resolve. A null model, a non-string
	 * value or an empty string always pass.
	 */
	private final IPropertyValidator fValidator = new IPropertyValidator() {

		@Override
		public String validate(List<IMFElement> models, IMFElement model,
				Object commonValue) {
			if (commonValue instanceof String && model != null) {
				String idRefs = (String) commonValue;
				if (Strings.isNullOrEmpty(idRefs)) {
					return null;
				}
				for (String idRef : Splitter.on(' ').omitEmptyStrings().split(idRefs)) {
					IMFElement foundElement = model.getElementById(idRef);
					if (foundElement != null) {
						continue;
					}
					return childLabel + " not found";
				}
			}
			return null;
		}
	};

	public AbstractAssociationRolesPropertyItem(String attrName,
			String labelText, boolean enableClearLink, boolean multiple,
			int externalEditorsCount, Class<? extends IMFElement> childPublicType) {
		// Derives the human label from the child type's generic text.
		this(attrName, labelText, enableClearLink, multiple,
				externalEditorsCount, childPublicType,
				WebMLElementLabelProvider.getGenericText(childPublicType));
	}

	private AbstractAssociationRolesPropertyItem(String attrName,
			String labelText, boolean enableClearLink, boolean multiple,
			int externalEditorsCount,
			Class<? extends IMFElement> childPublicType, String childLabel) {
		// The dialog title is built from the label. For label "Role", multiple gives "Choose
		// Roles" and single gives "Choose a Role". The go-to text and its enabled and disabled
		// images are passed, and 2 replaces 1, only when the item is single-valued and has more
		// than two external editors; otherwise nulls and 1 are passed.
		super(attrName, labelText, "Choose "
				+ (multiple ? "" : "a ") + childLabel + (multiple ? "s" : ""), !multiple
				&& externalEditorsCount > 2 ? 2 : 1, externalEditorsCount,
				!multiple && externalEditorsCount > 2 ? "Go to " + labelText
						: null,
				!multiple && externalEditorsCount > 2 ? WebMLElementLabelProvider.INSTANCE
						.getGenericImage(childPublicType) : null,
				!multiple && externalEditorsCount > 2 ? MFImages
						.getDisabled(WebMLElementLabelProvider.INSTANCE
								.getGenericImage(childPublicType)) : null);
		this.multiple = multiple;
		this.childPublicType = childPublicType;
		// The checks run after the fields are set but before the validator is installed. A null
		// type fails with NullPointerException and an empty label with IllegalArgumentException.
		Preconditions.checkNotNull(childPublicType);
		this.childLabel = childLabel;
		Preconditions.checkArgument(!Strings.isNullOrEmpty(childLabel));
		setPropertyValidator(this.fValidator);
	}

	protected boolean computeJumpEnableState(List<IMFElement> models,
			IMFElement model, IMFElement commonParent, Object data) {
		// Jumping is enabled only when the attribute is non-empty and every id in it resolves.
		String idRef = model.valueOf("@" + getAttributeName());
		if (!Strings.isNullOrEmpty(idRef)
				&& this.fValidator.validate(models, model, idRef) == null) {
			return true;
		}
		return false;
	}

	protected GoToMFElementAction createAction(IWorkbenchPart part,
			IMFElement element) throws IllegalArgumentException,
			SecurityException, InstantiationException, IllegalAccessException,
			InvocationTargetException, NoSuchMethodException {
		return new GoToProviderAction(part, element, getAttributeName(),
				childPublicType);
	}

	@Override
	public final boolean enableDialogMultiSelection(IMFElement elem) {
		return multiple;
	}

	@Override
	protected String getHelpContextId() {
		// For a subclass named FooItem this yields "com.cyderex.ide.ui.FooItemDialog".
		return "com.cyderex.ide.ui." + getClass().getSimpleName() + "Dialog";
	}

	@Override
	protected final IBaseLabelProvider getDialogLabelProvider() {
		return WebMLElementLabelProvider.INSTANCE;
	}

	/**
	 * Null is never accepted. Otherwise the object must be an instance of childPublicType or one
	 * of its subtypes.
	 */
	protected final boolean evaluate(Object singleObject) {
		if (singleObject == null) {
			return false;
		}
		return childPublicType.isAssignableFrom(singleObject.getClass());
	}

	@Override
	protected void editLinkActivated(MFPropertySection propSection) {
		// Does nothing unless exactly one model is selected.
		IWebMLElement elem = (IWebMLElement) propSection.getSingleModel();
		if (elem == null) {
			return;
		}
		final List<IMFElement> availableElements = (List<IMFElement>) getAvailableElements(
				elem, false);
		// An empty or null list of candidates shows an information box instead of any dialog.
		if (availableElements != null && !availableElements.isEmpty()) {
			IProject project = MFPlugin.getDefault()
					.getFile(elem.getRootElement()).getProject();
			// Only projects having neither nature get the custom tree dialog. All others fall back
			// to the superclass behaviour.
			if (!ProjectNatures.hasNature(project,
					"com.cyderex.ide.wrprojectnature")
					&& !ProjectNatures.hasNature(project,
							"com.cyderex.ide.WebNature")) {
				StaticEPElementsTreeContentProvider contentProvider = new StaticEPElementsTreeContentProvider(
						true, true) {

					@Override
					protected List<? extends IMFElement> doComputeChildrenFor(
							IMFElement parent) {
						// The tree is one level deep: the root input lists the available elements,
						// and each of them is a leaf. Any other parent throws, because the tree
						// should never contain one.
						if (getCurrentInput() == parent) {
							return availableElements;
						}
						if (availableElements.contains(parent)) {
							return Lists.newArrayList();
						}
						throw new RuntimeException("Invalid parent element "
								+ parent);
					}
				};

				List<TreePath> initialSelectionPath = Lists.newArrayList();
				String oldIdRefs = elem.valueOf('@' + getAttributeName());
				// Old ids are split without dropping empties. Empty pieces map to null, and only
				// ids that resolve to an available element become initial selections.
				for (String idRef : Splitter.on(" ").split(oldIdRefs)) {
					IMFElement current = Strings.isNullOrEmpty(idRef) ? null
							: elem.getElementById(idRef);
					if (availableElements.contains(current)) {
						initialSelectionPath.add(new TreePath(
								new Object[] { current }));
					}
				}

				// The label provider must reach the dialog's tree, but it is built before the
				// dialog exists. This one-slot array lets it look the dialog up later, and getTree
				// returns null until the slot is filled.
				final NavigateTreeSelectionDialog[] _selDialog = new NavigateTreeSelectionDialog[1];
				NavigateTreeSelectionDialog selDialog = new NavigateTreeSelectionDialog(
						Workbenches.getActiveShell(), getTitleDialog(),
						getDescriptionDialog(), new _LabelProvider(elem
								.getWebProject().getDomainModel()
								.getDataServices()) {

							@Override
							Tree getTree() {
								if (_selDialog[0] == null) {
									return null;
								}
								TreeViewer treeViewer = _selDialog[0]
										.getViewer();
								if (treeViewer == null) {
									return null;
								}
								return treeViewer.getTree();
							}
						}, contentProvider, elem.getRootElement(),

						initialSelectionPath, multiple, multiple);
				_selDialog[0] = selDialog;

				selDialog
						.setHelpContextId("com.cyderex.ide.ui."
								+ getClass().getSimpleName() + "Dialog");

				selDialog.setWidthChars(60);
				selDialog.setAutoExpandLevel(true);
				// Every selection is accepted, so the dialog applies no extra filtering.
				selDialog.setSelectionValidation(new Predicate() {

					@Override
					public boolean evaluate(Object object) {
						return true;
					}
				});
				selDialog.setHelpContextId("com.cyderex.ide.ui."
						+ getClass().getSimpleName() + "Dialog");
				if (selDialog.open() == Window.OK) {
					Object[] res = selDialog.getResult();
					// Collects the non-empty @id values in selection order with duplicates
					// dropped. Ids r1, r2, r1 give "r1 r2".
					List<String> ids = Lists.newArrayList();
					if (res != null) {
						for (Object obj : res) {
							if (obj instanceof IMFElement) {
								String idRef = ((IMFElement) obj)
										.valueOf("@id");
								if (!Strings.isNullOrEmpty(idRef)
										&& !ids.contains(idRef)) {
									ids.add(idRef);
								}
							}
						}
					}

					// Joins using white space
					String newIdRefs = Joiner.on(" ").join(ids);
					// No change is posted when the joined ids equal the old attribute value, so
					// confirming the same selection does nothing.
					if (!oldIdRefs.equals(newIdRefs)) {
						propSection.valueChanged(getAttributeName(), newIdRefs,
								"Change " + getLabelText());
					}
				}
			} else {
				super.editLinkActivated(propSection);
			}
		} else {
			MessageDialog.openInformation(Workbenches.getActiveShell(),
					getTitleDialog(), "No available " + childLabel + "s");
		}
	}

	/**
	 * Labels association roles in the selection tree and marks roles whose inverse role is already
	 * published on a service class.
	 */
	private static abstract class _LabelProvider extends LabelProvider
			implements IColorProvider {

		/**
		 * Maps each published role id to the label of the domain class of the service class that
		 * publishes it. It is built once and is read-only.
		 */
		private final Map<String, String> role2classLabel;
		/**
		 * Set only once the tooltip has been attached to a live tree.
		 */
		private boolean initDone;

		public _LabelProvider(IDataServices dataServices) {
			Map<String, String> role2classLabelTemp = Maps.newHashMap();
			for (IServiceClass serviceClass : dataServices.getServiceClassList()) {
				IDomainClass dClass = serviceClass.getDomainClass();
				if (dClass == null) {
					continue;
				}
				String dClassLabel = WebMLElementLabelProvider.INSTANCE
						.getText(dClass);
				Collection<IAssociation> availableAssociations = Sets
						.newHashSet();
				availableAssociations.addAll(dClass
						.getIncomingAssociationList());
				availableAssociations.addAll(dClass
						.getOutgoingAssociationList());
				for (IDomainClass dc : dClass.getAncestorDomainClassList()) {
					availableAssociations.addAll(dc
							.getIncomingAssociationList());
					availableAssociations.addAll(dc
							.getOutgoingAssociationList());
				}
				for (String idRef : Splitter
						.on(' ')
						.omitEmptyStrings()
						.split(serviceClass.valueOf("@associationRoles"))) {
					IMFElement ref = dClass.getElementById(idRef);
					if (ref instanceof IAssociationRole
							&& availableAssociations
									.contains(((IAssociationRole) ref)
											.getParentAssociation())) {
						// A role id published twice, by the same or by different service classes,
						// fails with IllegalStateException.
						Preconditions.checkState(!role2classLabelTemp
								.containsKey(idRef));
						role2classLabelTemp.put(idRef, dClassLabel);
					}
				}
			}
			role2classLabel = Collections.unmodifiableMap(role2classLabelTemp);
		}

		/**
		 * Runs on every label request. It keeps retrying until the dialog's tree exists and is not
		 * disposed, then installs the tooltip exactly once.
		 */
		private void checkInit() {
			if (initDone) {
				return;
			}
			Tree tree = getTree();
			if (tree != null && !tree.isDisposed()) {
				new VirtualToolTipFactory(
						new VirtualToolTipFactory.ToolTipProvider() {

							@Override
							public String getToolTip(Object subject, Point pt) {
								TreeItem treeItem = (TreeItem) subject;
								if (treeItem == null || pt == null) {
									return null;
								}
								pt = treeItem.getParent().toControl(pt.x, pt.y);
								Object data = treeItem.getData();
								// The lookup uses the inverse role's id, so the role shown is the
								// opposite end of the one that was published.
								if (data instanceof IAssociationRole) {
									String dClassLabel = role2classLabel
											.get(((IAssociationRole) data)
													.getInverseRole().valueOf(
															"@id"));
									if (!Strings.isNullOrEmpty(dClassLabel)) {
										return "Association already published on class "
												+ dClassLabel;
									}
								}
								return null;
							}

							@Override
							public Object getSubject(Control ctrl, Point pt) {
								Tree tree = (Tree) ctrl;
								// Converts the point to tree coordinates and fixes x at 22, so the
								// hit test depends only on the vertical position.
								pt = tree.toControl(0, pt.y);
								pt.x = 22;
								return tree.getItem(pt);
							}

							@Override
							public Point getShellLocation(Point pt,
									Object subject) {
								// The tooltip shell is placed 18 pixels below the pointer.
								return new Point(pt.x, pt.y + 18);
							}
						}).stopOnMove(true).apply(tree);
				initDone = true;
			}
		}

		/**
		 * Supplies the dialog's tree, or null while it is not yet available.
		 */
		abstract Tree getTree();

		@Override
		public String getText(Object element) {
			checkInit();
			if (element instanceof IAssociationRole) {
				IAssociationRole role = (IAssociationRole) element;
				// A maxCard of "1" shows "1", and any other value, including empty, shows "*". The
				// inverse role's bound comes first. For example, a role with maxCard "1" and an
				// inverse with "N" gets "  [*:1]".
				String c1 = "1".equals(role.valueOf("@maxCard")) ? "1" : "*";
				String c2 = "1".equals(role.getInverseRole().valueOf("@maxCard")) ? "1" : "*";
				String text = WebMLElementLabelProvider.INSTANCE
						.getText(element);
				text += "  [";
				text += c2 + ":" + c1;
				text += "]";
				return text;
			}
			return WebMLElementLabelProvider.INSTANCE.getText(element);
		}

		@Override
		public Image getImage(Object element) {
			checkInit();
			return WebMLElementLabelProvider.INSTANCE.getImage(element);
		}

		public Color getForeground(Object element) {
			checkInit();
			// Uses the same inverse-role lookup as the tooltip, so blue rows are exactly the ones
			// that get the tooltip.
			if (element instanceof IAssociationRole
					&& role2classLabel.containsKey(((IAssociationRole) element)
							.getInverseRole().valueOf("@id"))) {
				return ColorConstants.blue;
			}
			return null;
		}

		public Color getBackground(Object element) {
			checkInit();
			return null;
		}
	}

}
