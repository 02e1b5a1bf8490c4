/*
 * Shows a resizable dialog where the user either picks one of the native plugin items that the
 * manager computes as selectable, or names a ZIP file on disk to import. The Builder checks its
 * inputs and constructs the dialog, whose constructor loads the item list, then resolves the
 * initial selection against that list. Radio clicks, text edits and table selection changes all
 * lead to updateResult, which rebuilds the single Result and enables OK only when one exists.
 * okPressed asks before overwriting an already imported file, and getDialogResult exposes the last
 * computed Result.
 */
package com.cyderex.ide.units.internal.nativ.editors;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.fieldassist.ControlDecorations;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.internal.nativ.editors.AbstractNativePluginPart.InternalSelectionAdapter;
import com.cyderex.ide.units.internal.nativ.editors.NativePluginItem.AbstractNativePluginItem;
import com.cyderex.ide.units.internal.nativ.editors.NativePluginItem.AvailableNativePluginItem;
import com.cyderex.ide.units.internal.nativ.editors.NativePluginItem.Separator;
import com.cyderex.ide.units.internal.nativ.editors.RequiredNativePluginsTablePart.TableViewerComparator;
import com.cyderex.ide.units.internal.nativ.editors.RequiredNativePluginsTablePart._LabelProvider;
import com.cyderex.model.query.mobile.nativ.PluginInstance;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DecoratingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.StyledString.Styler;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.SelectionDialog;

public final class AddRequiredNativePluginSelectionDialog extends SelectionDialog {

    /**
     * Fluent setters only store values; nothing is validated until build is called.
     */
    public static final class Builder {

        private Shell shell;

        private INativePluginManager nativePluginManager;

        private String title;

        private String description;

        private PluginInstance initialSelectionPluginInstance;

        public Builder shell(final Shell shell) {
            this.shell = shell;
            return this;
        }

        public Builder nativePluginManager(final INativePluginManager nativePluginManager) {
            this.nativePluginManager = nativePluginManager;
            return this;
        }

        public Builder title(final String title) {
            this.title = title;
            return this;
        }

        public Builder description(final String description) {
            this.description = description;
            return this;
        }

        /**
         * Only the local identifier of the given instance is used, to find a matching item in the
         * dialog input.
         */
        public Builder initialSelectionLocalIdentifier(final PluginInstance initialSelectionInstance) {
            this.initialSelectionPluginInstance = initialSelectionInstance;
            return this;
        }

        /**
         * Throws NullPointerException when shell or manager is unset and IllegalStateException
         * when the title is null or empty; a null description becomes an empty string and shows no
         * label.
         */
        public AddRequiredNativePluginSelectionDialog build() {
            checkNotNull(this.shell);
            checkNotNull(this.nativePluginManager);
            checkState(!Strings.isNullOrEmpty(this.title));

            final AddRequiredNativePluginSelectionDialog result = new AddRequiredNativePluginSelectionDialog(this.shell, this.nativePluginManager, this.title, Strings.nullToEmpty(this.description));

            // Runs after construction because the lookup scans fInput, which the constructor
            // fills.
            result.doSetInitialSelection(this.initialSelectionPluginInstance);

            return result;
        }

    }

    /**
     * Exactly one of the two fields is non-null: each private constructor sets one and rejects
     * null for it.
     */
    public static final class Result {

        public final AvailableNativePluginItem selectedAvailablePlugin;

        public final File externalNativePluginToImport;

        private Result(final AvailableNativePluginItem selectedAvailablePlugin) {
            this.selectedAvailablePlugin = checkNotNull(selectedAvailablePlugin);
            this.externalNativePluginToImport = null;
        }

        private Result(final File externalNativePluginToImport) {
            this.selectedAvailablePlugin = null;
            this.externalNativePluginToImport = checkNotNull(externalNativePluginToImport);
        }

    }

    private static final int NAME_WIDTH = 480;


    /**
     * Keying the settings section by class name gives this dialog its own stored bounds.
     */
    private static final String DIALOG_SETTING_SECTION_NAME = AddRequiredNativePluginSelectionDialog.class.getName();


    private final INativePluginManager fNativePluginManager;

    private Button fAvailableNativePluginRadioButton;

