/*
 * A selection dialog that lets the user pick a style file or folder from a project tree and, in
 * the add and overwrite modes, enter a resource name. The constructor checks the caller's data
 * against the mode and makes a working copy, which the name field and tree listeners then edit;
 * the caller's data is only read. Each edit calls updateStatus, which decides whether OK is
 * enabled. okPressed stores the working copy as the single result, which getResultData returns.
 * Tree labels are suffixed with the sorted names that path2ResourceNames maps to each
 * project-relative path.
 */
package com.cyderex.ide.styles.ui.dialogs;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.fieldassist.ControlDecorations;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.commons.mf.ui.viewers.ResourceTreeContentProvider;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.generator.io.IOHelper;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.internal.core.resources.LayoutConfigurationBuilder;
import com.cyderex.ide.styles.internal.editors.ResourceTreeComparator;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.DecoratingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.dialogs.SelectionDialog;
import org.eclipse.ui.model.WorkbenchLabelProvider;

@SuppressWarnings("restriction")
public class AddResourcesTreeDialog extends SelectionDialog {

	/**
	 * Sets the name decoration and the OK button state from the working data. It must run only
	 * after the buttons exist, because getButton(OK_ID) is used without a null check. A name
	 * already in fAlreadyIncludedNames, for example "header" when that set holds "header", gives
	 * an error status and disables OK whatever the tree selection.
	 */
	private void updateStatus() {
		IStatus nameStatus = null;
		if (fAlreadyIncludedNames != null && fAlreadyIncludedNames.contains(workingData.getName())) {
			nameStatus = Statuses.getErrorStatus(null, "Resource already exists", null);;
		} else {
			nameStatus = Status.OK_STATUS;
		}
		// The decorator is null in SELECT_PATH mode, where no name field is built.
		if (nameTextDecorator != null) {
			ControlDecorations.update(nameTextDecorator, nameStatus);
		}

		// The viewer is null if this runs before the dialog area is created.
		IStructuredSelection selection = Selections.toStructuredSelection(treeViewer != null ? treeViewer.getSelection() : null);
		boolean enabled = false;
		IStatus checkedStatus = nameStatus;
		if (checkedStatus == null || checkedStatus.isOK()) {
			// The tree allows multi-selection, but more than one selected item always disables OK.
			if (selection != null && selection.size() > 1) {
				enabled = false;
			} else if (addResourceMode) {
				// In the add and overwrite modes a non-empty name is enough; choosing a file or
				// folder is optional.
				enabled = !Strings.isNullOrEmpty(workingData.getName());
			} else
			{
				// In SELECT_PATH mode OK needs a single file or folder to be selected.
				enabled = workingData.getSelection() != null;
			}
		}
		getButton(IDialogConstants.OK_ID).setEnabled(enabled);
	}

	/**
	 * ADD_RESOURCE and OVERWRITE both show the name field; only ADD_RESOURCE lets the user edit
	 * it.
	 */
	public enum WorkingMode {
		ADD_RESOURCE, OVERWRITE, SELECT_PATH
	}

	/**
	 * Tree content rooted at a style project's underlying project. The dialog casts its content
	 * provider to this class to get the tree input, so a provider of any other type fails when the
	 * dialog area is built.
	 */
	public static final class TreeContentProvider extends ResourceTreeContentProvider {
		private final IStyleProject rootProject;

		public TreeContentProvider(IStyleProject rootProject) {
			this.rootProject = Preconditions.checkNotNull(rootProject);
			// Keeps only files whose names pass the style-file filter and folders whose names pass
			// the style-directory filter; any other element is hidden.
			this.setFilter(new IFilter() {
				@Override
				public boolean select(Object toTest) {
					if (toTest instanceof IFile) {
						return IOHelper.STYLE_FILE_FILTER.accept(null, ((IResource) toTest).getName());
					}

					if (toTest instanceof IFolder) {
						if (!IOHelper.STYLE_DIR_FILTER.accept(null, ((IResource) toTest).getName())) {
							return false;
						}
						return true;
						
					}

					return false;
				}
			});
		}

		/**
		 * Asks hasChildren of the project root, so the answer reflects the filter above.
		 */
		public boolean isEmpty() {
			return !hasChildren(getRootElem());
		}

		private IProject getRootElem() {
			return this.rootProject.getProject();
		}
	}

