/*
 * Form editor page that lays out the required native plugins part and the plugin configuration
 * part in two split panels and keeps them in step. A table selection of exactly one item goes to
 * the configuration part, and any other selection clears it. A page-change listener is also
 * invoked whenever this editor's workbench part is activated. It snapshots the stamps of the
 * project's NativePlugins files and, only when they differ from the last snapshot, resets the
 * manager's explorer and the table and schedules a refresh. Both refresh and update skip any part
 * whose control has not been created yet.
 */
package com.cyderex.ide.units.internal.nativ.editors;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.PartAdapter2;
import com.cyderex.commons.eclipse.ui.widgets.Controls;
import com.cyderex.commons.eclipse.ui.widgets.Controls.SplittedPanels;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.editors.AbstractPluginElementFormEditor;
import com.cyderex.ide.units.internal.editors.AbstractEditorPage;
import com.cyderex.ide.units.internal.nativ.editors.RequiredNativePluginsTablePart.RequiredNativePluginsTablePartListener;
import com.cyderex.ide.units.internal.nativ.editors.RequiredNativePluginsTablePart.SelectionChangedEvent;

import java.util.Collections;
import java.util.Map;

import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public final class NativePluginsPage extends AbstractEditorPage {

	public static final String									TITLE								= "Native Plugins";

	private final RequiredNativePluginsPart						fRequiredNativePluginsPart;
	private final NativePluginConfigurationPart					fNativePluginConfigurationPart;
	/**
	 * Built from the editor's type and document when the page is constructed, and exposed to
	 * classes in this package through getNativePluginManager.
	 */
	private final ComponentNativePluginManager					fNativePluginManager;
	/**
	 * Held in a field so that dispose can remove it from the workbench window's part service.
	 */
	private final PartAdapter2									fPartListener;

	private final RequiredNativePluginsTablePartListener		fRequiredNativePluginsTableListener	= new RequiredNativePluginsTablePartListener() {

		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			try {
				requiredNativePluginsTableSelectionChanged(event);
			} catch (Exception exception) {
				Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
			}
		}

		@Override
		public void deleteKeyReleased() {
		}

	};

	public NativePluginsPage(final AbstractPluginElementFormEditor<?> editor, boolean readOnly) throws Exception {
		super(editor, "NativePlugins", TITLE, readOnly); //$NON-NLS-1$

		fNativePluginManager = new ComponentNativePluginManager(getEditor().getType(), getEditor().getDocument());

		fRequiredNativePluginsPart = new RequiredNativePluginsPart(this);
		fNativePluginConfigurationPart = new NativePluginConfigurationPart(this);

		final IPageChangedListener pageChangedListener = new IPageChangedListener() {

			// The last snapshot. It is null until the first call, and since no map equals null,
			// the first page change always resets and refreshes.
			private Map<IFile, Long> fNativePluginDirModificationStamps = null;

			private Map<IFile, Long> doComputeNativePluginDirModificationStamps() {
				try {
					return NativePluginManagerHelper.computeNativePluginDirModificationStamps(((ITopPluginType)getEditor().getType()).getUnitProject().getProject());
				} catch (Exception e) {
					Logs.logError(e, UnitsPlugin.getDefault().getBundle());
					// On error the empty map is compared as a snapshot like any other, so a
					// recovery from the error still counts as a change.
					return Collections.<IFile, Long>emptyMap();
				}
			}

			@Override
			public void pageChanged(PageChangedEvent event) {
				try {
					Map<IFile, Long> map = doComputeNativePluginDirModificationStamps();
					// Example: after a file under NativePlugins is edited, its stamp changes, the
					// maps differ and the views are reset. Switching pages with no change on disk
					// returns here without doing anything.
					if (map.equals(fNativePluginDirModificationStamps)) {
						return;
					}
					fNativePluginDirModificationStamps = map;

                    // Reset and refresh the Native Plugins Explorer
					fNativePluginManager.resetNativePluginsExplorer();
					
					// The table may not exist yet if the form content has not been created, so
					// only the explorer is reset then.
					if (fRequiredNativePluginsPart.isControlReady()) {
                        // Reset and refresh the Required Native Plugins Table
						fRequiredNativePluginsPart.resetRequiredNativePluginsTablePart();
					}

					refresh();
				} catch (Exception exception) {
					Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
				}
			}

		};
		editor.addPageChangedListener(pageChangedListener);

		fPartListener = new PartAdapter2() {

			@Override
			public void partActivated(IWorkbenchPartReference partRef) {
				try {
					if (partRef.getPart(false) == NativePluginsPage.this.getEditor()) {
						// Reuses the stamp check whenever this editor becomes active, passing a
						// null event, which pageChanged never reads.
						pageChangedListener.pageChanged(null);
					}
				} catch (Exception exception) {
					Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
				}
			}

		};
		editor.getSite().getWorkbenchWindow().getPartService().addPartListener(fPartListener);

	}

	ComponentNativePluginManager getNativePluginManager() {
		return fNativePluginManager;
	}

	@Override
	public void refresh() {
		// A one-element array lets the anonymous runnable store an exception in a variable owned
		// by the enclosing method.
		final RuntimeException[] exceptions = new RuntimeException[1];
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				try {
					update();
				} catch (RuntimeException exception) {
					exceptions[0] = exception;
				} catch (Throwable exception) {
					exceptions[0] = new RuntimeException(exception);
				}
				if (exceptions[0] != null) {
					Logs.logError(exceptions[0], UnitsPlugin.getDefault().getBundle());
				}
			}

		};
		// update runs later on the UI thread, and refresh returns without waiting for it; errors
		// inside the runnable are logged there.
		Displays.getDisplay().asyncExec(runnable);
		if (exceptions[0] != null) {
			Logs.logError(exceptions[0], UnitsPlugin.getDefault().getBundle());
			throw exceptions[0];
		}
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		super.createFormContent(managedForm);

		ScrolledForm form = managedForm.getForm();
		form.setText(getTitle());
		FormToolkit toolkit = managedForm.getToolkit();

		fillBody(form, toolkit);

		// update runs synchronously here, right after fillBody, so the newly created parts show
		// their data without waiting for a refresh.
		update();
	}

	private void fillBody(final ScrolledForm form, FormToolkit toolkit) {
		Composite body = form.getBody();
		GridLayoutFactory.fillDefaults().extendedMargins(0, 0, 0, 5).applyTo(body);

		// Sized to the visible area of the form, minus the head and any visible scroll bars
		Composite content = new Composite(body, SWT.NONE) {
			@Override
			public Point computeSize(int wHint, int hHint, boolean changed) {
				// Example: an 800x600 form with a 40-pixel head and visible 15-pixel scroll bars
				// yields 785x545. The hints passed in do not affect the returned size, and
				// Math.max keeps the values handed to the superclass at least 1.
				Point pt = form.getSize();
				int h = form.getForm().getHead().getBounds().height;
				pt.y -= h;
				ScrollBar hBar = form.getHorizontalBar();
				if (hBar != null && hBar.isVisible()) {
					pt.y -= hBar.getSize().y;
				}
				ScrollBar vBar = form.getVerticalBar();
				if (vBar != null && vBar.isVisible()) {
					pt.x -= vBar.getSize().x;
				}
				super.computeSize(Math.max(1, pt.x), Math.max(1, pt.y), changed);
				return pt;
			}
		};

		content.setFont(content.getParent().getFont());
		content.setBackground(content.getParent().getBackground());
		GridDataFactory.fillDefaults().grab(true, true).applyTo(content);

		SplittedPanels splittedPanels = Controls.createSplittedPanels(content, false, 40, 0, 0);
		GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(splittedPanels.first);
		GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(splittedPanels.second);

		splittedPanels.first.setBackground(ColorConstants.white);
		splittedPanels.second.setBackground(ColorConstants.white);

		fRequiredNativePluginsPart.createControl(splittedPanels.first, toolkit);
		fNativePluginConfigurationPart.createControl(splittedPanels.second, toolkit);

		// Registered only after both parts have created their controls.
		fRequiredNativePluginsPart.addSelectionListener(fRequiredNativePluginsTableListener);
	}

	@Override
	public void dispose() {
		// Each disposal step has its own try, so a failure in one is logged and the others, plus
		// super.dispose, still run.
		try {
			fRequiredNativePluginsPart.dispose();
		} catch (Throwable exception) {
			Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
		}
		try {
			fNativePluginConfigurationPart.dispose();
		} catch (Throwable exception) {
			Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
		}
		try {
			getEditor().getSite().getWorkbenchWindow().getPartService().removePartListener(fPartListener);
		} catch (Throwable exception) {
			Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
		}
		super.dispose();
	}

	private void update() {
		if (fRequiredNativePluginsPart.isControlReady()) {
			fRequiredNativePluginsPart.update();
		}
		if (fNativePluginConfigurationPart.isControlReady()) {
			fNativePluginConfigurationPart.update();
		}
	}

	@Override
	protected String[] getRelevantXPaths() {
		return new String[]{"/RequirementCondition", "/RequiredPlugin"}; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected void reveal(Element element, IMarker marker) {
		// The configuration part reveals the marker only when the table part reports that it found
		// and selected the element.
		if (fRequiredNativePluginsPart.selectAndReveal(element, marker)) {
			fNativePluginConfigurationPart.selectAndReveal(element, marker);
		}
	}

	private void requiredNativePluginsTableSelectionChanged(SelectionChangedEvent event) {
		// Table elements must be NativePluginItem instances or this cast throws
		// ClassCastException; zero or several selected items clear the configuration part.
		if (event.selection.size() == 1) {
			fNativePluginConfigurationPart.setItem((NativePluginItem)event.selection.getFirstElement());
		} else {
			fNativePluginConfigurationPart.setItem(null);
		}
	}

}
