/*
 * Generates a template file for one selected plugin component and stores the file's path on that
 * component. Both run and calculateEnabled go through getSelectedUnit, which subclasses narrow
 * with isAvailable. doRun confirms any overwrite, opens an AdapterTemplateWizard whose page texts,
 * help ids and styles come from the abstract hooks, and passes the wizard's choices to writeFile.
 * writeFile flattens the chosen domain classes, attributes and styles into named parameters, and
 * runTemplate evaluates a Groovy template shipped in the com.cyderex.ide.ui bundle and writes the
 * text into the chosen workspace file. The path is then set on the component through the edit
 * domain's command stack, and the file is opened in an editor.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.PluginSelectionAction;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyRegistry;
import com.cyderex.commons.transform.groovy.GroovyTemplate;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.dialogs.WorkspaceFileSelectionDialog;
import com.cyderex.ide.ui.wizards.AdapterTemplateWizard;
import com.cyderex.ide.ui.wizards.AdapterTemplateWizard.AdapterTemplateStyle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.osgi.framework.Bundle;

public abstract class AbstractAdapterTemplateWizardAction extends PluginSelectionAction {
	/**
	 * While true, getSelectedUnit returns null for every selection, so the action is disabled and
	 * run returns at once.
	 */
	private boolean DISABLE = false;
	
	public String getModelId() {
		return "webml";
	}

	/**
	 * Does anything only when the root element is stored in a workspace file; otherwise the whole
	 * body is skipped and no dialog appears. The root element is cast to IWebProject, so a
	 * component under another root type throws here, and run logs the error.
	 */
	private final void doRun(final IPluginComponent<?> unit, EditPartViewer editPartViewer) throws Exception {
		Shell shell = Workbenches.getActiveShell();
		IWebProject rootElement = (IWebProject) unit.getRootElement();
		IFile file = MFPlugin.getDefault().getFile(rootElement);
		IProject project = null;
		if (file != null) {
			project = file.getProject();
			// Stops when the deploy folder check returns false; the check is given the shell so it
			// can report to the user.
			if (!WorkspaceFileSelectionDialog.checkDeployFolder(project, shell)) {
				return;
			}
			IFolder deployFolder = project.getFolder("WebContent");
			IFile defaultFile = null;
			// The attribute holds a path relative to the WebContent folder. An empty value means
			// no template yet, so defaultFile stays null and the overwrite question is skipped.
			String filePath = unit.valueOf("@" + getFileAttributeName());
			if (!"".equals(filePath)) {
				defaultFile = deployFolder.getFile(filePath);
				if (defaultFile != null && defaultFile.exists()) {
					// Index 1 is No. It is the default button, and any answer other than Yes aborts, so
					// pressing Enter keeps the existing template.
					MessageDialog messageDialog = new MessageDialog(
							shell,
							"Template Already Set",
							null, 
							"The component already has a template set. Would you like to go on and overwrite the existing template with a newly generated one?",
							MessageDialog.QUESTION,
							new String[] {
								IDialogConstants.YES_LABEL,
								IDialogConstants.NO_LABEL
							},
							1
					);
					if (messageDialog.open() != 0) {
						return;
					}
				}
			}

			AdapterTemplateStyle[] availableTemplateStyles = getAvailableTemplateStyles();
			AdapterTemplateStyle defaultTemplateStyle = getDefaultTemplateStyle();
			// The anonymous subclass routes page descriptions, help ids and style filtering back
			// to this action, so each concrete action shapes the wizard without needing its own
			// wizard class.
			final AdapterTemplateWizard wizard = new AdapterTemplateWizard(
				getTitle(),
				deployFolder,
				defaultFile,
				rootElement.getDomainModel(),
				availableTemplateStyles,
				defaultTemplateStyle
			) {
				public String getAdapterTemplateElementsWizardPageDescription() {
					return AbstractAdapterTemplateWizardAction.this.getAdapterTemplateElementsWizardPageDescription();
				}
				public String getWebContentFileWizardPageDescription() {
					return AbstractAdapterTemplateWizardAction.this.getWebContentFileWizardPageDescription();
				}
				public String[] getPageHelpIds() {
					return AbstractAdapterTemplateWizardAction.this.getPageHelpIds();
				}
				public Set<AdapterTemplateStyle> getAdapterTemplateStyles() {
					// Starts from the wizard's own style set and lets the per-unit hook replace or
					// narrow it.
					Set<AdapterTemplateStyle> adapterTemplateStyles = super.getAdapterTemplateStyles();
					adapterTemplateStyles = AbstractAdapterTemplateWizardAction.this.getAdapterTemplateStyles(adapterTemplateStyles, unit);
					return adapterTemplateStyles;
				}
			};
			wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(unit));
	
			WizardDialog dialog = new WizardDialog(shell, wizard) {
				@Override
	            protected void configureShell(Shell newShell) {
	        		super.configureShell(newShell);
	        		PlatformUI.getWorkbench().getHelpSystem().setHelp(newShell, AdapterTemplateWizard.HELP_ID);
	            }
				
				// Every button is created as non-default. Together with clearing the shell's
				// default button after create, this means pressing Enter does not trigger Next or
				// Finish.
				protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
					return super.createButton(parent, id, label, false);
				}
			};
			// create must run before getShell, because the shell exists only after it. The minimum
			// page size is 500 by 400 pixels.
			dialog.setMinimumPageSize(500, 400);
			dialog.create();
			dialog.getShell().setDefaultButton(null);
			// Cancelling leaves both the target file and the component attribute untouched.
			if (dialog.open() != Window.OK) {
				return;
			}
			
			IFile targetFile = wizard.getFileTemplate();
			Map<IDomainClass, Set<IAttribute>> checkedElements = wizard.getCheckedElements();
			Set<AdapterTemplateStyle> adapterTemplateStyles = wizard.getAdapterTemplateStyles();
			// The file is written before the attribute changes, so if generation throws, the
			// component keeps its old path and run logs the error.
			writeFile(targetFile, checkedElements, adapterTemplateStyles);
			
		    String attrName = getFileAttributeName();
			// Turns the workspace path into one relative to WebContent, the same form that was
			// read above: /Shop/WebContent/views/list.jsp drops Shop and WebContent and becomes
			// views/list.jsp.
			String fileTemplatePath = targetFile.getFullPath().removeFirstSegments(2).toString();
			SetAttributeCommand cmd = new SetAttributeCommand((IMFElement) unit, attrName, fileTemplatePath, unit.getModelId(), editPartViewer);
			MFEditDomain editDomain = MFUIPlugin.getDefault().getEditDomain(unit);
			// Without an edit domain the attribute is not set, but the generated file is still
			// refreshed and opened.
			if (editDomain != null) {
				editDomain.getCommandStack().execute(cmd);
			}
			// Refreshes the whole deploy folder tree, so any resources made during generation are
			// in sync before the editor opens.
			deployFolder.refreshLocal(IResource.DEPTH_INFINITE, null);
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			IWorkbenchPage page = window.getActivePage();
			IDE.openEditor(page, targetFile);
		}
	}
	
	
	/**
	 * Hook called each time the wizard asks for its styles. The default returns the wizard's set
	 * unchanged, and subclasses may filter it by the selected unit.
	 */
	protected Set<AdapterTemplateStyle> getAdapterTemplateStyles(Set<AdapterTemplateStyle> adapterTemplateStyles, IPluginComponent<?> unit) {
		return adapterTemplateStyles;
	}
	
	
	/**
	 * Does nothing unless exactly one suitable component is selected. Any Throwable from doRun,
	 * including errors from the template or the dialogs, is logged to the UI plugin's log and not
	 * rethrown.
	 */
	public final void run() {
		Pair<IPluginComponent<?>, EditPartViewer> pair = getSelectedUnit();
		if (pair == null) {
			return;
		}
		IPluginComponent<?> unit = pair.first;
		EditPartViewer editPartViewer = pair.second;
		if (unit == null || editPartViewer == null) {
			return;
		}
		try {
			doRun(unit, editPartViewer);
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
	}
	
	/**
	 * Uses the same test as run, so the action is enabled exactly when run would find a unit.
	 */
	@Override
	protected final boolean calculateEnabled() {
		Pair<IPluginComponent<?>, EditPartViewer> pair = getSelectedUnit();
		if (pair == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * Accepts only a selection of one object that is an EditPart whose model is an
	 * IPluginComponent passing isAvailable. An empty selection, two selected parts or a
	 * non-EditPart each give null. The returned pair carries the part's viewer, which is later
	 * passed to SetAttributeCommand.
	 */
	protected final Pair<IPluginComponent<?>, EditPartViewer> getSelectedUnit() {
		if (DISABLE) {
			return null;
		}
		List<?> selection = getSelectedObjects();
		if (selection.isEmpty() || selection.size()>1 || !(selection.get(0) instanceof EditPart)) {
			return null;
		}
		EditPart editPart = (EditPart) selection.get(0);
		EditPartViewer editPartViewer = editPart.getViewer();
		Object element = editPart.getModel();
		if (element instanceof IPluginComponent<?>) {
			IPluginComponent<?> unit = (IPluginComponent<?>) element;
			if (isAvailable(unit)) {
				return new Pair<IPluginComponent<?>, EditPartViewer>(unit, editPartViewer);
			}
		}
		return null;
	}

	protected abstract boolean isAvailable(IPluginComponent<?> unit);


	/**
	 * Name of the component attribute, without the @ prefix, that holds the template path relative
	 * to WebContent; doRun both reads and writes it.
	 */
	protected abstract String getFileAttributeName();


	protected abstract AdapterTemplateStyle getDefaultTemplateStyle();


	/**
	 * Styles handed to the wizard together with the default from getDefaultTemplateStyle.
	 */
	protected abstract AdapterTemplateStyle[] getAvailableTemplateStyles();


	protected abstract String getTitle();


	protected abstract String getWebContentFileWizardPageDescription();


	protected abstract String getAdapterTemplateElementsWizardPageDescription();


	protected abstract String[] getPageHelpIds();

	
	private final static void writeFile(IFile targetFile, Map<IDomainClass, Set<IAttribute>> checkedElements, Set<AdapterTemplateStyle> adapterTemplateStyles) throws Exception {
		Map<String, Set<String>> entities = new HashMap<String, Set<String>>();
		for (IDomainClass entity : checkedElements.keySet()) {
			Set<String> attrNames = new HashSet<String>();
			for (IAttribute attr : checkedElements.get(entity)) {
				attrNames.add(attr.valueOf("@name"));
			}
			entities.put(entity.valueOf("@name"), attrNames);
		}
		File builderTemplateFile = getBuilderTemplateFile();
		MFPlugin.mkdirs(targetFile);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("wr", Maps.newHashMap());
		params.put("entities", entities);
		params.put("startScriptlet", MFUIPlugin.getDefault().getPreferenceStore().getString("TEMPLATE_START_SCRIPTLET_DELIMITER"));
		params.put("endScriptlet", MFUIPlugin.getDefault().getPreferenceStore().getString("TEMPLATE_END_SCRIPTLET_DELIMITER"));
		params.put("startExpression", MFUIPlugin.getDefault().getPreferenceStore().getString("TEMPLATE_START_EXPRESSION_DELIMITER"));
		params.put("endExpression", MFUIPlugin.getDefault().getPreferenceStore().getString("TEMPLATE_END_EXPRESSION_DELIMITER"));
		Set<String> styleNames = new HashSet<String>();
		for (AdapterTemplateStyle style : adapterTemplateStyles) {
			styleNames.add(style.name());
		}
		params.put("styles", styleNames);
		
		Platform.getBundle("com.cyderex.generator.helpers");
		runTemplate(targetFile, builderTemplateFile, params);
	}

	/**
	 * Evaluates the template fully in memory before touching the workspace, so a
	 * TransformException leaves the target file as it was; that exception is rethrown as a
	 * CoreException naming the template. An existing file has its contents replaced with FORCE and
	 * KEEP_HISTORY, so the old text stays in local history. A missing file is created with force
	 * set. The stream is closed in every case.
	 */
	private static void runTemplate(IFile targetFile, File builderTemplateFile, Map<String, Object> params) throws CoreException, OperationCanceledException {
		InputStream inStream = null;
		try {
			GroovyRegistry registry = new GroovyRegistry();
			GroovyTemplate template = registry.getGroovyTemplate(builderTemplateFile, null, GroovyHelper.CLASS_LOADER);
			StringWriter writer = new StringWriter();
			template.evaluate(params, writer);
			String templateResult = writer.toString();
			inStream = IOUtils.toInputStream(templateResult);
			if (targetFile.exists()) {
				targetFile.setContents(inStream, IResource.FORCE | IResource.KEEP_HISTORY, null);
			} else {
				targetFile.create(inStream, true, null);
			}
		} catch (TransformException e) {
			throw new CoreException(Statuses.getErrorStatus(e, "Could not execute " + builderTemplateFile, WRUIPlugin.getDefault().getBundle()));
		} finally {
			IOUtils.closeQuietly(inStream);
		}
	}

	
	/**
	 * Resolves the template entry of the com.cyderex.ide.ui bundle to a local file.
	 * FileLocator.toFileURL extracts the entry to a cache when the bundle is packed. An
	 * IOException becomes a CoreException naming the path.
	 */
	private static File getBuilderTemplateFile() throws CoreException {
		String path = "Wizards/AdapterTemplate.template";
		try {
			Bundle bundle = Platform.getBundle("com.cyderex.ide.ui");
			return new File(FileLocator.toFileURL(bundle.getEntry(path)).getFile());
		} catch (IOException e) {
			throw new CoreException(Statuses.getErrorStatus(e, "Could not read " + path, WRUIPlugin.getDefault().getBundle()));
		}
	}	

}
