/*
 * Edits an attribute in place as one "name:type" string, for both graph and tree nodes. The
 * initial text shows the subtype's name in place of the type when the subtype reference resolves.
 * The edited text goes to SetAttributeNameAndTypeCommand. Editing is refused when the attribute's
 * special behavior forbids renaming, for three reserved ids, and for system model parts.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.AbstractTextGraphDirectEditHandler;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IMFSpecialBehavior;
import com.cyderex.ide.ui.commands.SetAttributeNameAndTypeCommand;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Text;

public final class AttributeDirectEditHandler extends
    AbstractTextGraphDirectEditHandler {

  public void initialText(Text text, IMFElement model, EditPart editPart) {
    String name = model.valueOf("@name");
    String typeName = model.valueOf("@type");
    String subType = model.valueOf("@subType");
    // An empty subType means there is no subtype, and an id that does not resolve keeps the raw
    // type value. For example, name "age" with type "integer" and no subtype gives "age:integer".
    if (!subType.equals("")) {
      IMFElement subTypeElem = model.getElementById(subType);
      if (subTypeElem != null) {
        typeName = subTypeElem.valueOf("@name");
      }
    }
    text.setText(new StringBuilder(String.valueOf(name)).append(':').append(typeName).toString());
  }

  public Command getCommand(String text, IMFElement model) {
    return new SetAttributeNameAndTypeCommand((IAttribute) model, text, null);
  }


  public boolean isEnabled(IMFElement model) {
    IAttribute attribute = (IAttribute) model;
    IMFSpecialBehavior specialBehavior = attribute.getSpecialBehavior();
    if (specialBehavior != null) {
      if(!specialBehavior.canBeRenamed()) {
        return false;
      }
    }
    String attributeId = attribute.valueOf("@id");
    if ("secretKey".equals(attributeId) ||
        "token".equals(attributeId) ||
        "tokenExpirationDate".equals(attributeId)) {
      return false;
    }
    if (DomainModelHelper.isSystemModelPart(model)) {
      return false;
    }
    return true;
  }
  public boolean isAvailableForGraphicalNode() {
    return true;
  }

  public boolean isAvailableForTreeNode() {
    return true;
  }

}
