/*
 * Converts a web project's models by building its input documents, checking each one's stored
 * control value, running the WebML-to-IFML transformer inside a progress dialog, rewriting the
 * control values and saving the documents. Subclasses supply only the inputs through createInputs;
 * doConvert fixes the order of the steps, and the shared transform helper does the work inside the
 * dialog. One id suffix, computed per project, is passed to the transformer so that every input is
 * transformed with it. When the conversion finishes, openConvertionResults opens the project's
 * root model file.
 */
package com.cyderex.ide.ui.projectconverters.webml2ifml;

import com.google.common.collect.Lists;
import com.cyderex.commons.base.collect.Collections3;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.SubProgressMonitorManager;
import com.cyderex.commons.startup.RunningMode;
import com.cyderex.ide.model.transform.IProjectConverterHandler;
import com.cyderex.ide.model.transform.IWebProjectTransformer;
import com.cyderex.ide.model.transform.Input;
import com.cyderex.ide.model.transform.webml2ifml.AbstractWebML2IFMLProjectConverterHandler;
import com.cyderex.ide.model.transform.webml2ifml.WebML2IFMLWebProjectTransformer;
import com.cyderex.ide.ui.projectconverters.AbstractProjectConverter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Comparator;

import javax.annotation.Nonnull;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

/**
 * Base class that fixes the conversion pipeline so that subclasses differ only in how they build
 * the input documents.
 */
abstract class AbstractWebProjectConverter extends AbstractProjectConverter {
	
	/**
	 * When true and not silent, doConvert asks whether to dump the inputs and results to standard
	 * error and whether to save at all.
	 */
	private static boolean DEBUG = false;

	/**
	 * Constructor.
	 */
	protected AbstractWebProjectConverter(final String converterName) {
		super(converterName);
	}

	@Override
	public final void openConvertionResults(
			@Nonnull final IProject selectedProject,
			@Nonnull final IProjectConverterHandler converterHandler)
			throws PartInitException {
		
		// The model file is looked up at the project root and opened in the active workbench page.
		final IFile modelFile = selectedProject.getFile("Model.wr"); //$NON-NLS-1$
		IDE.openEditor(Workbenches.getActivePage(), modelFile);
	}

	/**
	 * Creates the inputs to convert for the selected project.
	 */
	protected abstract Collection<Input> createInputs(final IProject selected, final IProjectConverterHandler converterHandler, final Shell shell) throws InvocationTargetException, IOException, DocumentException;