	private static final String DIALOG_SETTING_SECTION_NAME = AddResourcesTreeDialog.class.getName();
	@Nonnull
	private final Map<String, Collection<String>> path2ResourceNames;
	private TreeViewer treeViewer;
	private ControlDecoration nameTextDecorator;
	private Text nameTextField;
	private ITreeContentProvider fContentProvider;
	private final boolean addResourceMode;
	/**
	 * The caller's data, read for the initial name and selection but never changed here.
	 */
	private final ResourcesTreeDialogData fData;
	/**
	 * The copy that the listeners edit and that okPressed hands back as the result.
	 */
	private final ResourcesTreeDialogData workingData;
	private final WorkingMode fMode;
	private final Collection<String> fAlreadyIncludedNames;

	/**
	 * Wraps path2ResourceNames and alreadyIncludedNames in unmodifiable views rather than copying
	 * them, so later changes the caller makes to them still show through.
	 */
	public AddResourcesTreeDialog(@Nonnull ResourcesTreeDialogData data, @Nullable Map<String, Collection<String>> path2ResourceNames, @Nonnull ITreeContentProvider contentProvider, @Nonnull Shell shell, @Nonnull WorkingMode mode, Collection<String> alreadyIncludedNames) {
		super(shell);

		// init internal fields
		Preconditions.checkNotNull(contentProvider);
		Preconditions.checkNotNull(data);
		Preconditions.checkNotNull(mode);
		this.fMode = mode;
		this.fData = data;
		this.workingData = data.getCopy();
		if (alreadyIncludedNames != null)
			fAlreadyIncludedNames = Collections.unmodifiableCollection(alreadyIncludedNames);
		else
			fAlreadyIncludedNames = Collections.<String> emptySet();

		addResourceMode = this.fMode.equals(WorkingMode.ADD_RESOURCE) || this.fMode.equals(WorkingMode.OVERWRITE);

		// set dialog properties
		if (fMode.equals(WorkingMode.ADD_RESOURCE)) {
			setTitle("Add Resource");
			// The add and overwrite modes must start with no selected resource.
			Preconditions.checkArgument(this.fData.getSelection() == null);

		} else if (fMode.equals(WorkingMode.OVERWRITE)) {
			setTitle("Overwrite Resource");
			Preconditions.checkArgument(this.fData.getSelection() == null);
		} else if (fMode.equals(WorkingMode.SELECT_PATH)) {
			setTitle("Select Content File");
		} else {
			// Cannot be reached with the current enum values, because mode has already been
			// checked for null.
			throw new RuntimeException("Unexpected state");
		}

		if (fMode.equals(WorkingMode.OVERWRITE)) {
			// Overwrite needs the existing name, which is then shown read-only. Add needs an empty
			// name, which the user types.
			Preconditions.checkArgument(!Strings.isNullOrEmpty(this.fData.getName()), "Resource Name can't be null or empty in overwrite mode");
			workingData.setName(this.fData.getName());
		} else if (fMode.equals(WorkingMode.ADD_RESOURCE)) {
			Preconditions.checkArgument(Strings.isNullOrEmpty(this.fData.getName()), "Resource Name must be null or empty in add resource mode");
		}

		// Makes the dialog resizable; the size it is given is kept through
		// getDialogBoundsSettings.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		setHelpAvailable(false);

		this.fContentProvider = contentProvider;
		if (path2ResourceNames != null) {
			this.path2ResourceNames = Collections.unmodifiableMap(path2ResourceNames);
		} else {
			this.path2ResourceNames = Collections.emptyMap();
		}

	}

	/**
	 * Returns the section of the plugin's dialog settings named after this class, creating it the
	 * first time.
	 */
	private IDialogSettings getDialogSettings() {
		IDialogSettings workbenchSettings = StylesPlugin.getDefault().getDialogSettings();
		IDialogSettings section = workbenchSettings.getSection(DIALOG_SETTING_SECTION_NAME);
		if (section == null) {
			section = workbenchSettings.addNewSection(DIALOG_SETTING_SECTION_NAME);
		}
		return section;
	}

	@Override
	protected IDialogSettings getDialogBoundsSettings() {
		return getDialogSettings();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		createSelectionComponent(area);
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The buttons are created here, so this is the first point where updateStatus can set the
		// OK button safely.
		super.createButtonsForButtonBar(parent);
		
		// set the initial state of the OK button
		updateStatus();
	}

