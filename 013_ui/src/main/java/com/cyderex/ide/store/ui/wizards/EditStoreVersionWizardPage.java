/*
 * Lets a wizard user create or edit one store version: its name, up to four zip archives picked
 * through a resource dialog, and the range of tool versions it applies to. Text and combo widgets
 * are bound to the version model through a WidgetModelBinder, and the page listens to the model
 * document so that every change reruns a quick name and tool-version check. Archive checks run
 * only in fullValidatePage, which first rebuilds the temporary zip files that the file getters
 * then return. Archive selections live in dialog settings per version key; they are copied when
 * the controls are built so that performCancel can restore them, or cleared in create mode.
 */
package com.cyderex.ide.store.ui.wizards;

import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.ByteSource;
import com.google.common.io.Files;
import com.google.common.primitives.Ints;
import com.cyderex.commons.base.Enums2;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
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
import com.cyderex.ide.store.core.StoreInstallationAssembly;
import com.cyderex.ide.store.core.model.IItem;
import com.cyderex.ide.store.core.model.IToolVersion;
import com.cyderex.ide.store.core.model.IVersion;
import com.cyderex.ide.store.core.model.StoreMetaModel;
import com.cyderex.ide.store.core.validators.IStoreValidator;
import com.cyderex.ide.store.core.validators.StoreValidators;
import com.cyderex.ide.store.ui.dialogs.ValidationResultDialog;
import com.cyderex.mf.core.IModelChangedListener;
import com.cyderex.mf.core.IModelDocument;
import com.cyderex.mf.core.IModelProperty;
import com.cyderex.mf.core.ModelChangedEvent;
import com.cyderex.mf.core.ModelReader;
import com.cyderex.mf.ui.widgets.WidgetModelBinder;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Registered as a model listener in doCreateControl and unregistered in dispose, so the page only
 * reacts to model changes while its controls exist.
 */
final class EditStoreVersionWizardPage extends CommonWizardPage implements IModelChangedListener {

	/**
	 * Chooses how performCancel undoes the page's effects: CREATE clears the version's stored
	 * settings, MODIFY restores the copies taken when the controls were built.
	 */
	private enum EditMode {
		CREATE, MODIFY
	}

	/**
	 * Decides, per item resource type, whether each archive row is shown, whether it is mandatory,
	 * how its zip is packaged and which byte source reads its files. The declaration order MAIN,
	 * TEMPLATES, SAMPLE_PROJECT, STYLE_PROJECT matters: ordinal() indexes tempZipFiles, and
	 * getFile(0..3) relies on the same order.
	 */
	private enum FileType {
		MAIN("", EditWizardSettings.VersionKey.MAIN, IVersion.BinaryFileType.MAIN),
		TEMPLATES("The set of templates associated with the %s", EditWizardSettings.VersionKey.TEMPLATES, IVersion.BinaryFileType.TEMPLATES),
		SAMPLE_PROJECT("The sample project associated with the %s", EditWizardSettings.VersionKey.SAMPLE_PROJECT, IVersion.BinaryFileType.SAMPLE_PROJECT),
		STYLE_PROJECT("The style project associated with the %s", EditWizardSettings.VersionKey.STYLE_PROJECT, IVersion.BinaryFileType.STYLE_PROJECT);

		private final String infoTextTemplate;
		private final EditWizardSettings.VersionKey settingsKey;
		private IVersion.BinaryFileType binaryFileType;

		private FileType(String infoText, EditWizardSettings.VersionKey settingsKey, IVersion.BinaryFileType binaryFileType) {
			this.infoTextTemplate= infoText;
			this.settingsKey= settingsKey;
			this.binaryFileType= binaryFileType;
		}

		/**
		 * Gets the info message.
		 * @param resType the resource type.
		 */
		String getInfoMessage(IItem.ResourceType resType) {
			// The template's %s receives the resource type in uncapitalized words. MAIN's template
			// is empty, so it yields an empty message and addBinaryArea adds no info decoration
			// for it.
			return String.format(this.infoTextTemplate, Enums2.toString(resType, WordFormat.UNCAPITALIZED_WORDS));
		}

