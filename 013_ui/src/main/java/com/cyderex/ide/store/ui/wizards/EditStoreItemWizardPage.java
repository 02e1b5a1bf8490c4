/*
 * Provides the wizard page that creates or edits a store item's name, tags and three attached
 * files: icon, thumbnail and a screenshots zip. One constructor builds a fresh item in a new model
 * document for CREATE mode. The other wraps an existing item for MODIFY mode. Either way the page
 * listens to the item's document, so each model change re-runs a quick validation that sets page
 * completeness. File choices are stored through EditWizardSettings, keyed by item and ItemKey,
 * rather than on the model. Full validation zips the screenshots into a temporary file and checks
 * all files in a forked progress run. Cancel either restores the settings captured when the
 * controls were built or clears the new item's settings.
 */
package com.cyderex.ide.store.ui.wizards;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.cyderex.commons.base.Enums2;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.dialogs.DialogConfiguration;
import com.cyderex.commons.eclipse.ui.dialogs.ErrorDialogBuilder;
import com.cyderex.commons.eclipse.ui.dialogs.HybridResourceSelectionDialog;
import com.cyderex.commons.eclipse.ui.fieldassist.ControlDecorations;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.eclipse.ui.widgets.LabelBuilder;
import com.cyderex.commons.eclipse.ui.wizards.CommonWizardPage;
import com.cyderex.commons.eclipse.ui.wizards.Wizards;
import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.model.IItem;
import com.cyderex.ide.store.core.model.IItem.Name;
import com.cyderex.ide.store.core.model.IItem.ResourceType;
import com.cyderex.ide.store.core.model.IItem.Status;
import com.cyderex.ide.store.core.model.IItem.Tags;
import com.cyderex.ide.store.core.model.IItem.Visibility;
import com.cyderex.ide.store.core.model.StoreMetaModel;
import com.cyderex.ide.store.core.validators.IStoreValidator;
import com.cyderex.ide.store.core.validators.StoreValidators;
import com.cyderex.ide.store.ui.dialogs.ValidationResultDialog;
import com.cyderex.ide.store.ui.wizards.EditWizardSettings.Data;
import com.cyderex.ide.store.ui.wizards.EditWizardSettings.ItemKey;
import com.cyderex.mf.core.IModelChangedListener;
import com.cyderex.mf.core.IModelDocument;
import com.cyderex.mf.core.IModelProperty;
import com.cyderex.mf.core.ModelChangedEvent;
import com.cyderex.mf.core.ModelReader;
import com.cyderex.mf.ui.widgets.WidgetModelBinder;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

/**
 * The wizard page to edit a store item.
 */