	/**
	 * Builds a two-column grid: the name label and field take one row, then the prompt label and
	 * the tree each span both columns.
	 */
	private Composite createSelectionComponent(Composite parent) {
		Composite selComponent = DialogUtils.createComposite(parent, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(selComponent);
		GridLayoutFactory.swtDefaults().margins(0, 0).numColumns(2).applyTo(selComponent);

		if (addResourceMode) {
			createTextField(selComponent);
		}
		String labelMsg;
		if (addResourceMode) {
			labelMsg = "Select the resource file (if applicable):";
		} else {
			labelMsg = "Select resource content file";
		}
		Label label = DialogUtils.createLabel(selComponent, labelMsg, SWT.NONE);
		GridDataFactory.generate(label, 2, 1);

		Tree tree = new Tree(selComponent, SWT.BORDER | SWT.MULTI);
		// Sized to about 60 characters wide and 25 lines high, and it grows with the dialog.
		GridDataFactory.fillDefaults().span(2, 1).hint(convertWidthInCharsToPixels(60), convertHeightInCharsToPixels(25)).grab(true, true).applyTo(tree);
		tree.setFont(selComponent.getFont());
		treeViewer = new TreeViewer(tree);
		treeViewer.setLabelProvider(new _DecoratingLabelProvider(new TreeLabelProvider(), path2ResourceNames));
		treeViewer.setContentProvider(fContentProvider);
		treeViewer.setComparator(new ResourceTreeComparator());
		treeViewer.setInput(((TreeContentProvider) fContentProvider).getRootElem());

		// In SELECT_PATH mode, double-clicking confirms only when OK is enabled, which means a
		// single file or folder is selected.
		if ( fMode.equals(WorkingMode.SELECT_PATH)) {
			treeViewer.addDoubleClickListener(new IDoubleClickListener() {
				@Override
				public void doubleClick(DoubleClickEvent event) {
					Button okButton = getButton(IDialogConstants.OK_ID);
					if (okButton != null && !okButton.isDisposed() && okButton.isEnabled()) {
						okPressed();
					}
				}
			});
		}
		
		// The initial selection is applied before the listener is added, so it does not fire; the
		// working copy keeps the selection it got from getCopy.
		IResource selection = fData.getSelection();
		if (selection != null) {
			treeViewer.setSelection(new StructuredSelection(selection), true);
		}

		treeViewer.addSelectionChangedListener(new _TreeSelectionListener());

		expandRoot();
		return selComponent;
	}

	/**
	 * In overwrite mode the field is disabled and has no listeners, so the name stays as the
	 * constructor set it.
	 */
	private void createTextField(Composite parent) {
		Label nameLabel = new Label(parent, SWT.LEFT);
		nameLabel.setFont(parent.getFont());
		nameLabel.setText("Name: ");
		GridDataFactory.swtDefaults().grab(false, false).applyTo(nameLabel);

		nameTextField = new Text(parent, SWT.SINGLE | SWT.BORDER);
		nameTextField.setFont(parent.getFont());
		GridDataFactory.fillDefaults().grab(true, false).indent(2, 0).applyTo(nameTextField);
		nameTextField.setText(Strings.nullToEmpty(fData.getName()));
		if (fMode.equals(WorkingMode.ADD_RESOURCE)) {
			nameTextField.addModifyListener(new _ModifyListener());
			nameTextField.addVerifyListener(new _VerifyListener());
			nameTextField.setEnabled(true);
		} else {
			nameTextField.setEnabled(false);
		}

		nameTextDecorator = new ControlDecoration(nameTextField, SWT.LEFT | SWT.TOP);

		// An empty spacer label, two pixels high, spanning both columns below the name row.
		GridDataFactory.fillDefaults().grab(false, false).hint(1, 2).span(2, 1).applyTo(new Label(parent, SWT.NONE));
	}

	/**
	 * Expands to level 2 only when the project shows exactly one top-level item, so that item's
	 * children are visible at once.
	 */
	private final void expandRoot() {
		final int rootNumber = treeViewer.getTree().getItemCount();
		if (rootNumber == 1) {
			treeViewer.expandToLevel(2);
		}
	}

	@Override
	protected void okPressed() {
		// The result is set before super.okPressed, which closes the dialog.
		setSelectionResult(new Object[] { workingData });
		super.okPressed();
	}

	/**
	 * Returns null if the dialog ended without OK, since no result was set.
	 */
	public ResourcesTreeDialogData getResultData() {
		Object[] res = getResult();
		if (res != null && res.length > 0) {
			return (ResourcesTreeDialogData) res[0];
		}
		return null;
	}

	/** Rejects any typed text containing characters not allowed in resource identifiers. */
	private final class _VerifyListener implements VerifyListener {
		@Override
		public void verifyText(VerifyEvent e) {
			// Checks every character of the inserted text. One invalid character rejects the whole
			// insertion, so a paste is never half applied. A deletion has empty text and always
			// passes.
			final String string = e.text;
			final char[] chars = new char[string.length()];
			string.getChars(0, chars.length, chars, 0);
			for (int i = 0; i < chars.length; i++) {
				final char inputChar = chars[i];

				if (!LayoutConfigurationBuilder.isValidResourceIdentifierCharacter(inputChar)) {
					e.doit = false;
					return;
				}
			}
		}
	}

	private final class _ModifyListener implements ModifyListener {
		@Override
		public void modifyText(ModifyEvent e) {
			// An empty field is stored as an empty string, which updateStatus treats as no name.
			if (!Strings.isNullOrEmpty(nameTextField.getText()))
				workingData.setName(nameTextField.getText());
			else
				workingData.setName("");
			updateStatus();
		}
	}

	private final class _TreeSelectionListener implements ISelectionChangedListener {
		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			IStructuredSelection selection = Selections.toStructuredSelection(event.getSelection());
			Object elem = null;
			// Only a single selected file or folder is recorded. Several items, or a selected
			// element that is neither, clear the working selection to null.
			if (selection != null && selection.size() == 1) {
				elem = selection.getFirstElement();
			}
			if ((elem instanceof IFile || elem instanceof IFolder))
				workingData.setSelection((IResource) elem);
			else
				workingData.setSelection(null);
			updateStatus();
		}
	}

