/*
 * Edits an attribute that holds one id, or a space-separated list of ids when multiple is set,
 * referencing elements of childPublicType. The constructor builds the dialog title and, for a
 * single reference with more than two external editors, a go-to link. The shared fValidator checks
 * that each id resolves to an element of that type, and both error reporting and
 * computeJumpEnableState use it. editLinkActivated shows a "No available" message, opens a tree
 * dialog limited to the available elements for generic enterprise componing projects without the
 * nature, or falls back to the superclass dialog; the tree dialog writes back the chosen ids only
 * when the joined string changes.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.actions.GoToMFElementAction;
import com.cyderex.commons.mf.ui.dialogs.NavigateTreeSelectionDialog;
import com.cyderex.commons.mf.ui.properties.IPropertyValidator;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.actions.GoToProviderAction;
import com.cyderex.ide.ui.viewers.StaticEPElementsTreeContentProvider;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.commons.collections.Predicate;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchPart;

 abstract class AbstractParametersPropertyItem extends WebMLIdRefPropertyItem {

	private final boolean multiple;
	protected final Class<? extends IMFElement> childPublicType;
	protected final String childLabel;

	public AbstractParametersPropertyItem(String attrName, String labelText, boolean enableClearLink,
			boolean multiple, int externalEditorsCount, Class<? extends IMFElement> childPublicType) {
		this(attrName, labelText, enableClearLink, multiple, externalEditorsCount, childPublicType,
				WebMLElementLabelProvider.getGenericText(childPublicType));
	}

	private AbstractParametersPropertyItem(String attrName, String labelText, boolean enableClearLink,
			boolean multiple, int externalEditorsCount, Class<? extends IMFElement> childPublicType, String childLabel) {
		// Title example: childLabel "Parameter" gives "Choose a Parameter" when single and "Choose
		// Parameters" when multiple. The go-to tooltip and its images are passed only for a single
		// reference with more than two external editors; otherwise they are null and the count
		// argument is 1 instead of 2.
		super(attrName, labelText, "Choose " + (multiple ? "" : "a ") + childLabel + (multiple ? "s" : ""),
				!multiple && externalEditorsCount > 2 ? 2 : 1,
				externalEditorsCount,
				!multiple && externalEditorsCount > 2 ? "Go to " + labelText : null,
				!multiple && externalEditorsCount > 2 ? WebMLElementLabelProvider.INSTANCE.getGenericImage(childPublicType)
						: null,
				!multiple && externalEditorsCount > 2 ? MFImages.getDisabled(WebMLElementLabelProvider.INSTANCE
						.getGenericImage(childPublicType)) : null);
		this.multiple = multiple;
		this.childPublicType = childPublicType;
		Preconditions.checkNotNull(childPublicType);
		this.childLabel = childLabel;
		Preconditions.checkArgument(!Strings.isNullOrEmpty(childLabel));
		// fValidator is declared further down, but instance initializers run after super() and
		// before this body, so it is already set here.
		setPropertyValidator(fValidator);
	}

	protected boolean computeJumpEnableState(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			Object data) {
		// The jump is enabled only for a non-empty attribute whose every id resolves to an element
		// of childPublicType.
		String idRef = model.valueOf('@' + getAttributeName());
		if (!Strings.isNullOrEmpty(idRef)) {
			String errorMsg = fValidator.validate(models, model, idRef);
			if (errorMsg == null) {
				return true;
			}
		}
		return false;
	}

	protected GoToMFElementAction createAction(IWorkbenchPart part, IMFElement element) throws IllegalArgumentException,
			SecurityException, InstantiationException, IllegalAccessException, InvocationTargetException,
			NoSuchMethodException {
		return new GoToProviderAction(part, element, getAttributeName(), childPublicType);
	}

	@Override
	public final boolean enableDialogMultiSelection(IMFElement elem) {
		return multiple;
	}

	@Override
	protected String getHelpContextId() {
		return "com.cyderex.ide.ui." + getClass().getSimpleName() + "Dialog";
	}

	@Override
	protected final IBaseLabelProvider getDialogLabelProvider() {
		return WebMLElementLabelProvider.INSTANCE;
	}

	/**
	 * Null is rejected; an instance of childPublicType or of any subtype is accepted.
	 */
	protected final boolean evaluate(Object singleObject) {
		if (singleObject == null) {
			return false;
		}
		return childPublicType.isAssignableFrom(singleObject.getClass());
	}

	@Override
	protected void editLinkActivated(final MFPropertySection propSection) {
		IWebMLElement elem = (IWebMLElement) propSection.getSingleModel();
		if (elem == null) {
			return;
		}
		List<IMFElement> availableElements = (List<IMFElement>) getAvailableElements(elem, false);
		// && binds tighter than ||, so the dialog path runs when elements are available or when
		// showNoAvailableDialog returns false; otherwise the information message is shown.
		if (availableElements != null && !availableElements.isEmpty() || !showNoAvailableDialog()) {
			IProject project = MFPlugin.getDefault().getFile(elem.getRootElement()).getProject();
			// The custom tree dialog is used only in generic enterprise componing projects that
			// lack the CydeRex project nature. All other projects use the superclass dialog.
			if (!ProjectNatures.hasNature(project, "com.cyderex.ide.wrprojectnature") && //
					CydeRexNatures.isGenericEnterpriseComponingProject(project)) {
				StaticEPElementsTreeContentProvider contentProvider = //
				new StaticEPElementsTreeContentProvider(true, true) {
					@Override
					protected List<? extends IMFElement> doComputeChildrenFor(IMFElement parent) {
						if (getCurrentInput() == parent) {
							return availableElements;
						}
						if (availableElements.contains(parent)) {
							return Lists.newArrayList();
						}
						throw new RuntimeException("Invalid parent element " + parent);
					}
				};

				List<TreePath> initialSelectionPath = Lists.newArrayList();
				String oldIdRefs = elem.valueOf('@' + getAttributeName());
				// Without omitEmptyStrings an empty attribute yields [""], which the empty check
				// skips. Ids that do not resolve are left out of the initial selection.
				for (String idRef : Splitter.on(" ").split(oldIdRefs)) {
					IMFElement current = Strings.isNullOrEmpty(idRef) ? null : elem.getElementById(idRef);
					if (current != null) {
						initialSelectionPath.add(new TreePath(new Object[] { current }));
					}
				}
				NavigateTreeSelectionDialog selDialog = new NavigateTreeSelectionDialog(Workbenches
						.getActiveShell(), getTitleDialog(), getDescriptionDialog(),
						WebMLElementLabelProvider.INSTANCE, contentProvider, elem.getRootElement(),
						initialSelectionPath, multiple, multiple);
				selDialog.setHelpContextId("com.cyderex.ide.ui." + getClass().getSimpleName() + "Dialog");
				selDialog.setWidthChars(60);
				selDialog.setAutoExpandLevel(true);
				// In multiple mode an empty selection is accepted, and otherwise every selected
				// element must be of childPublicType; in single mode the one selected element is
				// checked, and no element is rejected.
				selDialog.setSelectionValidation(new Predicate() {

					public boolean evaluate(Object object) {
						if (object instanceof ISelection) {
							if (multiple) {
								List<IMFElement> ss = SelectionHelper.getModelElements((ISelection) object, false);
								if (ss == null || ss.isEmpty()) {
									return true;
								}
								for (IMFElement s : ss) {
									if (!AbstractParametersPropertyItem.this.evaluate(s)) {
										return false;
									}
								}
								return true;
							}
							object = Selections.getSingleElement((ISelection) object);
						}
						return AbstractParametersPropertyItem.this.evaluate(object);
					}
				});
				selDialog.setHelpContextId("com.cyderex.ide.ui." + getClass().getSimpleName() + "Dialog");
				if (selDialog.open() != Window.OK) {
					return;
				}
				// Non-elements, empty ids and repeated ids are dropped while the dialog's result
				// order is kept.
				Object[] res = selDialog.getResult();
				List<String> ids = Lists.newArrayList();
				if (res != null) {
					for (Object obj : res) {
						if (obj instanceof IMFElement) {
							String idRef = ((IMFElement) obj).valueOf("@id");
							if (!Strings.isNullOrEmpty(idRef) && !ids.contains(idRef)) {
								ids.add(idRef);
							}
						}
					}
				}
				String newIdRefs = Joiner.on(" ").join(ids);
				// The check compares strings, so an attribute "a  b" against a result "a b" counts
				// as a change and is rewritten.
				if (!oldIdRefs.equals(newIdRefs)) {
					propSection.valueChanged(getAttributeName(), newIdRefs, "Change " + getLabelText());
				}
			} else {
				super.editLinkActivated(propSection);
			}
		} else {
			// Example message: childLabel "Parameter" gives "No available Parameters".
			MessageDialog.openInformation(Workbenches.getActiveShell(), getTitleDialog(), "No available "
					+ childLabel + "s");

		}
	}

	/**
	 * Subclasses return false to open the dialog even when no element is available.
	 */
	public boolean showNoAvailableDialog() {
		return true;
	}

	private final IPropertyValidator fValidator = new IPropertyValidator() {

		public String validate(List<IMFElement> models, IMFElement model, Object commonValue) {
			// A non-String value, a null model or an empty string counts as valid (null). Example:
			// "p1 p2" where p2 is missing or of another type returns "<childLabel> not found", for
			// instance "Parameter not found".
			if (commonValue instanceof String && model != null) {
				String idRefs = (String) commonValue;
				if (Strings.isNullOrEmpty(idRefs)) {
					return null;
				}
				for (String idRef : Splitter.on(' ').omitEmptyStrings().split(idRefs)) {
					IMFElement foundElement = model.getElementById(idRef);
					if (foundElement == null
							|| !childPublicType.isAssignableFrom(foundElement.getClass())) {
						return childLabel + " not found";
					}
				}
				return null;
			}
			return null;
		}
	};

}
