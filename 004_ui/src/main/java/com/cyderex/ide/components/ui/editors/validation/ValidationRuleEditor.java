/*
 * Multi-page form editor for a validation rule document. init reads the editor input into a model
 * document, binds its root rule to where it came from, and registers the editor as a change
 * listener on that document. The pages reach the rule through getValidationRule and isReadOnly.
 * Edits they make arrive in modelChanged and set the dirty flag, which doSave clears after writing
 * the document back to the input's IFile. The saving flag brackets each write so events raised
 * during it are ignored, and dispose removes the listener that init added.
 */
package com.cyderex.ide.components.ui.editors.validation;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.io.ByteSource;
import com.cyderex.commons.base.Objects2;
import com.cyderex.commons.dom4j.AttributePredicates;
import com.cyderex.commons.eclipse.core.resources.BundleEntry;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Adaptables;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.ProgressMonitors;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.osgi.Bundles;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.dialogs.ErrorDialogBuilder;
import com.cyderex.commons.eclipse.ui.editors.EditorInputs;
import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.model.validation.IValidationElement;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.components.core.model.validation.TempNamespace;
import com.cyderex.ide.components.core.model.validation.ValidationMetaModel;
import com.cyderex.mf.core.IModelChangedListener;
import com.cyderex.mf.core.IModelDocument;
import com.cyderex.mf.core.ModelChangedEvent;
import com.cyderex.mf.core.ModelReader;
import com.cyderex.mf.core.ModelWriter;

import java.io.IOException;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.Namespace;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.ide.IGotoMarker;
import org.osgi.framework.Bundle;

