/*
 * Builds a three-column form when the dialog area is created, seeding it from a fresh empty
 * settings object of the factory: the formats its mode-kind factory supports, its custom boolean
 * options, diagram width and image format. The folder, title and author start from the user's home
 * folder, the project name and the current user. On Generate, okPressed requires a folder, builds
 * another empty settings object and copies every control into it, turning each unchecked view into
 * an XPath to skip, then keeps it for getGenerationSettings. kinds and prefButtons map the combo
 * entries and check boxes back to the values they stand for.
 */
package com.cyderex.commons.mf.ui.dialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.modeldoc.GenerationSettings;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKindFactory;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.modeldoc.DefaultGenerationSettings;
import com.cyderex.commons.mf.ui.modeldoc.IGenerationSettingsFactory;

/**
 * Asks how to document a model: the output format and folder, the front matter (title, author,
 * company, logo), the views documented, the options of the model kind and the diagrams' width and
 * image format. OK makes the generation settings ({@link #getGenerationSettings()}).
 */
public class ModelDocDialog extends TitleAreaDialog {

	/** A view of the model that can be documented or left out. */
	public static final class ViewInfo {

		/** The XPath of the view's element (what the settings skip). */
		public final String xPath;

		public final String label;

		public final Image image;

		public ViewInfo(String xPath, String label, Image image) {
			this.xPath = xPath;
			this.label = label;
			this.image = image;
		}
	}

	/** The views of a model offered in the dialog, in the order the subclass fills them. */
	public abstract static class AvailableViews<T extends IMFRootElement> {

		/**
		 * Filled once by the constructor and unmodifiable; its order is the order of the views
		 * table.
		 */
		public final List<ViewInfo> fViews;

		/**
		 * fillViews runs inside this constructor, before a subclass's own field initializers, so
		 * it can rely only on rootElement and the list passed in.
		 */
		public AvailableViews(T rootElement) {
			List<ViewInfo> views = new ArrayList<ViewInfo>();
			fillViews(rootElement, views);
			fViews = Collections.unmodifiableList(views);
		}

		protected abstract void fillViews(T rootElement, List<ViewInfo> views);
	}

	private final String currentUser;

	private final String projectName;

	/**
	 * The Open check box is shown only when this is true and bulk is false.
	 */
	private final boolean offerOpenCreatedFile;

	private final IGenerationSettingsFactory settingsFactory;

	private final AvailableViews<? extends IMFRootElement> availableViews;

	/**
	 * Passed to createEmptySettings both when seeding the form and on OK, and hides the Open check
	 * box.
	 */
	private final boolean bulk;

	private final String modelId;

	private Combo kindCombo;

	/**
	 * Parallel to kindCombo: combo entry i stands for kinds.get(i).
	 */
	private final List<IGenerationModeKindFactory.Kind> kinds = new ArrayList<IGenerationModeKindFactory.Kind>();

	private Text targetText;

	private Text titleText;

	private Text authorText;

	private Text companyText;

	private Text logoText;

	/**
	 * Stays null when no views are offered; okPressed then skips nothing.
	 */
	private CheckboxTableViewer viewsViewer;

	/**
	 * One check box per custom option; a HashMap, so okPressed sets the options in no fixed order.
	 */
	private final Map<GenerationSettings.CustomBooleanPref, Button> prefButtons = new HashMap<GenerationSettings.CustomBooleanPref, Button>();

	private Spinner widthSpinner;

	private Combo formatCombo;

	/**
	 * Null when not offered, which makes openCreatedFile false.
	 */
	private Button openButton;

	private DefaultGenerationSettings generationSettings;

