package com.cyderex.commons.mf.ui.actions;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.modeldoc.GenerationSettings;
import com.cyderex.commons.mf.ui.dialogs.ModelDocDialog;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.jobs.AbstractGenerateModelDocJob;
import com.cyderex.commons.mf.ui.modeldoc.DefaultGenerationSettings;

/**
 * "Generate Documentation...": for the model of the active multi-page editor, the model kind's
 * provider shows its documentation dialog, then runs its generation job with the settings chosen.
 */
public abstract class AbstractGenerateModelDocAction extends Action {

	public static final String ID = "com.cyderex.commons.mf.ui.generateModelDoc";

	/** What documents one model file: its dialog and its job. */
	public abstract static class GenerationActionProvider {

		protected final String name;

		protected final IFile fileModel;

		protected final String modelId;

		protected final String currentUser;

		private final Class<? extends AbstractGenerateModelDocJob> jobClass;

		private final boolean bulk;

		/**
		 * @param jobClass the job, made with its (IFile, DefaultGenerationSettings, IMFRootElement,
		 *            Set&lt;IMFElement&gt; elements to skip, String XML folder name) constructor
		 */
		public GenerationActionProvider(String name, IFile fileModel, String modelId, String currentUser,
				Class<? extends AbstractGenerateModelDocJob> jobClass, boolean bulk) {
			this.name = name;
			this.fileModel = fileModel;
			this.modelId = modelId;
			this.currentUser = currentUser;
			this.jobClass = jobClass;
			this.bulk = bulk;
		}

		public boolean isBulk() {
			return bulk;
		}

		public IFile getFileModel() {
			return fileModel;
		}

		/** The views the dialog offers (null: none to choose). */
		public ModelDocDialog.AvailableViews<? extends IMFRootElement> getAvailableViews() {
			return null;
		}

		public abstract AbstractGenerateModelDocJob createJob(GenerationSettings generationSettings, Shell shell,
				IMFRootElement rootElementProject) throws IOException;

		protected abstract ModelDocDialog createModelDocDialog(Shell shell);

		/** The job of the provider's class for the model, skipping the elements at the settings' XPaths. */
		protected static AbstractGenerateModelDocJob createNewModelJob(GenerationActionProvider provider,
				IMFRootElement rootElementProject, GenerationSettings generationSettings, Shell shell) throws IOException {
			Set<IMFElement> elementsToSkip = new LinkedHashSet<IMFElement>();
			for (String xPath : generationSettings.getXPathsToSkip()) {
				IMFElement element = rootElementProject.selectSingleElement(xPath);
				if (element != null) {
					elementsToSkip.add(element);
				}
			}
			try {
				return provider.jobClass.getConstructor(IFile.class, DefaultGenerationSettings.class, IMFRootElement.class,
						Set.class, String.class).newInstance(provider.fileModel, generationSettings, rootElementProject,
								elementsToSkip, provider.name + "XML");
			} catch (java.lang.reflect.InvocationTargetException e) {
				if (e.getCause() instanceof IOException) {
					throw (IOException) e.getCause();
				}
				throw new IllegalStateException("Unable to make " + provider.jobClass.getName(), e.getCause());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Unable to make " + provider.jobClass.getName(), e);
			}
		}
	}

	private final boolean bulk;

	public AbstractGenerateModelDocAction(boolean bulk) {
		super("Generate Documentation...");
		this.bulk = bulk;
		setId(ID);
	}

	/** The provider for the editor's model; null when the editor is not of the model kind. */
	public abstract GenerationActionProvider createGenerationActionProvider(MFMultiEditor multiEditor, boolean bulk);

	/** Starts the provider's job for its model with the settings; returns it. */
	public static Job exportModelDoc(GenerationActionProvider provider, DefaultGenerationSettings generationSettings)
			throws IOException {
		IMFRootElement root = MFPlugin.getDefault().getModel(provider.fileModel);
		if (root == null) {
			throw new IOException("The model of " + provider.fileModel.getFullPath() + " is not loaded");
		}
		AbstractGenerateModelDocJob job = provider.createJob(generationSettings, null, root);
		job.schedule();
		return job;
	}

	@Override
	public void run() {
		IEditorPart editor = Workbenches.getActiveEditor();
		GenerationActionProvider provider = editor instanceof MFMultiEditor
				? createGenerationActionProvider((MFMultiEditor) editor, bulk) : null;
		if (provider == null) {
			return;
		}
		Shell shell = Workbenches.getActiveShell();
		ModelDocDialog dialog = provider.createModelDocDialog(shell);
		if (dialog.open() != Window.OK || dialog.getGenerationSettings() == null) {
			return;
		}
		try {
			exportModelDoc(provider, dialog.getGenerationSettings());
		} catch (IOException e) {
			MessageDialog.openError(shell, getText(), "Unable to generate the documentation: " + e.getMessage());
		}
	}
}
