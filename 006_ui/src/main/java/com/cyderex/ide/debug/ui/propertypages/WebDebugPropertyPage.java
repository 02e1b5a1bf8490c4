package com.cyderex.ide.debug.ui.propertypages;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.graphics.ColorProvider;
import com.cyderex.commons.eclipse.ui.graphics.SystemColor;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.ide.debug.core.WebDebugCore;
import com.cyderex.ide.debug.core.debug.WebDebugCoreDebug;
import com.cyderex.ide.debug.core.model.WebDebugElement;
import com.cyderex.ide.debug.core.model.WebDebugTarget;
import com.cyderex.rtx.debug.WebDebugProperty;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Property page showing the properties of the remote web application being debugged.
 */
public final class WebDebugPropertyPage extends PropertyPage implements WebDebugTarget.IRemotePropertiesListener {
	/**
	 * A bold dialog font from the shared JFace registry, shared by all instances.
	 */
	private static Font fHeadingFont = JFaceResources.getFontRegistry().getBold("org.eclipse.jface.dialogfont");
	private static final List<Data> DATA_LIST;
	
	private final Map<Data,Text> textWidgetsMap = Maps.newHashMap();

	private WebDebugTarget fWebDebugTarget;

	private boolean alreadyAsked = false;

	
	/**
	 * Overrides method in <br>
	 * {@link org.eclipse.jface.preference.PreferencePage#setVisible(boolean)}
	 * 
	 * @param visible
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// The cursor is reset on every visibility change, so a wait cursor left by an unanswered
		// request does not stay.
		setDefaultCursor();
		// Values are fetched automatically only the first time the page is shown; later requests
		// come from Refresh. The request is posted with asyncExec, so it runs on the UI thread
		// after this call returns.
		if (visible && !alreadyAsked){
			// Ask properties values from remote server
			Displays.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					try {
						askWidgetsValues();
					}catch(Throwable exception){
						Logs.logError(exception, null, null);
					}
				}
			});
		}
		
	}
	
	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		
	}
	
	/**
	 * Overrides method in {@link org.eclipse.jface.preference.PreferencePage#dispose()}
	 */
	@Override
	public void dispose() {
		try {
			if (fWebDebugTarget != null){
				// A failure to remove the listener is only logged, so the rest of dispose still
				// runs.
				fWebDebugTarget.removeReceivedMessageListener(this);
			}
		}catch(Throwable e){
			Logs.logError(e, null, null);
		}
		fWebDebugTarget = null;
		super.dispose();
	}

	/**
	 * encapsulated way of setting the "waiting..." cursor
	 */
	private void setWaitCursor() {
		WebDebugCoreDebug.BASE.debug("%s.setWaitCursor", this);
		Shell shell = getShell();
		Display display = shell.getDisplay();
		Cursor newCursor = display.getSystemCursor(SWT.CURSOR_WAIT);
		shell.setCursor(newCursor);
	}
	
	/**
	 * encapsulated way of setting the default cursor
	 */
	private void setDefaultCursor() {
		WebDebugCoreDebug.BASE.debug("%s.setDefaultCursor", this);
		getShell().setCursor(null);
	}
	

	/**
	 * Ask for the remote properties values; the widgets are updated when the values are received.
	 */
	private void askWidgetsValues() {
		try {
			if (getWebDebugElement() == null){
				// No debug element 
				return;
			}
			
			WebDebugCoreDebug.BASE.debug("%s.ask widgets values", this);
			// Wait cursor
			setWaitCursor();
			
			// Install listener for receiving updates
			if (fWebDebugTarget == null){
				// The listener is added once, on the first request, and dispose removes it. The
				// cast requires the element's debug target to be a WebDebugTarget.
				fWebDebugTarget = (WebDebugTarget) getWebDebugElement().getDebugTarget();
				// Add received message listener
				fWebDebugTarget.addReceivedMessageListener(this);
			}
		
			// Ask properties
			fWebDebugTarget.askWebApplicationProperties();
			
		}catch(Throwable e){
			Logs.logError(e, null, null);
		} finally {
			// This is set in finally, so a failed request or one skipped for lack of a debug
			// element also stops automatic asking.
			alreadyAsked = true;
		}
	}