	/**
	 * @param offerOpenCreatedFile whether the user may have the documentation opened when written
	 * @param availableViews the views to choose among (null: the whole model)
	 */
	public ModelDocDialog(Shell parentShell, String currentUser, String projectName, boolean offerOpenCreatedFile,
			IGenerationSettingsFactory settingsFactory, AvailableViews<? extends IMFRootElement> availableViews, boolean bulk,
			String modelId) {
		super(parentShell);
		this.currentUser = currentUser;
		this.projectName = projectName;
		this.offerOpenCreatedFile = offerOpenCreatedFile;
		this.settingsFactory = settingsFactory;
		this.availableViews = availableViews;
		this.bulk = bulk;
		this.modelId = modelId;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	public String getModelId() {
		return modelId;
	}

	/** The settings chosen (after OK), null before. */
	public DefaultGenerationSettings getGenerationSettings() {
		return generationSettings;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Generate Documentation");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Documentation of " + projectName);
		setMessage("Choose the format, the folder and what the documentation holds.");
		Composite area = (Composite) super.createDialogArea(parent);
		Composite composite = new Composite(area, SWT.NONE);
		composite.setLayout(new GridLayout(3, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Only seeds the controls; okPressed builds a new settings object.
		DefaultGenerationSettings defaults = settingsFactory.createEmptySettings(bulk);

		label(composite, "Format:");
		kindCombo = new Combo(composite, SWT.READ_ONLY);
		for (IGenerationModeKindFactory.Kind kind : IGenerationModeKindFactory.Kind.values()) {
			// With no mode-kind factory every Kind is offered; otherwise only those it has a mode
			// for.
			if (defaults.getGenerationModeKindFactory() == null
					|| defaults.getGenerationModeKindFactory().getGenerationModeKind(kind) != null) {
				kinds.add(kind);
				kindCombo.add(kind.label);
			}
		}
		// A default kind not offered gives -1, and Math.max turns that into the first entry.
		kindCombo.select(Math.max(0, kinds.indexOf(defaults.getKind())));
		span(kindCombo, 2);

		label(composite, "Folder:");
		// For a home of /home/u and project Foo this gives /home/u/FooDoc; the name joins with no
		// separator.
		targetText = text(composite, new File(System.getProperty("user.home"), projectName + "Doc").getPath(), 1);
		browse(composite, targetText, true);
		label(composite, "Title:");
		titleText = text(composite, projectName, 2);
		label(composite, "Author:");
		// A null user leaves the author empty.
		authorText = text(composite, currentUser != null ? currentUser : "", 2);
		label(composite, "Company:");
		companyText = text(composite, "", 2);
		label(composite, "Logo:");
		logoText = text(composite, "", 1);
		browse(composite, logoText, false);

		// The table appears only for a non-empty list, so viewsViewer stays null otherwise.
		if (availableViews != null && !availableViews.fViews.isEmpty()) {
			Label viewsLabel = label(composite, "Views:");
			viewsLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
			viewsViewer = CheckboxTableViewer.newCheckList(composite, SWT.BORDER | SWT.V_SCROLL);
			viewsViewer.setContentProvider(ArrayContentProvider.getInstance());
			viewsViewer.setLabelProvider(new LabelProvider() {
				@Override
				public String getText(Object element) {
					return ((ViewInfo) element).label;
				}

				@Override
				public Image getImage(Object element) {
					return ((ViewInfo) element).image;
				}
			});
			viewsViewer.setInput(availableViews.fViews);
			// All start checked, so nothing is skipped unless the user unchecks a view.
			viewsViewer.setAllChecked(true);
			GridData data = new GridData(GridData.FILL_BOTH);
			data.horizontalSpan = 2;
			data.heightHint = 120;
			viewsViewer.getTable().setLayoutData(data);
		}

		Group options = new Group(composite, SWT.NONE);
		options.setText("Options");
		options.setLayout(new GridLayout(2, false));
		span(options, 3);
		for (GenerationSettings.CustomBooleanPref pref : defaults.getCustomBooleanPrefList()) {
			Button button = new Button(options, SWT.CHECK);
			button.setText(pref.label);
			button.setSelection(defaults.getCustomBooleanValue(pref));
			prefButtons.put(pref, button);
		}

		label(composite, "Diagram width:");
		widthSpinner = new Spinner(composite, SWT.BORDER);
		// Range 100 to 10000 in steps of 50 (page 200, no digits); a default width of 0 or less
		// shows as 800.
		widthSpinner.setValues(defaults.getMaxDiagramWidth() > 0 ? defaults.getMaxDiagramWidth() : 800, 100, 10000, 0, 50, 200);
		span(widthSpinner, 2);
		label(composite, "Diagram format:");
		formatCombo = new Combo(composite, SWT.READ_ONLY);
		for (MFUIPlugin.ImageFormat format : MFUIPlugin.ImageFormat.values()) {
			formatCombo.add(format.name());
		}
		// The entries follow ImageFormat.values(), so an ordinal is the entry index; okPressed
		// maps back by the same index.
		formatCombo.select(defaults.getDiagramFormat().ordinal());
		span(formatCombo, 2);
		if (offerOpenCreatedFile && !bulk) {
			openButton = new Button(composite, SWT.CHECK);
			openButton.setText("Open the documentation when it is written");
			openButton.setSelection(true);
			span(openButton, 3);
		}
		return area;
	}

	private static Label label(Composite parent, String text) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		return label;
	}

	private static Text text(Composite parent, String value, int span) {
		Text text = new Text(parent, SWT.BORDER);
		text.setText(value);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = span;
		data.widthHint = 300;
		text.setLayoutData(data);
		return text;
	}

	/**
	 * Replaces any layout data the control had, filling horizontally across span columns.
	 */
	private static void span(Control control, int span) {
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = span;
		control.setLayoutData(data);
	}

	/**
	 * A folder browser starts from the current text; the file browser offers images first, then
	 * all files; a cancelled browser returns null and leaves the text as it was.
	 */
	private void browse(Composite parent, final Text text, final boolean folder) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText("Browse...");
		button.addListener(SWT.Selection, event -> {
			String path;
			if (folder) {
				DirectoryDialog dialog = new DirectoryDialog(getShell());
				dialog.setFilterPath(text.getText());
				path = dialog.open();
			} else {
				FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
				dialog.setFilterExtensions(new String[] { "*.png;*.jpg;*.gif", "*.*" });
				path = dialog.open();
			}
			if (path != null) {
				text.setText(path);
			}
		});
	}

