/*
 * A dialog for creating or editing one message key and its text. The key field accepts a value
 * only if it is non-blank and either unused among the current keys or equal to the key being
 * edited. The message field is a single-line text with an edit button that opens a wider
 * multi-line editor and copies the result back. For a new key, accepting that editor also confirms
 * this dialog if its OK button is enabled.
 */
package com.cyderex.ide.ui.i18n.dialogs;

import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.dialogs.MFMultipleInputDialog;
import com.cyderex.commons.mf.ui.dialogs.MultiLineInputDialog;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class EditCustomKeyDialog extends MFMultipleInputDialog {
    private static final String KEY_FIELD_ID = "KEY";
    private static final String VALUE_FIELD_ID = "VALUE";
    /**
     * Selects the title, where focus goes after sizing, and whether the multi-line editor also
     * confirms this dialog.
     */
    private final boolean newStateFlag;
    /**
     * The message text widget; it is assigned only in createCustomField, so constrainShellSize
     * relies on that having run first.
     */
    private Text text;

    public EditCustomKeyDialog(Shell parentShell, List<String> currentKeys, boolean newStateFlag, final String key, String value) {
        super(parentShell, newStateFlag ? "New Key" : "Edit Key", null);
        this.newStateFlag = newStateFlag;
        // Example: with current keys a and b while editing a, typing a or c is accepted, typing b
        // is rejected, and blank or whitespace-only input is always rejected.
        addTextField(KEY_FIELD_ID, "Key:", key, false, new MFMultipleInputDialog.Validator() {
            public boolean validate() {
                String newText = EditCustomKeyDialog.this.getValue(EditCustomKeyDialog.KEY_FIELD_ID);
                if (newText == null || newText.trim().equals("")) {
                    return false;
                }
                if (!currentKeys.contains(newText) || key.equals(newText)) {
                    return true;
                }
                return false;
            }
        }, true, newStateFlag);
        // The message is allowed to be empty and has no extra validator, so no non-empty check is
        // attached to it.
        addCustomField(VALUE_FIELD_ID, "Message:", value, true, null, true, true);
    }

    @Override
    protected void constrainShellSize() {
        super.constrainShellSize();
        // Only when editing an existing key does focus move to the message, after the superclass
        // has sized the shell.
        if (!this.newStateFlag) {
            this.text.setFocus();
        }
    }

    protected void createCustomField(String id, String labelText, String initialValue, boolean allowEmpty, MFMultipleInputDialog.Validator validator, boolean enabled, boolean editable) {
        Label label = new Label(this.panel, SWT.NONE);
        label.setText(labelText);
        label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
        // A nested two-column grid with no margins or spacing keeps the text and the edit button
        // flush on one row.
        Composite comp = new Composite(this.panel, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.horizontalSpacing = 0;
        comp.setLayout(layout);
        comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        this.text = new Text(comp, SWT.SINGLE | SWT.BORDER);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = 400;
        this.text.setLayoutData(data);
        this.text.setData("FIELD_ID", id);
        label.setSize(label.getSize().x, this.text.getSize().y);
        if (initialValue != null) {
            this.text.setText(initialValue);
        }
        // A required field gets a non-empty validator and is revalidated on every keystroke.
        if (!allowEmpty) {
            this.validators.add(new MFMultipleInputDialog.Validator() {
                public boolean validate() {
                    return !EditCustomKeyDialog.this.text.getText().equals("");
                }
            });
            this.text.addModifyListener(new ModifyListener() {
                @Override // org.eclipse.swt.events.ModifyListener
                public void modifyText(ModifyEvent e) {
                    EditCustomKeyDialog.this.validateFields();
                }
            });
        }
        // A caller's validator is added after the built-in non-empty one.
        if (validator != null) {
            this.validators.add(validator);
        }
        ImageHyperlink button = new ImageHyperlink(comp, SWT.NONE);
        button.setImage(MFImages.EDIT.get());
        button.setFont(JFaceResources.getDialogFont());
        GridData data2 = new GridData(SWT.FILL, SWT.FILL, false, false);
        button.setLayoutData(data2);
        // Opens a multi-line editor for the message value
        button.addHyperlinkListener(new HyperlinkAdapter() {
            @Override // org.eclipse.ui.forms.events.HyperlinkAdapter, org.eclipse.ui.forms.events.IHyperlinkListener
            public void linkActivated(HyperlinkEvent e) {
                // Captured before the editor opens so the result can be compared with it
                // afterwards.
                String oldValue = EditCustomKeyDialog.this.text.getText();
                MultiLineInputDialog editValueDialog = new MultiLineInputDialog(EditCustomKeyDialog.this.getShell(), "Edit message", null) {
                    protected int getPreferredWidthInChars() {
                        return 100;
                    }
                };
                editValueDialog.setHelpAvailable(false);
                if (editValueDialog.open(oldValue) == Window.OK) {
                    // defaultString turns a null result into an empty string.
                    String newValue = StringUtils.defaultString(editValueDialog.getValue());
                    if (newValue != null) {
                        // Leaves the field untouched when the editor returns the same text.
                        if (!newValue.equals(oldValue)) {
                            EditCustomKeyDialog.this.text.setText(newValue);
                        }
                        // For a new key, accepting the editor also presses the OK button of this
                        // dialog. It does so only while that button is enabled, so an invalid key
                        // still blocks it.
                        if (EditCustomKeyDialog.this.newStateFlag && EditCustomKeyDialog.this.getButton(IDialogConstants.OK_ID).isEnabled()) {
                            EditCustomKeyDialog.this.buttonPressed(IDialogConstants.OK_ID);
                        }
                    }
                }
            }
        });
        this.controlList.add(this.text);
    }

    /**
     * Reads the stored key field value by its id.
     */
    public String getKey() {
        return getValue(KEY_FIELD_ID);
    }

    /**
     * Reads the stored message field value by its id.
     */
    public String getValue() {
        return getValue(VALUE_FIELD_ID);
    }
}