	@Override
	public void notifyRemotePropertiesChanged(final Map<String,String> properties) {
		if (properties == null || properties.isEmpty()){
			return;
		}
		
		// Update attributes on the debug target or on the process depending on its scope. 
		boolean changed = updateModel(properties);
		
		// Model attributes are written on the calling thread; only the widget update is posted to
		// the UI thread.
		if (changed){
			// Update UI
			Displays.getDisplay().asyncExec(new Runnable() {
				
				@Override
				public void run() {
					try {
						updateUI();
					}catch(Throwable exception){
						Logs.logError(exception, null, null);
					}
				}
				
			});
		}
	}

	/**
	 * Update the models with the properties returned by the remote server.
	 * @param properties
	 * @return	<code>true</code> if the model has been modified and then the UI must be updated, <code>false</code> otherwise.
	 */
	private boolean updateModel(final Map<String,String> properties) {
		boolean changed = false;
		try {
			if (properties == null || properties.isEmpty()){
				// Nothing to do
				return false;
			}
		
			// Find the values into the received properties
			for (Data data : DATA_LIST) {
				// Only keys listed in DATA_LIST are copied and other received keys are ignored. A
				// key absent from this message leaves the stored attribute as it was.
				String newValue = properties.get(data.key);
				if (newValue == null){
					continue;
				}
				
				// Update the attribute
				if (data.isOnLaunch){
					// The launch takes priority, so an entry flagged for both launch and process
					// is stored only on the launch.
					fWebDebugTarget.getLaunch().setAttribute(data.key,  newValue);
				} else if (data.isOnProcess) {
					fWebDebugTarget.getProcess().setAttribute(data.key,  newValue);
				}
				changed = true;
			}		
		}catch(Throwable e){
			// Attributes written before a failure stay written, and changed still reports them.
			Logs.logError(e, e.getLocalizedMessage(), WebDebugCore.getDefault().getBundle());
		}

		return changed;
	}

	/**
	 * Update the UI with the new value of the widgets.
	 */
	private void updateUI() {
		try {
			setDefaultCursor();
			
			WebDebugCoreDebug.BASE.debug("%s.update widgets", this);
			// Show properties values in the fields
			for (Map.Entry<Data, Text> entry : textWidgetsMap.entrySet()) {
				Data data = entry.getKey();
				if (!data.visible){
					// Skip
					continue;
				}
				
				String newValue = null;
				if (data.isOnLaunch){
					newValue = fWebDebugTarget.getLaunch().getAttribute(data.key);
				} else if (data.isOnProcess) {
					newValue = fWebDebugTarget.getProcess().getAttribute(data.key);
				}
				
				// Fields with no stored attribute keep the gray "..." placeholder.
				if (newValue != null){
					Text text = entry.getValue();
					text.setText(newValue);
					// Set the new text in black
					text.setForeground(ColorProvider.fromSystem(SystemColor.BLACK).get());
				}
			}
		}catch(Throwable e){
			Logs.logError(e, e.getLocalizedMessage(), WebDebugCore.getDefault().getBundle());
		}
	}

