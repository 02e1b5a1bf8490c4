/*
 * Builds the edit steps that bring one domain-class attribute in line with its edit-dialog entry.
 * The overridden computeChanges casts the child and its info and hands them to a static diff. The
 * diff compares name, key, type, subType, contentType and the graphical comment in that order, and
 * adds a change entry only for each one that differs. An attribute that already matches yields an
 * empty list.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand;
import com.cyderex.ide.core.WebMLCommentProvider;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.dialogs.ChangeWebMLCommentInfo;
import com.cyderex.ide.ui.dialogs.EditDomainClassHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

public class EditDomainClassCommand extends AbstractEditChildrenCommand {
  public EditDomainClassCommand(IWebMLElement element, List<? extends EditMFChildInfo> attrInfoList) {
    super(element, attrInfoList, IAttribute.class,
        "Attribute", "attributeOrder", ".");
  }

  @Override
  protected List<? extends IChangeInfo> computeChanges(IMFElement child,
      EditChildInfo editChildInfo) {
    return computeChanges((IAttribute) child,
        (EditDomainClassHelper.EditAttributeInfo) editChildInfo, getRootElement());
  }

  private static final List<IChangeInfo> computeChanges(IAttribute attr,
      EditDomainClassHelper.EditAttributeInfo attrInfo, IMFRootElement rootElement) {
    Assert.isNotNull(attr);
    Assert.isNotNull(attrInfo);
    // Precondition: the info must describe this same attribute, matched by id. A mismatched pair
    // fails the Eclipse assertion and throws instead of producing changes.
    Assert.isTrue(attr.valueOf("@id").equals(attrInfo.getId()));
    List<IChangeInfo> res = new ArrayList<IChangeInfo>();
    if (!attr.valueOf("@name").equals(attrInfo.getName()))
      res.add(new ChangeAttributeInfo(attr, "name", attrInfo.getName()));
    // The key flag is stored as text, so it is compared and written as "true" or "false". For
    // example, isKey() true against a stored "true" adds nothing.
    if (!attr.valueOf("@key").equals(Boolean.toString(attrInfo.isKey())))
      res.add(new ChangeAttributeInfo(attr, "key",
          Boolean.toString(attrInfo.isKey())));
    if (!attr.valueOf("@type").equals(attrInfo.getType()))
      res.add(new ChangeAttributeInfo(attr, "type", attrInfo.getType()));
    if (!attr.valueOf("@subType").equals(attrInfo.getSubType()))
      res.add(new ChangeAttributeInfo(attr, "subType", attrInfo.getSubType()));
    if (!attr.valueOf("@contentType").equals(attrInfo.getContentType()))
      res.add(new ChangeAttributeInfo(attr, "contentType", attrInfo
          .getContentType()));

    // Reads the comment text through an XPath string() around the comment path that
    // WebMLCommentProvider gives for this root, so nested text comes back as one string.
    String txt = StringUtils.defaultIfEmpty(attr.valueOf("string("
        + WebMLCommentProvider.INSTANCE
            .getGraphicalCommentXPath(rootElement) + ")"), "");
    // A whitespace-only stored comment counts as empty, so "  " against an empty dialog comment
    // adds no change.
    txt = StringUtils.isWhitespace(txt) ? "" : txt;
    if (!txt.equals(attrInfo.getComment())) {
      res.add(new ChangeWebMLCommentInfo(attr, attrInfo.getComment(),
          rootElement));
    }
    return res;
  }
}
