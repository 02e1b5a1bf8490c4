/*
 * Shows a resizable modal dialog in which the user edits a condition expression in a script viewer
 * with content assist, and hands the edited text back through getValue. The constructor stores the
 * starting text. createDialogArea then builds the message label, the script viewer and an optional
 * side panel, and only afterwards does createButtonsForButtonBar load the text into the viewer,
 * because JFace creates the dialog area before the button bar. Completion proposals combine the
 * provider's own variables with the page's variables, its master container's variables, the
 * project's context parameters and a fixed positionValues entry. Pressing OK copies the script
 * into value, any other button sets it to null, and open disposes the viewer once the dialog has
 * closed.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.script.IClasspathInfo;
import com.cyderex.commons.mf.ui.editors.script.ScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.MethodProposal;
import com.cyderex.commons.mf.ui.editors.script.assistant.VariableProposal;
import com.cyderex.commons.mf.ui.editors.script.helpers.ScriptKind;
import com.cyderex.commons.mf.ui.editors.script.helpers.TemplateEditorHelper;
import com.cyderex.commons.mf.ui.viewers.AbstractScriptViewer;
import com.cyderex.ide.core.DomainClassHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IWebPanel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.UpdateVariablesPropertyCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class ConditionExpressionDialog extends TrayDialog {
    private static final String[] NORMAL_CONTEXT_PARAMETERS = {"RoleCtxParam", "UserCtxParam"};

    /**
     * Both images are fetched once, when the class loads, and are shared by every proposal this
     * dialog builds.
     */
    private static final Image VARIABLE_IMAGE = WebMLImages.VARIABLE.get();
    private static final Image CONTEXT_PARAMETER = WebMLImages.CONTEXT_PARAMETER.get();

    private String title;
    private String message;
    /**
     * After the dialog closes this holds the script if OK was pressed, or null if another button
     * was pressed.
     */
    private String value = "";
    private Button okButton;
    /**
     * Null until createDialogArea runs; buttonPressed, createButtonsForButtonBar, open and the
     * Variables button all dereference it.
     */
    private AbstractScriptViewer scriptViewer;;
    /**
     * Read by configureShell, so setHelpContextId only takes effect when it is called before open.
     */
    private String helpContextId;
    private IWebPanel fPage;
    private IWebProject webProject;
    /**
     * The value "EL" selects a plain TextViewer; any other value, including null, selects a
     * SourceViewer.
     */
    private String language;

    public ConditionExpressionDialog(
            Shell parentShell,
            String dialogTitle,
            String dialogMessage,
            String initialValue,
            IWebPanel page,
            IWebProject webProject,
            String language) {
        super(parentShell);
        fPage = page;
        this.webProject = webProject;
        this.language = language;
        setShellStyle(getShellStyle() | SWT.RESIZE);
        title = dialogTitle;
        message = dialogMessage;
        // A null initial value becomes "", so the viewer starts empty instead of the null check in
        // createButtonsForButtonBar skipping it.
        value = StringUtils.defaultString(initialValue);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // The script is read before super.buttonPressed, which closes the dialog for OK and
        // Cancel, while the viewer's widgets still exist.
        if (buttonId == IDialogConstants.OK_ID) {
            value = scriptViewer.getScript();
        } else {
            // Callers must expect null here; it also means that if the same instance is reopened,
            // createButtonsForButtonBar skips setScript and the viewer starts empty.
            value = null;
        }
        super.buttonPressed(buttonId);
    }

    @Override
    public int open() {
        // Window.open blocks by default until the dialog closes, so the viewer is disposed only
        // after buttonPressed has captured its text.
        int result = super.open();
        scriptViewer.dispose();
        return result;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(shell, helpContextId);
        if (title != null) {
            shell.setText(title);
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // OK is made the default button, and the reference is kept so that subclasses can reach it
        // through getOkButton.
        okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        // The viewer was created in createDialogArea, which JFace runs before the button bar, so
        // it can be focused and filled here.
        scriptViewer.setFocus();
        if (value != null) {
            scriptViewer.setScript(value);
        }
    }

    /**
     * Hook that returns null; subclasses can override it, and the anonymous viewer below falls
     * back to its own classpath info whenever this returns null.
     */
    protected IClasspathInfo getClasspathInfo() {
        return null;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        // Two columns: the message and script viewer on the left, and the optional panel from
        // createRightComposite on the right.
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = convertVerticalDLUsToPixels(
                IDialogConstants.VERTICAL_MARGIN);
        layout.marginWidth = convertHorizontalDLUsToPixels(
                IDialogConstants.HORIZONTAL_MARGIN);
        layout.verticalSpacing = convertVerticalDLUsToPixels(
                IDialogConstants.VERTICAL_SPACING);
        layout.horizontalSpacing = convertHorizontalDLUsToPixels(
                IDialogConstants.HORIZONTAL_SPACING);
        composite.setLayout(layout);

        Composite centerComposite = new Composite(composite, SWT.NONE);
        layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.verticalSpacing = convertVerticalDLUsToPixels(
                IDialogConstants.VERTICAL_SPACING);
        layout.horizontalSpacing = convertHorizontalDLUsToPixels(
                IDialogConstants.HORIZONTAL_SPACING);
        centerComposite.setLayout(layout);
        centerComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

        // create message
        if (message != null) {
            Label label = new Label(centerComposite, SWT.WRAP);
            label.setText(message);
            GridData data = new GridData(GridData.FILL_HORIZONTAL);
            // The width hint stops the wrapping label from collapsing the dialog to a narrow
            // width.
            data.widthHint = convertHorizontalDLUsToPixels(
                    IDialogConstants.MINIMUM_MESSAGE_AREA_WIDTH);
            label.setLayoutData(data);
            label.setFont(parent.getFont());
        }
        scriptViewer = new AbstractScriptViewer(true){
            @Override
            protected TextViewer createTextViewer(Composite parent) {
                // The literal is compared first, so a null language safely reaches the
                // SourceViewer branch.
                if ("EL".equals(language)) {
                    // create viewer for EL expressions
                    return new TextViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL);
                } else {
                    // SourceViewer is built without a vertical ruler (the null argument).
                    return new SourceViewer(parent, null, SWT.H_SCROLL | SWT.V_SCROLL);
                }
            }
            @Override
            protected IScriptProposalProvider getProposalProvider() {
                return new ScriptProposalProvider(ScriptKind.of("rtx", "cexpr")){
                    @Override
                    public List<VariableProposal> getVariableProposals(){
                        // The provider's list is copied into a new ArrayList before adding to it,
                        // and the result is rebuilt from the model on every call.
                        List<VariableProposal> vars = new ArrayList<>(super.getVariableProposals());
                        vars.addAll(getVariables());
                        // positionValues is proposed with type int[] and no image, next to the
                        // page and context-parameter variables.
                        vars.add(TemplateEditorHelper.getVariableProposal(
                                "positionValues", 
                                "int[]",
                                "Position index values to be used for evaluating the condition " +
                                "or <code>null</code> if the condition is not being evaluated " +
                                "in an indexed context.", null));
                        // Sorting relies on VariableProposal's natural ordering, so entries from
                        // every source end up interleaved rather than grouped.
                        Collections.sort(vars);
                        return vars;
                    }
                };
            }
            
            @Override
            protected IClasspathInfo getClasspathInfo() {
                // A non-null result from the dialog's getClasspathInfo override takes precedence
                // over the viewer's default.
                IClasspathInfo classpathInfo = ConditionExpressionDialog.this.getClasspathInfo();
                if (classpathInfo != null) {
                    return classpathInfo;
                }
                return super.getClasspathInfo();
            }
        };
        Composite scriptComp = scriptViewer.createControl(centerComposite,
                SWT.BORDER);
        GridData gd = new GridData(GridData.FILL_BOTH);
        // Sized to about twenty text lines of the dialog font.
        gd.heightHint = convertHeightInCharsToPixels(20);
        scriptComp.setLayoutData(gd);
        // Null when no page is set, in which case the second grid column stays empty.
        Composite rightComposite = createRightComposite(composite);
        if (rightComposite != null) {
            rightComposite.setLayoutData(new GridData(GridData.FILL_VERTICAL
                    | GridData.VERTICAL_ALIGN_BEGINNING));
        }
        // Applied last so that every child created above gets the dialog font.
        applyDialogFont(composite);

        return composite;
    }

    /**
     * Builds the extra proposals in a fixed order: page variables, then master-container
     * variables, then context parameters. Duplicates are not removed, and webProject is
     * dereferenced unconditionally, so it must not be null.
     */
    private List<VariableProposal> getVariables(){
        List<VariableProposal> result = new ArrayList<>();
        if (fPage != null) {
            List<IVariable> pageVars = fPage.getVariableList();
            for (IVariable var : pageVars) {
                VariableProposal varProposal = TemplateEditorHelper.getVariableProposal(
                        var.valueOf("@name"), null, null, VARIABLE_IMAGE);
                result.add(varProposal);
            }
            // A page that is itself a master container does not look up a further container.
            if (!(fPage instanceof IMasterContainer)) {
                IMasterContainer masterContainer = WebModelHelper.getMasterContainer(fPage);
                if (masterContainer != null) {
                    pageVars = masterContainer.getVariableList();
                    for (IVariable var : pageVars) {
                        VariableProposal varProposal = TemplateEditorHelper.getVariableProposal(
                                var.valueOf("@name"), null, null,
                                VARIABLE_IMAGE);
                        result.add(varProposal);
                    }
                }
            }
        }
        List<IContextParameter> ctxParams = webProject.getWebModel().getContextParameterList();
        for (IContextParameter ctxParam : ctxParams) {
            String name = ctxParam.valueOf("@name");
            VariableProposal varProposal = null;
            // Three cases: listed ids get a bare name; non-class types use the @type text as the
            // type; class types resolve the domain class named by @class.
            if (ArrayUtils.contains(NORMAL_CONTEXT_PARAMETERS, ctxParam.valueOf("@id"))) {
                varProposal = TemplateEditorHelper.getVariableProposal(name,
                        null, null, CONTEXT_PARAMETER);
            } else if (!ctxParam.valueOf("@type").equals("class")) {
                varProposal = TemplateEditorHelper.getVariableProposal(name,
                        ctxParam.valueOf("@type"), null,
                        CONTEXT_PARAMETER);
            } else {
                // The element found by id is cast to IDomainClass; if no element is found, entity
                // is null and the parameter gets no proposal.
                IDomainClass entity = (IDomainClass) webProject.getElementById(ctxParam
                        .valueOf("@class"));
                if (entity != null) {
                    varProposal = TemplateEditorHelper.getVariableProposal(
                            name, entity.valueOf("@name"), null,
                            CONTEXT_PARAMETER);
                    List<IAttribute> keyAttrs = DomainClassHelper.getKeyAttributes(entity);
                    for (IAttribute attribute : keyAttrs) {
                        String fieldName = ClassHelper.toValidFieldName(attribute.valueOf("@name"));
                        // For example, if getJavaType returns java.lang.String, the type shown is
                        // String; types from other packages keep their full name.
                        String type = StringUtils.removeStart(ClassHelper.getJavaType(attribute.valueOf("@type")), "java.lang.");
                        MethodProposal mp = TemplateEditorHelper
                                .getFieldProposal(fieldName, type, null);
                        // Key attributes are attached as field proposals under the parameter, so
                        // they are offered as members of that variable.
                        varProposal.addMethodProposal(mp);
                    }
                }
            }
            // skip parameters whose class could not be resolved
            if (varProposal != null) {
                result.add(varProposal);
            }
        }
        return result;
    }
    
    /**
     * Protected so subclasses can replace the side panel; without a page there are no variables to
     * edit, so none is built.
     */
    protected Composite createRightComposite(Composite parent) {
        if (fPage == null) {
            return null;
        }
        Composite rightComposite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        rightComposite.setLayout(layout);
        Button editVarsBtn = new Button(rightComposite, SWT.NONE);
        editVarsBtn.setText(" Variables... ");
        GridData gd = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
        gd.verticalAlignment = GridData.BEGINNING;
        editVarsBtn.setLayoutData(gd);
        editVarsBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // VariablesDialog is parented to this dialog's shell and edits the variables of
                // fPage.
                VariablesDialog dialog = new VariablesDialog(getShell(), fPage);
                if (dialog.open() == Window.OK) {
                    VariablesDialog.VarInfo[] varInfos = (VariablesDialog.VarInfo[]) dialog.getResult();
                    // The edited variables are applied to the page by executing a command on the
                    // page's edit domain command stack.
                    UpdateVariablesPropertyCommand cmd = new UpdateVariablesPropertyCommand(fPage, varInfos);
                    // When the command cannot execute, the page is left unchanged, but a selected
                    // variable name is still inserted below.
                    if (cmd.canExecute()) {
                        cmd.setLabel("Change Variables");
                        MFUIPlugin.getDefault().getEditDomain(fPage).getCommandStack().execute(cmd);
                    }
                    VariablesDialog.VarInfo selVarInfo = dialog.getSelectedVarInfo();
                    if (selVarInfo != null) {
                        String varName = selVarInfo.getName();
                        if (!StringUtils.isBlank(varName)) {
                            // The chosen variable's name is inserted into the script; a null or
                            // blank name is ignored.
                            scriptViewer.insertText(varName);
                        }
                    }
                }
            }
        });
        return rightComposite;
    }

    protected Button getOkButton() {
        return okButton;
    }

    /**
     * Returns the initial text until the dialog closes, then the edited script after OK, or null
     * after any other button.
     */
    public String getValue() {
        return value;
    }

    /**
     * Must be called before open, since configureShell reads the id when the shell is set up.
     */
    public void setHelpContextId(String helpContextId){
        this.helpContextId = helpContextId;
    }

}