	/**
	 * Every input is checked before any document is transformed, so a project whose control value
	 * does not match stops the whole conversion with nothing changed or saved. A failed transform
	 * is logged and rethrown, so no control value is updated and no document is saved.
	 */
	@Override
	protected final boolean doConvert(@Nonnull final IProject project,
			@Nonnull final IProjectConverterHandler converterHandler,
			final Shell shell, final boolean silent)
			throws InvocationTargetException, InterruptedException, IOException, DocumentException {
		
		converterHandler.logInfo(this.getConverterName() + ": converting " + project.getName());  //$NON-NLS-1$
		
		//1) Creo input (doc)
		final Collection<Input> inputs = createInputs(project, converterHandler, shell);
		
		//2) suffisso id
		final String idSuffix = DocumentPersisters.getIdSuffix(project, converterHandler);
		
		//2.1) debug: stampa input
		if (DEBUG && !silent && MessageDialog.openQuestion(shell, "Project convertion", "Print inputs?")) { //$NON-NLS-1$ //$NON-NLS-2$
			System.err.println("<Input>"); //$NON-NLS-1$
			// The inputs are copied into a list and sorted by project name, so the dump order does
			// not depend on the order of the collection.
			for (final Input i : Collections3.getSorted(Lists.newArrayList(inputs.iterator()), new Comparator<Input>() {
				public int compare(final Input o1, final Input o2) {
					return o1.getProject().getName().compareTo(o2.getProject().getName());
				}
			})) {
				System.err.println("<Doc name=\"" + i.getProject().getName() + "\">"); //$NON-NLS-1$ //$NON-NLS-2$
				final Document doc = i.getDocument();
				System.err.println(doc.getRootElement().asXML());
				System.err.println("</Doc>"); //$NON-NLS-1$
			}
			System.err.println("</Input>\n\n\n\n"); //$NON-NLS-1$
		}
		
		//verifica inputs - control value
		for (final Input input : inputs) {
			// Each input pairs one project with its parsed document; the check and the later
			// update both work on that document.
			final Document doc = input.getDocument();
			final IProject prj = input.getProject();
			
			//verifica che la controlValue matchi
			final IProject[] referencedProjects = MFPlugin.getSavedReferencedProjects(
					prj.getFile("Model.wr")); //$NON-NLS-1$
			
			((AbstractWebML2IFMLProjectConverterHandler) converterHandler).registerInput(input, referencedProjects);
			
			//check project - goodControls
			if (ProjectNatures.hasNature(prj, "com.cyderex.ide.EnterpriseNature") || ProjectNatures.hasNature(prj, "com.cyderex.ide.wrprojectnature")) { //$NON-NLS-1$ //$NON-NLS-2$
				final String expectedControlValue = ControlCodeRetriever.computeControlValueBeforeIFML(doc);
				final Element webModel = doc.getRootElement().element("WebModel"); //$NON-NLS-1$
				// A missing control attribute reads as an empty string, so it only matches when
				// the computed value is also empty.
				final String currentControlValue = webModel.attributeValue(
						"control", ""); //$NON-NLS-1$ //$NON-NLS-2$
				if (!currentControlValue.equals(expectedControlValue)) {
					final RuntimeException exc = new RuntimeException("Project Check failed: " + prj.getName()); //$NON-NLS-1$
					// The exception carries no stack trace, only the message that names the
					// project.
					exc.setStackTrace(new StackTraceElement[0]);
					throw exc;
				}
			}
		}

		//3) transform
		final boolean fork = !RunningMode.isTestsMode();
		new ProgressMonitorDialog(shell).run(fork, true, new IRunnableWithProgress() {
			public void run(final IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException {
				
				// Any Throwable is logged and rethrown, so the steps after the dialog do not run.
				try {
					transform(inputs, idSuffix,
							(AbstractWebML2IFMLProjectConverterHandler) converterHandler, monitor);
				} catch (final InvocationTargetException e) {
					// An InvocationTargetException from transform has already been logged there,
					// so it passes through without being logged or wrapped again.
					throw e;
				} catch (final Throwable e) {
					converterHandler.logError(e.getLocalizedMessage(), e);
					throw new InvocationTargetException(e);
				} finally {
					// Runs after both success and failure, so the monitor is always marked done.
					SubProgressMonitorManager.checkCancelledMonitor(monitor);
					monitor.done();
				}
			}
		});
		
		//4) update control - changed
		for (final Input input : inputs) {
			final Document doc = input.getDocument();
			final IProject prj = input.getProject();
			
			//check project - update control
			if (ProjectNatures.hasNature(prj, "com.cyderex.ide.EnterpriseNature") || ProjectNatures.hasNature(prj, "com.cyderex.ide.wrprojectnature")) { //$NON-NLS-1$ //$NON-NLS-2$
				ControlCodeRetriever.updateControlCode(doc);
			}
		}
		
		//4.1) debug: stampa risultato
		if (DEBUG) {
			if (!silent && MessageDialog.openQuestion(shell, "Project convertion", "Print result?")) { //$NON-NLS-1$ //$NON-NLS-2$
				System.err.println("<Result>"); //$NON-NLS-1$
				for (final Input i : Collections3.getSorted(inputs, new Comparator<Input>() {
					public int compare(final Input o1, final Input o2) {
						return o1.getProject().getName().compareTo(o2.getProject().getName());
					}
				})) {
					System.err.println("<Doc name=\"" + i.getProject().getName() + "\">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					final Document doc = i.getDocument();
					System.err.println(doc.getRootElement().asXML());
					System.err.println("</Doc>");				 //$NON-NLS-1$
				}
				System.err.println("</Result>\n\n\n\n"); //$NON-NLS-1$
			}
			if (!silent && !MessageDialog.openQuestion(shell, "Project convertion", "Save?")) { //$NON-NLS-1$ //$NON-NLS-2$
				// In debug mode, declining the save prompt ends the conversion as successful with
				// nothing written to disk.
				return true;
			}
		}
		
		//5) save
		DocumentPersisters.saveDocuments(inputs, converterHandler, shell);
		
		// Reaching here means no step threw; every failure leaves by an exception, never by a
		// false result.
		return true;
	}
	
	/**
	 * All failures, including errors, are logged and rethrown as InvocationTargetException.
	 */
	private static final void transform(
		final Iterable<Input> inputs,
		final String idSuffix,
		@Nonnull final AbstractWebML2IFMLProjectConverterHandler converterHandler,
		@Nonnull final IProgressMonitor monitor) throws InvocationTargetException {
		
		monitor.setTaskName("Transform document"); //$NON-NLS-1$
		converterHandler.logInfo("build transformer");
		// A new transformer is built for each call, bound to the project's id suffix and handler.
		final IWebProjectTransformer transformer = new WebML2IFMLWebProjectTransformer(idSuffix, converterHandler);
		try {
			converterHandler.logInfo("started transformation");
			transformer.transform(inputs, monitor);
		} catch (final Throwable e) {
			converterHandler.logError("transformation failed", e); //$NON-NLS-1$
			throw new InvocationTargetException(e);
		} finally {
			// Logged after both a successful and a failed transformation.
			converterHandler.logInfo("finished transformation");
		}
	}

	
}
