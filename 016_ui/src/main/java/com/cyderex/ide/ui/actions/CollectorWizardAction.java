/*
 * Enables a wizard action only when exactly one diagram edit part is selected whose model
 * element's qualified name maps to this action's id, and port definitions must also pass the
 * editability check. Running the action moves to the display thread, reads the selection again,
 * builds an input-port, output-port or script wizard for the element, and opens it in a dialog
 * that has no default button. A script wizard also needs a source page, found from the component's
 * incoming non-interaction flows. When there are several candidate pages, the user picks one, and
 * the user may be asked to confirm that script-declared inputs will hide existing ones.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.PluginSelectionAction;
import com.cyderex.commons.mf.ui.dialogs.ListSelectionDialog;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.operations.AbstractPortDefinitionClipboardHandler;
import com.cyderex.ide.model.IGenericInputPortDefinition;
import com.cyderex.ide.model.IGenericOutputPortDefinition;
import com.cyderex.ide.model.IInteractionFlow;
import com.cyderex.ide.model.IInteractionFlowElement;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IPortDefinition;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.wizards.InputPortDefinitionWizard;
import com.cyderex.ide.ui.wizards.OutputPortDefinitionWizard;
import com.cyderex.ide.ui.wizards.ScriptWizard;
import com.cyderex.ide.units.core.ITopPluginType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public final class CollectorWizardAction extends PluginSelectionAction {
	/**
	 * Maps element qualified names to wizard action ids, and an element enables this action only
	 * when its entry equals getId(). A name missing from the map yields null, and equals(null) is
	 * false, so unmapped elements never enable the action.
	 */
	private static final Map<String, String> WIZARD_ID_BY_ELEMENT_QUALIFIED_NAME = //
			ImmutableMap.<String, String>builder() //
					.put("InputPortDefinition", "com.cyderex.ide.ui.wizards.InputPortDefinitionWizard") //
					.put("OutputPortDefinition", "com.cyderex.ide.ui.wizards.OutputPortDefinitionWizard") //
					.put("SuccessPortDefinition", "com.cyderex.ide.ui.wizards.SuccessPortDefinitionWizard") //
					.put("ErrorPortDefinition", "com.cyderex.ide.ui.wizards.ErrorPortDefinitionWizard") //
					.put("Script", "com.cyderex.ide.ui.wizards.ScriptWizard") //
					.build();

	@Override
	public String getModelId() {
		return "webml";
	}

	@Override
	protected boolean calculateEnabled() {
		return getSelectedInteractionFlowElement() != null;
	}

	private IInteractionFlowElement getSelectedInteractionFlowElement() {
		List<?> selection = getSelectedObjects();
		// Empty, multiple and non-EditPart selections are rejected, so only a single edit part's
		// model is ever inspected.
		if (selection.isEmpty() || selection.size() > 1 || !(selection.get(0) instanceof EditPart)) {
			return null;
		}
		Object selectedElement = ((EditPart) selection.get(0)).getModel();
		if (!(selectedElement instanceof IInteractionFlowElement)) {
			return null;
		}
		IInteractionFlowElement element = (IInteractionFlowElement) selectedElement;
		String id = WIZARD_ID_BY_ELEMENT_QUALIFIED_NAME.get(element.getQualifiedName());
		if (!getId().equals(id)) {
			return null;
		}
		// Port definitions that the clipboard handler reports as not editable disable the action
		// even when the name matches.
		if (element instanceof IPortDefinition
				&& !AbstractPortDefinitionClipboardHandler.isEditable((IPortDefinition) element)) {
			return null;
		}
		return element;
	}

	@Override
	public void run() {
		final Display display = PlatformUI.getWorkbench().getDisplay();
		// The work runs later on the display thread, and the selection is read again inside the
		// runnable, so it reflects the state at execution time rather than at the click.
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				IInteractionFlowElement element = getSelectedInteractionFlowElement();
				// Turns menu text into a dialog title; for example "Script Wizard..." becomes
				// "Script Wizard   " after the dots are replaced, then "Script Wizard" after
				// trimming.
				String title = getText().replace('.', ' ').trim();
				IWizard wizard = getWizard(element, title);
				if (wizard != null) {
					Shell shell = display.getActiveShell();
					// Every button is created with defaultButton forced to false, so none becomes
					// the shell's default button.
					WizardDialog dialog = new WizardDialog(shell, wizard) {
						@Override
						protected Button createButton(
								Composite parent, int id, String label, boolean defaultButton) {
							return super.createButton(parent, id, label, false);
						}
					};
					dialog.setMinimumPageSize(400, 300);
					// create() must come before getShell(), because the shell exists only
					// afterwards; clearing the default button then removes any default set during
					// creation.
					dialog.create();
					dialog.getShell().setDefaultButton(null);
					MFEditorHelper.workaroundBug8205(dialog);
					dialog.open();
				}
			}
		});
	}

	/**
	 * Returns an initialized wizard, or null when no wizard applies. The port cases report an
	 * empty wizard to the user before returning null. The script case returns null without a
	 * message of its own, because getSourcePage has already warned, or the user cancelled the
	 * chooser or declined the confirmation.
	 */
	private static IWizard getWizard(IInteractionFlowElement element, String title) {
		IStructuredSelection selection = new StructuredSelection(element);
		if (element instanceof IGenericInputPortDefinition) {
			InputPortDefinitionWizard wizard = //
					new InputPortDefinitionWizard(title, ((IGenericInputPortDefinition) element));
			wizard.init(PlatformUI.getWorkbench(), selection);
			if (wizard.isEmpty()) {
				MessageDialog.openInformation(Workbenches.getActiveShell(), title, "There are no outgoing flows.");
				return null;
			}
			return wizard;
		}
		if (element instanceof IGenericOutputPortDefinition) {
			OutputPortDefinitionWizard wizard = //
					new OutputPortDefinitionWizard(title, ((IGenericOutputPortDefinition) element));
			wizard.init(PlatformUI.getWorkbench(), selection);
			if (wizard.isEmpty()) {
				MessageDialog.openInformation(Workbenches.getActiveShell(), title, "There are no incoming flows.");
				return null;
			}
			return wizard;
		}
		if (element instanceof IPluginComponent<?>) {
			IPluginComponent<?> pluginComponent = (IPluginComponent<?>) element;
			String qualifiedName = pluginComponent.getQualifiedName();
			// Only "Script" components get a wizard; other plugin components fall through to null
			// silently.
			if (qualifiedName.equals("Script")) {
				IMFElement sourcePage = getSourcePage(pluginComponent);
				// The source page is resolved first, with its own warning or chooser, so the
				// script confirmation is only asked once a page is known.
				if (sourcePage != null && evaluateScript(pluginComponent)) {
					ScriptWizard wizard = new ScriptWizard(title, sourcePage);
					wizard.init(PlatformUI.getWorkbench(), selection);
					return wizard;
				}
			}
		}
		return null;
	}

	/**
	 * Returns whether to proceed: true when the component has no ScriptInput children or its
	 * script lacks "#input ", otherwise the user's answer to the confirmation.
	 */
	private static final boolean evaluateScript(IPluginComponent<?> pluginComponent) {
		if (pluginComponent.selectElements("ScriptInput").isEmpty()) {
			return true;
		}
		String script = null;
		// The script path is taken relative to the project's WebContent folder; for example
		// "lib/a.groovy" becomes "WebContent/lib/a.groovy" where the separator is '/'.
		String scriptFileName = pluginComponent.valueOf("@script");
		IFile scriptFile = null;
		IFile modelFile = MFPlugin.getDefault().getFile(pluginComponent.getRootElement());
		if (modelFile != null) {
			IProject project = modelFile.getProject();
			scriptFile = project.getFile( //
					new StringBuilder("WebContent").append(File.separatorChar).append(scriptFileName).toString());
		}
		if (scriptFile != null && scriptFile.isAccessible()) {
			// Any failure while reading leaves script null, as does a missing file or unknown
			// model file, so the inline ScriptText is used instead.
			try {
				script = Workspaces.asCharSource(scriptFile).read();
			} catch (Throwable e) {
				// unreadable script file: fall back to the inline script text
			}
		}
		if (script == null) {
			script = pluginComponent.valueOf("string(ScriptText)");
		}
		if (script != null && script.contains("#input ")) {
			Shell shell = Displays.getDisplay().getActiveShell();
			return MessageDialog.openQuestion(shell, "Question", //
					"Defining through the Script Wizard one or more input parameters will\n" + //
							"hide existing input parameters explicitly defined on the component. Continue?");
		}
		return true;
	}

	/**
	 * Collects the page enclosing each incoming non-interaction flow, without duplicates and in
	 * first-seen order. Zero pages gives a warning and null, and more than one asks the user,
	 * where cancelling also gives null. checkNotNull throws when the project type is unsupported.
	 */
	private static IMFElement getSourcePage(IPluginComponent<?> pluginComponent) {
		ComponentsProjectType componentsProjectType = Preconditions.checkNotNull(ComponentsProjectType.getSupportedType( //
				MFPlugin.getDefault().getFile(pluginComponent.getRootElement()).getProject()));
		ITopPluginType unitType = UnitHelper.getTopPluginType(pluginComponent, componentsProjectType);
		if (unitType == null) {
			return null;
		}
		// A label such as "Foo Component" becomes "Foo" for dialog titles; labels without that
		// suffix stay unchanged.
		String componentName = StringUtils.removeEnd(unitType.getLabel(), " Component");
		List<IMFElement> pages = new ArrayList<IMFElement>();
		for (IParameterFlow flow : Flows.getIncomingFlowsPhysically(pluginComponent)) {
			if (flow instanceof IInteractionFlow) {
				continue;
			}
			// Selects a Page ancestor that is itself inside neither another Page nor a
			// MasterContainer, that is, the outermost page outside master containers; otherwise
			// the enclosing master container is used.
			IMFElement page = flow
					.selectSingleElement("ancestor::Page[not (ancestor::Page)][not (ancestor::MasterContainer)]");
			if (page == null) {
				page = flow.selectSingleElement("ancestor::MasterContainer");
			}
			if (page != null && !pages.contains(page)) {
				pages.add(page);
			}
		}
		final Display display = PlatformUI.getWorkbench().getDisplay();
		if (pages.isEmpty()) {
			// syncExec blocks until the warning is dismissed, so null is returned only after the
			// user has seen it.
			display.syncExec(new Runnable() {
				@Override
				public void run() {
					MessageDialog.openWarning(display.getActiveShell(), //
							new StringBuilder(String.valueOf(componentName)).append(" Wizard").toString(), //
							new StringBuilder("The selected ").append(componentName).append( //
									" has no incoming manual flows.\n" + //
											"The source page cannot be identified.").toString());
				}
			});
			return null;
		}
		if (pages.size() > 1) {
			display.syncExec(new Runnable() {
				@Override
				public void run() {
					Shell shell = display.getActiveShell();
					// The dialog edits the captured pages list: OK reduces it to the chosen page,
					// and cancel empties it, which the final return turns into null.
					ListSelectionDialog dialog = new ListSelectionDialog(shell, pages, true);
					dialog.setTitle(new StringBuilder(String.valueOf(componentName)).append(" Wizard").toString());
					dialog.setDescription("Select the source page:");
					dialog.setLabelProvider(WebMLElementLabelProvider.INSTANCE);
					dialog.setHelpAvailable(false);
					MFEditorHelper.workaroundBug8205(dialog);
					if (dialog.open() == IDialogConstants.OK_ID) {
						IMFElement page = (IMFElement) dialog.getFirstResult();
						pages.clear();
						pages.add(page);
					} else {
						pages.clear();
					}
				}
			});
		}
		return pages.isEmpty() ? null : pages.iterator().next();
	}
}
