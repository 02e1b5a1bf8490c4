package com.cyderex.commons.mf.ui.editors;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.osgi.framework.Bundle;

import com.cyderex.commons.mf.MFPlugin;

/**
 * Handles a model that could not be converted (opened): the multi-editor shows, instead of the diagram, the page its
 * selection handler fills (a message and what the user can do). The handler class is named in the replacement
 * model (attribute wrModelConverterExceptionHandler).
 */
public interface IModelConverterExceptionHandler {

	String getModelId();

	/** The selection handler of the page shown instead of the model. */
	IMFSelectionHandler createSelectionHandler();

	public abstract static class AbstractModelConverterExceptionHandler implements IModelConverterExceptionHandler {
		private final String modelId;

		public AbstractModelConverterExceptionHandler(String modelId) {
			this.modelId = modelId;
		}

		public String getModelId() {
			return modelId;
		}
	}

	/** A page without diagram: a form with the project's title bar and a content panel the subclass fills. */
	public abstract static class DefaultSelectionHandlerForExceptionHandler extends DefaultGraphEditorSelectionHandler {

		public DefaultSelectionHandlerForExceptionHandler() {
			super(false, false);
		}

		@Override
		public Boolean requiresGraphPanel(MFGraphEditor graphEditor, org.eclipse.jface.viewers.ISelection selection) {
			return Boolean.FALSE;
		}

		@Override
		protected void doFillNoGraphWorkArea(Composite noGraphWorkArea, MFGraphEditor graphEditor) {
			IFile file = graphEditor.getMultiEditor() != null ? graphEditor.getMultiEditor().getModelFile() : null;
			if (file == null && graphEditor.getRootModelElement() != null) {
				file = MFPlugin.getDefault().getFile(graphEditor.getRootModelElement());
			}
			IProject project = file != null ? file.getProject() : null;
			final FormToolkit toolkit = new FormToolkit(noGraphWorkArea.getDisplay());
			ScrolledForm form = toolkit.createScrolledForm(noGraphWorkArea);
			form.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					toolkit.dispose();
				}
			});
			form.setLayoutData(new GridData(GridData.FILL_BOTH));
			initTitleBar(form, noGraphWorkArea, project, toolkit);
			Composite body = form.getBody();
			body.setLayout(new GridLayout(1, false));
			Composite contentPanel = toolkit.createComposite(body, SWT.NONE);
			contentPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
			contentPanel.setLayout(new GridLayout(1, false));
			fillContentPanel(contentPanel, graphEditor, project);
			form.reflow(true);
		}

		/** The title of the form: the project's name by default. */
		protected void initTitleBar(ScrolledForm form, Composite parent, IProject project, FormToolkit formToolkit) {
			form.setText(project != null ? project.getName() : "");
			formToolkit.decorateFormHeading(form.getForm());
		}

		protected abstract void fillContentPanel(Composite contentPanel, MFGraphEditor graphEditor, IProject project);
	}

	public static final class Helper {
		private Helper() {
		}

		/**
		 * The handler of the class (loaded by the bundle) built with the model id; null for no class name.
		 */
		public static IModelConverterExceptionHandler buildHanlder(Bundle bundle, String className, String modelId)
				throws ClassNotFoundException, InstantiationException, IllegalAccessException, IllegalArgumentException,
				SecurityException, NoSuchMethodException, InvocationTargetException {
			if (className == null || className.trim().length() == 0) {
				return null;
			}
			Class<?> type = bundle != null ? bundle.loadClass(className.trim())
					: Class.forName(className.trim());
			return (IModelConverterExceptionHandler) type.getConstructor(String.class).newInstance(modelId);
		}
	}
}