    private Button fImportNativePluginRadioButton;

    private Composite fAvailableNativePluginPanel;

    private TableViewer fTableViewer;

    private Composite fImportNativePluginPanel;

    private Text fImportNativePluginText;

    private ControlDecoration fImportNativePluginTextDecoration;


    /**
     * Null whenever the current inputs do not form a valid choice; the OK button's enabled state
     * mirrors this.
     */
    private Result fResult;

    private final String fDescription;

    /**
     * Stays null when no instance was given or no item matched its local identifier.
     */
    private NativePluginItem fInitialSelection;

    /**
     * Computed once in the constructor and shared by the initial-selection lookup and the table
     * input.
     */
    private final Collection<NativePluginItem> fInput;


    /**
     * Shared by both radio buttons; exceptions are logged instead of being thrown back into the
     * SWT event loop.
     */
    private final InternalSelectionAdapter radioButtonsListener = new InternalSelectionAdapter() {

        @Override
        public void widgetSelected(final SelectionEvent e) {
            try {
                statusChanged();
            } catch (final Exception exception) {
                Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
            }
        }

    };


    /**
     * SWT.RESIZE lets the user resize, and the bounds are stored through getDialogBoundsSettings.
     */
    private AddRequiredNativePluginSelectionDialog(@Nonnull final Shell shell, @Nonnull final INativePluginManager nativePluginManager, final String title, final String description) {
        super(shell);
        super.setShellStyle(super.getShellStyle() | SWT.RESIZE);
        super.setHelpAvailable(false);
        this.fNativePluginManager = checkNotNull(nativePluginManager);
        this.fDescription = description;
        this.setTitle(title);
        this.fInput = this.fNativePluginManager.computeSelectableNativePluginItems();
    }

    /**
     * Returns the plugin's settings section for this dialog, creating it on first use.
     */
    private IDialogSettings getDialogSettings() {
        final IDialogSettings workbenchSettings = UnitsPlugin.getDefault().getDialogSettings();
        IDialogSettings section = workbenchSettings.getSection(AddRequiredNativePluginSelectionDialog.DIALOG_SETTING_SECTION_NAME);
        if (section == null)
            section = workbenchSettings.addNewSection(AddRequiredNativePluginSelectionDialog.DIALOG_SETTING_SECTION_NAME);

        return section;
    }

    @Override
    protected IDialogSettings getDialogBoundsSettings() {
        return this.getDialogSettings();
    }

    /**
     * Clears any earlier value, then scans fInput in order; the first AbstractNativePluginItem
     * with an equal local identifier wins and items of other types are skipped.
     */
    private void doSetInitialSelection(final PluginInstance pluginInstance) {
        this.fInitialSelection = null;
        if (pluginInstance == null)
            return;

        for (final NativePluginItem nativePluginItem : this.fInput) {
            if (nativePluginItem instanceof AbstractNativePluginItem && pluginInstance.getLocalIdentifier().equals(((AbstractNativePluginItem) nativePluginItem).getLocalIdentifier())) {
                this.fInitialSelection = nativePluginItem;
                break;
            }
        }
    }

    @Override
    protected Control createContents(final Composite parent) {
        // super.createContents builds the dialog area and the button bar, so the radio buttons and
        // the OK button that statusChanged reads already exist here.
        final Control contents = super.createContents(parent);

        // A radio button must be selected before statusChanged, since updateResult throws when
        // neither is.
        this.fAvailableNativePluginRadioButton.setSelection(true);
        this.fImportNativePluginRadioButton.setSelection(false);
        this.statusChanged();

        if (this.fInitialSelection != null) {
            // Setting the selection notifies the table's selection listener, so updateResult runs
            // and OK becomes enabled if the item is an AvailableNativePluginItem; the true flag
            // scrolls it into view.
            this.fTableViewer.setSelection(new StructuredSelection(this.fInitialSelection), true);
        }

        return contents;
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        // The base area is a composite, so the cast holds; the inner panel fills it and fillPanel
        // adds the widgets.
        final Composite area = (Composite) super.createDialogArea(parent);
        final Composite panel = new Composite(area, SWT.NONE);
        panel.setFont(panel.getParent().getFont());
        GridDataFactory.fillDefaults().grab(true, true).applyTo(panel);
        GridLayoutFactory.fillDefaults().applyTo(panel);
        this.fillPanel(panel);

        return area;
    }