	@Override
	protected void okPressed() {
		// A blank folder shows the error in the title area and keeps the dialog open.
		String target = targetText.getText().trim();
		if (target.isEmpty()) {
			setErrorMessage("Choose the folder the documentation is written to.");
			return;
		}
		DefaultGenerationSettings settings = settingsFactory.createEmptySettings(bulk);
		// Math.max turns "no selection" (-1) into the first kind.
		settings.setKind(kinds.get(Math.max(0, kindCombo.getSelectionIndex())));
		settings.setTargetPath(target);
		settings.setTitle(titleText.getText().trim());
		settings.setAuthor(authorText.getText().trim());
		settings.setCompanyName(companyText.getText().trim());
		settings.setLogoFilePath(logoText.getText().trim());
		for (Map.Entry<GenerationSettings.CustomBooleanPref, Button> entry : prefButtons.entrySet()) {
			settings.setCustomPref(entry.getKey(), entry.getValue().getSelection());
		}
		Set<String> skipped = new HashSet<String>();
		if (viewsViewer != null) {
			// ViewInfo keeps Object's identity equals and the viewer returns the very objects of
			// fViews, so contains matches each view by identity.
			Set<Object> checked = new HashSet<Object>(java.util.Arrays.asList(viewsViewer.getCheckedElements()));
			for (ViewInfo view : availableViews.fViews) {
				if (!checked.contains(view)) {
					skipped.add(view.xPath);
				}
			}
		}
		// Empty when the table was not shown, so every view is documented.
		settings.setXPathsToSkip(skipped);
		settings.setMaxDiagramWidth(widthSpinner.getSelection());
		settings.setDiagramFormat(MFUIPlugin.ImageFormat.values()[Math.max(0, formatCombo.getSelectionIndex())]);
		settings.setOpenCreatedFile(openButton != null && openButton.getSelection());
		// Set before super.okPressed closes the dialog; a cancelled dialog leaves it null.
		generationSettings = settings;
		super.okPressed();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Replaces the default buttons: OK reads "Generate" and is the default button.
		createButton(parent, IDialogConstants.OK_ID, "Generate", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
}