		/**
		 * Gets the label.
		 * @param resType the resource type.
		 */
		String getLabel(IItem.ResourceType resType) {
			// MAIN is labelled after the item's resource type; every other constant is labelled
			// after its own name written as a phrase.
			return this == FileType.MAIN ?
				String.format(Enums2.toString(resType, WordFormat.PHRASE)) : 
				String.format(Enums2.toString(this, WordFormat.PHRASE));
		}
		
		/**
		 * Checks if is enabled.
		 * @param resType the resource type.
		 */
		boolean isEnabled(IItem.ResourceType resType) {
			return this.binaryFileType.getEnablingResourceTypes().contains(resType);
		}

		/**
		 * Checks if is required.
		 * @param resType the resource type.
		 */
		boolean isRequired(IItem.ResourceType resType) {
			// Only MAIN is mandatory, for every resource type; the resType argument is not
			// consulted here.
			switch (this) {
				case MAIN:	return true;
				case TEMPLATES:
				default:	return false;
			}
		}

		/**
		 * Checks if the binary has full path.
		 * @param resType the resource type.
		 */
		boolean hasFullPathBinary(IItem.ResourceType resType) {
			// MAIN gets a full-path binary only for the five project-like resource types listed;
			// TEMPLATES never does; SAMPLE_PROJECT and STYLE_PROJECT always do. The result is
			// passed to EditWizardSettings.createTempZipFile.
			switch (this) {
				case MAIN:			
					switch (resType) {
						case WEB_PROJECT:
						case MOBILE_PROJECT:
						case BPM_PROJECT:
						case STYLE_PROJECT:
						case MOBILE_STYLE_PROJECT:	return true;
						default:					return false;
					}
				case TEMPLATES:			return false;
				case SAMPLE_PROJECT:
				case STYLE_PROJECT:
				default:				return true;
			}
		}

		/**
		 * Gets the settings key.
		 */
		EditWizardSettings.VersionKey getSettingsKey() {
			return this.settingsKey;
		}
		
		/**
		 * Gets an {@link EditWizardSettings.IByteSourceProvider} for the version file.
		 * @param resType the resource type.
		 */
		@Nonnull
		EditWizardSettings.IByteSourceProvider getByteSourceProvider(IItem.ResourceType resType) {
			// A file type that is not enabled for this resource type always falls back to the
			// default provider, before any type-specific case is checked.
			if ( ! this.isEnabled(resType) ) {
				return EditWizardSettings.IByteSourceProvider.DEFAULT;
			}
			// MAIN archives of web and mobile projects go through the Model.wr placeholder
			// provider; other MAIN cases fall through to the default.
			if ( this == MAIN ) {
				switch (resType) {
					case WEB_PROJECT:	
					case MOBILE_PROJECT:		return IFML_PROJECT_BYTE_SOURCE_PROVIDER;
					default:					break;
				}
			}
			// Sample projects of style, template, component and validation-rule types also use the
			// placeholder provider, so their Model.wr is rewritten before zipping.
			if ( this == SAMPLE_PROJECT ) {
				switch (resType) {
					case STYLE_PROJECT:
					case MOBILE_STYLE_PROJECT:
					case TEMPLATE:
					case MOBILE_TEMPLATE:
					case COMPONENT:
					case MOBILE_COMPONENT:		
					case VALIDATION_RULE:
					case MOBILE_VALIDATION_RULE:	return IFML_PROJECT_BYTE_SOURCE_PROVIDER;
					default:						break;
				}
			}
			return EditWizardSettings.IByteSourceProvider.DEFAULT;

		}
		
	}

