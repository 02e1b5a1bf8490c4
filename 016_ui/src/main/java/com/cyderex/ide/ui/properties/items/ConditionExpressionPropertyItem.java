package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.commands.UpdateTextPropertyCommand;
import com.cyderex.commons.mf.ui.editors.script.IClasspathInfo;
import com.cyderex.commons.mf.ui.editors.script.ScriptClasspathInfo;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.ITextValue;
import com.cyderex.ide.model.IWebPanel;
import com.cyderex.ide.ui.dialogs.ConditionExpressionDialog;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * A property item to edit the text of a condition expression.
 * 
 */
public final class ConditionExpressionPropertyItem extends TextAreaPropertyItem {

  //++ Fields

  private final String titleDialog;
  private final String messageDialog;
  private final String fileAttrName;
  private static final String TEXT_VALUE_TAG = "TextValue";

  //++ Constructor

  /**
   * Constructs a new ConditionExpressionPropertyItem.
   * 
   * @param labelText
   *          the label text of the item.
   * @param titleDialog
   *          the title of the dialog.
   * @param messageDialog
   *          the message of the dialog.
   * @param fileAttrName
   *          the name of the file attribute.
   * @param externalEditorsCount
   *          the number of the external editors.
   */
  public ConditionExpressionPropertyItem(final String labelText, final String titleDialog,
                                         final String messageDialog, String fileAttrName, final int externalEditorsCount) {
    // The condition text lives in a child node tagged "TextValue", which getTextNodePublicType
    // types as ITextValue.
    super(labelText, TEXT_VALUE_TAG, null, true, externalEditorsCount);
    this.titleDialog = titleDialog;
    this.messageDialog = messageDialog;
    this.fileAttrName = fileAttrName;
  }

  /** {@inheritDoc} */
  protected void editLinkRun(final MFPropertySection propSection, final Shell shell) {
    IConditionExpression condExpr = (IConditionExpression) elem;

    // The cast assumes the top-level panel found for the expression is an IWebPanel; the dialog
    // uses it as the page context.
    IWebPanel page = (IWebPanel) WebModelHelper.getTopLevelGenericPanelLikeIncludingContentPage(condExpr);

    String text = retrieveCurrentText();
    ConditionExpressionDialog dialog = new ConditionExpressionDialog(shell, titleDialog,
            messageDialog + " for '" + WebMLElementLabelProvider.INSTANCE.getText(condExpr) + "':", text, page,
            condExpr.getWebProject(), elem.valueOf("@language")) {
      @Override
      protected IClasspathInfo getClasspathInfo() {
        // The dialog asks for this when it needs it, so scripts resolve against the projects
        // referenced by the element's root at that moment.
        IProject[] refProjects = MFPlugin.getDefault()
            .getReferencedProjects(ConditionExpressionPropertyItem.this.elem.getRootElement());
        return new ScriptClasspathInfo(true, refProjects, null, null);
      }
    };
    // The help id is built from the class name, giving
    // "com.cyderex.ide.ui.ConditionExpressionPropertyItemDialog".
    dialog.setHelpContextId("com.cyderex.ide.ui." + getClass().getSimpleName() + "Dialog");
    // Any return code other than Window.OK discards the edit.
    if (dialog.open() == Window.OK) {
      // A null dialog value becomes "", and no command is issued when the text is unchanged, so an
      // unchanged close leaves no undo entry.
      String newText = StringUtils.defaultString(dialog.getValue());
      if (!text.equals(newText)) {
        propSection.valueChanged("", new UpdateTextPropertyCommand(elem, newText, elemName, getTextNodePublicType(),
                false), "Change " + getLabelText());
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  protected String getMoveToFileLinkToolTip() {
    return "Move to File";
  }

  /** {@inheritDoc} */
  protected void moveToFileLinkRun(final MFPropertySection propSection) {
      // The file reference is stored in the attribute named at construction.
      moveToFileLinkRun(propSection, fileAttrName, null);
  }

  /** {@inheritDoc} */
  @Override
  protected Class<? extends IMFElement> getTextNodePublicType() {
    return ITextValue.class;
  }
}
