/*
 * Creates a layout template file through three pages: a target page, a layout-type page and a
 * creation page. All three receive the same Context instance. Context holds the selection, target
 * project, layout type, name and view component type. setTargetProject adjusts the layout type
 * when the project's style nature changes. On finish, Context computes the file's path inside the
 * target project and the creation page writes the file. The new file is then selected in the
 * active part and opened in an editor.
 */
package com.cyderex.ide.styles.ui.wizards;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IElementLayout.Type;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.ITopPluginType;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

public class LayoutTemplateWizard extends BasicNewResourceWizard implements INewWizard {
	/**
	 * the context of the wizard
	 */
	static final class Context {

		/**
		 * Last part of every template file name; with name Home the file becomes Home.<type
		 * suffix>.template.
		 */
		private static final String TEMPLATE_EXTENSION = "template";

		/**
		 * Copied from the wizard's own selection in addPages.
		 */
		private IStructuredSelection selection;
		private Type layoutType;
		private IComponentType viewComponentType;
		private IProject targetProject;
		private String name;

		private void setSelection(IStructuredSelection selection) {
			this.selection = selection;
		}

		/**
		 * @return the selection
		 */
		IStructuredSelection getSelection() {
			return this.selection;
		}

		void setLayoutType(Type type) {
			this.layoutType = type;
		}

		/**
		 * @return the type
		 */
		Type getLayoutType() {
			return this.layoutType;
		}

		void setName(String name) {
			this.name = name;
		}

		/**
		 * @return the name
		 */
		String getName() {
			return this.name;
		}

		void setViewComponentType(IComponentType viewComponentType) {
			this.viewComponentType = viewComponentType;
		}

		/**
		 * @return the view component type
		 */
		IComponentType getViewComponentType() {
			return this.viewComponentType;
		}

		/**
		 * @return the targetProject
		 */
		IProject getTargetProject() {
			return this.targetProject;
		}

		/**
		 * @param targetProject the targetProject to set
		 */
		void setTargetProject(IProject targetProject) {
			// Setting the same project again, including null twice, returns at once, so the layout
			// type is not touched.
			if (Objects.equal(this.targetProject, targetProject)) {
				return;
			}
			// Both nature lookups are normalized with nullToEmpty so the equality test below works
			// even when a lookup yields null.
			String oldNature = Strings.nullToEmpty(StylesPlugin.getStyleProjecNature(this.targetProject));
			String newNature = Strings.nullToEmpty(StylesPlugin.getStyleProjecNature(targetProject));
			if (Strings.isNullOrEmpty(newNature)) {
				// A non-null project without a style nature fails here with IllegalStateException;
				// null is accepted and clears the target.
				Preconditions.checkState(targetProject == null);
			}

			this.targetProject = targetProject;
			// The layout type changes only when the nature actually changes. Moving to a project
			// with the mobile nature turns an unset or PAGE type into SCREEN, and moving to one
			// with wrstylenature turns an unset or SCREEN type into PAGE. COMPONENT and every type
			// under the web nature are kept.
			if (!oldNature.equals(newNature)) {
				if ("com.cyderex.ide.styles.wrstylenature".equals(newNature)
						&& (this.getLayoutType() == null || Type.SCREEN == this.getLayoutType())) {
					this.setLayoutType(Type.PAGE);

				} else if ("com.cyderex.ide.styles.mobilestylenature".equals(newNature)
						&& (this.getLayoutType() == null || Type.PAGE == this.getLayoutType())) {
					this.setLayoutType(Type.SCREEN);

				}
			}
		}

		/**
		 * @return the relative path of new template path wizard file
		 */
		public IPath computeRelativePath() {
			// Returns null until both a target project and a non-empty name exist. A layout type
			// must also be set by then, because its suffix is read.
			if (targetProject != null && !Strings.isNullOrEmpty(name)) {
				Type type = this.getLayoutType();

				String fileName = getName() + "." + type.suffix + "." + TEMPLATE_EXTENSION;
				// COMPONENT templates go under Components/<tag>/, where the tag is the name of the
				// view component type; for example Components/<tag>/Home.<suffix>.template. Other
				// types sit at the project root.
				if (type == Type.COMPONENT) {
					// The view component type must be an ITopPluginType for this cast to succeed.
					ITopPluginType unitType = (ITopPluginType) getViewComponentType();
					String componentTag = unitType != null ? unitType.getName() : null;
					// A missing component type, or one with an empty name, fails with
					// IllegalStateException instead of producing a path with an empty segment.
					Preconditions.checkState(!Strings.isNullOrEmpty(componentTag));
					IPath path = new Path("Components");
					path = path.append(componentTag);
					return path.append(fileName);
				} else {
					return new Path(fileName);
				}
			}
			return null;
		}

	}

	private WizardLayoutTemplateTypePage templateTypePage;
	private WizardLayoutTemplateTargetPage chooseStylePage;
	private WizardLayoutTemplateCreationPage templateCreationPage;

	/**
	 * Created with the wizard, so the constructor can preset the layout type before any page
	 * exists.
	 */
	private final Context wizardContext = new Context();

	/**
	 * Create a new wizard.
	 */
	public LayoutTemplateWizard() {
		this(null);
	}

	public LayoutTemplateWizard(IElementLayout.Type layoutType) {
		// A null argument leaves the type unset, so setTargetProject can later choose one from the
		// project's nature.
		if (layoutType != null) {
			this.wizardContext.setLayoutType(layoutType);
		}
	}

	@Override
	protected void initializeDefaultPageImageDescriptor() {
		setDefaultPageImageDescriptor(StylesImages.getDescriptor(StylesImages.Key.ADD_TEMPLATE_WIZBAN));
	}

	@Override
	public void addPages() {
		// getSelection is filled by init, which runs before addPages, so the Context receives the
		// selection before any page reads it.
		wizardContext.setSelection(this.getSelection());

		chooseStylePage = new WizardLayoutTemplateTargetPage(wizardContext);
		templateTypePage = new WizardLayoutTemplateTypePage(wizardContext);
		templateCreationPage = new WizardLayoutTemplateCreationPage(wizardContext);

		// Pages are shown in the order they are added: target first, then type, then creation.
		addPage(chooseStylePage);
		addPage(templateTypePage);
		addPage(templateCreationPage);
	}

	@Override
	public boolean performFinish() {
		// Assumes the pages have completed the Context by the time finish is enabled.
		IPath relativePath = wizardContext.computeRelativePath();

		// Appends the relative path to the project's workspace path, giving for example
		// /Project/Home.<suffix>.template.
		IPath fullPath = wizardContext.getTargetProject().getFullPath().append(relativePath);
		IFile file = Workspaces.getRoot().getFile(fullPath);
		// A null result means no file was written; finish then returns false and the dialog stays
		// open.
		IFile newFile = templateCreationPage.createNewFile(file);
		if (newFile != null) {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			IWorkbenchPage page = window.getActivePage();
			IWorkbenchPart focusPart = page.getActivePart();
			// Selects the new file only when the active part can take a selection, for example a
			// resource navigator.
			if (focusPart instanceof ISetSelectionTarget) {
				ISelection selection = new StructuredSelection(newFile);
				((ISetSelectionTarget) focusPart).selectReveal(selection);
			}
			try {
				// The final true activates the opened editor.
				IDE.openEditor(page, newFile, true);
			} catch (PartInitException e) {

			}
			return true;
		}
		return false;
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// super.init stores the workbench and the selection that addPages later copies into the
		// Context.
		super.init(workbench, selection);
		setWindowTitle("New Layout Template");
		setNeedsProgressMonitor(true);
	}

}
