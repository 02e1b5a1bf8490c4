/*
 * Lets the user pick one style project, element layout or style page from the style projects of
 * one nature, in a single-selection tree that opens fully expanded. Content decides the tree.
 * Under the sentinel ROOT it lists style projects whose names aren't already used; under each
 * project it lists the component layouts of one component type, the element layouts of one layout
 * type, or the style pages of one page type that the nature's application type supports.
 * _Validator accepts only one selection of the kind Content asks for and drives the OK button
 * through updateStatus. After closing, getLayoutItemInfo turns the single result into a
 * LayoutItemInfo with a name and its style project.
 */
package com.cyderex.ide.ui.dialogs;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.CommonUIPlugin;
import com.cyderex.commons.eclipse.ui.dialogs.Dialogs;
import com.cyderex.commons.mf.ui.viewers.StaticTreeContentProvider;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStyleComponentType;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.model.ApplicationType;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;

final class ChooseOtherLayoutItemDialog extends ElementTreeSelectionDialog {

	/**
	 * Sentinel input; Content recognizes it by identity as the invisible top of the tree.
	 */
	private static final Object ROOT = new Object();

	/**
	 * Sorts by category, then by label. Projects get 0, element layouts ten times their position
	 * in Type.values(), style pages a thousand times theirs, and anything else comes last.
	 * Example: a layout whose type is third in the enum gets 20, and a page of the second page
	 * type gets 1000.
	 */
	private static final ViewerComparator COMPARATOR = new ViewerComparator() {

		@Override
		public int category(Object element) {
			if (element instanceof IStyleProject)
				return 0;
			if (element instanceof IElementLayout) {
				final IElementLayout.Type t = ((IElementLayout) element).getType();
				return ArrayUtils.indexOf(IElementLayout.Type.values(), t) * 10;
			}
			if (element instanceof IStylePage) {
				final IStylePage.Type t = ((IStylePage) element).getType();
				return ArrayUtils.indexOf(IStylePage.Type.values(), t) * 1000;
			}
			return Integer.MAX_VALUE;
		}
	};

	private static final ILabelProvider LABEL_PROVIDER = new _LabelProvider();

	/**
	 * The same provider given to the superclass; getLayoutItemInfo reads its type fields to know
	 * what kind of element was chosen.
	 */
	private final Content fTreeContentProvider;

	public ChooseOtherLayoutItemDialog(final Shell parent, final Content treeContentProvider, final String title) {
		super(parent, LABEL_PROVIDER, treeContentProvider);
		this.fTreeContentProvider = Preconditions.checkNotNull(treeContentProvider);
		this.setComparator(COMPARATOR);
		this.setTitle(title);
		this.setMessage("Choose " + title);
		this.setAllowMultiple(false);
		// Size and location persist between openings under a settings section named after this
		// class.
		this.setDialogBoundsSettings(
			Dialogs.getDialogSettings(CommonUIPlugin.getDefault(), ChooseOtherLayoutItemDialog.class.getName()),
			Dialog.DIALOG_PERSISTLOCATION | Dialog.DIALOG_PERSISTSIZE);

		// ROOT is the input, so the top level comes from computeChildrenFor(ROOT).
		this.setInput(ROOT);
		this.setValidator(new _Validator(fTreeContentProvider));
		this.setHelpAvailable(false);
	}

	private Content getContentProvider() {
		return fTreeContentProvider;
	}

	@Override
	protected TreeViewer doCreateTreeViewer(final Composite parent, final int style) {
		final TreeViewer treeViewer = super.doCreateTreeViewer(parent, style);
		// Opens with every level expanded, so layouts and pages show without opening their
		// projects.
		treeViewer.setAutoExpandLevel(TreeViewer.ALL_LEVELS);
		return treeViewer;
	}

	@Override
	protected void computeResult() {
		final List<?> selection = ((IStructuredSelection) getTreeViewer().getSelection()).toList();
		if (selection != null && selection.size() == 1)
			setResult(selection);
		else
			setResult(Lists.newArrayList());
	}

	@Override
	@Deprecated
	public Object[] getResult() {
		return super.getResult();
	}

