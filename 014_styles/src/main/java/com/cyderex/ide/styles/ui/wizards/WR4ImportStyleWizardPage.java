/*
 * First wizard page, which asks for the source style folder and the name of the project to create.
 * Editing either field revalidates both and sets the page's error message and completeness.
 * Choosing a valid folder copies its name into the name field, and that change validates the name
 * and stores it in the shared context. The folder is stored in the context under "sourceDir" and
 * the trimmed name under "styleName" only after validation passes. A valid folder is also saved in
 * the dialog settings and restored the next time the page opens.
 */
package com.cyderex.ide.styles.ui.wizards;

import java.io.File;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

/**
 * First page of WR4 style import wizard.
 * 
 * 
 */
public class WR4ImportStyleWizardPage extends WizardPage {

    /**
     * Key under which the last valid source folder is kept in the wizard's dialog settings.
     */
    private static final String SOURCE_DIR_ID = "SOURCE_DIR";
    private DirectoryFieldEditor dirEditor;
    private StringFieldEditor    nameEditor;
    private Map<String, Object>  context;

    /**
     * Create the first page.
     */
    public WR4ImportStyleWizardPage(String pageName,
            Map<String, Object> context) {
        super(pageName);
        this.context = context;
        setTitle("Import CydeRex 4.x Style");
        setDescription("Import an existing CydeRex 4.x style");
        // Next and Finish stay disabled until both fields pass validation.
        setPageComplete(false);
    }

    /**
     * Create contens of the first page.
     */
    public void createControl(Composite parent) {

        initializeDialogUnits(parent);

        Composite topLevel = new Composite(parent, SWT.NONE);
        topLevel.setLayout(new GridLayout());
        topLevel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL
                | GridData.HORIZONTAL_ALIGN_FILL));
        topLevel.setFont(parent.getFont());

        // Source dir selection area.
        Composite dirSelectionArea = new Composite(topLevel, SWT.NONE);
        GridData dirSelectionData = new GridData(GridData.FILL_HORIZONTAL);
        dirSelectionArea.setLayoutData(dirSelectionData);

        GridLayout dirSelectionLayout = new GridLayout();
        dirSelectionLayout.numColumns = 3;
        dirSelectionLayout.makeColumnsEqualWidth = false;
        dirSelectionLayout.marginWidth = 0;
        dirSelectionLayout.marginHeight = 0;
        dirSelectionArea.setLayout(dirSelectionLayout);

        dirEditor = new DirectoryFieldEditor("directorySelect",
                "Source Style Directory: ", dirSelectionArea);
        dirEditor.getTextControl(dirSelectionArea).addModifyListener(
                new ModifyListener() {

                    @Override
                    public void modifyText(ModifyEvent e) {
                        // Checks run in sequence: the folder first, overwriting the name with the
                        // folder name, and then the name. The folder is remembered only when both
                        // pass.
                        setPageComplete(validateSourceDirectory(true));
                        if (isPageComplete()) {
                            setPageComplete(validateStyleName());
                        }
                        if (isPageComplete()) {
                            IDialogSettings settings = getDialogSettings();
                            if (settings != null) {
                                settings.put(SOURCE_DIR_ID,
                                        dirEditor.getStringValue());
                            }
                            setErrorMessage(null);
                        }
                    }
                });

        Composite styleNameArea = new Composite(topLevel, SWT.NONE);
        GridData styleNameData = new GridData(GridData.FILL_HORIZONTAL);
        styleNameArea.setLayoutData(styleNameData);

        GridLayout styleNameLayout = new GridLayout();
        styleNameLayout.numColumns = 3;
        styleNameLayout.makeColumnsEqualWidth = false;
        styleNameLayout.marginWidth = 0;
        styleNameLayout.marginHeight = 0;

        styleNameArea.setLayout(styleNameLayout);

        nameEditor = new StringFieldEditor("styleName", "Style Name: ",
                styleNameArea);
        nameEditor.getTextControl(styleNameArea).addModifyListener(
                new ModifyListener() {

                    @Override
                    public void modifyText(ModifyEvent e) {
                        // Passing false keeps the typed name from being overwritten by the folder
                        // name.
                        setPageComplete(validateStyleName());
                        if (isPageComplete()) {
                            setPageComplete(validateSourceDirectory(false));
                        }
                        if (isPageComplete()) {
                            // The trimmed value is stored, and only when the folder is valid too,
                            // so the context never receives a name paired with a bad folder.
                            context.put("styleName",
                                    nameEditor.getStringValue().trim());
                            setErrorMessage(null);
                        }
                    }
                });

        // Placed after both editors exist, because setting the folder text fires the folder
        // listener, which writes to the name editor.
        IDialogSettings settings = getDialogSettings();
        if (settings != null) {
            dirEditor.setStringValue(settings.get(SOURCE_DIR_ID));
            boolean nameValid = validateStyleName();
            // Validates again after the restore; whichever check fails last leaves its message on
            // the page.
            setPageComplete(validateSourceDirectory(nameValid) && nameValid);
        }
        setMessage(null);
        setControl(topLevel);

        PlatformUI.getWorkbench().getHelpSystem()
                .setHelp(topLevel,
                        "com.cyderex.ide.styles." + getClass().getSimpleName());
    }

    /**
     * Checks in order that the folder exists, is a directory and holds the style marker file,
     * stopping at the first failure with its message. Only on success is the folder put into the
     * context; a value from an earlier valid folder stays there while the page is incomplete.
     */
    private boolean validateSourceDirectory(boolean updateStyleName) {
        String dirName = dirEditor.getStringValue();
        if (dirName == null) {
            setErrorMessage("The source directory is not specified");
            return false;
        }
        File dir = new File(dirName);
        if (!dir.exists()) {
            setErrorMessage("The source directory does not exist");
            return false;
        }
        if (!dir.isDirectory()) {
            setErrorMessage("The source path does not point to a directory");
            return false;
        }
        // A folder counts as a CydeRex 4.x style only if it has a _style.xml file at its top
        // level.
        File styleFile = new File(dir, "_style.xml");
        if (!styleFile.exists() || !styleFile.isFile()) {
            setErrorMessage("The source directory does not contain a CydeRex 4.x style");
            return false;
        }

        if (updateStyleName) {
            String styleName = dir.getName();
            // Setting the text fires the name field's modify listener, which validates the name
            // and puts it into the context.
            nameEditor.setStringValue(styleName);
        }

        context.put("sourceDir", dir);
        return true;
    }

    /**
     * Rejects a blank name, a name that exactly matches an existing project, and a name that
     * matches one ignoring case. For example, with a project "MyStyle" present, "mystyle" passes
     * the exact check but fails the second one.
     */
    private boolean validateStyleName() {
        String styleName = nameEditor.getStringValue();
        if (styleName != null) {
            styleName = styleName.trim();
        }
        if (styleName == null || styleName.equals("")) {
            setErrorMessage("The style name is not specified");
            return false;
        }

        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        if (root.getProject(styleName).exists()) {
            setErrorMessage("A project with the same name already exists");
            return false;
        }
        // The exact-match check runs first, so that case gets the more specific message.
        if (checkMembers(root.getProjects(), styleName)) {
            setErrorMessage("A project with the same name but with different case already exists. This can cause conflicts.");
            return false;
        }
        return true;
    }

    /**
     * True when any resource name equals the given name ignoring case; a null array counts as no
     * match.
     */
    private boolean checkMembers(IResource[] members, String name) {
        if (members == null) {
            return false;
        }
        for (IResource member : members) {
            if (member.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