	/**
	 * Shared settings key for the resource selection dialog; it is the same for every file type,
	 * while per-type selections are stored through EditWizardSettings.
	 */
	private static final String SETTINGS_KEY= EditStoreVersionWizardPage.class.getCanonicalName();
	/**
	 * Byte source that rewrites a project's Model.wr before it is zipped; every other file is read
	 * straight from the workspace.
	 */
	private static final EditWizardSettings.IByteSourceProvider IFML_PROJECT_BYTE_SOURCE_PROVIDER = 
	new EditWizardSettings.IByteSourceProvider() {

		@Override
		public ByteSource asByteSource(IFile file, IDialogSettings settings) {
			// Only a file named Model.wr whose parent is a project is rewritten; a Model.wr deeper
			// in a folder tree takes the plain workspace path.
			if ( "Model.wr".equals(file.getName()) && file.getParent() instanceof IProject ) {
				// Gathers the selected paths of all version keys, not only the key being zipped,
				// so placeholders cover resources chosen in any archive row. Keys with no stored
				// array are skipped.
				List<IPath> paths= Lists.newArrayList();
				for (EditWizardSettings.VersionKey versionKey: EditWizardSettings.VersionKey.values()) {
					String[] pathStrings= settings.getArray(EditWizardSettings.getPathsKey(versionKey));
					if ( pathStrings != null ) {
						paths.addAll(EditWizardSettings.toPaths(pathStrings));
					}
				}
				
				File tempFile= null;
				try {
					// The rewritten copy goes to a temporary file that is deleted when the JVM
					// exits; the returned ByteSource reads that copy, not the workspace file.
					tempFile= File.createTempFile("model", ".wr");
					tempFile.deleteOnExit();
				} catch (IOException e) {
					Throwables.propagate(e);
				}
				StoreInstallationAssembly.SampleProjectHelper.replaceWithPlaceholder(file, tempFile, paths);
		
				return Files.asByteSource(tempFile);
			}
			return Workspaces.asByteSource(file);
		}
	};
	/**
	 * Resource type of the owning item, fixed by the constructor; it drives which archive rows
	 * exist and which validators and packaging apply.
	 */
	private IItem.ResourceType resType;
	private final EditMode editMode;
	private WidgetModelBinder binder;
	private Composite mainArea;
	/**
	 * One entry per addBinaryArea call in call order, with null for file types disabled for the
	 * resource type, so positions follow the FileType order.
	 */
	private List<Text> browseTexts;
	/**
	 * In create mode this is the root of a fresh document built by the constructor; in modify mode
	 * it is the caller's version, edited in place.
	 */
	private final IVersion version;
	private List<IToolVersion> toolVersions;
	/**
	 * Temporary zips indexed by FileType ordinal; a null slot makes getFile fall back to the file
	 * stored in the settings. Entries are replaced by createTempZipFile and discarded when a new
	 * archive is browsed.
	 */
	private File[] tempZipFiles= new File[EditWizardSettings.VersionKey.values().length];
	/**
	 * Copies of each version key's settings, taken in doCreateControl before any widget can change
	 * them; performCancel restores them in modify mode.
	 */
	private List<EditWizardSettings.Data> initialSettings= Lists.newArrayList();	

	/**
	 * The constructor for the page for creating a version.
	 */
	public EditStoreVersionWizardPage(int nextOrdinal, List<IToolVersion> toolVersions, IItem item) {
		// Builds a new version in its own model document. The name and ordinal are set between
		// startUpdate and endUpdate, and the finally block closes the update even if a setter
		// throws.
		this.editMode= EditMode.CREATE;
		this.toolVersions= toolVersions;
		this.resType= item.getResourceType();
		this.setTitle("Version");
		this.setDescription("Create a new item's version");
		IModelDocument doc= new ModelReader().newDocument(IVersion.class, StoreMetaModel.INSTANCE);
		this.version= (IVersion) doc.getRootElement();
		try {
			doc.startUpdate();		
			// For example, existing versions 1.2, 2.0 and 2.3 give the suggested name 2.4.
			this.version.setName(findNextVersion(item));
			this.version.setOrdinal(nextOrdinal);
		} finally {
			doc.endUpdate();
		}
	}

	
	/**
	 * The constructor for the page for editing a version.
	 */
	public EditStoreVersionWizardPage(IVersion version, List<IToolVersion> toolVersions) {
		// No document is created here; edits go straight into the given version's own document.
		this.editMode= EditMode.MODIFY;
		this.resType= version.getItem().getResourceType();
		this.version= version;
		this.setTitle("Version");
		this.setDescription("Edit an existing item's version");
		this.toolVersions= toolVersions;
	}
	