	/**
	 * Overrides method in PreferencePage
	 * 
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createContents(Composite ancestor) {
		noDefaultAndApplyButton();
		
		Composite parent = new Composite(ancestor, SWT.NONE);
		parent.setFont(ancestor.getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 1).applyTo(parent);
		GridLayoutFactory.swtDefaults().applyTo(parent);

		for (Data data : DATA_LIST) {
			if (!data.visible){
				continue;
			}
			// Label
			Label label = new Label(parent, SWT.NONE);
			label.setFont(fHeadingFont);
			label.setText(data.label+':');
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING).applyTo(label);
			
			Text text = null;
			// Multi-line entries get a wrapping, scrolling box six character heights tall,
			// whatever the lines value is.
			if (data.lines > 1){
				text = new Text(parent, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP | SWT.READ_ONLY);
				GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).hint(-1, convertHeightInCharsToPixels(6)).indent(10,0).applyTo(text);
			} else {
				text = new Text(parent, SWT.READ_ONLY);
				GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING).indent(10,0).applyTo(text);
			}
			text.setFont(parent.getFont());
			// The parent's background makes the read-only field look like plain text.
			text.setBackground(parent.getBackground());
			// The gray "..." marks a value not yet received; updateUI turns the field black once a
			// value arrives.
			text.setText("...");
			text.setForeground(ColorProvider.fromSystem(SystemColor.GRAY).get());
			textWidgetsMap.put(data, text);
			
			// Separator
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING).hint(-1, 2).applyTo(new Label(parent, SWT.NONE));

		}

		return parent;
	}
	
	static {
		// List order is the order of the fields on the page. All entries are visible and stored on
		// the launch.
		List<Data> list = Lists.newArrayList();
		list.add(new Data(WebDebugProperty.CYDEREX_VERSION.getKey(), "CydeRex version", 1, true, false, true));
		list.add(new Data(WebDebugProperty.CYDEREX_BUILDID.getKey(),  "Build id", 1, true, false, true));
		list.add(new Data(WebDebugProperty.SERVICE_ELEMENTS_COUNT.getKey(), "Loaded services", 1, true, false, true));
		list.add(new Data(WebDebugProperty.RTX_PROPERTIES.getKey(), "Run-time properties", 6, true, false, true));
		list.add(new Data(WebDebugProperty.SYSTEM_PROPERTIES.getKey(), "System properties", 6, true, false, true));
		DATA_LIST = Collections.unmodifiableList(list);
	}

	/**
	 * Overrides method in {@link org.eclipse.jface.preference.PreferencePage#contributeButtons(Composite)}
	 * 
	 * @param buttonBar
	 */
	protected void contributeButtons(final Composite buttonBar) {
		((GridLayout) buttonBar.getLayout()).numColumns++;
		// The column count was raised above, so this button gets its own cell in the button bar
		// grid.
		Button refreshButton = new Button(buttonBar, SWT.PUSH);
		refreshButton.setText("Refresh");
		Dialog.applyDialogFont(refreshButton);
		int widthHint = convertHorizontalDLUsToPixels(61);
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		Point minButtonSize = refreshButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		// For example, the button is at least 61 horizontal dialog units wide, or wider when its
		// label needs more.
		data.widthHint = Math.max(widthHint, minButtonSize.x);
		refreshButton.setLayoutData(data);
		refreshButton.addSelectionListener(new SelectionAdapter() {
			/**
			 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			public void widgetSelected(SelectionEvent e) {
				askWidgetsValues();
			}

		});
		
		applyDialogFont(buttonBar);
	}
	
	/**
	 * Return the current Debug Element (Process or Debug Target).
	 * @return
	 */
	private WebDebugElement getWebDebugElement(){
		WebDebugElement debugElement = null;
		Object element = getElement();
		if (element instanceof IProcess){
			// A process is resolved to its debug target through its adapter. The result must be a
			// WebDebugElement or null, or the cast throws.
			element =((IProcess) element).getAdapter(IDebugTarget.class);
		}
		debugElement = (WebDebugElement)element;
		return debugElement;
	}
	
	/**
	 * One remote property: its key, label, height in lines, where it is stored, and whether it is
	 * shown. It does not override equals or hashCode, so it works as a map key by identity.
	 */
	private static final class Data {

		public final String key;

		public final String label;

		public final int lines;
		
		public final boolean isOnLaunch;
		
		public final boolean isOnProcess;
		
		public final boolean visible;
		

		/**
		 * Constructor
		 * @param key
		 * @param isOnLaunch
		 * @param isOnProcess
		 */
		private Data(String key, boolean isOnLaunch, boolean isOnProcess) {
			// This creates a hidden entry with no label and lines -1. It gets no widget, but
			// updateModel still stores its value.
			this(key, "", -1, isOnLaunch, isOnProcess, false);
		}

		/**
		 * Constructor
		 * @param key
		 * @param isOnLaunch
		 * @param isOnProcess
		 * @param visible	Defines if the data must visibile in the ui.
		 */
		private Data(String key, String label, int lines, boolean isOnLaunch, boolean isOnProcess, boolean visible) {
			this.key = key;
			this.label = label;
			this.lines = lines;
			this.isOnLaunch = isOnLaunch;
			this.isOnProcess = isOnProcess;
			this.visible = visible;
		}
		
	}
}
