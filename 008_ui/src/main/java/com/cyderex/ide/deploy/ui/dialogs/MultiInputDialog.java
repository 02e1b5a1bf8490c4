package com.cyderex.ide.deploy.ui.dialogs;

import com.google.common.base.Predicates;
import com.openshift.internal.client.utils.StringUtils;

import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Class that prompts the user for a domain name, chosen or typed in a combo,
 * and an application name using a dialog. The dialog has OK and Cancel buttons.
 * <p>
 * A IInputValidator can be registered to the dialog as support for additional validation.
 * </p>
 */
public class MultiInputDialog extends Dialog {

     private String title;
     private String firstMessage, secondMessage;
     private String firstValue= "", secondValue = "";
     private IInputValidator validator;
     private Button okButton;
     private Combo list;
     private Text applicationText;
     private Text errorMessageText;
     private String errorMessage;

     /**
      * Iteration order sets both the combo's item order and the initial first value.
      */
     private Set<String> elements;

/**
 * Creates an input dialog with OK and Cancel buttons. Note that the dialog will have
 * no visual representation (no widgets) until it is told to open.
 * <p>
 * Note that the <code>open</code> method blocks for input dialogs.
 * </p>
 *
 * @param parentShell the parent shell, or null to create a top-level shell
 * @param dialogTitle the dialog title, or null if none
 * @param dialogMessage1 the first dialog message, or null if none
 * @param dialogMessage2 the second dialog message, or null if none
 * @param initialValues the values offered in the first field; the first one is the initial value
 * @param initialValue2 the initial second value, or null if none (equivalent to the empty string)
 * @param validator an input validator, or null if none
 */
public MultiInputDialog(Shell parentShell, String dialogTitle, String dialogMessage1, String dialogMessage2, Set<String> initialValues, String initialValue2, IInputValidator validator) {
 super(parentShell);
 this.title = dialogTitle;
 this.firstMessage = dialogMessage1;
 this.secondMessage = dialogMessage2;
 this.elements = initialValues;
 // initialValues must not be null. An empty set leaves the first field blank; otherwise the first
 // element the set's iterator yields is preselected.
 if(elements.isEmpty()) {
          firstValue = "";
       } else {
          firstValue= elements.iterator().next();
       }          
 if (initialValue2 == null){
  this.secondValue = ""; //$NON-NLS-1$
 } else {
  this.secondValue= initialValue2;
 }
 this.validator = validator;
}

/*
 * (non-Javadoc)
 * Method declared on Dialog.
 */
protected void buttonPressed(int buttonId) {
     // Values are read here because the widgets are disposed once super closes the dialog. Any
     // button other than OK sets both values to null, which callers can take as cancel.
     if (buttonId == IDialogConstants.OK_ID) {
          firstValue= list.getText();
          secondValue= applicationText.getText();
     } else {
          firstValue= null;
          secondValue= null;
     }
     super.buttonPressed(buttonId);
}
/*
 * (non-Javadoc)
 * Method declared on Window.
 */
protected void configureShell(Shell shell) {
 super.configureShell(shell);
 if (title != null)
  shell.setText(title);
}
/*
 * (non-Javadoc)
 * Method declared on Dialog.
 */
protected void createButtonsForButtonBar(Composite parent) {
 // create OK and Cancel buttons by default
 okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
 createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
 
 // Filling the combo here, after createDialogArea and once the OK button exists, means the modify
 // events from setText run validateInput with a button to disable, so invalid initial values leave
 // OK off.
 for(String value: this.elements) {
          list.add(value);
       }          
 
 if (firstValue != null) {
          this.list.setText(firstValue);
 }
 
 // Focus plus full selection on the application name let typing replace the initial value.
 applicationText.setFocus();
 
 if (secondValue != null) {
  applicationText.setText(secondValue);
  applicationText.selectAll();
 }
}
/*
 * (non-Javadoc)
 * Method declared on Dialog.
 */
protected Control createDialogArea(Composite parent) {
 // create composite
 Composite composite = (Composite) super.createDialogArea(parent);
 // create message

 if (firstMessage != null) {
  Label label = new Label(composite, SWT.WRAP);
  label.setText(firstMessage);
  GridData data = new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);
  data.widthHint = convertHorizontalDLUsToPixels(300);
  label.setLayoutData(data);
  label.setFont(parent.getFont());
 }
 
