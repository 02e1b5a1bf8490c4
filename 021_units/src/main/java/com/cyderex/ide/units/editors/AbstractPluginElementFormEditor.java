/*
 * Base form editor for a plugin type definition; subclasses fix the type class and supply the
 * general page. init resolves the type from the editor input, either through an ITopPluginType
 * adapter or by looking up the IFile's parent folder in the unit model, and then parses the
 * definition XML into fDocument. addPages builds the general page followed by the pages from
 * EditorPagesProvider, and all of them share the document through getDocument. doSave serializes
 * that document back to the definition file and clears each page's dirty flag, while model change
 * events close the editor once its file no longer maps to a type.
 */
package com.cyderex.ide.units.editors;

import com.google.common.collect.Lists;
import com.cyderex.commons.base.Objects2;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.editors.ErrorTickUpdater;
import com.cyderex.commons.mf.ui.editors.IUpdatableTitleEditor;
import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ComponentModelChangedEvent;
import com.cyderex.ide.units.core.IComponentModelChangedListener;
import com.cyderex.ide.units.core.IPluginModelElement;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.internal.editors.AbstractEditorPage;
import com.cyderex.ide.units.internal.editors.AbstractGeneralPage;
import com.cyderex.ide.units.internal.editors.EditorPagesProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.ide.IGotoMarker;

