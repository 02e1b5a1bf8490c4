/*
 * Opens a resizable title-area dialog named "Localize" whose whole working area is one
 * LocalizeComposite, built from the I18NInfo and optional start element given to the constructor.
 * It also registers a workbench help context for that area.
 */
package com.cyderex.ide.ui.i18n.dialogs;

import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.i18n.model.I18NInfo;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Dialog that allows istant editing of localized messages and patterns.
 *
 */
public class LocalizeDialog extends TitleAreaDialog {
    /**
     * May be null; LocalizeComposite then skips selecting a model element.
     */
    private IWebMLElement startElem;
    private I18NInfo i18n;

    public LocalizeDialog(I18NInfo i18n, IWebMLElement startElem, Shell shell) {
        super(shell);
        // RESIZE is added to the default shell style so the user can enlarge the editors.
        setShellStyle(getShellStyle() | SWT.RESIZE);
        this.startElem = startElem;
        this.i18n = i18n;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Localize");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        setTitleImage(WebMLImages.LOCALE_WIZBAN.get());
        setTitle("Localized Messages and Patterns");
        setMessage("Define localized messages and define pattern types.");
        // Dialog units are computed from the composite's font before the child composite is built,
        // so sizes based on them use that font.
        initializeDialogUnits(composite);
        new LocalizeComposite(composite, i18n, startElem);
        // The dialog font is applied after LocalizeComposite exists so every child control it
        // created also receives it.
        Dialog.applyDialogFont(composite);
        // The help context id is built from the runtime class name, e.g.
        // "com.cyderex.ide.ui.LocalizeDialog". A subclass would get its own id.
        PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, "com.cyderex.ide.ui." + this.getClass().getSimpleName());
        return composite;
    }
}
