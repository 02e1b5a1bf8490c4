/*
 * Edits one conditional-layout entry: a layout name picked from a read-only combo, plus a
 * condition script. The edits go into a working ConditionalLayoutInfo built from the caller's
 * info, or a blank one when none is given. Combo selections and key releases in the viewer write
 * into it and call refresh, which disables OK while the name is empty or the script is blank, and
 * colours the name as an error when it is not one of the offered items. On OK, computeResult hands
 * back the working info as the single result, and open disposes the viewer after the dialog
 * closes.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.MethodProposal;
import com.cyderex.commons.mf.ui.editors.script.assistant.VariableProposal;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.commons.mf.ui.viewers.ScriptViewer;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class ConditionalLayoutEditDialog extends SelectionStatusDialog {
    /**
     * Only passed to updateButtonsEnableState to disable OK, so its empty message is never shown.
     */
    private static final IStatus ERROR_STATUS = Statuses.getErrorStatus(null, "", WRUIPlugin.getDefault().getBundle()); 
    private CCombo2 combo;
    private ScriptViewer scriptViewer;
    /**
     * The working entry that both listeners write to and computeResult returns.
     */
    private ConditionalLayoutInfo tempInfo;
    /**
     * Must not be null; its size and entries fill the combo.
     */
    private List<String> layoutNames;

    public ConditionalLayoutEditDialog(Shell parent, ConditionalLayoutInfo info,
            List<String> layoutNames) {
        super(parent);
        setShellStyle(getShellStyle() | SWT.RESIZE);
        setTitle("Edit Layout");
        // A null info starts with an empty name and script, so refresh initially disables OK.
        if (info == null) {
            tempInfo = new ConditionalLayoutInfo("", "");
        } else {
            tempInfo = new ConditionalLayoutInfo(info);
        }
        this.layoutNames = layoutNames;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite selComponent = createSelectionComponent(area);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
        selComponent.setLayoutData(gd);
        return area;
    }
    
    private Composite createSelectionComponent(Composite parent) {
        Composite composite = DialogUtils.createComposite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.marginHeight = 5;
        layout.marginWidth = 5;
        composite.setLayout(layout);

        Label label = new Label(composite, SWT.LEFT);
        label.setFont(parent.getFont());
        label.setText("Layout:");
        combo = new CCombo2(composite, SWT.BORDER | SWT.READ_ONLY);
        combo.setVisibleItemCount(10);
        combo.setBackground(composite.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
        combo.setFont(parent.getFont());
        // The capacity allows for the blank entry plus every layout name.
        List<String> items = new ArrayList<String>(layoutNames.size() + 1);
        // Add an initial empty value in order to allow empty selection
        items.add("");
        items.addAll(layoutNames);
        combo.setItems(items.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
        // A stored name missing from layoutNames is still shown, and refresh then paints it in the
        // error colour.
        combo.setText(tempInfo.getName());
        GridData gd = new GridData();
        gd.horizontalAlignment = GridData.FILL;
        gd.grabExcessHorizontalSpace = true;
        combo.setLayoutData(gd);
        combo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The combo is read-only, so the name changes only through selection, never by
                // typing.
                tempInfo.setName(combo.getText());
                refresh();
            }
        });
        
        Label label2 = new Label(composite, SWT.NONE);
        label2.setText("Expression:");
        gd = new GridData(GridData.FILL_BOTH);
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalSpan = 2;
        label2.setLayoutData(gd);

        scriptViewer = new ScriptViewer(true){
            @Override
            protected IScriptProposalProvider getProposalProvider() {
                // The element variable and the getById function are added to the provider each
                // time it is requested.
                IScriptProposalProvider proposalProvider = super.getProposalProvider();
                VariableProposal elementVar = new VariableProposal("element", "Element", "The condition context element", WebMLImages.VARIABLE.get());
                proposalProvider.addVariableProposal(elementVar);
                MethodProposal getByIdProposal = new MethodProposal("getById(id)", "Element", "Returns the element with the given id", 64);
                proposalProvider.addFunctionProposal(getByIdProposal);
                return proposalProvider;
            }
        };
        Composite scriptComp = scriptViewer.createControl(composite, SWT.BORDER);
        // The script can only be set after createControl has built the viewer's widgets.
        scriptViewer.setScript(tempInfo.getScript());
        gd = new GridData(GridData.FILL_BOTH);
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalSpan = 2;
        gd.widthHint = DialogUtils.convertWidthInCharsToPixels(composite, 70);
        gd.heightHint = DialogUtils.convertHeightInCharsToPixels(composite, 15);
        scriptComp.setLayoutData(gd);
        scriptViewer.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // The script is synced on every key release, so a change that arrives without a
                // key release is only picked up at the next one.
                tempInfo.setScript(scriptViewer.getScript());
                refresh();
            }
        });
        // The help context id is built from the simple class name, so a subclass gets its own id.
        // For this class it is com.cyderex.ide.ui.ConditionalLayoutEditDialog.
        PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, "com.cyderex.ide.ui."+getClass().getSimpleName());
        return composite;
    }
    
    @Override
    public void create() {
        super.create();
        // refresh runs after super.create because it needs the shell and the OK button, which
        // exist only from then on.
        refresh();
    }
    
    private void refresh() {
        // For example, an empty name or a script of only spaces disables OK, while name main with
        // script true enables it.
        if (combo.getText().equals("")) {
            updateButtonsEnableState(ERROR_STATUS);
        } else if (scriptViewer.getScript().trim().equals("")) {
            updateButtonsEnableState(ERROR_STATUS);
        } else {
            updateButtonsEnableState(Status.OK_STATUS);
        }
        Display display = getShell().getDisplay();
        // The check also counts the blank item, so an empty name keeps the normal colour even
        // though OK is disabled.
        if (!ArrayUtils.contains(combo.getItems(), combo.getText())) {
            combo.setTextForeground(JFaceColors.getErrorText(display));
        } else {
            combo.setTextForeground(display.getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
        }
    }

    @Override
    protected void computeResult() {
        // Wrapped in a one-element array; callers read the edited info as the first entry of
        // getResult.
        setSelectionResult(new Object[]{tempInfo});
    }
    
    @Override
    public int open() {
        // The viewer is disposed only after the blocking open returns, once the result has been
        // computed.
        int result = super.open();
        scriptViewer.dispose();
        return result;
    }

}