	@Override
	protected Control doCreateControl(final Composite parent) {
		// The binder must exist before addTextProperty and addCComboProperty, which register their
		// widgets on it.
		this.binder= new WidgetModelBinder(false);
		this.mainArea= new Composite(parent, SWT.NONE);
		GridDataFactory.fillDefaults()
			.grab(true, true)
			.applyTo(this.mainArea);
		GridLayoutFactory.swtDefaults()
			.numColumns(2)
			.applyTo(this.mainArea);
		// Settings are copied before any row is built, so the copies hold the state as it was when
		// the page opened.
		for (EditWizardSettings.VersionKey key: EditWizardSettings.VersionKey.values()) {
			// Needed to restore the settings if the edit is cancelled
			this.initialSettings.add(EditWizardSettings.load(this.version, key));
		}
		this.addTextProperty(IVersion.Name.class, "A string representing the version as a <major>.<minor>.<patch>", true);
		// Browse texts keep track of enablement due to type
		this.browseTexts= Lists.newArrayList();
		this.addBinaryArea(this.mainArea, EditWizardSettings.VersionKey.MAIN, FileType.MAIN);
		this.addBinaryArea(this.mainArea, EditWizardSettings.VersionKey.TEMPLATES, FileType.TEMPLATES);
		this.addBinaryArea(this.mainArea, EditWizardSettings.VersionKey.SAMPLE_PROJECT, FileType.SAMPLE_PROJECT);
		this.addBinaryArea(this.mainArea, EditWizardSettings.VersionKey.STYLE_PROJECT, FileType.STYLE_PROJECT);
		this.addToolVersionArea(this.mainArea);
		// Pushes the current model values into all bound widgets, then the initial page state is
		// computed before the model listener is attached.
		this.binder.refreshAll();
		this.setPageComplete(this.fastValidatePage());
		this.version.getDocument().addModelChangedListener(this);
		return this.mainArea;
	}

	private void addToolVersionArea(Composite parent) {
		final Group group= new Group(parent, SWT.NONE);
		group.setText("Availability");
		GridDataFactory.swtDefaults()
			.align(GridData.FILL, SWT.CENTER)
			.span(2, 1)
			.grab(true, false)
			.applyTo(group);
		GridLayoutFactory.swtDefaults()
			.numColumns(2)
			.applyTo(group);
		// The supplier reads the toolVersions field each time it is asked, so the combos see
		// whatever list the field holds at that moment.
		Supplier<List<String>> toolVersionsSupplier= new Supplier<List<String>>() {
			
			@Override
			public List<String> get() {
				return toVersionNames(EditStoreVersionWizardPage.this.toolVersions);
			}
		};
		this.addCComboProperty(group, IVersion.MinVersion.class, toolVersionsSupplier);
		this.addCComboProperty(group, IVersion.MaxVersion.class, toolVersionsSupplier);

		
	}

