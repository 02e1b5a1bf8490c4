/*
 * Control panel for a resource whose content is a native plugin. It shows the plugin's location
 * with a validation decoration, plus its ID, version, name and description, and offers a Select
 * button that opens a chooser and stores the chosen plugin's local identifier in the resource
 * model. A page-changed listener and a workbench part listener share one snapshot of the
 * native-plugin directory's modification stamps. When the snapshot differs, the plugin explorer is
 * reset and the panel is refreshed asynchronously on the display thread. Widget fields are created
 * in createControlPanel and must exist before doUpdate runs.
 */
package com.cyderex.ide.styles.internal.editors;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.PartAdapter2;
import com.cyderex.commons.eclipse.ui.fieldassist.ControlDecorations;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.editors.LayoutConfigurationEditor;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.internal.nativ.editors.NativePluginManagerHelper;
import com.cyderex.model.query.mobile.nativ.LocalPluginInstance;
import com.cyderex.model.query.mobile.nativ.PluginInstance;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.forms.widgets.FormToolkit;

abstract class NativePluginContentPart extends AbstractResourceContentPart {
	
	NativePluginContentPart(ResourceConfigurationPart resourceConfigurationPart) {
		super(resourceConfigurationPart);
		// Create native plugin manager.
		IStyleProject styleProject = fResourceConfigurationPart.fResourcesPage.getStyleProject();
		// One manager per part, built from the style project; both the panel lookups and the
		// Select dialog use it.
		fNativePluginManager = new StyleNativePluginManager(styleProject);
		
		// Initialize refresh logic.
		LayoutConfigurationEditor editor = resourceConfigurationPart.fResourcesPage.getEditor();
		IPageChangedListener pageChangedListener = new IPageChangedListener() {
											
			// Last snapshot of stamps; it starts null, so the first pageChanged never equals it
			// and always refreshes.
			private Map<IFile, Long> fNativePluginDirModificationStamps = null;
			
			private Map<IFile, Long> doComputeNativePluginDirModificationStamps() {
				try {
					return NativePluginManagerHelper.computeNativePluginDirModificationStamps(styleProject.getProject());							
				} catch (Exception e) {
					Logs.logError(e, UnitsPlugin.getDefault().getBundle());
					// A failure yields an empty map, so an error after a non-empty snapshot counts
					// as a change and triggers a refresh.
					return Collections.emptyMap();
				}								
			}
								
			@Override
			public void pageChanged(PageChangedEvent event) {
				try {
					// If nothing changed in the required-plugin dir then return.
					Map<IFile, Long> modtamps = doComputeNativePluginDirModificationStamps();
					// Map equality compares every file and stamp, so an added, removed or touched
					// file all count as changes.
					if (modtamps.equals(fNativePluginDirModificationStamps)) {
						return;
					}
					
					// Update the last modtamps.
					fNativePluginDirModificationStamps = modtamps;
					
					// Update explorer.
					fNativePluginManager.resetNativePluginsExplorer();
					
					// Refresh the native-plugin content-part.
					refresh();
				} catch (Exception ex) {
					Logs.logError(ex, UnitsPlugin.getDefault().getBundle());
				}				
			}
		};
		editor.addPageChangedListener(pageChangedListener);		
		fPartService = editor.getSite().getWorkbenchWindow().getPartService();
		// The listener is stored in a field so that doDispose can remove the same instance from
		// the part service.
		fPartService.addPartListener(fPartListener = new PartAdapter2() {

			@Override
			public void partActivated(IWorkbenchPartReference partRef) {
				try {
					// Reacts only when this editor itself is activated; the null event is accepted
					// because pageChanged never reads it.
					if (partRef.getPart(false) == editor) {
						pageChangedListener.pageChanged(null);						
					}
				} catch (Exception e) {
					Logs.logError(e, UnitsPlugin.getDefault().getBundle());
				}				
			}
		});				
	}
						
