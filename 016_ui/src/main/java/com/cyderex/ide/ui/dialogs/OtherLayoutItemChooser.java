/*
 * Static helpers for offering style projects to add to a web project. doChooseStyle collects the
 * names of style projects, of the nature supported by the web project's resource project, that the
 * web project already references. It builds the dialog content from those names and the optional
 * layout-type, page-type and component filters. It shows an information message and returns null
 * when the content is empty, and otherwise opens the dialog and returns its LayoutItemInfo. The
 * three choose methods only choose which filters to pass; supportOthers repeats the same content
 * check without any UI, and includeStyleProject adds a reference through the edit domain's command
 * stack.
 */
package com.cyderex.ide.ui.dialogs;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.IReferencedProject;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.ui.editors.ReferencedProjectsHelper;

import java.util.Collection;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;

public final class OtherLayoutItemChooser {
	public static final String OTHERS_ITEM = "Others...";

	/**
	 * Only static members are used, so no instances are created.
	 */
	private OtherLayoutItemChooser() {
	}

	/**
	 * Immutable pair of a chosen value and its style project. Equality and hashing use both
	 * fields.
	 */
	public static final class LayoutItemInfo {
		public final String chosenValue;
		public final IStyleProject styleProject;

		private LayoutItemInfo(String chosenValue, IStyleProject styleProject) {
			this.chosenValue = chosenValue;
			// A null or empty value fails with IllegalArgumentException, and a null project fails
			// with NullPointerException, so no instance ever holds either.
			Preconditions.checkArgument(!Strings.isNullOrEmpty(chosenValue));
			this.styleProject = Preconditions.checkNotNull(styleProject);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			} else if (obj instanceof LayoutItemInfo) {
				LayoutItemInfo other = (LayoutItemInfo) obj;
				return Objects.equal(chosenValue, other.chosenValue) &&
						Objects.equal(styleProject, other.styleProject);
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(chosenValue, styleProject);
		}

		/**
		 * Package-private factory, so other classes in this package can create instances while the
		 * constructor stays private.
		 */
		static LayoutItemInfo of(String chosenValue, IStyleProject styleProject) {
			return new LayoutItemInfo(chosenValue, styleProject);
		}
	}

	public static LayoutItemInfo chooseStyle(IWebProject webProject, String title) {
		// No element-layout type, page type or component name is passed, only the title.
		return doChooseStyle(webProject, null, null, null, title);
	}

	public static LayoutItemInfo chooseElementLayout(IElementLayout.Type type, IWebMLElement element, String title) {
		// The element's root must be an IWebProject, or the cast fails.
		IWebProject webProject = (IWebProject) element.getRootElement();
		String componentQualifiedName;
		// Pass the whole qualified name of the component
		if (IElementLayout.Type.COMPONENT == type) {
			// For COMPONENT layouts the element must be an ILayoutComponent. Its referenced view
			// component's qualified name narrows the content; other types pass null.
			IViewComponent viewComponent = ((ILayoutComponent) element).getReferenceElement();
			componentQualifiedName = viewComponent.getQualifiedName();
		} else {
			componentQualifiedName = null;
		}
		return doChooseStyle(webProject, type, null, componentQualifiedName, title);
	}

	public static LayoutItemInfo chooseStylePage(IStylePage.Type type, IWebProject webProject, String title) {
		return doChooseStyle(webProject, null, type, null, title);
	}

	public static LayoutItemInfo doChooseStyle(IWebProject webProject, IElementLayout.Type elementLayoutType, IStylePage.Type stylePageType, String componentQualifiedName, String title) {
		Collection<String> alreadyUsedStyleNames = Sets.newHashSet();
		// The style nature is looked up on the resource project that holds the web project's file.
		IProject project = MFPlugin.getDefault().getFile(webProject).getProject();
		String styleNatureId = CydeRexNatures.getSupportedStyleProjectNature(project);
		for (IStyleProject style : StylesPlugin.getStyleModel().getStyleProjects(styleNatureId, MFPlugin.getDefault().getReferencedProjects(webProject))) {
			alreadyUsedStyleNames.add(style.getName());
		}

		ChooseOtherLayoutItemDialog.Content treeContentProvider = new ChooseOtherLayoutItemDialog.Content(styleNatureId, elementLayoutType, stylePageType, componentQualifiedName, alreadyUsedStyleNames);
		// When nothing is left to offer, the dialog is never opened, and null tells the caller
		// nothing was chosen.
		if (treeContentProvider.isEmpty()) {
			MessageDialog.openInformation(Workbenches.getActiveShell(), title, "All available styles are already included.");
			return null;
		}

		ChooseOtherLayoutItemDialog dialog = new ChooseOtherLayoutItemDialog(Workbenches.getActiveShell(), treeContentProvider, title);
		// Cancel or close also returns null.
		if (dialog.open() == Window.OK) {
			return dialog.getLayoutItemInfo();
		}
		return null;
	}
	
	/**
	 * Builds the same content as doChooseStyle, with no message or dialog, so callers can decide
	 * whether to offer the choice at all. The two computations must stay identical.
	 */
	public static boolean supportOthers(IWebProject webProject, IElementLayout.Type elementLayoutType, IStylePage.Type stylePageType, String componentQualifiedName) {
		Collection<String> alreadyUsedStyleNames = Sets.newHashSet();
		IProject project = MFPlugin.getDefault().getFile(webProject).getProject();
		String styleNatureId = CydeRexNatures.getSupportedStyleProjectNature(project);
		for (IStyleProject style : StylesPlugin.getStyleModel().getStyleProjects(styleNatureId, MFPlugin.getDefault().getReferencedProjects(webProject))) {
			alreadyUsedStyleNames.add(style.getName());
		}

		ChooseOtherLayoutItemDialog.Content treeContentProvider = new ChooseOtherLayoutItemDialog.Content(styleNatureId, elementLayoutType, stylePageType, componentQualifiedName, alreadyUsedStyleNames);
		return !treeContentProvider.isEmpty();
	}

	// returns false if the style project is already referenced by the web project
	public static boolean includeStyleProject(IStyleProject styleProject, IWebProject webProject) {
		Set<String> alreadyReferencedProjectNames = Sets.newHashSet();
		for (IReferencedProject refPrj : webProject.getReferencedProjectList()) {
			// Referenced projects are matched by their "@name" value against the style project's
			// name.
			alreadyReferencedProjectNames.add(refPrj.valueOf("@name"));
		}
		String styleName = styleProject.getName();
		// An existing reference is logged as an error and leaves the model unchanged.
		if (alreadyReferencedProjectNames.contains(styleName)) {
			Logs.logError("Unexepected new style dep. to " + styleName);
			return false;
		}

		// The command receives the style project's nature, the single new name and the names
		// already referenced.
		Command command = ReferencedProjectsHelper.createSetReferencedProjects(webProject, styleProject.getNatureId(), ImmutableSet.of(styleName), alreadyReferencedProjectNames);

		MFEditDomain editDomain = MFUIPlugin.getDefault().getEditDomain(webProject);
		// Running the command through the edit domain's command stack makes it undoable along with
		// other model edits.
		editDomain.getCommandStack().execute(command);
		return true;
	}

}