 // An editable combo, not read-only, so a domain outside the offered values can be typed.
 list = new Combo(composite, getInputTextStyle());
 list.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
 list.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
           validateInput();
      }
 });
 // create message

 if (secondMessage != null) {
  Label label = new Label(composite, SWT.WRAP);
  label.setText(secondMessage);
  GridData data = new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);
  data.widthHint = convertHorizontalDLUsToPixels(300);
  label.setLayoutData(data);
  label.setFont(parent.getFont());
 }
 applicationText = new Text(composite, getInputTextStyle());
 applicationText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
 applicationText.addModifyListener(new ModifyListener() {
  public void modifyText(ModifyEvent e) {
   validateInput();
  }
 });
 errorMessageText = new Text(composite, SWT.READ_ONLY | SWT.WRAP);
 errorMessageText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
 errorMessageText.setBackground(errorMessageText.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
 // Applies a message set before the widgets existed.
 setErrorMessage(errorMessage);

 applyDialogFont(composite);
 return composite;
}
/**
 * Returns the error message label.
 *
 * @return always <code>null</code>, the error message is shown in a text field
 */
protected Label getErrorMessageLabel() {
 return null;
}
/**
 * Returns the OK button.
 *
 * @return the OK button
 */
protected Button getOkButton() {
 return okButton;
}
/**
 * Returns the combo of the first value.
 *
 * @return the combo of the first value
 */
protected Combo getText() {
 return list;
}
/**
 * Returns the text field of the second value.
 * 
 * @return the text field of the second value
 */
protected Text getText2() {
 return applicationText;
}

/**
 * Returns the validator.
 *
 * @return the validator
 */
protected IInputValidator getValidator() {
 return validator;
}
/**
 * Returns the first value entered in this input dialog.
 *
 * @return the first value
 */
public String getValue() {
 return firstValue;
}

/**
 * Returns the second value entered in this input dialog.
 *
 * @return the second value
 */
public String getSecondValue() {
 return secondValue;
}

/**
 * Validates the input.
 * <p>
 * Checks the domain and application names; if both are valid, the request is
 * delegated to the supplied input validator object, if any.
 * The error message found is displayed in the dialog's message line.
 * This hook method is called whenever the text changes in the input fields.
 * </p>
 */
protected void validateInput() {
     // Both names must start with a lowercase letter followed by at least one lowercase letter or
     // digit: "ab1" passes, "a", "Ab" and "my-app" fail. Only the application name is lowercased
     // first, so "MyApp" passes. When both pass, the validator gets "application-domain", for
     // example "MyApp-dev1", with the application in its typed case.
     String errorMessage= null;
     String domainName= list.getText();
     String applicationName= applicationText.getText();
     if (StringUtils.isEmpty(domainName)) {
          errorMessage= "Invalid blank domain name";
     } else if (!Predicates.containsPattern("^[a-z][a-z0-9"+ "]+$").apply(domainName)) {
          errorMessage= "Invalid domain name";
     } else if (StringUtils.isEmpty(applicationName)) {
          errorMessage= "Invalid blank application name";
     } else if (!Predicates.containsPattern("^[a-z][a-z0-9"+ "]+$").apply(applicationName.toLowerCase())) {
          errorMessage= "Invalid application name";
     }
     if (validator != null && errorMessage == null) {
          errorMessage= validator.isValid(applicationText.getText() + "-" + domainName);
     }
     setErrorMessage(errorMessage);
}
/**
 * Sets or clears the error message.
 * If not <code>null</code>, the OK button is disabled.
 *
 * @param errorMessage the error message, or <code>null</code> to clear
 */
public void setErrorMessage(String errorMessage) {
 this.errorMessage= errorMessage;
 // Before createDialogArea the message is only stored.
 if (errorMessageText != null && !errorMessageText.isDisposed()) {
  errorMessageText.setText(errorMessage == null ? " \n " : errorMessage); //$NON-NLS-1$
  // A whitespace-only message is hidden like null, while the OK button below is enabled only for
  // null.
  boolean hasError= errorMessage != null && (StringConverter.removeWhiteSpaces(errorMessage)).length() > 0;
  errorMessageText.setEnabled(hasError);
  errorMessageText.setVisible(hasError);
  // Repaints the parent now, so the message change shows while the user types.
  errorMessageText.getParent().update();
  // Access the ok button by id, in case clients have overridden button creation.
  Control button = getButton(IDialogConstants.OK_ID);
  if (button != null) {
    boolean errorDoesNotExist = errorMessage == null;
    button.setEnabled(errorDoesNotExist);
  }
 }
}

/**
   * Returns the style bits that should be used for the input text field.
   * Defaults to a single line entry. Subclasses may override.
   * 
   * @return the integer style bits that should be used when creating the
   *         input text
   */
protected int getInputTextStyle() {
        return SWT.SINGLE | SWT.BORDER;
       }

}