	private void refresh() {
		// A one-element array lets the anonymous runnable record its failure in a variable the
		// enclosing method can also read.
		final RuntimeException[] exceptions = new RuntimeException[1];
        Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				// Skips the update when the panel widgets are not ready, for example before
				// creation or after disposal.
				if (!isControlReady()) {
					return;
				}
				try {
					update();
				} catch (RuntimeException e) {
					exceptions[0] = e;
				} catch (Throwable t) {
					// Non-runtime throwables are wrapped so that one variable of type
					// RuntimeException can hold any failure.
					exceptions[0] = new RuntimeException(t);
				}
				if (exceptions[0] != null) {
					Logs.logError(exceptions[0], UnitsPlugin.getDefault().getBundle());
				}
			}
		};
        
        // Refresh in the active display thread.
        Displays.getDisplay().asyncExec(runnable);
        
    	// On refresh error, log the exception, then raise it again.
        if (exceptions[0] != null) {
        	Logs.logError(exceptions[0], UnitsPlugin.getDefault().getBundle());
        	throw exceptions[0];
        }
	}

	abstract boolean isReadOnly();
	
	@Override
	final Composite createControlPanel(Composite parent, FormToolkit toolkit) {
		
		// Create panel.
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setFont(panel.getParent().getFont());
		GridDataFactory.fillDefaults().grab(true, false).applyTo(panel);
		// Four columns. Row one is the Content label, the location text spanning 2, and the button
		// (1+2+1). Each later row is the spacer column plus a title and a value spanning 2
		// (1+1+2).
		GridLayoutFactory.fillDefaults().numColumns(4).spacing(5, 10).applyTo(panel);
						
		// Add content location widgets.				
		GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.CENTER).hint(67, SWT.DEFAULT).applyTo(toolkit.createLabel(panel, "Content"));
		fLocationLabel = new Text(panel, SWT.BORDER | SWT.READ_ONLY);
		fLocationLabelDecorator = new ControlDecoration(fLocationLabel, SWT.LEFT | SWT.TOP);
		fLocationLabel.setEditable(false);
		// Draws a grey hint inside the empty location field, since a read-only text shows nothing
		// when it has no value.
		fLocationLabel.addPaintListener(new PaintListener() {
			
			@Override
			public void paintControl(PaintEvent e) {
				try {
					if (Strings.isNullOrEmpty(fLocationLabel.getText())) {
						e.gc.setForeground(e.display.getSystemColor(SWT.COLOR_DARK_GRAY));
						e.gc.drawText("Click the Select button", 3, 0, true);
					}
				} catch (Exception ex) {
					Logs.logError(ex, MFUIPlugin.getDefault().getBundle());
				}				
			}			
		});
		// Uses the parent background so the read-only field blends with the form.
		fLocationLabel.setBackground(fLocationLabel.getParent().getBackground());
		fLocationLabel.setFont(fLocationLabel.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(2,1).applyTo(fLocationLabel);
		
		fSelectButton= new Button(panel, SWT.NONE);
		fSelectButton.setText("Select...");
		fSelectButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// Exceptions from the dialog or the model update are logged here rather than
					// passed to SWT.
					doPerformSelectButton();
				} catch(Exception ex) {
					Logs.logError(ex, StylesPlugin.getDefault().getBundle());
				}
			}
		});
		GridDataFactory.fillDefaults().grab(false, false).hint(90, SWT.DEFAULT).applyTo(fSelectButton);

		// Add spacer for name/description.
		GridDataFactory.fillDefaults().hint(70, SWT.DEFAULT).span(1, 3).applyTo(toolkit.createLabel(panel, ""));
		
		// Add name/description widgets.
		fIdLabel = addField(panel, "ID:");		
		fNameLabel= addField(panel, "Name:");	
		fDescriptionText = addDescriptionText(panel, "Description:", SWT.MULTI | SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
			
		// Return panel.
		return panel;
	}

	/**
	 * Adds a title label and a read-only text spanning 2 columns, indented 10 pixels and with a
	 * height hint of 110 pixels; it returns the text.
	 */
	private static Text addDescriptionText(Composite panel, String title, int style) {
        Label titleLabel = new Label(panel, SWT.NONE);
        titleLabel.setBackground(titleLabel.getParent().getBackground());
        titleLabel.setFont(titleLabel.getParent().getFont());
        titleLabel.setText(title);
        GridDataFactory.fillDefaults().grab(false, false).applyTo(titleLabel);
        Text fieldText = new Text(panel, style);
        fieldText.setEditable(false);
        fieldText.setBackground(panel.getBackground());
        fieldText.setFont(fieldText.getParent().getFont());
        GridDataFactory.fillDefaults().grab(true, false).indent(10, 0).span(2, 1).hint(SWT.DEFAULT, 110).applyTo(fieldText);
        return fieldText;
	}
		 
	/**
	 * Adds a title label and a value label spanning 2 columns with a 10-pixel indent, and returns
	 * the value label for later setText calls.
	 */
	private static Label addField(Composite panel, String title) {
		Label titleLabel = new Label(panel, SWT.NONE);
		titleLabel.setBackground(titleLabel.getParent().getBackground());
		titleLabel.setFont(titleLabel.getParent().getFont());
		titleLabel.setText(title);
		GridDataFactory.fillDefaults().grab(false, false).applyTo(titleLabel);
		Label fieldLabel = new Label(panel, SWT.NONE);
		fieldLabel.setBackground(fieldLabel.getParent().getBackground());
		fieldLabel.setFont(fieldLabel.getParent().getFont());
		GridDataFactory.fillDefaults().grab(false, false).span(2, 1).indent(10, 0).applyTo(fieldLabel);
		return fieldLabel;
	}

	@Override
	final void doDispose() {
		// Removes the part listener registered in the constructor from the part service.
		fPartService.removePartListener(fPartListener);
	}

	@Override
	final void doUpdate(@Nullable ResourceModel resourceModel, boolean enabled) {
		
		// Update enablement. 
		boolean isReadOnly = isReadOnly();
		// Enablement depends only on isReadOnly.
		fLocationLabel.setEnabled(!isReadOnly);
		fSelectButton.setEnabled(!isReadOnly);
		fIdLabel.setEnabled(!isReadOnly);
		fNameLabel.setEnabled(!isReadOnly);
		fDescriptionText.setEnabled(!isReadOnly);
		
		@Nullable
		String localIdentifier = (resourceModel != null ? resourceModel.getNativePluginLocalId() : null);
		boolean isInherited = (resourceModel != null && resourceModel.isInherited);
						
		// Get plugin instance.
		@Nullable
		PluginInstance pluginInstance;
		if (Strings.isNullOrEmpty(localIdentifier)) {
			pluginInstance = null;
		} else {
			// The inherited flag is passed to the manager, so inherited and local resources may
			// resolve differently.
			pluginInstance = fNativePluginManager.getPluginInstanceByLocalIdentifier(localIdentifier, isInherited);
		}						
	        		
		// Compute location label.
		@Nullable
		String pluginInstanceLocation;
		if (Strings.isNullOrEmpty(localIdentifier)) {
			pluginInstanceLocation = null;
		} else {
			// Falls back to showing the raw identifier when no plugin instance is found for it.
			pluginInstanceLocation = (pluginInstance != null ? computeLocationLable(pluginInstance) : localIdentifier);
		}
		
		// Validate location label.
		IStatus status;
		// Only a missing plugin on a non-inherited model is an error; an empty identifier or an
		// inherited model gives OK.
		if (!Strings.isNullOrEmpty(localIdentifier) && pluginInstance == null && resourceModel != null && !resourceModel .isInherited) {
			status = Statuses.getErrorStatus(null, "The required native plugin is not available", null);
		} else {
			status = Status.OK_STATUS;
		}
		
		// Update location. 
		fLocationLabel.setText(Strings.nullToEmpty(pluginInstanceLocation));
		ControlDecorations.update(fLocationLabelDecorator, status);				
		
		// Update properties panel. 
		boolean active = isActive();										                
        // Shows placeholders when the part is inactive or nothing resolved; the name field then
        // shows the raw identifier, or empty.
        if (!active || resourceModel == null || pluginInstance == null) {
        	fIdLabel.setText("unknwon, 0.0.0");
        	fNameLabel.setText(Strings.nullToEmpty(localIdentifier));
        	fDescriptionText.setText("");
        } else {
        	fIdLabel.setText(pluginInstance.getPluginId() + ", " + pluginInstance.getPluginVersion());        	
        	Optional<String> op = pluginInstance.getName();
    		String name = (op.isPresent() ? op.get() : "");
			fNameLabel.setText(name);
			op = pluginInstance.getDescription();
			String description = (op.isPresent() ? op.get() : "");
			StringBuilder sb = new StringBuilder();
			// Each line is trimmed and re-terminated. Example: "  a\n  b" becomes "a\nb\n", and an
			// absent description becomes a single "\n".
			for (String line: Splitter.on('\n').split(description)) {
				sb.append(line.trim() + "\n");
			}
			fDescriptionText.setText(sb.toString());
        }
	}

	/**
	 * A LocalPluginInstance is shown by its definition file name; any other instance is shown as
	 * "System Plugin".
	 */
	private static String computeLocationLable(PluginInstance pluginInstance) {
		// Compute plugin location.
		if (!(pluginInstance instanceof LocalPluginInstance)) {
			return "System Plugin";
		} else {
			return ((LocalPluginInstance) pluginInstance).getDefinitionFileName();
		}				
	}

	private void doPerformSelectButton() {
		// Return if we are readonly.
		if (isReadOnly()) {
			return;
		}
		
		// Get resource model. 
		ResourceModel resourceModel = getResourceModel();
		// The button needs a resource model; a null model throws here, and the button listener
		// logs it.
		Preconditions.checkNotNull(resourceModel);
		
		// Select plugin instance.
		Shell shell = getControlPanel().getShell();
		String currentNativePluginLocalId = Strings.nullToEmpty(resourceModel.getNativePluginLocalId());
		@Nullable
		PluginInstance initialSelection = (!Strings.isNullOrEmpty(currentNativePluginLocalId) ? fNativePluginManager.getPluginInstanceByLocalIdentifier(currentNativePluginLocalId, false) : null);
		PluginInstance pluginInstance = NativePluginManagerHelper.selectNativePlugin(
			shell, 
			fNativePluginManager,
			"Select Native Plugin", 
			"Choose a native plugin to be required by the style.",
			initialSelection
		);
		// A null result means the dialog was cancelled, so the model is left untouched.
		if (pluginInstance == null ) {
			return;
		}
		
		// Return if the model is unchanged.
		String newNativePluginLocalId = Strings.nullToEmpty(pluginInstance.getLocalIdentifier());				
		// Both identifiers are null-normalised, so reselecting the current plugin sends no change
		// notification.
		if (newNativePluginLocalId.equals(currentNativePluginLocalId)) {
			return;
		}
		
		// Update plugin instance identifier.
		resourceModel.setNativePluginLocalId(newNativePluginLocalId);
		
		// Notify update.
		notifiyModelChanged();
	}

	/**
	 * Services plugin lookups, the selection dialog and explorer resets for this part.
	 */
	private final StyleNativePluginManager fNativePluginManager; 
	private final IPartService fPartService;
	private final PartAdapter2 fPartListener;
	private Text fLocationLabel;
	private ControlDecoration fLocationLabelDecorator;	
	private Button fSelectButton;
	private Label fIdLabel;
	private Label fNameLabel;
	private Text fDescriptionText;
	
}
