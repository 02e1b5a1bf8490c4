package com.cyderex.ide.ui.validation;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.ide.model.IWebMLElement;

import java.util.List;

import org.eclipse.gef.commands.CompoundCommand;

/**
 * This fix removes from an attribute the reference tokens whose resolved
 * element does not exist.
 */
final class RemoveInvalidReferenceTokens extends AbstractWRFix {

  private static final long serialVersionUID = -7603668810405094893L;

  /**
   * The attribute name whose token sequence must be validated.
   */
  private final String attribute;

  /**
   * Creates a fix instance.
   * 
   * @param description
   *          a description
   * @param attribute
   *          the attribute name
   */
  public RemoveInvalidReferenceTokens(String description, String attribute) {
    super(description);
    this.attribute = attribute;
    Preconditions.checkArgument(!Strings.isNullOrEmpty(attribute));
  }

  @Override
  protected void doApply(IWebMLElement element,
      CompoundCommand compoundCommand) {

    boolean found = false;
    List<String> newTokens = Lists.newArrayList();
    for (String idRef : Splitter.on(' ').split(
        element.valueOf('@' + attribute))) {
      if (element.getElementById(idRef) == null) {
        found = true;
      } else {
        newTokens.add(idRef);
      }
    }

    if (found) {
      String newValue = Joiner.on(' ').join(newTokens);
      compoundCommand.add(new SetAttributeCommand(element, attribute, newValue,
          "webml", null));
    }
  }

}