	/**
	 * Appends the names that use each file or folder, in the counter style. For example, names
	 * {"beta", "Alpha"} on path "styles/main" give the label "main (Alpha beta)".
	 */
	private static final class _DecoratingLabelProvider extends DecoratingStyledCellLabelProvider implements ILabelProvider {
		private final Map<String, Collection<String>> path2ResourceNames;
		/**
		 * Caches the suffix per path; an empty string records that a path has no names. The cache
		 * is never cleared, so a path's suffix is computed only once.
		 */
		private final Map<String, String> label2usingNamesMap = Maps.newHashMap();

		public _DecoratingLabelProvider(DelegatingStyledCellLabelProvider.IStyledLabelProvider provider, Map<String, Collection<String>> path2ResourceNames) {
			super(provider, null, null);
			this.path2ResourceNames = Preconditions.checkNotNull(path2ResourceNames);
		}

		@Override
		public String getText(Object element) {
			// Returns plain text that includes the suffix, for consumers that use the
			// ILabelProvider interface.
			return getStyledText(element).toString();
		}

		@Override
		protected StyledString getStyledText(Object element) {
			StyledString styledString = super.getStyledText(element);
			if (element instanceof IFile || element instanceof IFolder) {
				IResource res = (IResource) element;
				String path = res.getProjectRelativePath().toString();
				String txt = label2usingNamesMap.get(path);

				if (txt == null) {
					Collection<String> names = path2ResourceNames.get(path);
					if (names != null && !names.isEmpty()) {
						List<String> list = Lists.newArrayList(names);
						// Sorted case-insensitively, so the order does not depend on how the
						// source collection iterates.
						Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
						txt = "(" + Joiner.on(" ").join(list) + ")";
					}
					label2usingNamesMap.put(path, Strings.nullToEmpty(txt));
				}
				if (!Strings.isNullOrEmpty(txt))
					styledString.append(' ').append(txt, StyledString.COUNTER_STYLER);
			}
			return styledString;
		}
	}

	/**
	 * Takes resource images and text from the workbench label provider, and project text and image
	 * from the style project and StylesImages.
	 */
	private static final class TreeLabelProvider extends LabelProvider implements DelegatingStyledCellLabelProvider.IStyledLabelProvider {

		/**
		 * A single static workbench label provider, shared by all instances.
		 */
		private static final ILabelProvider WORKBENCH_LABEL_PROVIDER = new WorkbenchLabelProvider();

		@Override
		public Image getImage(Object element) {
			if (element instanceof IResource) {
				return WORKBENCH_LABEL_PROVIDER.getImage(element);
			} else if (element instanceof IStyleProject) {
				return StylesImages.get((IStyleProject) element);
			}
			return super.getImage(element);
		}

		@Override
		public String getText(Object element) {
			if (element instanceof IResource) {
				return WORKBENCH_LABEL_PROVIDER.getText(element);
			} else if (element instanceof IStyleProject) {
				return ((IStyleProject) element).getName();
			}
			return super.getText(element);
		}

		/**
		 * Returns the text with no styling; _DecoratingLabelProvider adds the styled suffix.
		 */
		public StyledString getStyledText(Object element) {
			return new StyledString(getText(element));
		}

	}

}