	/**
	 * Picks the branch by which type Content was built with. With neither type set, the item is a
	 * style project, named by its own name. With a layout or page type set, the item is named by
	 * its getPrefixedName and paired with its project. Returns null when nothing was chosen.
	 */
	public OtherLayoutItemChooser.LayoutItemInfo getLayoutItemInfo() {
		final Object[] r = getResult();
		if (r != null && r.length > 0) {
			Preconditions.checkState(r.length == 1);
			final Object r0 = r[0];
			final Content contentProvider = getContentProvider();

			if (contentProvider.fElementLayoutType == null && contentProvider.fStylePageType == null) {
				final IStyleProject styleProject = (IStyleProject) r0;
				return OtherLayoutItemChooser.LayoutItemInfo.of(styleProject.getName(), styleProject);

			} else if (contentProvider.fElementLayoutType != null) {
				final IElementLayout element = (IElementLayout) r0;
				final IStyleProject styleProject = element.getStyleProject();
				return OtherLayoutItemChooser.LayoutItemInfo.of(element.getPrefixedName(), styleProject);

			} else if (contentProvider.fStylePageType != null) {
				final IStylePage element = (IStylePage) r0;
				final IStyleProject styleProject = element.getStyleProject();
				return OtherLayoutItemChooser.LayoutItemInfo.of(element.getPrefixedName(), styleProject);

			}
			return null;
		} else
			return null;
	}

	@Override
	protected void updateStatus(final IStatus status) {
		updateButtonsEnableState(status);
	}

	protected void updateButtonsEnableState(final IStatus status) {
		final Button okButton = getOkButton();
		// Guards against calls made before the button exists or after it is disposed.
		if (okButton != null && !okButton.isDisposed())
			okButton.setEnabled(status.isOK());
	}

	/**
	 * Labels use the plain getName, not the prefixed name that getLayoutItemInfo returns; each
	 * image is chosen by the element's kind and type.
	 */
	private static final class _LabelProvider extends LabelProvider {

		@Override
		public String getText(final Object element) {
			if (element instanceof IStyleProject)
				return ((IStyleProject) element).getName();
			if (element instanceof IElementLayout)
				return ((IElementLayout) element).getName();
			if (element instanceof IStylePage)
				return ((IStylePage) element).getName();
			return super.getText(element);
		}

		@Override
		public Image getImage(final Object element) {
			if (element instanceof IStyleProject)
				return StylesImages.get((IStyleProject) element);
			if (element instanceof IElementLayout)
				return StylesImages.getByLayoutType(((IElementLayout) element).getType());
			if (element instanceof IStylePage)
				return StylesImages.getByStylePageType(((IStylePage) element).getType());
			return super.getImage(element);
		}
	}

	/**
	 * Tree content for one chooser: fNatureId selects the style projects, and at most one of
	 * fElementLayoutType and fStylePageType decides what lists under each project. With neither
	 * set, projects have no children.
	 */
	static final class Content extends StaticTreeContentProvider {

		/**
		 * Project names left out of the top level.
		 */
		private final Collection<String> fAlreadyUsedStyleNames;
		final String fNatureId;
		private final ApplicationType applicationType;
		private final IStylePage.Type fStylePageType;
		private final IElementLayout.Type fElementLayoutType;
		/**
		 * Used only with the COMPONENT layout type, to look up the project's component type.
		 */
		private final String fComponentQualifiedName;

		public Content(final String natureId, final IElementLayout.Type elementLayoutType, final IStylePage.Type stylePageType,
			final String componentQualifiedName, final Collection<String> alreadyUsedStyleNames) {
			this.fNatureId = natureId;
			Preconditions.checkArgument(!Strings.isNullOrEmpty(natureId));
			// The nature's application type, used to drop style pages whose type doesn't support
			// it.
			this.applicationType = StylesPlugin.getApplicationType(fNatureId);
			this.fAlreadyUsedStyleNames = Preconditions.checkNotNull(alreadyUsedStyleNames);
			this.fComponentQualifiedName = componentQualifiedName;
			this.fElementLayoutType = elementLayoutType;
			this.fStylePageType = stylePageType;

			// At most one type may be given; passing both throws IllegalArgumentException.
			if (elementLayoutType != null)
				Preconditions.checkArgument(stylePageType == null);
			else if (stylePageType != null)
				Preconditions.checkArgument(elementLayoutType == null);
			else {
				Preconditions.checkArgument(elementLayoutType == null);
				Preconditions.checkArgument(stylePageType == null);
			}
		}

