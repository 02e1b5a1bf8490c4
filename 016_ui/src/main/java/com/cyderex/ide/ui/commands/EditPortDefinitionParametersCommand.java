/*
 * Builds the change entries that bring one port-definition parameter in line with its dialog info.
 * Only the name and the graphical comment are compared, so the result holds zero, one or two
 * entries. The constructor passes the parameter type and element name to the superclass with no
 * order attribute.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand;
import com.cyderex.ide.core.WebMLCommentProvider;
import com.cyderex.ide.model.IPortDefinition;
import com.cyderex.ide.model.IPortDefinitionParameter;
import com.cyderex.ide.ui.dialogs.ChangeWebMLCommentInfo;
import com.cyderex.ide.ui.dialogs.EditPortDefinitionParametersHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

public final class EditPortDefinitionParametersCommand extends
    AbstractEditChildrenCommand {

  public EditPortDefinitionParametersCommand(
      IPortDefinition<?> portDefinition,
      List<? extends EditMFChildInfo> infoList) {
    super((IMFElement) portDefinition, infoList, IPortDefinitionParameter.class,
        "PortDefinitionParameter", null, ".");
  }

  @Override
  protected List<? extends IChangeInfo> computeChanges(IMFElement child,
      EditChildInfo editChildInfo) {
    return computeChanges(
        (IPortDefinitionParameter) child,
        (EditPortDefinitionParametersHelper.EditPortDefinitionParameterInfo) editChildInfo, getRootElement());
  }

  private static final List<IChangeInfo> computeChanges(
      IPortDefinitionParameter parameter,
      EditPortDefinitionParametersHelper.EditPortDefinitionParameterInfo info, IMFRootElement rootElement) {
    Assert.isNotNull(parameter);
    Assert.isNotNull(info);
    // Precondition: the parameter and info must share an id, or the assertion throws.
    Assert.isTrue(parameter.valueOf("@id").equals(info.getId()));
    List<IChangeInfo> res = new ArrayList<IChangeInfo>();
    if (!parameter.valueOf("@name").equals(info.getName()))
      res.add(new ChangeAttributeInfo(parameter, "name", info.getName()));

    // The comment is read through an XPath string() of the provider's comment path for this root.
    // A whitespace-only result is treated as empty, so "  " against an empty dialog comment adds
    // no change.
    String txt = StringUtils.defaultIfEmpty(parameter
        .valueOf("string("
            + WebMLCommentProvider.INSTANCE
                .getGraphicalCommentXPath(rootElement) + ")"), "");
    txt = StringUtils.isWhitespace(txt) ? "" : txt;
    if (!txt.equals(info.getComment())) {
      res.add(new ChangeWebMLCommentInfo(parameter, info.getComment(),
          rootElement));
    }
    return res;
  }
}