	private void addBinaryArea(final Composite parent, final EditWizardSettings.VersionKey settingsKey, final FileType fileType) {
		// A disabled file type gets no widgets, only a null placeholder in browseTexts.
		if ( ! fileType.isEnabled(resType) ) {
			this.browseTexts.add(null);
			return;
		}
		final Label label= new LabelBuilder().text(fileType.getLabel(resType) + ":").build(parent);
		label.setEnabled(fileType.isEnabled(this.resType));
		final Composite fileArea= new Composite(parent, SWT.NONE);
		GridDataFactory.swtDefaults()
			.align(GridData.FILL, SWT.CENTER)
			.grab(true, false)
			.applyTo(fileArea);
		GridLayoutFactory.fillDefaults()
			.numColumns(2)
			.applyTo(fileArea);
		final Text browseText= new Text(fileArea, SWT.BORDER | SWT.READ_ONLY);
		browseText.setEditable(false);
		this.browseTexts.add(browseText);
		final String infoMsg = fileType.getInfoMessage(this.resType);
		if ( ! Strings.isNullOrEmpty(infoMsg) ) {
			ControlDecorations.addInfoDecoration(browseText, infoMsg);
		}
		if ( isMandatoryArchive(fileType) ) {
			ControlDecorations.addMandatoryDecoration(browseText);
		}
		browseText.setEnabled(fileType.isEnabled(this.resType));
		GridDataFactory.swtDefaults()
			.align(GridData.FILL, SWT.CENTER)
			.grab(true, false)
			.indent(FieldDecorationRegistry.getDefault().getMaximumDecorationWidth(), 0)
			.applyTo(browseText);
		final Button browseButton= new Button(fileArea, SWT.PUSH);
		browseButton.setText("Browse...");
		browseButton.setEnabled(fileType.isEnabled(this.resType));
		GridDataFactory.swtDefaults()
			.align(SWT.CENTER, SWT.CENTER)
			.grab(false, false)
			.applyTo(browseButton);
		browseButton.addSelectionListener(new SelectionAdapter() {			
			@Override
			public void widgetSelected(SelectionEvent event) {
				// The dialog accepts only zip files and is prefilled from the settings stored for
				// this version key.
				final HybridResourceSelectionDialog.Builder dialogBuilder= new HybridResourceSelectionDialog.Builder(
						EditStoreVersionWizardPage.this.getShell(),
						new DialogConfiguration.Builder()
							.dialogTitle("Select Resources")
							.areaTitle("File selection")
							.areaMessage("Select resources to include")
							.okCancelButtons()
							.build()
					)
					.fileExtensions(ImmutableList.of("*.zip"))
					.settingsKey(SETTINGS_KEY);					
				EditWizardSettings.load(EditStoreVersionWizardPage.this.version, settingsKey, dialogBuilder);
				final HybridResourceSelectionDialog dialog= dialogBuilder.build();		
				if ( dialog.open() == org.eclipse.jface.window.Window.OK ) {
					// On OK the selection is saved under this key and echoed into the read-only
					// text; on cancel nothing changes.
					EditWizardSettings.save(EditStoreVersionWizardPage.this.version, settingsKey, dialog);
					EditWizardSettings.show(EditStoreVersionWizardPage.this.version, settingsKey, browseText);			

					// Refresh info about binary file
					if ( EditStoreVersionWizardPage.this.tempZipFiles[fileType.ordinal()] != null ) {
						EditStoreVersionWizardPage.this.tempZipFiles[fileType.ordinal()].delete();
						EditStoreVersionWizardPage.this.tempZipFiles[fileType.ordinal()]= null;
					}
					EditStoreVersionWizardPage.this.setPageComplete(EditStoreVersionWizardPage.this.fastValidatePage());
				}
			}
		});

		// Shows any selection already stored for this key when the row is first built.
		EditWizardSettings.show(this.version, settingsKey, browseText);
	}

	/**
	 * True only when the file type is both enabled and required for the resource type, which in
	 * practice means MAIN whenever it is enabled.
	 */
	private boolean isMandatoryArchive(FileType fileType){
		if ( fileType.isEnabled(this.resType) && fileType.isRequired(this.resType) )
			return true;
		else
			return false;
	}