		@Override
		protected Object[] computeChildrenFor(final Object parent) {
			if (parent == ROOT) {
				Collection<IStyleProject> styleProjects = Lists.newArrayList();
				for (final IStyleProject styleProject : StylesPlugin.getStyleModel().getStyleProjects(fNatureId, null)) {
					if (fAlreadyUsedStyleNames.contains(styleProject.getName())) {
						continue;
					}
					// When a type is set, a project with nothing of that type is hidden; this
					// calls the project branch below once per project.
					if (this.fElementLayoutType != null || this.fStylePageType != null) {
						final Object[] temp = computeChildrenFor(styleProject);
						if (temp == null || temp.length <= 0) {
							continue;
						}
					}
					styleProjects.add(styleProject);
				}
				return styleProjects.toArray();
			} else if (parent instanceof IStyleProject) {
				final IStyleProject styleProject = (IStyleProject) parent;
				// COMPONENT layouts come from the project's component type named
				// fComponentQualifiedName; a project without it yields no children and is
				// therefore hidden at the top level.
				if (IElementLayout.Type.COMPONENT == this.fElementLayoutType) {
					final IStyleComponentType styleUnitType = styleProject.getStyleComponentType(fComponentQualifiedName);
					if (styleUnitType == null) {
						return new Object[0];
					}
					return styleUnitType.getComponentLayouts().toArray();
				} else if (this.fElementLayoutType != null) {
					Preconditions.checkState(IElementLayout.Type.COMPONENT != this.fElementLayoutType);
					return styleProject.getElementLayouts(this.fElementLayoutType).toArray();
				} else if (this.fStylePageType != null) {
					// Copied into a new list so that pages of unsupported types are removed from
					// the copy only.
					List<IStylePage> stylePages = Lists.newArrayList(styleProject.getStylePages(this.fStylePageType));
					for (Iterator<IStylePage> i = stylePages.iterator(); i.hasNext();) {
						IStylePage sp = i.next();
						if (!sp.getType().isSupported(applicationType))
							i.remove();
					}
                    return stylePages.toArray();
				}
			}
			return new Object[0];
		}

		/**
		 * True when hasChildren reports no children for ROOT.
		 */
		public boolean isEmpty() {
			return !this.hasChildren(ROOT);
		}

	}

	/**
	 * Warning statuses are not OK, so either one disables the OK button through updateStatus.
	 */
	private static final class _Validator implements ISelectionStatusValidator {

		private static final IStatus OK = new Status(IStatus.OK, WRUIPlugin.getDefault().getBundle().getSymbolicName(), "");
		private static final IStatus MISSING_SELECTION = Statuses.getWarningStatus(null, "Missing selection", WRUIPlugin.getDefault().getBundle());
		private static final IStatus INVALID_SELECTION = Statuses.getWarningStatus(null, "Invalid selection", WRUIPlugin.getDefault().getBundle());
		private final Content treeContentProvider;

		public _Validator(final Content treeContentProvider) {
			this.treeContentProvider = Preconditions.checkNotNull(treeContentProvider);
		}

		/**
		 * Requires exactly one non-null element. With a layout or page type set, it must be an
		 * element of that kind, so a selected project is invalid, and an element of that kind
		 * whose type differs makes checkState throw. With neither type set, any single element
		 * passes.
		 */
		public IStatus validate(final Object[] selection) {
			if (selection != null && selection.length == 1) {
				final Object selectedElement = selection[0];
				if (selectedElement == null) {
					return MISSING_SELECTION;
				}
				if (this.treeContentProvider.fElementLayoutType != null) {
					if (!(selectedElement instanceof IElementLayout)) {
						return INVALID_SELECTION;
					}
					final IElementLayout element = (IElementLayout) selectedElement;
					Preconditions.checkState(element.getType() == this.treeContentProvider.fElementLayoutType);
					return OK;

				} else if (this.treeContentProvider.fStylePageType != null) {
					if (!(selectedElement instanceof IStylePage)) {
						return INVALID_SELECTION;
					}
					final IStylePage element = (IStylePage) selectedElement;
					Preconditions.checkState(element.getType() == this.treeContentProvider.fStylePageType);
					return OK;
				}
				return OK;
			} else
				return MISSING_SELECTION;
		}

	}

}