public abstract class AbstractPluginElementFormEditor<T extends ITopPluginType<?, ?, ?>> extends FormEditor
		implements IComponentModelChangedListener, IUpdatableTitleEditor, IGotoMarker {

	/**
	 * Parsed definition shared by all pages; doSave writes it back.
	 */
	private Document fDocument;
	private T fType;
	private ComponentsProjectType componentsProjectType;
	/**
	 * Set only when the type was found through the input's IFile; componentModelChanged ignores
	 * events while it is null.
	 */
	private IFile file;
	/**
	 * True for types outside the workspace: pages are built read only and doSave returns at once.
	 */
	private boolean readOnly;
	private ErrorTickUpdater errorTickUpdater;
	private AbstractGeneralPage<?> fGeneralPage;
	/**
	 * The general page comes first, then the provider pages; this is the tab order and also the
	 * order used for refresh, save and marker calls.
	 */
	private final List<AbstractEditorPage> fPages = Lists.newArrayList();
	private final Class<T> fTypeClass;

	public AbstractPluginElementFormEditor(Class<T> typeClass) {
		fTypeClass = typeClass;
	}

	public final T getType() {
		return fType;
	}

	public final Class<T> getTypeClass() {
		return fTypeClass;
	}

	@Override
	public final void init(final IEditorSite site, IEditorInput input) throws PartInitException {
		IFileEditorInput fileEditorInput = (input instanceof IFileEditorInput) ? (IFileEditorInput) input : null;
		if (fileEditorInput != null) {
			IFile file = fileEditorInput.getFile();
			try {
				// The definition must sit exactly three levels below its project, as in
				// P/X/Y/f.xml. For P/Y/f.xml the third parent is the workspace root, so the check
				// fails; for P/f.xml it is null, and the NullPointerException is caught the same
				// way.
				if (!file.getParent().getParent().getParent().equals(file.getProject())) {
					throw new RuntimeException();
				}
			} catch (Throwable e) {
				MessageDialog.openError(Workbenches.getActiveShell(), "Error",
						"Not a valid Components Project: " + file.getName()
								+ " must be an immediate child of the workspace project");
				PartInitException e1 = new PartInitException(Statuses.getErrorStatus(null,
						"Not a valid Components Project", UnitsPlugin.getDefault().getBundle()));
				e1.setStackTrace(new StackTraceElement[0]);
				throw e1;
			}
		}

		// The framework's init runs only after the location check, so a misplaced file never gets
		// a site and input.
		super.init(site, input);

		InputStream inStream = null;
		try {
			Object t = input.getAdapter(ITopPluginType.class);
			fType = Objects2.as(t, getTypeClass());
			if (fType == null) {
				file = input.getAdapter(IFile.class);
				if (file != null) {
					IProject project = file.getProject();
					ComponentsProjectType type = ComponentsProjectType.getSupportedType(project);
					// The element is looked up by the folder that holds the definition file, not
					// by the file itself; an unsupported project gives null.
					IPluginModelElement elem = type != null ? UnitsPlugin.getUnitModel(type).getElementByResource(file.getParent()) : null;
					if (elem instanceof ITopPluginType<?, ?, ?>) {
						fType = Objects2.as(elem, getTypeClass());
					}

					// The listener and error tick updater are set up only on this IFile path, yet
					// dispose removes the listener unconditionally.
					UnitsPlugin.getDefault().addModelChangedListener(this);
					errorTickUpdater = new ErrorTickUpdater(this);
					errorTickUpdater.updateEditorImage(file);
				}
			}
			if (fType == null) {
				if (file != null) {
					IProject project = file.getProject();
					throw new PartInitException(Statuses.getErrorStatus(null,
							"Not a valid plugin type. Please close and reopen the Components project '"
									+ project.getName() + "' and try again.", UnitsPlugin.getDefault().getBundle()));
				}
				throw new PartInitException(Statuses.getErrorStatus(null, "Not a valid plugin type",
						UnitsPlugin.getDefault().getBundle()));
			}

			readOnly = !fType.isWorkspaceType();

			setPartName(fType.getName());
			final SAXReader xmlReader = new SAXReader();
			// Read-only types are read straight from disk at the type's absolute path, while
			// workspace types are read through the IFile contents.
			if (readOnly) {
				inStream = new FileInputStream(
						fType.getAbsolutePath() + File.separator + fType.getDefinitionFileName());
			} else {
				inStream = fType.getFolder().getFile(fType.getDefinitionFileName()).getContents();
			}
			fDocument = xmlReader.read(inStream);
			componentsProjectType = fType.getParent().getPluginModel().getType();

		} catch (DocumentException e) {
			throw new PartInitException(
					Statuses.getErrorStatus(e, "Unable to parse definition file", UnitsPlugin.getDefault().getBundle()));
		} catch (FileNotFoundException e) {
			throw new PartInitException(
					Statuses.getErrorStatus(e, "Unable to parse definition file", UnitsPlugin.getDefault().getBundle()));
		} catch (CoreException e) {
			// A CoreException already carries a status, so it is passed on without wrapping.
			throw new PartInitException(e.getStatus());
		} finally {
			// Runs on success and on every failure; closeQuietly also accepts a null stream.
			IOUtils.closeQuietly(inStream);
		}
	}

	@Override
	public final void updatedTitleImage(Image image) {
		setTitleImage(image);
	}

	@Override
	protected final void addPages() {
		try {
			// The general page is kept in fGeneralPage so that doSave can call adjustBeforeSave on
			// it.
			fGeneralPage = buildGeneralPage(readOnly);
			fPages.add(fGeneralPage);
			EditorPagesProvider.fill(fPages, this, readOnly);
			for (AbstractEditorPage p : fPages) {
				addPage(p);
			}
		} catch (PartInitException e) {
			// A failure is logged, not rethrown, so the editor opens with whatever pages were
			// added before it.
			Logs.logError(e, "Unable to create unit type editor", UnitsPlugin.getDefault().getBundle());
		}
	}

	abstract AbstractGeneralPage<?> buildGeneralPage(boolean readonly);

	public final void doSave(IProgressMonitor monitor) {
		if (readOnly) {
			return;
		}
		// Runs before serialization, so anything it changes in the document is included in the
		// written file.
		fGeneralPage.adjustBeforeSave();
		IFile file = fType.getFolder().getFile(fType.getDefinitionFileName());
		StringWriter stringWriter = new StringWriter();
		OutputFormat outFormat = OutputFormat.createPrettyPrint();
		outFormat.setEncoding("UTF-8");
		XMLWriter xmlWriter = new XMLWriter(stringWriter, outFormat);
		xmlWriter.setMaximumAllowedCharacter(0x7F);
		try {
			xmlWriter.write(fDocument);
			xmlWriter.flush();
			xmlWriter.close();
			// The XML is serialized into memory first, so the file is replaced in one call;
			// KEEP_HISTORY keeps the prior contents in local history.
			file.setContents(IOUtils.toInputStream(stringWriter.toString()), IFile.KEEP_HISTORY | IFile.FORCE, monitor);
		} catch (IOException e) {
			ExceptionDialog.openException(getSite().getShell(), "Error", "Unable to save the plugin configuration", e);
			// Returning here leaves the pages dirty, so the editor still shows unsaved changes and
			// can be saved again.
			return;
		} catch (CoreException e) {
			ExceptionDialog.openException(getSite().getShell(), "Error", "Unable to save the plugin configuration", e);
			return;
		}
		for (AbstractEditorPage p : fPages) {
			p.resetDirty();
		}
		// Called after the page flags are reset, so the workbench clears the editor's dirty
		// marker.
		editorDirtyStateChanged();
	}

	public final void doSaveAs() {
		// no "Save As" is allowed in the Types editors
	}

	public final boolean isSaveAsAllowed() {
		return false;
	}

	public final Document getDocument() {
		return fDocument;
	}

	public final ComponentsProjectType getComponentsProjectType() {
		return componentsProjectType;
	}

	public final boolean isReadOnly() {
		return readOnly;
	}

	public final void refreshPages() {
		for (AbstractEditorPage p : fPages) {
			p.refresh();
		}
	}

	@Override
	public final void componentModelChanged(ComponentModelChangedEvent event) {
		if (file == null) {
			return;
		}
		IProject project = file.getProject();
		ComponentsProjectType type = ComponentsProjectType.getSupportedType(project);
		// The editor closes, asking to save first, once its project is no longer supported or the
		// file no longer resolves to a top plugin type.
		if (type == null || UnitsPlugin.getUnitModel(type).getTopPluginTypeByResource(file) == null) {
			close(true);
		}
	}

	@Override
	public final void gotoMarker(IMarker marker) {
		for (AbstractEditorPage p : fPages) {
			// Every page receives the marker; the editor does not pick one.
			p.gotoMarker(marker);
		}
	}

	@Override
	public final void dispose() {
		// Null when the input was resolved through the ITopPluginType adapter instead of an IFile.
		if (errorTickUpdater != null) {
			errorTickUpdater.dispose();
		}
		UnitsPlugin.getDefault().removeModelChangedListener(this);
		super.dispose();
	}

	public abstract IScriptProposalProvider createScriptProposalProvider();
}