	/**
	 * Adds a label and a bordered text in the two-column main area and binds the text to the given
	 * property of the version. Only the Name field selects its whole text the first time the page
	 * is shown.
	 */
	protected final void addTextProperty(Class<? extends IModelProperty> prop, @Nullable String infoMsg, boolean required) {
		new LabelBuilder().text(getPropertyLabelText(prop)).build(this.mainArea);
		final Text text= new Text(mainArea, SWT.BORDER);
		if ( prop == IVersion.Name.class ) {
			Wizards.selectAllOnFirstShow(text, this);
		}
		if ( infoMsg != null ) {
			ControlDecorations.addInfoDecoration(text, infoMsg);
		}
		if ( required ) {
			ControlDecorations.addMandatoryDecoration(text);
		}
		GridDataFactory.swtDefaults()
			.align(GridData.FILL, SWT.CENTER)
			.grab(true, false)
			.indent(FieldDecorationRegistry.getDefault().getMaximumDecorationWidth(), 0)
			.applyTo(text);
		this.binder.on(text)
			.property(prop)
			.bind(this.version);
	}

	/**
	 * Builds a read-only combo whose choices come from the supplier and binds it to the version
	 * property.
	 */
	protected final void addCComboProperty(Composite parent, Class<? extends IModelProperty> prop, Supplier<List<String>> valuesSupplier) {
		new LabelBuilder().text(getPropertyLabelText(prop)).build(parent);
		final CCombo combo= new CCombo(parent, SWT.BORDER | SWT.READ_ONLY);
		combo.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		GridDataFactory.swtDefaults()
			.align(GridData.FILL, SWT.CENTER)
			.grab(true, false)
			.applyTo(combo);
		this.binder.on(combo)
			.property(prop)
			.valuesSupplier(valuesSupplier)
			.bind(this.version);
	}
	
	/**
	 * Builds one radio button per enum constant, leaving out ignoredValues, and binds each button
	 * to the property with the constant's lower-camel name as its value. The label is the
	 * lower-hyphen form with hyphens turned into spaces and the first letter capitalised.
	 */
	protected final <T extends Enum<T>> void addRadioProperty(Class<? extends IModelProperty> prop, Class<T> enumClass, @SuppressWarnings("unchecked") T... ignoredValues) {
		List<T> propValues= Lists.newArrayList(enumClass.getEnumConstants());
		propValues.removeAll(Arrays.asList(ignoredValues));
		final Group group= new Group(this.mainArea, SWT.NONE);
		group.setText(getPropertyGroupText(prop));
		GridDataFactory.swtDefaults()
			.align(GridData.FILL, SWT.CENTER)
			.grab(true, false)
			.span(2, 1)
			.applyTo(group);
		GridLayoutFactory.swtDefaults()
			.applyTo(group);
		for (T propValue : propValues) {
			Button button= new Button(group, SWT.RADIO);
			GridDataFactory.swtDefaults()
				.align(GridData.FILL, SWT.CENTER)
				.grab(true, false)
				.applyTo(button);
			String label= Strings2.capitalize(Enums2.toString(propValue, WordFormat.LOWER_HYPHEN).replace('-', ' '));
			String value= Enums2.toString(propValue, WordFormat.LOWER_CAMEL);
			button.setText(label);
			this.binder.onRadio(button).property(prop).values(value)
				.bind(version);
		}
	}

	/**
	 * Min and max tool versions get fixed labels; any other property is labelled from its class
	 * simple name, so IVersion.Name becomes "Name:".
	 */
	protected final String getPropertyLabelText(Class<? extends IModelProperty> prop) {
		if ( prop == IVersion.MinVersion.class ) return "From CydeRex version (included):";
		if ( prop == IVersion.MaxVersion.class ) return "To CydeRex version (excluded):";
		StringBuilder strBuilder= new StringBuilder();
		strBuilder.append(WordFormat.UPPER_CAMEL.to(WordFormat.CAPITALIZED_WORDS, prop.getSimpleName()));
		strBuilder.append(':');
		return strBuilder.toString();
	}

	/**
	 * Same conversion as getPropertyLabelText but without the trailing colon, for group titles.
	 */
	protected final String getPropertyGroupText(Class<? extends IModelProperty> prop) {
		StringBuilder strBuilder= new StringBuilder();
		strBuilder.append(WordFormat.UPPER_CAMEL.to(WordFormat.CAPITALIZED_WORDS, prop.getSimpleName()));
		return strBuilder.toString();
	}