    private void fillPanel(final Composite panel) {
        // The description label is added only when the text is non-empty.
        if (!Strings.isNullOrEmpty(this.fDescription)) {
            final Label descriptionLabel = new Label(panel, SWT.NONE);
            descriptionLabel.setText(this.fDescription);
            GridDataFactory.fillDefaults().grab(true, false).applyTo(descriptionLabel);
        }


        // available native plugin panel

        this.fAvailableNativePluginRadioButton = new Button(panel, SWT.RADIO);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(this.fAvailableNativePluginRadioButton);
        this.fAvailableNativePluginRadioButton.setText("Select an available native plugin");
        this.fAvailableNativePluginRadioButton.addSelectionListener(this.radioButtonsListener);

        this.fAvailableNativePluginPanel = new Composite(panel, SWT.NONE);
        this.fAvailableNativePluginPanel.setFont(this.fAvailableNativePluginPanel.getParent().getFont());
        // Indented 20 pixels under its radio button, with a height hint of 200 pixels.
        GridDataFactory.fillDefaults().grab(true, true).indent(20, 0).hint(-1, 200).applyTo(this.fAvailableNativePluginPanel);
        GridLayoutFactory.fillDefaults().applyTo(this.fAvailableNativePluginPanel);

        // SWT.SINGLE allows at most one selected row, matching updateResult's use of only the
        // first element.
        this.fTableViewer = new TableViewer(this.fAvailableNativePluginPanel, SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        this.fTableViewer.setContentProvider(new ArrayContentProvider());
        this.fTableViewer.setComparator(TableViewerComparator.INSTANCE);
        this.fTableViewer.setLabelProvider(new _DecoratingLabelProvider());
        GridDataFactory.fillDefaults().grab(true, true).applyTo(this.fTableViewer.getControl());

        // Each selection change recomputes the result and the OK button state.
        this.fTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(final SelectionChangedEvent event) {
                try {
                    updateResult();
                } catch (final Exception exception) {
                    Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
                }
            }

        });

        // Double-click accepts only when OK is enabled, so double-clicking a row that yields no
        // Result does nothing.
        this.fTableViewer.addDoubleClickListener(new IDoubleClickListener() {

            @Override
            public void doubleClick(final DoubleClickEvent event) {
                tryToForceOk();
            }

        });

        final Table table = this.fTableViewer.getTable();
        GridDataFactory.fillDefaults().grab(true, true).hint(510, -1).applyTo(table);
        table.setHeaderVisible(false);
        table.setLinesVisible(false);

        // The one header-less column is not user-resizable; its width follows the table instead.
        final TableColumn column = new TableColumn(table, SWT.LEFT, 0);
        column.setResizable(false);
        column.setMoveable(false);
        table.addControlListener(new ControlAdapter() {

            @Override
            public void controlMoved(final ControlEvent e) {
                super.controlResized(e);
            }

            @Override
            public void controlResized(final ControlEvent e) {
                try {
                    // Leaves 30 pixels of margin with a floor of 20: a 510-pixel table gives 480,
                    // a 40-pixel table gives max(10, 20) = 20.
                    column.setWidth(Math.max(table.getBounds().width - 30, 20));
                } catch (final Throwable exception) {
                    Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
                }
            }

        });

        // ArrayContentProvider takes the collection as is and TableViewerComparator orders the
        // rows.
        this.fTableViewer.setInput(this.fInput);
        this.fTableViewer.refresh();


        // import native plugin panel

        this.fImportNativePluginRadioButton = new Button(panel, SWT.RADIO);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(this.fImportNativePluginRadioButton);
        this.fImportNativePluginRadioButton.setText("Import and add a native plugin from a ZIP file");
        this.fImportNativePluginRadioButton.addSelectionListener(this.radioButtonsListener);