final class EditStoreItemWizardPage extends CommonWizardPage
		implements IModelChangedListener {
		
	/**
	 * Chooses whether validators are told the page is modifying an existing item, and what
	 * performCancel undoes.
	 */
	private enum EditMode {
		CREATE, MODIFY
	};

	/**
	 * One settings key is shared by all three browse dialogs.
	 */
	private static final String SETTINGS_KEY = EditStoreItemWizardPage.class.getCanonicalName();
	private WidgetModelBinder binder;
	private Composite mainArea;
	private final IItem item;
	private List<Text> browseTexts;
	/**
	 * Temporary screenshots archive made by fullValidatePage; null when none exists or after it
	 * was discarded.
	 */
	private File tempScreenshotsFile;
	private final EditMode editMode;
	/**
	 * Settings snapshot for every ItemKey, taken in doCreateControl; performCancel restores it in
	 * MODIFY mode.
	 */
	private List<EditWizardSettings.Data> initialSettings = Lists.newArrayList();

	public EditStoreItemWizardPage(final ResourceType resType) {
		this.editMode = EditMode.CREATE;
		setTitle(Enums2.toString(resType, WordFormat.CAPITALIZED_WORDS));
		setDescription(String.format("Create a new %s", Enums2.toString(resType, WordFormat.UNCAPITALIZED_WORDS)));
		// The item is the root of a fresh document; defaults are written in one update, and the
		// name becomes "New" plus the type in upper camel, e.g. "NewFooBar" for a type rendered
		// "FooBar".
		IModelDocument doc = new ModelReader().newDocument(IItem.class, StoreMetaModel.INSTANCE);
		this.item = (IItem) doc.getRootElement();
		try {
			doc.startUpdate();
			this.item.setName(new StringBuilder("New")
					.append(Enums2.toString(resType, WordFormat.UPPER_CAMEL))
					.toString());
			this.item.setAuthor(StoreCore.getDefault().getStoreUserId());
			this.item.setResourceType(resType);
			this.item.setStatus(Status.ENABLED);
			this.item.setVisibility(Visibility.INTERNAL);
		} finally {
			doc.endUpdate();
		}
		// Registered after the defaults are written, so only later edits reach modelChanged.
		doc.addModelChangedListener(this);
	}

	public EditStoreItemWizardPage(IItem item) {
		this.editMode = EditMode.MODIFY;
		this.item = item;
		setTitle(Enums2.toString(item.getResourceType(), WordFormat.CAPITALIZED_WORDS));
		setDescription(String.format("Edit an existing %s",
				Enums2.toString(item.getResourceType(),
						WordFormat.UNCAPITALIZED_WORDS)));
		// Listener removed again in dispose.
		item.getDocument().addModelChangedListener(this);
	}

	@Override
	protected Control doCreateControl(Composite parent) {
		this.binder = new WidgetModelBinder(false);
		this.mainArea = new Composite(parent, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(mainArea);
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(mainArea);
		addTextProperty(Name.class, null, true);
		this.browseTexts = Lists.newArrayList();
		// The snapshot is taken before any browse dialog can change the settings, so cancel can
		// roll back to this state.
		for (ItemKey key : ItemKey.values()) {
			this.initialSettings.add(EditWizardSettings.load(this.item, key));
		}
		addBinaryArea(this.mainArea, ItemKey.ICON, "Icon:", "*.png",
				"The icon must be a 64x64 image of type PNG");
		addBinaryArea(this.mainArea, ItemKey.THUMBNAIL, "Thumbnail:", "*.png",
				"The thumbnail must be a 128x96 image of type PNG");
		addBinaryArea(this.mainArea, ItemKey.SCREENSHOTS, "Screenshots:", "*.zip",
				"Provide a zip file including one or more images of type PNG");
		addTextProperty(Tags.class, "Comma-separated tags", false);
		// Pushes the item's current values into all bound widgets once every binding exists.
		this.binder.refreshAll();
		setPageComplete(fastValidatePage());
		// Completeness is still set from validation, but the page opens without showing an error
		// message.
		setErrorMessage(null);
		return mainArea;
	}
	
	/**
	 * Adds a label and a read-only text with a Browse button for one file setting. The text shows
	 * the stored selection. The button opens a resource dialog filtered to ext and prefilled from
	 * the stored settings, and on OK saves the choice, refreshes the text and re-validates.
	 */
	private void addBinaryArea(Composite parent, final ItemKey settingsKey, String label, final String ext, String infoMsg) {
		new LabelBuilder().text(label).build(parent);
		Composite fileArea = new Composite(parent, SWT.NONE);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(fileArea);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(fileArea);
		final Text browseText = new Text(fileArea, SWT.READ_ONLY | SWT.BORDER);
		browseText.setEditable(false);
		browseTexts.add(browseText);
		ControlDecorations.addInfoDecoration(browseText, infoMsg);
		ControlDecorations.addMandatoryDecoration(browseText);
		// Indenting by the widest decoration leaves room for the info and mandatory markers left
		// of the field.
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false)
			.indent(FieldDecorationRegistry.getDefault()
					.getMaximumDecorationWidth(), 0)
			.applyTo(browseText);
		Button browseButton = new Button(fileArea, SWT.PUSH);
		browseButton.setText("Browse...");
		GridDataFactory.swtDefaults()
			.align(SWT.CENTER, SWT.CENTER)
			.grab(false, false)
			.applyTo(browseButton);
		browseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				HybridResourceSelectionDialog.Builder dialogBuilder =
						new HybridResourceSelectionDialog.Builder(getShell(),
								new DialogConfiguration.Builder()
										.dialogTitle("Select Resources")
										.areaTitle("File selection")
										.areaMessage("Select resources to include")
										.okCancelButtons()
										.build())
						.fileExtensions(ImmutableList.of(ext)).settingsKey(
								SETTINGS_KEY);
				EditWizardSettings.load(item, settingsKey, dialogBuilder);
				HybridResourceSelectionDialog dialog = dialogBuilder.build();
				if (dialog.open() == Window.OK) {
					EditWizardSettings.save(item, settingsKey, dialog);
					EditWizardSettings.show(item, settingsKey, browseText);
					// A new screenshots selection makes any existing temporary zip stale, so it is
					// deleted. getScreenshotsFile then falls back to the selected file.
					if (settingsKey == ItemKey.SCREENSHOTS
							&& tempScreenshotsFile != null) {
						tempScreenshotsFile.delete();
						tempScreenshotsFile = null;
					}
					setPageComplete(fastValidatePage());
				}
			}
		});
		EditWizardSettings.show(item, settingsKey, browseText);
	}

	/**
	 * Adds a labelled text bound to one item property; the Name field selects all its text the
	 * first time the page is shown.
	 */
	protected final void addTextProperty(Class<? extends IModelProperty> prop,
			@Nullable String infoMsg, boolean mandatory) {
		new LabelBuilder().text(getPropertyLabelText(prop)).build(mainArea);
		Text text = new Text(mainArea, SWT.BORDER);
		if (prop == Name.class) {
			Wizards.selectAllOnFirstShow(text, this);
		}
		if (infoMsg != null) {
			ControlDecorations.addInfoDecoration(text, infoMsg);
		}
		if (mandatory) {
			ControlDecorations.addMandatoryDecoration(text);
		}
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false)
			.indent(FieldDecorationRegistry.getDefault()
					.getMaximumDecorationWidth(), 0)
			.applyTo(text);
		binder.on(text).property(prop).bind(item);
	}

	/**
	 * Adds a radio group with one button per enum constant not in ignoredValues. For a constant
	 * rendered "foo-bar", the label is "Foo bar" and the bound value is its lower camel form,
	 * "fooBar".
	 */
	protected final <T extends Enum<T>> void addRadioProperty(
			Class<? extends IModelProperty> prop, Class<T> enumClass, T... ignoredValues) {
		List<T> propValues = Lists.newArrayList(enumClass.getEnumConstants());
		propValues.removeAll(Arrays.asList(ignoredValues));
		Group group = new Group(mainArea, SWT.NONE);
		group.setText(getPropertyGroupText(prop));
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1).applyTo(group);
		GridLayoutFactory.swtDefaults().applyTo(group);
		for (T propValue: propValues) {
			Button button = new Button(group, SWT.RADIO);
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(button);
			String label = Strings2.capitalize(Enums2.toString(propValue, WordFormat.LOWER_HYPHEN).replace('-', ' '));
			String value = Enums2.toString(propValue, WordFormat.LOWER_CAMEL);
			button.setText(label);
			binder.onRadio(button).property(prop).values(value).bind(item);
		}
	}

	/**
	 * Turns the property class name into a label, e.g. Tags gives "Tags:".
	 */
	protected final String getPropertyLabelText(Class<? extends IModelProperty> prop) {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(WordFormat.UPPER_CAMEL.to(WordFormat.CAPITALIZED_WORDS, prop.getSimpleName()));
		strBuilder.append(':');
		return strBuilder.toString();
	}
	
	protected final String getPropertyGroupText(Class<? extends IModelProperty> prop) {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(WordFormat.UPPER_CAMEL.to(WordFormat.CAPITALIZED_WORDS, prop.getSimpleName()));
		return strBuilder.toString();
	}
	
	/**
	 * Runs the quick checks on the name and the three stored files. The flag passed to the file
	 * validators is true only in MODIFY mode. The screenshots check uses the selected file, not
	 * the temporary zip. A null status from findFirstError means nothing failed, and then both
	 * messages are cleared.
	 */
	private boolean fastValidatePage() {
		List<IStoreValidator> validators = ImmutableList.of(
				StoreValidators.forName(getItem()),
				StoreValidators.forIconFile(getIconFile(), editMode == EditMode.MODIFY),			
				StoreValidators.forThumbnailFile(getThumbnailFile(), editMode == EditMode.MODIFY),
				StoreValidators.forSimpleFile(internalGetScreenshotsFile(),
						"screenshots file", editMode == EditMode.MODIFY));
		IStatus status = StoreValidators.findFirstError(validators);
		if (status != null) {
			setErrorMessage(status.getMessage());
			return false;
		}
		setMessage(null);
		setErrorMessage(null);
		return true;
	}

	@Override
	public void modelChanged(ModelChangedEvent event) {
		setPageComplete(fastValidatePage());
	}
	
	/**
	 * Deletes any earlier temporary zip, builds a new one from the screenshots setting, and runs
	 * the file validators in a forked, non-cancelable progress run. The statuses list is final
	 * because the anonymous runnable fills it. Returns false after scheduling an error dialog if
	 * preparation or the run throws. It also returns false after showing all errors when any
	 * validator reports one.
	 */
	boolean fullValidatePage() {
		final List<IStatus> statuses = Lists.newArrayList();
		try {
			// Clear (possibly outdated) temporary files
			if (tempScreenshotsFile != null) {
				tempScreenshotsFile.delete();
				tempScreenshotsFile = null;
			}

			// Prepare temporary resources
			tempScreenshotsFile = EditWizardSettings.createTempZipFile(item,
					ItemKey.SCREENSHOTS, this, true);

			// Run validators in a forked process with progress
			final List<IStoreValidator> validators = ImmutableList.of(
					StoreValidators.forIconFile(getIconFile(), false),
					StoreValidators.forThumbnailFile(getThumbnailFile(), false),
					StoreValidators.forScreenshotsFile(getScreenshotsFile(),
							false));
			// The validators are built before the run, so the getters are read on the calling
			// thread.
			getContainer().run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) {
					statuses.addAll(StoreValidators.findErrors(validators, monitor));
				}
			});
		} catch (final InterruptedException ignored) {
			// Ignored
		} catch (final Exception e) {
			// The error dialog is posted asynchronously to the display and parented to the active
			// shell.
			Displays.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					new ErrorDialogBuilder().shell(Workbenches.getActiveShell())
							.title("Error").message(e.getMessage())
							.exception(e.getCause())
							.build().open();
				}
			});
			return false;
		}
		if (!statuses.isEmpty()) {
			new ValidationResultDialog(getContainer().getShell(), statuses)
					.open();
			return false;
		}
		return true;
	}

	IItem getItem() {
		return this.item;
	}

	File getIconFile() {
		return EditWizardSettings.getFile(this.item, ItemKey.ICON);
	}

	File getThumbnailFile() {
		return EditWizardSettings.getFile(this.item, ItemKey.THUMBNAIL);
	}

	/**
	 * Returns the temporary zip once fullValidatePage has made one, so the finish operation gets
	 * the same archive that was validated.
	 */
	File getScreenshotsFile() {
		if (tempScreenshotsFile != null) {
			return tempScreenshotsFile;
		}
		return internalGetScreenshotsFile();
	}

	private File internalGetScreenshotsFile() {
		return EditWizardSettings.getFile(this.item, ItemKey.SCREENSHOTS);
	}

	void performCancel() {
		// In MODIFY mode, each captured settings entry is restored. In CREATE mode, the settings
		// stored under the new item's id are dropped.
		if (editMode != EditMode.CREATE) {
			for (Data data : initialSettings) {
				data.restore(item);
			}
		}
		else {
			EditWizardSettings.clearItemSettings(item.getId());
		}
	}

	@Override
	public void dispose() {
		// Detaches from the item's document before the page is disposed.
		item.getDocument().removeModelChangedListener(this);
		super.dispose();
	}

}