	/**
	 * Quick check run on every model change: only the name and tool-version validators run, no
	 * archives are touched. The first ERROR status sets the page message and returns false; a null
	 * status or any lower severity counts as passing and clears the message.
	 */
	private boolean fastValidatePage() {
		List<IStoreValidator> validators= ImmutableList.of(
				StoreValidators.forName(this.version),
				StoreValidators.forToolVersions(this.version, EditStoreVersionWizardPage.toVersionNames(this.toolVersions))
			);
		for (IStoreValidator validator: validators) {
			IStatus status= validator.validate();
			if ( status != null && status.getSeverity() == IStatus.ERROR ) {
				this.setErrorMessage(status.getMessage());
				return false;
			}
		}
		this.setErrorMessage(null);
		return true ;
	}

	/**
	 * Slower check run on demand. It first rebuilds every temporary zip so the file getters return
	 * fresh archives, then runs the binary, templates, sample-project and style-project
	 * validators. The boolean given to the last three is the negation of isMandatoryArchive for
	 * that file type.
	 */
	boolean fullValidatePage() {
		final List<IStatus> statuses= Lists.newArrayList();
		try {
			this.createTempZipFiles();
			final List<IStoreValidator> validators= ImmutableList.of(
				StoreValidators.forBinaryFile(this.getBinaryFile(), this.resType, false),
				StoreValidators.forTemplatesFile(this.getTemplatesFile(), this.isMandatoryArchive(FileType.TEMPLATES)?false:true, this.resType.getIfmlNature()),
				StoreValidators.forIfmlSampleProjectFile(this.getSampleProjectFile(), this.isMandatoryArchive(FileType.SAMPLE_PROJECT)?false:true, this.resType.getIfmlNature()),
				StoreValidators.forIfmlStyleProjectFile(this.getStyleProjectFile(), this.isMandatoryArchive(FileType.STYLE_PROJECT)?false:true, this.resType.getIfmlNature())
			);
			// Runs in a forked thread that cannot be cancelled; the collected statuses are read
			// after run returns.
			this.getContainer().run(true, false, new IRunnableWithProgress() {

				@Override
				public void run(IProgressMonitor monitor) {
					statuses.addAll(StoreValidators.findErrors(validators, monitor));
				}
			});
		} catch (InterruptedException e) {
		} catch (final Exception e) {
			// A failure while building zips or validating is shown in an error dialog posted
			// asynchronously to the display thread, and the page reports failure.
			Displays.getDisplay().asyncExec(new Runnable() {
				
				@Override
				public void run() {
					new ErrorDialogBuilder()
						.shell(Workbenches.getActiveShell())
						.title("Error")
						.message(e.getMessage())
						.exception(e.getCause())
						.build()
						.open();
				}
			});
			return false;
		}
		// Any collected status is listed in a ValidationResultDialog and blocks the page; only an
		// empty list passes.
		if ( ! statuses.isEmpty() ) {
			new ValidationResultDialog(getContainer().getShell(), statuses).open();
			return false;
		}
		return true;
	}
	
	@Override
	public void modelChanged(ModelChangedEvent event) {
		this.setPageComplete(fastValidatePage());
	}
	
	IVersion getVersion() {
		return this.version;
	}
	
	/**
	 * Indexes 0 to 3 follow the FileType order and match the slots filled by createTempZipFile.
	 */
	File getBinaryFile() {
		return this.getFile(0);
	}

	File getTemplatesFile() {
		return this.getFile(1);
	}

	File getSampleProjectFile() {
		return this.getFile(2);
	}

	File getStyleProjectFile() {
		return this.getFile(3);
	}
	
