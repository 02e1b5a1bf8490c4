/*
 * Offers one radio button per contributed web project type, read from the
 * com.cyderex.webProjectType extension point and sorted by name, with a default entry placed
 * first. Each button's listener copies its type's template file into projectTemplateFile when that
 * button becomes selected, and the default entry sets it to null. The static helpers read the same
 * extension point to list every type or to find one by typeId, or they resolve the bundled
 * standard template to a file. The page is complete from the start, because the default entry is
 * preselected.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.ide.ui.WRUIPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.osgi.framework.Bundle;

public class WebProjectTypePage extends WizardPage {
	private static final String WEB_PROJECT_TYPE_EXTENSION_POINT = "com.cyderex.webProjectType";

	/**
	 * Template of the chosen type; null for the default entry, which is also its value before any
	 * button is clicked.
	 */
	private File projectTemplateFile;

	public WebProjectTypePage(String pageName) {
		super(pageName);
	}

	public void createControl(Composite parent) {

		List<WebProjectWizardOld.WebProjectType> projectTypes = null;
		try {
			projectTypes = getWebProjectTypes();
		} catch (Throwable t) {
			ExceptionDialog.openException(Workbenches.getActiveShell(),
					"Error Creating Project", "Unable to load the project type",
					t);
		}

		Composite topLevel = new Composite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL
				| GridData.HORIZONTAL_ALIGN_FILL));
		topLevel.setFont(parent.getFont());

		// Button.setSelection does not fire the selection listener. That is harmless here because
		// projectTemplateFile already starts as null, which matches the default entry.
		createTypeItem(null, topLevel).setSelection(true);
		if (projectTypes != null) {
			for (Iterator<WebProjectWizardOld.WebProjectType> iterator = projectTypes.iterator(); iterator
					.hasNext();) {
				WebProjectWizardOld.WebProjectType type = iterator.next();
				createTypeItem(type, topLevel);
			}
		}

		setErrorMessage(null);
		setMessage(null);
		setControl(topLevel);
		setPageComplete(true);
	}

	/**
	 * Creates a radio button for the given project type.
	 *
	 * @param type the project type, or <code>null</code> for the default project
	 * @param parent
	 * @return the created radio button
	 */
	private Button createTypeItem(WebProjectWizardOld.WebProjectType type, Composite parent) {
		String text = type != null ? type.typeName : "CydeRex Default Web Project";
		Button typeButton = new Button(parent, SWT.RADIO);
		typeButton.setText(text);
		typeButton.addSelectionListener(new TypeButtonListener(type));

		return typeButton;
	}

	public File getProjectTemplateFile() {
		return projectTemplateFile;
	}

	private class TypeButtonListener extends SelectionAdapter {

		private WebProjectWizardOld.WebProjectType type;

		public TypeButtonListener(WebProjectWizardOld.WebProjectType type) {
			this.type = type;
		}

		public void widgetSelected(SelectionEvent e) {

			// Radio buttons in one parent deselect each other, and the button losing its selection
			// also reports widgetSelected. This check ignores that event, so only the newly
			// selected button updates the field.
			if (!((Button) e.getSource()).getSelection()) {
				return;
			}
			projectTemplateFile = type != null ? type.projectTemplateFile : null;

		}

	}

	public static List<WebProjectWizardOld.WebProjectType> getWebProjectTypes()
			throws CoreException {
		IConfigurationElement[] points = getWebProjectTypeExtensionPoints();
		List<WebProjectWizardOld.WebProjectType> types = new ArrayList<WebProjectWizardOld.WebProjectType>();
		for (int i = 0; i < points.length; i++) {
			WebProjectWizardOld.WebProjectType type = new WebProjectWizardOld.WebProjectType(points[i]);
			types.add(type);
		}
		// Compares typeName case-insensitively, so "alpha" sorts before "Beta".
		Collections.sort(types, new Comparator<WebProjectWizardOld.WebProjectType>() {

			@Override
			public int compare(WebProjectWizardOld.WebProjectType o1, WebProjectWizardOld.WebProjectType o2) {
				return o1.typeName.compareToIgnoreCase(o2.typeName);
			}

		});

		return types;
	}

	public static IConfigurationElement[] getWebProjectTypeExtensionPoints() {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint extensionPoint = registry
				.getExtensionPoint(WEB_PROJECT_TYPE_EXTENSION_POINT);
		IConfigurationElement[] points = extensionPoint
				.getConfigurationElements();
		return points;
	}

	public static File getDefaultTemplateFile() throws CoreException {
		try {
			Bundle bundle = Platform.getBundle("com.cyderex.ide.ui");
			// FileLocator.toFileURL turns the bundle entry into a file: URL, extracting it to disk
			// when the bundle is packed, so the result can be read as a java.io.File.
			return new File(FileLocator
					.toFileURL(
							bundle.getEntry("Projects/Standard.template"))
					.getFile());
		} catch (IOException e) {
			throw new CoreException(Statuses.getErrorStatus(e,
					"Could not read Projects/Standard.template", WRUIPlugin
							.getDefault().getBundle()));
		}
	}

	public static WebProjectWizardOld.WebProjectType getWebProjectType(String projectTypeId) throws CoreException {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint extensionPoint = registry
				.getExtensionPoint(WEB_PROJECT_TYPE_EXTENSION_POINT);
		IConfigurationElement[] points = extensionPoint
				.getConfigurationElements();
		for (int i = 0; i < points.length; i++) {
			// projectTypeId must be non-null. The first element whose typeId attribute equals it
			// wins, and null is returned when none matches.
			if (projectTypeId.equals(points[i].getAttribute("typeId"))) {
				return new WebProjectWizardOld.WebProjectType(points[i]);
			}
		}
		return null;
	}
}
