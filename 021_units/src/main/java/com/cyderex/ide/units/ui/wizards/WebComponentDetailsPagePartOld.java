/*
 * Details part for WEB_OLD-type projects: a single text field for the service class name, kept in
 * step with the sub-wizard context and checked after every edit. A blank, malformed or already
 * existing name is an error. A class in the default package, or a type name that does not start
 * with an uppercase letter, is only a warning.
 */
package com.cyderex.ide.units.ui.wizards;

import com.google.common.base.Strings;
import com.cyderex.commons.base.Strings2;
import com.cyderex.ide.components.core.ComponentsProjectType;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

final class WebComponentDetailsPagePartOld extends AbstractComponentDetailsPagePart<WebComponentSubWizardContextOld> {

    private Text                      classNameEditor;

    WebComponentDetailsPagePartOld(ComponentDetailsWizardPage wizardPage) {
        super(wizardPage, ComponentsProjectType.WEB_OLD);
    }

    @Override
    Composite createControlPanel(Composite parent) {
        Composite panel = new Composite(parent, SWT.NONE);
        // remove forced Dialog font from caller into created
        // controls
        panel.setFont(panel.getParent().getFont());
        GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0).applyTo(panel);
        Label typeLabel = new Label(panel, SWT.LEFT);
        typeLabel.setFont(panel.getFont());
        typeLabel.setText("Enter the component service class name:");
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        classNameEditor = new Text(panel, SWT.BORDER);
        classNameEditor.setLayoutData(gd);
        // The typed name is stored first. If it is empty, the context's class name is read back
        // and put into the field, and SWT then fires this listener again with that text.
        classNameEditor.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                String className = classNameEditor.getText();
                getSubComponentWizardContext().setClassName(className);
                if (Strings.isNullOrEmpty(className)) {
                    className = getSubComponentWizardContext().getClassName();
                    classNameEditor.setText(className);
                }
                updateWizardValidationStatus();
            }
        });
        classNameEditor.setBackground(UnitsProjectWizard.TEXT_FIELD_BG_COLOR);
        return panel;
    }
    
    @Override
    void doDispose() {
    	// Nothing to dispose.
    }

    @Override
    void doUpdate(boolean visible) {
        // When the part becomes visible with an empty field, the field is filled from the context
        // and focused, with the caret placed after the last character.
        if (visible && Strings2.isBlank(classNameEditor.getText())) {
            String className = getSubComponentWizardContext().getClassName();
            classNameEditor.setText(className);
            classNameEditor.setFocus();
            classNameEditor.setSelection(className.length());
        }
    }

    @Override
    Status validate() {
        String className = getSubComponentWizardContext().getClassName();
        if (StringUtils.isBlank(className)) {
            return new Status(IStatus.ERROR, "unknown", IStatus.ERROR, "Enter a valid service class name.", null);
        }
        if (!isValidClassName(className)) {
            return new Status(IStatus.ERROR, "unknown", IStatus.ERROR, "The entered service class name is not valid.", null);
        }
        if (WebComponentSubWizardContextOld.classNameAlreadyExists(className, getWizardContext().getTargetProject())) {
            return new Status(IStatus.ERROR, "unknown", IStatus.ERROR, "The entered service class name already exists.", null);
        }
        if (className.indexOf(".") == -1) {
            return new Status(IStatus.WARNING, "unknown", 0, "The use of the default package is discouraged.", null);
        }
        int lastPointIndex = className.lastIndexOf(".");
        String classPart = className.substring(lastPointIndex + 1);
        // A name ending in a dot leaves an empty class part, which skips the case check.
        if (!"".equals(classPart)) {
            char firstChar = classPart.charAt(0);
            if (!Character.isUpperCase(firstChar)) {
                return new Status(IStatus.WARNING, "unknown", 0, "Type name is discouraged. By convention, Java type names usually start with an uppercase letter.", null);
            }
        }
        return null;
    }

    /**
     * Accepts a name only if every character is a Java identifier character or a dot. Example:
     * "a.b$C" passes, while "a-b" fails at '-'.
     */
    private static boolean isValidClassName(String className) {
        for (int i = 0; i < className.length(); i++) {
            char c = className.charAt(i);
            if (!Character.isJavaIdentifierPart(c) && c != '.') {
                return false;
            }
        }
        return true;
    }

}
