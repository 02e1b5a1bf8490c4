/*
 * Binds one deploy launch attribute that holds a file path to a row of widgets: a label, a text
 * field, browse and variable buttons, plus any buttons a subclass adds. Typed edits, browse
 * results and inserted variables all reach the text field and call updateLaunchConfigurationNow.
 * fCurrentValue holds the last value loaded or applied. performSelect, performApply and
 * setDefaults change it through setValue only on a real change, which refreshes the decoration and
 * notifies value-change listeners. doCreateControl must run before anything that touches fText.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.base.Enums2;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.eclipse.core.debug.LaunchConfigurations;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;
import com.cyderex.ide.deploy.ui.DeployUI;
import com.cyderex.ide.deploy.ui.dialogs.KeystoreCreationDialog;
import com.cyderex.project.build.tool.ProjectVariables;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

class KeystoreBuildMobileBinding extends
		AbstractMobileBuildPart.AbstractBuildMobileBinding implements IValueChangeObserver {
	
	/**
	 * Null until doCreateControl runs.
	 */
	private Text fText;
	/**
	 * May be null before the first change, so readers wrap it in Strings.nullToEmpty.
	 */
	private String fCurrentValue;
	private final String[] filterExtensions;

	public KeystoreBuildMobileBinding(DeployLaunchAttribute attr, AbstractMobileBuildPart mobileBuildPart, 
			AbstractMobileBuildPart.AbstractBuildMobileBinding.IValidator validator, String[] filterExtensions) {
		super(attr, mobileBuildPart, validator);
		this.filterExtensions = filterExtensions;
	}

	/**
	 * Resolves project variables in the value against the project's directory on disk. An empty
	 * value is returned as it is, and a missing or inaccessible project gives an empty string
	 * rather than an unresolved path.
	 */
	protected String getResolvedFilePath() {
		String v = getValueAsString();
		if (Strings.isNullOrEmpty(v)) {
			return v;
		}
		IProject project = fMobileBuildPart.getTab().getProject();
		if (project == null || !project.isAccessible()) {
			return "";
		}
		final File projectDir = project.getLocation().toFile();
		return ProjectVariables.resolve(v,
				new ProjectVariables.IResolutionContext() {
					public File getProjectDir() {
						return projectDir;
					}
				});
	}

	String getValueAsString() {
		return Strings.nullToEmpty(fCurrentValue);
	}

	/**
	 * Clears the field and records an empty value only when the value is not already empty, so no
	 * event fires otherwise.
	 */
	void setDefaults() {
		String value = ""; //$NON-NLS-1$
		String oldValue = Strings.nullToEmpty(fCurrentValue);
		if (!oldValue.equals(value)) {
			fText.setText(value);
			setValue(oldValue, value);
		}		
	}
	
	@Override
	final void doCreateControl(Composite parent) {
		Label label = new Label(parent, SWT.NONE);
		GridDataFactory.swtDefaults()
				.align(SWT.FILL, SWT.CENTER).grab(false, false)
				.span(1, 1).applyTo(label);
		label.setText(String.format("%s:", Enums2.toString(attr, WordFormat.PHRASE))); //$NON-NLS-1$
		
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setFont(panel.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).applyTo(panel);
		
		fText = new Text(panel, SWT.SINGLE | SWT.BORDER);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(fText);
		// Every modification, whether typed or set by code, calls updateLaunchConfigurationNow.
		fText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateLaunchConfigurationNow();
			}
		});
		ControlDecoration controlDecoration = new ControlDecoration(fText, SWT.LEFT | SWT.TOP);
		setControlDecoration(controlDecoration);
		
		Button fFileSystemButton = new Button(panel, SWT.PUSH);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, false).applyTo(fFileSystemButton);
		fFileSystemButton.setText("File System...");
		fFileSystemButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				handleBrowseFileSystem();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});

		Button fVariablesButton = new Button(panel, SWT.PUSH);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, false).applyTo(fVariablesButton);
		fVariablesButton.setText("Variables...");
		fVariablesButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				handleInsertVariable();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});

		fillExtraButtons(panel);

		// Columns are counted after fillExtraButtons so that every button sits on one row; for
		// example, two extra buttons give five columns.
		GridLayoutFactory.swtDefaults().numColumns(panel.getChildren().length)
				.margins(0, 0).applyTo(panel);
	}

	/**
	 * Subclass hook; buttons added here join the row automatically.
	 */
	protected void fillExtraButtons(Composite panel) {
		// NOP
	}

	/**
	 * A null or empty dialog result, as on cancel, changes nothing. Any failure, including a path
	 * that is not an existing file, is only logged.
	 */
	private void handleBrowseFileSystem() {
		try {			
			String ioPath = KeystoreCreationDialog.selectKeystoreFile(SWT.OPEN, "Select " + getLabel(), fCurrentValue, filterExtensions); //$NON-NLS-1$
			if (Strings.isNullOrEmpty(ioPath)) {
				return;
			}
			setPathOnText(ioPath);
			updateLaunchConfigurationNow();
		} catch (Throwable exception) {
			Logs.logError(exception, DeployUI.getDefault().getBundle());
		}
	}

	/**
	 * Throws IllegalStateException unless the path is an existing regular file, then sets its
	 * canonical form, for example with .. segments removed.
	 */
	protected final void setPathOnText(String ioPath) throws IOException {
		File file = new File(ioPath);
		Preconditions.checkState(file.isFile());
		ioPath = file.getCanonicalPath();
		fText.setText(ioPath);
	}
	
	/**
	 * Inserts the chosen expression at the caret, replacing any selection; null means nothing was
	 * chosen. Failures are logged.
	 */
	private void handleInsertVariable() {
		try {
			String expr = AndroidBuildPart.chooseProjectVariableValue();
			if (expr == null) {
				return;
			}
			fText.insert(expr);
			updateLaunchConfigurationNow();
		} catch (Throwable exception) {
			Logs.logError(exception, DeployUI.getDefault().getBundle());
		}
	}
	
	@Override
	final void performApply(ILaunchConfigurationWorkingCopy configuration) {
		String value = Strings.nullToEmpty(fText.getText());		
		LaunchConfigurations.set(attr, value, configuration);
		String oldValue = Strings.nullToEmpty(fCurrentValue);
		if (!oldValue.equals(value)) {
			setValue(oldValue, value);
		}
	}
	
	@Override
	final void performSelect(ILaunchConfiguration configuration)
			throws CoreException {
		String value = Strings.nullToEmpty(LaunchConfigurations
				.getString(attr, configuration));
		String oldValue = Strings.nullToEmpty(fCurrentValue);
		if (!oldValue.equals(value)) {
			fText.setText(value);
			setValue(oldValue, value);
		}
	}
	
	/**
	 * The only place fCurrentValue changes: it stores the value, refreshes the decoration, then
	 * notifies listeners with the old and new values.
	 */
	private void setValue(String oldValue, String newValue) {
		fCurrentValue = Strings.nullToEmpty(newValue);
		updateDecoration();
		notifyValueChanged(new ValueChangeEvent(oldValue, newValue));
	}
	
	private final List<IValueChangeListener> fValueChangeListeners = Lists.newArrayList();

	/**
	 * Null listeners and duplicates are ignored, so each listener hears a change once.
	 */
	public final void addValueChangeListener(IValueChangeListener listener) {
		if (fValueChangeListeners == null || listener == null) {
			return;
		}
		if (fValueChangeListeners.contains(listener)) {
			return;
		}
		fValueChangeListeners.add(listener);
	}

	public final void removeValueChangeListener(IValueChangeListener listener) {
		if (fValueChangeListeners == null || listener == null) {
			return;
		}
		if (!fValueChangeListeners.contains(listener)) {
			return;
		}
		fValueChangeListeners.remove(listener);
	}

	/**
	 * Iterates over a copy so listeners may register or unregister during notification; an
	 * exception from one listener is logged and the rest still run.
	 */
	private final void notifyValueChanged(ValueChangeEvent event) {
		for (IValueChangeListener listener : Lists.newArrayList(fValueChangeListeners)) {
			try {
				listener.valueChanged(event);
			} catch (Exception exception) {
				Logs.logError(exception, DeployUI.getDefault().getBundle());
			}
		}
	}

}