public final class ValidationRuleEditor extends FormEditor implements
		IGotoMarker, IModelChangedListener {
	/**
	 * Root element of the loaded document; set once in init and shared by every page, the XML page
	 * and the writer.
	 */
	private IValidationRule validationRule;
	private boolean dirty = false;
	/**
	 * True only while doSave is writing, so modelChanged ignores events in that window.
	 */
	private boolean saving = false;
	/**
	 * Set for storage inputs that are not workspace files; doSave then does nothing.
	 */
	private boolean readOnly = false;

	@Override
	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException {
		super.init(site, input);
		ByteSource inputSupplier = null;
		// IFileEditorInput extends IStorageEditorInput, so the file case must be tested first or
		// workspace files would open read-only.
		if (input instanceof IFileEditorInput) {
			readOnly = false;
			inputSupplier = Workspaces
					.asByteSource(((IFileEditorInput) input).getFile());
		} else if (input instanceof IStorageEditorInput) {
			readOnly = true;
			try {
				inputSupplier = EditorInputs
						.asByteSource(((IStorageEditorInput) input));
			} catch (CoreException e) {
				throw new PartInitException(e.getStatus());
			}
		}
		// Any other input kind leaves the source null, and the editor refuses to open.
		if (inputSupplier == null) {
			throw new PartInitException(Statuses.getErrorStatus(null, String
					.format("Invalid editor input: %s [class=%s]", input,
							input.getClass()), null));
		}
		try {
			IModelDocument doc = new ModelReader(null).loadDocument(inputSupplier,
					ValidationMetaModel.INSTANCE);
			validationRule = Objects2.as(
					doc.getRootElement(), IValidationRule.class);
			// A root that cannot be taken as a rule fails here with NullPointerException, which
			// the catch blocks below do not turn into PartInitException.
			Preconditions.checkNotNull(validationRule);
			if (input instanceof IFileEditorInput) {
				ComponentsCore.getDefault().bind(validationRule,
						((IFileEditorInput) input).getFile());
			} else {
				Bundle bundle = Adaptables.getAdapter(input,
						Bundle.class);
				IPath path = Adaptables
						.getAdapter(input, IPath.class);
				// Inputs coming from a bundle bind to the bundle entry, but only when both
				// adapters resolve.
				if (bundle != null && path != null) {
					ComponentsCore.getDefault().bind(validationRule, new BundleEntry(bundle, path));
				} else if(input instanceof IPathEditorInput){
					IPath filePath = ((IPathEditorInput) input).getPath();
					int segmentCount = filePath.segmentCount();
					if(segmentCount > 1){
						// Falls back to the parent folder name as the title, e.g. path
						// /proj/Rule1/ValidationRule.xml gives "Rule1"; a single-segment path
						// keeps the default title.
						setPartName(filePath.segment(segmentCount - 2));
					}
				}
			}
			validationRule.getDocument().addModelChangedListener(this);
			// A non-empty rule name overrides whatever title was set above.
			if (!Strings.isNullOrEmpty(validationRule.getName())) {
				setPartName(validationRule.getName());
			}
		} catch (IOException e) {
			throw new PartInitException(Statuses.getErrorStatus(e, null,
					Bundles.getDeclaringBundle(getClass())));
		} catch (DocumentException e) {
			throw new PartInitException(Statuses.getErrorStatus(e, null,
					Bundles.getDeclaringBundle(getClass())));
		}
	}

	@Override
	protected void addPages() {
		try {
			// Page order matters: gotoMarker relies on index 0 being the general page and index 1
			// the sub-elements page.
			addPage(new GeneralPage(this));
			addPage(new SubElementsPage(this));
			addPage(new DocumentationPage(this));
		} catch (PartInitException e) {
			Logs.logError(e, "Unable to open the validation rule editor",
					Bundles.getDeclaringBundle(getClass()));
		}
	}

	IValidationRule getValidationRule() {
		return validationRule;
	}

	boolean isReadOnly() {
		return readOnly;
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		if(readOnly){
			return;
		}
		monitor = ProgressMonitors.monitorFor(monitor);
		try {
			saving = true;
			monitor.beginTask("Saving", 100);
			IFile file = Adaptables.getAdapter(getEditorInput(),
					IFile.class);
			// The writer drops attributes in the temporary namespace, so they never reach disk.
			MODEL_WRITER.write(validationRule.getDocument(),
					Workspaces.asCharSink(file, Charsets.UTF_8.name()));
			monitor.worked(100);
			dirty = false;
			firePropertyChange(PROP_DIRTY);
		} catch (final IOException e) {
			Logs.logError(e, "An error occurred saving the validation rule",
					Bundles.getDeclaringBundle(getClass()));
			new ErrorDialogBuilder()
					.shell(Workbenches.getActiveShell())
					.title("Error")
					.message("An error occurred saving the validation rule")
					.exception(e).build().open();
		} finally {
			monitor.done();
			saving = false;
		}
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void gotoMarker(IMarker marker) {
		// The marker's "path" attribute is a selector resolved against the rule; a marker without
		// it, or whose path matches nothing, leaves the page unchanged.
		String path = marker.getAttribute("path", null);
		if (path != null) {
			IValidationElement elem = (IValidationElement) getValidationRule()
					.selectSingle(path);
			if (elem instanceof IValidationRule) {
				setActivePage(0);
			} else if (elem != null) {
				// The cast holds because page 1 is the SubElementsPage added in addPages.
				setActivePage(1);
				((SubElementsPage) getActivePageInstance()).gotoMarker(marker);
			}
		}
	}

	@Override
	public void modelChanged(ModelChangedEvent event) {
		if (saving) {
			return;
		}
		// PROP_DIRTY fires only on the clean-to-dirty transition, so a burst of edits raises one
		// notification.
		if (!dirty) {
			dirty = true;
			firePropertyChange(PROP_DIRTY);
		}
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public void dispose() {
		getValidationRule().getDocument().removeModelChangedListener(this);
		super.dispose();
	}

	/**
	 * Built once per class. The predicate keeps an attribute only if it is not in the temporary
	 * namespace, the same filter XmlPage applies when rendering.
	 */
	private static final ModelWriter MODEL_WRITER;
	static {
		Namespace tempNs = Namespace.get(TempNamespace.INSTANCE.getUri());
		Predicate<Attribute> attrPredicate = Predicates.not(AttributePredicates
				.hasNamespace(tempNs));
		MODEL_WRITER = new ModelWriter.Builder().attributePredicate(
				attrPredicate).build();
	}

}