        this.fImportNativePluginPanel = new Composite(panel, SWT.NONE);
        this.fImportNativePluginPanel.setFont(this.fImportNativePluginPanel.getParent().getFont());
        // Unlike the table panel it does not grab extra height; two columns hold the path field
        // and the Browse button.
        GridDataFactory.fillDefaults().grab(true, false).indent(20, 0).applyTo(this.fImportNativePluginPanel);
        GridLayoutFactory.fillDefaults().numColumns(2).applyTo(this.fImportNativePluginPanel);

        this.fImportNativePluginText = new Text(this.fImportNativePluginPanel, SWT.BORDER);
        // The decoration at the field's top left shows the error or warning status set by
        // updateResult.
        this.fImportNativePluginTextDecoration = new ControlDecoration(this.fImportNativePluginText, SWT.LEFT | SWT.TOP);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(this.fImportNativePluginText);
        // Each keystroke revalidates the typed path.
        this.fImportNativePluginText.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(final ModifyEvent e) {
                try {
                    statusChanged();
                } catch (final Exception exception) {
                    Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
                }
            }

        });

        final Button browseButton = new Button(this.fImportNativePluginPanel, SWT.PUSH);
        browseButton.setText("Browse...");
        GridDataFactory.fillDefaults().grab(false, true).hint(90, -1).applyTo(browseButton);
        browseButton.addSelectionListener(new InternalSelectionAdapter() {

            @Override
            public void widgetSelected(final SelectionEvent e) {
                try {
                    performBrowse();
                } catch (final Exception exception) {
                    Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
                }
            }

        });
    }

    /**
     * The chooser opens with the current text as file name; a cancelled chooser returns null and
     * leaves everything unchanged. getCanonicalPath can throw IOException, which reaches the
     * Browse listener and is logged.
     */
    private void performBrowse() throws IOException {
        final String currentFilePath = this.fImportNativePluginText.getText();

        final FileDialog dialog = new FileDialog(this.getShell(), SWT.OPEN);

        dialog.setText("Select the native plugin zip file");
        dialog.setFilterExtensions(new String[] { "*.zip" });
        dialog.setFileName(currentFilePath);

        final String newFilePath = dialog.open();
        if (Strings.isNullOrEmpty(newFilePath))
            return;

        final String filePath = new File(newFilePath).getCanonicalPath();

        // setText itself fires the modify listener, which already calls statusChanged; the
        // explicit call below repeats the same recomputation.
        this.fImportNativePluginText.setText(filePath);
        this.statusChanged();
    }

    /**
     * Enables the panel whose radio button is selected and disables the other, then recomputes the
     * result.
     */
    private void statusChanged() {
        setEnabled(this.fAvailableNativePluginPanel, this.fAvailableNativePluginRadioButton.getSelection());
        setEnabled(this.fImportNativePluginPanel, this.fImportNativePluginRadioButton.getSelection());

        this.updateResult();
    }

    /**
     * Control.setEnabled on a composite leaves its children's own enabled flags unchanged, so the
     * method recurses through the whole subtree.
     */
    private static void setEnabled(final Control control, final boolean enabled) {
        control.setEnabled(enabled);
        if (control instanceof Composite)
            for (final Control child : ((Composite) control).getChildren()) {
                setEnabled(child, enabled);
            }
    }

    private void updateResult() {

        // Reset first so any path that finds no valid choice leaves OK disabled.
        this.fResult = null;

        if (this.fAvailableNativePluginRadioButton.getSelection()) {

            // Only an AvailableNativePluginItem gives a Result; an empty selection or any other
            // row type leaves it null.
            final Object obj = Selections.toStructuredSelection(this.fTableViewer.getSelection()).getFirstElement();

            if (obj instanceof AvailableNativePluginItem)
                this.fResult = new Result((AvailableNativePluginItem) obj);

        } else if (this.fImportNativePluginRadioButton.getSelection()) {

            // A null status clears the decoration, as for an empty path.
            IStatus status = null;

            final String filePath = this.fImportNativePluginText.getText().trim();
            // An empty or blank path gives neither a result nor a message.
            if (!Strings.isNullOrEmpty(filePath)) {

                final File file = new File(filePath);
                // A missing path, or one naming a directory, shows an error and gives no result.
                if (!file.isFile()) {
                    status = Statuses.getErrorStatus(null, "File not found", null);
                } else {
                    this.fResult = new Result(file);
                    final IFile tgxFile = this.fNativePluginManager.computeTargetNativePluginLocation(file);
                    // An existing target only warns; the result stays valid and okPressed asks for
                    // confirmation.
                    if (tgxFile.exists()) {
                        status = Statuses.getWarningStatus(null, "File already imported", null);
                    }
                }
            }

            ControlDecorations.update(this.fImportNativePluginTextDecoration, status);

        } else {
            // Unreachable while one radio button is selected, which createContents ensures before
            // the first call.
            throw new RuntimeException();
        }

        this.getButton(IDialogConstants.OK_ID).setEnabled(this.fResult != null);
    }

    /**
     * Goes through okPressed only when OK is enabled, which guarantees fResult is non-null there.
     */
    private void tryToForceOk() {
        if (this.getButton(IDialogConstants.OK_ID).isEnabled()) {
            this.okPressed();
        }
    }

    @Override
    protected void okPressed() {
        // OK is enabled only with a Result, so fResult is non-null here; selected available
        // plugins skip the overwrite check.
        if (this.fResult.externalNativePluginToImport != null) {
            final IFile tgxFile = this.fNativePluginManager.computeTargetNativePluginLocation(this.fResult.externalNativePluginToImport);
            // The target is recomputed because the file may have appeared since the last
            // validation; declining the confirmation returns and keeps the dialog open.
            if (tgxFile.exists()) {
                if (!MessageDialog.openConfirm(this.getShell(), "Overwrite", new StringBuilder().append("The native plugin file ").append(tgxFile.getProjectRelativePath()).append(" already exists.\n").append("Overwrite?").toString())) {
                    return;
                }
            }
        }
        super.okPressed();
    }

    /**
     * fResult is not cleared when the dialog is cancelled, so the value reflects the last inputs
     * rather than how the dialog closed.
     */
    public Result getDialogResult() {
        return this.fResult;
    }

    /**
     * Supplies styled text to the table and plain text through ILabelProvider, taking images from
     * the shared _LabelProvider.
     */
    private static final class _DecoratingLabelProvider extends DecoratingStyledCellLabelProvider implements ILabelProvider {

        private static final Styler SEPARATOR_STYLER = new Styler() {

            @Override
            public void applyStyles(final TextStyle textStyle) {
                textStyle.foreground = Separator.FOREGROUND_COLOR;
            }

        };

        private _DecoratingLabelProvider() {
            // The delegate returns null styled text, but getStyledText is overridden below, so
            // text never comes from it.
            super(new _NullStyledLabelProvider(), null, null);
        }

        @Override
        public String getText(final Object element) {
            // Plain text is the styled text without its styles.
            return this.getStyledText(element).toString();
        }

        @Override
        protected StyledString getStyledText(final Object element) {
            final StyledString result = new StyledString();

            if (element instanceof Separator) {
                // Separator rows show a fixed caption in Separator.FOREGROUND_COLOR.
                result.append("----- System Plugins -----", SEPARATOR_STYLER);

            } else if (element instanceof AvailableNativePluginItem) {
                final AvailableNativePluginItem item = (AvailableNativePluginItem) element;
                // Renders name and version, for example name Foo with version 1.0 gives "Foo
                // (1.0)".
                result.append(item.getName()).append(" (").append(new StringBuilder().append(item.getPluginVersion()).toString()).append(")");

                if (!item.isBuiltin()) {
                    // Non-builtin items add their definition file name in the counter style, after
                    // a space.
                    result.append(' ').append(item.getDefinitionFileName(), StyledString.COUNTER_STYLER);
                }

            } else {
                // The table input may contain only separators and available plugin items; anything
                // else throws.
                throw new RuntimeException(new StringBuilder().append("Unexpected element ").append(element).toString());
            }

            return result;
        }

        @Override
        public Image getImage(final Object element) {
            // Column 0 of the shared table label provider supplies the icon for every element.
            return _LabelProvider.INSTANCE.getColumnImage(element, 0);
        }

        /**
         * Placeholder delegate whose getStyledText returns null for every element.
         */
        private static final class _NullStyledLabelProvider extends LabelProvider implements IStyledLabelProvider {

            @Override
            public StyledString getStyledText(final Object element) {
                return null;
            }

        }

    }

}
