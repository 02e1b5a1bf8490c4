/*
 * Supplies the WebML flavour of model documentation generation. It builds a provider bound to a
 * webml model file, the current user and a bulk flag, plus the list of views the documentation
 * dialog offers. The editor-facing `createGenerationActionProvider` accepts only editors with
 * model id "webml" whose input resolves to a workspace file. The static overload and
 * `exportWebMLDoc` build the provider straight from a file. The provider collects views only when
 * the model root is an `IWebProject`, opens the dialog with the WebML settings factory, and leaves
 * job creation to the inherited `createNewModelJob`.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.modeldoc.GenerationSettings;
import com.cyderex.commons.mf.ui.actions.AbstractGenerateModelDocAction;
import com.cyderex.commons.mf.ui.dialogs.ModelDocDialog;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.jobs.AbstractGenerateModelDocJob;
import com.cyderex.commons.mf.ui.modeldoc.DefaultGenerationSettings;
import com.cyderex.commons.startup.Engine;
import com.cyderex.ide.core.modeldoc.WebMLGenerationSettingsFactory;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.jobs.GenerateWebMLModelDocJob;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

public final class GenerateWebMLDocAction extends AbstractGenerateModelDocAction {

	/**
	 * Lists the views offered for selection in this order: the domain model, then every site view,
	 * every service view and every module view of the web model.
	 */
	private static final class WebMLAvailableViews extends ModelDocDialog.AvailableViews<IWebProject> {
		public WebMLAvailableViews(IWebProject rootElement) {
			super(rootElement);
		}

		@Override
		protected void fillViews(IWebProject rootElement, List<ModelDocDialog.ViewInfo> views) {
			addViewInfo(rootElement.getDomainModel(), views);
			IWebModel webModel = rootElement.getWebModel();
			for (IMFElement view : webModel.getSiteViewList()) {
				addViewInfo(view, views);
			}
			for (IMFElement view : webModel.getServiceViewList()) {
				addViewInfo(view, views);
			}
			for (IMFElement view : webModel.getModuleViewList()) {
				addViewInfo(view, views);
			}
		}
		
		private void addViewInfo(IMFElement view, List<ModelDocDialog.ViewInfo> views) {
			// A missing element, such as a project without a domain model, contributes no entry
			// instead of failing on `getXPath`.
			if (view == null) {
				return;
			}
			String xPath = view.getXPath();
			String label = WebMLElementLabelProvider.INSTANCE.getText(view);
			Image image = WebMLElementLabelProvider.INSTANCE.getImage(view);
			// Each entry pairs the element's XPath with the label and icon from the shared WebML
			// label provider.
			views.add(new ModelDocDialog.ViewInfo(xPath, label, image));
		}
	};
	
	public GenerateWebMLDocAction() {
		super(false);
	}
	
	@Override
	public GenerationActionProvider createGenerationActionProvider(MFMultiEditor multiEditor, boolean bulk) {
		// Returning null tells the caller that no WebML generation applies to this editor, either
		// because it is not a webml editor or because its input has no backing file.
		if (multiEditor == null || !"webml".equals(multiEditor.getModelId())) {
			return null;
		}

		IFile fileModel = MFPlugin.getDefault().getFile(multiEditor.getInputModel());
		if (fileModel == null) {
			return null;
		}

		return createGenerationActionProvider(fileModel, bulk);
	}
	
	public static GenerationActionProvider createGenerationActionProvider(IFile fileModel, boolean bulk) {
		// The user is read once, when the provider is created, and that value is later shown in
		// the dialog.
		final String currentUser = Engine.getCurrentUser();
		return new _GenerationActionProvider(fileModel, currentUser, bulk);
	}
	
	public static Job exportWebMLDoc(IFile fileModel, DefaultGenerationSettings generationSettings) throws CoreException, MFException, IOException {
		// The bulk flag comes from the settings' doc info, so the exported provider matches the
		// settings it is run with.
		return exportModelDoc(createGenerationActionProvider(
				fileModel,
				generationSettings.getGenerationDocInfo().isBulk()), 
			generationSettings);		
	}

	private static final class _GenerationActionProvider extends GenerationActionProvider {
		public static final String MODEL_ID = "webml";
		private final ModelDocDialog.AvailableViews<? extends IMFRootElement> availableViews;

		public _GenerationActionProvider(IFile fileModel, String currentUser, boolean bulk) {
			super("WebMLDoc", fileModel, MODEL_ID, currentUser, GenerateWebMLModelDocJob.class, bulk);
			// When the root loaded from the file is not an `IWebProject`, `availableViews` stays
			// null and `getAvailableViews` returns null to the dialog.
			IMFRootElement rootElement = MFPlugin.getDefault().getModel(fileModel);
			if (rootElement instanceof IWebProject) {
				this.availableViews = new WebMLAvailableViews((IWebProject) rootElement);
			} else {
				this.availableViews = null;
			}
		}
		
		@Override
		public ModelDocDialog.AvailableViews<? extends IMFRootElement> getAvailableViews() {
			return availableViews;
		}
		
		@Override
		public final AbstractGenerateModelDocJob createJob(GenerationSettings generationSettings, final Shell shell,
				IMFRootElement rootElementProject) throws IOException {
			return createNewModelJob(this, rootElementProject, generationSettings, shell);
		}

		
		@Override
		protected ModelDocDialog createModelDocDialog(final Shell shell) {
			// The dialog is created with the file's project name, the WebML settings factory, the
			// views computed in the constructor and this provider's bulk flag.
			return new ModelDocDialog(shell, currentUser, fileModel.getProject().getName(), true,
					WebMLGenerationSettingsFactory.INSTANCE, getAvailableViews(), isBulk(), MODEL_ID);
		}
	}
}
