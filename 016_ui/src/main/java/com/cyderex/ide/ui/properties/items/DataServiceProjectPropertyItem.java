/*
 * Shows, in a read-only text field, the data service project that a web project model references,
 * and lets the user replace it through a select link. refresh reads the name from the model,
 * writes it into the field and runs PROJECT_VALIDATOR, switching to the error colour while the
 * project is missing, closed or lacks the data service nature. The link calls
 * selectDataServiceProject, which lists matching workspace projects, asks for confirmation before
 * replacing an existing reference and runs _Command. That command removes every referenced project
 * with the data service nature, adds the new one and records the steps so undo and redo can replay
 * them.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.WorkspacePredicates;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.dialogs.ElementListSelectionDialogBuilder;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.IPropertyValidator;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.core.mobile.DataServiceProject;
import com.cyderex.ide.model.IReferencedProject;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public final class DataServiceProjectPropertyItem extends AbstractMFPropertyItem {

	/**
	 * Shown in the confirmation dialog when an already referenced project is about to be replaced.
	 */
	public static final String ALL_MAPPING_TO_SERVER_ELEMENETS_WILL_BE_REMOVED = "All mapping to server elements will be removed.";

	/**
	 * Returns null when the reference is valid, including when no project name is set at all, and
	 * an error message otherwise. It reads the name from the model again rather than using
	 * commonValue.
	 */
	static final IPropertyValidator PROJECT_VALIDATOR = new IPropertyValidator() {

		@Override
		public String validate(List<IMFElement> models, IMFElement model,
				Object commonValue) {
			String prjName = DataServiceProject
					.getDataServerProjectDepName(model);
			if (!Strings.isNullOrEmpty(prjName)) {
				IProject prj = Workspaces.getRoot().getProject(prjName);
				if (prj == null || !prj.isAccessible()
						|| !ProjectNatures.hasNature(prj,
								"com.cyderex.ide.DataServiceNature")) {
					// NOT VALID
					return "Invalid project " + prjName;
				}

			}
			// VALID
			return null;
		}

	};

	/**
	 * The field's normal foreground colour, captured the first time refresh runs so it can be
	 * restored after an error clears.
	 */
	private Color bkForegroundColor;

	public DataServiceProjectPropertyItem(int externalEditorsCount) {
		super("Project", externalEditorsCount);
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object data) {
		String prjName = DataServiceProject.getDataServerProjectDepName(model);
		// A model without a reference shows an empty field rather than null.
		if (prjName == null) {
			setText("");
		} else {
			setText(prjName);
		}

		// The field is never editable; the reference changes only through the select link.
		setEnabledCtrl(false);

		if (PROJECT_VALIDATOR != null) {
			String error = PROJECT_VALIDATOR.validate(models, model, prjName);
			if (!StringUtils.isBlank(error)) {
				setErrorStatus(error);
				if (bkForegroundColor == null) {
					// The colour is captured before the first switch to the error colour, so the
					// saved value stays the normal one.
					bkForegroundColor = ctrl.getForeground();
				}
				ctrl.setForeground(JFaceColors.getErrorText(ctrl.getDisplay()));
			} else {
				setErrorStatus(null);
				if (bkForegroundColor != null) {
					ctrl.setForeground(bkForegroundColor);
				} else {
					// On the first valid refresh nothing needs restoring, so the current colour is
					// only saved.
					bkForegroundColor = ctrl.getForeground();
				}
			}
		}
	}

	private final void setText(String textValue) {
		// Does nothing while the control has not been created yet.
		if (getTextControl() == null) {
			return;
		}
		getTextControl().setText(textValue);
	}

	@Override
	protected ImageHyperlink createImageHyperlink(final Composite parent,
			final MFPropertySection propSection, int index) {
		if (index == 0) {

			final ImageHyperlink btn = createSelectHyperlink(parent, propSection);
			btn.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					try {
						// Exceptions are logged to the plug-in log instead of escaping from the
						// SWT listener.
						doLinkActivated(e);
					} catch (Exception exception) {
						Logs.logError(exception, WRUIPlugin.getDefault()
								.getBundle());
					}
				}

				private void doLinkActivated(HyperlinkEvent e) {

					IMFElement model = propSection
							.getSingleModel();
					// Without a single selected model there is no reference to change, so the
					// click is ignored.
					if (model == null) {
						return;
					}

					String currentProjectName = DataServiceProject
							.getDataServerProjectDepName(model);
					// The returned name is not used here; the model itself is changed by the
					// command the method runs.
					DataServiceProjectPropertyItem.selectDataServiceProject(
							model.getRootElement(), currentProjectName);
				}
			});
			return btn;
		}
		return null;
	}

	@Override
	protected Control createPropertyControl(Composite parent,
			final MFPropertySection propSection) {

		// The text is read-only, so the user can only view the project name here.
		final Text text = propSection.getWidgetFactory().createText(parent, "",
				SWT.READ_ONLY);
		text.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				try {
					// The hint is painted only while the field is empty and getTextWhenEmpty
					// returns non-empty text; here it returns null.
					if (Strings.isNullOrEmpty(text.getText())) {
						String txt = getTextWhenEmpty(propSection
								.getSingleModel());
						if (!Strings.isNullOrEmpty(txt)) {
							e.gc.setForeground(e.display
									.getSystemColor(SWT.COLOR_DARK_GRAY));
							// Drawn 3 pixels from the left edge with a transparent background so
							// it sits over the empty field.
							e.gc.drawText(txt, 3, 0, true);
						}
					}
				} catch (Exception exception) {
					Logs.logError(exception, MFUIPlugin.getDefault()
							.getBundle());
				}
			}

		});
		return text;
	}

	protected String getTextWhenEmpty(final IMFElement model) {
		return null;
	}

	private Text getTextControl() {
		// Assumes ctrl is the Text built by createPropertyControl.
		return (Text) ctrl;
	}

	/**
	 * Undoable model command that replaces the web project's data service reference. Every change
	 * made in execute is recorded in operations so undo and redo can replay it.
	 */
	private static final class _Command extends SelectionCommand {

		private final RedoUndoOperations operations;
		private final String fNewDataServiceProjectName;

		public _Command(final IMFRootElement rootElement,
				final String newDataServiceProjectName) {
			super("webml");
			operations = new RedoUndoOperations();
			// Guava checks reject a null root element with NullPointerException and an empty
			// project name with IllegalArgumentException.
			setRootElement((IMFElement) Preconditions.checkNotNull(rootElement));
			this.fNewDataServiceProjectName = newDataServiceProjectName;
			Preconditions.checkArgument(!Strings
					.isNullOrEmpty(newDataServiceProjectName));
		}

		@Override
		public final void undo() {
			operations.executeUndoOperations();
			endOperationSession();
		}

		@Override
		public final void redo() {
			operations.executeRedoOperations();
			endOperationSession();
		}

		@Override
		public boolean canExecute() {
			return true;
		}

		@Override
		public void execute() {

			IWebProject webProject = (IWebProject) getRootElement();
			MFUpdater updater = getRootElement().getModelUpdater();
			MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo
					.get();

			// Every existing reference with the data service nature is marked for deletion, so at
			// most the new one remains afterwards.
			for (IReferencedProject refPrj : webProject
					.getReferencedProjectList()) {
				if ("com.cyderex.ide.DataServiceNature".equals(refPrj
						.valueOf("@natureId"))) {
					updater.prepareToDelete(refPrj, getClass(), debugInfo);
				}
			}

			// Applies the pending deletions and keeps the resulting operations so undo can bring
			// the removed references back.
			RedoUndoOperations postOperations = updater.update(false);
			operations.addAll(postOperations);

			MFElement newElement = (MFElement) MFRegistry
					.getModelFactory(webProject.getModelId())
					.createGenericElement(IReferencedProject.class,
							"ReferencedProject");
			newElement.setAttribute("name", fNewDataServiceProjectName);
			newElement.setAttribute("natureId",
					"com.cyderex.ide.DataServiceNature");
			// Adds the new ReferencedProject under the web project and records the addition in the
			// same operations list.
			Operations.addNode(newElement, webProject, null, false, operations,
					webProject);
			endOperationSession();
		}

	}

	/**
	 * Lets the user choose a data service project and makes the given model
	 * reference it.
	 * 
	 * @param rootElement
	 *            the model root element
	 * @param currentProjectName
	 *            the currently referenced project name, may be empty
	 * @return the chosen project name, or <code>null</code> if nothing changed
	 */
	public static String selectDataServiceProject(
			final IMFRootElement rootElement, final String currentProjectName) {

		// Only workspace projects with the data service nature are offered.
		final List<IProject> dataServicesProjects = Lists.newArrayList();
		for (IProject project : Workspaces
				.getProjects(WorkspacePredicates
						.hasNature("com.cyderex.ide.DataServiceNature"))) {
			dataServicesProjects.add(project);
		}

		final String title = CydeRexNatures
				.getProjectNatureLabel("com.cyderex.ide.DataServiceNature");

		// When no such project exists, the user is told so and nothing changes.
		if (dataServicesProjects.isEmpty()) {
			MessageDialog.openInformation(Workbenches.getActiveShell(), title,
					"No available projects.");
			return null;
		}

		ElementListSelectionDialog dialog = new ElementListSelectionDialogBuilder()
				.shell(Workbenches.getActiveShell())
				.title(title)
				.items(dataServicesProjects)
				.message("Select a project :")
				.labelProvider(new WorkbenchLabelProvider())
				.singleSelection().build();

		dialog.setHelpAvailable(false);
		if (dialog.open() == ElementListSelectionDialog.OK) {
			final Object[] result = dialog.getResult();
			if (result != null && result.length > 0) {
				// The dialog is built for single selection, so more than one result throws
				// IllegalStateException.
				Preconditions.checkState(result.length == 1);
				String projectName = ((IProject) result[0]).getName();
				// Cases, traced: with current "A", choosing "A" returns null and runs no command.
				// Choosing "B" asks for confirmation first, and cancelling returns null. With no
				// current project, choosing "B" skips the confirmation and runs the command.
				if (Strings.isNullOrEmpty(projectName)) {
					// ignore unnamed project
					return null;
				} else if (projectName.equals(currentProjectName)) {
					// ignore same project
					return null;
				} else if (!Strings.isNullOrEmpty(currentProjectName)) {
					// all mapping to server elements will be cleared
					if (!MessageDialog
							.openConfirm(
									Workbenches.getActiveShell(),
									"Warning",
									ALL_MAPPING_TO_SERVER_ELEMENETS_WILL_BE_REMOVED
											+ "\n" + "Continue?")) {
						// user cancel the action
						return null;
					}
				}
				MFEditorHelper.executeCommand(rootElement, new _Command(
						rootElement, projectName));
				return projectName;
			}
		}
		return null;
	}

}