	/**
	 * Prefers the temporary zip built by createTempZipFiles; otherwise it asks the settings for
	 * the file of the version key at the same index.
	 */
	private File getFile(int index) {
		if ( this.tempZipFiles[index] != null ) {
			return this.tempZipFiles[index];
		} else {
			return EditWizardSettings.getFile(this.version, EditWizardSettings.VersionKey.values()[index]);
		}
	}
	
	/**
	 * Merges the given tool version names with the extra versions from StoreCore, skipping
	 * duplicates, and sorts them as strings. An empty entry is then put at index 0, after sorting,
	 * so it always comes first in the list.
	 */
	private static List<String> toVersionNames(List<IToolVersion> toolVersions) {
		List<String> names= Lists.newArrayList();
		for (IToolVersion version: toolVersions) {
			names.add(version.getName());
		}
		for (String version : StoreCore.getDefault().getAdditionalToolVersions()) {
			if ( ! names.contains(version) ) {
				names.add(version);
			}
		}
		Collections.sort(names);
		names.add(0, "");
		return names;
	}

	/**
	 * Rebuilds the temporary zips for all four file types, in FileType order; an exception on one
	 * type leaves the later types untouched.
	 */
	void createTempZipFiles() throws IOException, CoreException {
		for (FileType fileType: FileType.values()) {
			this.createTempZipFile(fileType);
		}
	}
	
	private void createTempZipFile(FileType fileType) throws IOException, CoreException {
		// Release previous temporaries, if any
		int index= fileType.ordinal();
		if ( this.tempZipFiles[index] != null ) {
			this.tempZipFiles[index].delete();
			this.tempZipFiles[index]= null;
		}
		// Packaging depends on whether the type uses full-path binaries for this resource type and
		// on its byte source provider, so a Model.wr may be rewritten on the way into the zip.
		this.tempZipFiles[index]= EditWizardSettings.createTempZipFile(this.version, fileType.getSettingsKey(), this, fileType.hasFullPathBinary(this.resType), fileType.getByteSourceProvider(this.resType));
	}
	
	/**
	 * In modify mode the copies taken in doCreateControl are restored; if the controls were never
	 * built that list is empty and nothing is restored. In create mode every setting stored under
	 * the new version's id is removed.
	 */
	void performCancel() {
		if ( this.editMode != EditMode.CREATE ) {
			for (EditWizardSettings.Data data: initialSettings) {
				data.restore(version);
			}
		} else {
			// Remove settings if page is used in create mode
			EditWizardSettings.clearVersionSettings(this.version.getId());
		}
	}
	
	@Override
	public void dispose() {
		this.version.getDocument().removeModelChangedListener(this);
		super.dispose();
	}

	/**
	 * major starts at 1 and becomes the largest first group over all version names; minor starts
	 * at -1 and becomes the largest second group among names with that major, then is increased by
	 * one. For example, with no versions the result is 1.0, and with 1.2, 2.0 and 2.3 it is 2.4.
	 * Unparsable parts are skipped.
	 */
	private static String findNextVersion(IItem item) {
		int major= 1;
		int minor= -1;
		for (IVersion version: item.getVersionList()) {
			Integer majorObj= getVersionPart(version, 1);
			if ( majorObj != null ) {
				major= Math.max(major, majorObj);
			}
		}
		for (IVersion version: item.getVersionList()) {
			Integer majorObj= getVersionPart(version, 1);
			if ( majorObj != null && majorObj == major ) {
				Integer minorObj= getVersionPart(version, 2);
				if ( minorObj != null ) {
					minor= Math.max(minor, minorObj);
				}
			}
		}
		minor+= 1;
		return String.format("%d.%d", major, minor);
	}
	
	@Nullable
	private static Integer getVersionPart(IVersion version, int regexpGroup) {
		Matcher matcher= IVersion.NAME_PATTERN.matcher(version.getName());
		if ( matcher.matches() && matcher.groupCount() >= regexpGroup ) {
			String part= matcher.group(regexpGroup);
			if ( part.startsWith(".") ) {
				part= part.substring(1);
			}
			return Ints.tryParse(part);
		}
		return 0;
	}
	
}
