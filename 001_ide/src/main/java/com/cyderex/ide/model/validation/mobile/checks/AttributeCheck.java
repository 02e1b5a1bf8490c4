/*
 * Flags a BLOB-typed attribute element whose contentType XML attribute is absent or empty with one
 * MISSING_CONTENT_TYPE problem.
 */
package com.cyderex.ide.model.validation.mobile.checks;

import com.google.common.base.Strings;
import com.cyderex.ide.model.validation.DomainProblem;
import com.cyderex.ide.model.validation.mobile.AbstractMobileCheck;
import com.cyderex.model.domain.DataType;
import com.cyderex.model.elements.AttributeElements;

import org.dom4j.Element;

public class AttributeCheck extends AbstractMobileCheck {

	public AttributeCheck() {
		super("Attribute");
	}

	@Override
	protected void doCheck(Element attribute) {

    // in mobile we need to indicate the Content-Type when an attribute is
    // of type BLOB:
    if (DataType.BLOB.equals(AttributeElements.getType(attribute))
        && Strings.isNullOrEmpty(attribute.attributeValue("contentType"))) {
      
      // Any other type, or any non-empty contentType, passes; the value itself is not checked.
      createProblem(DomainProblem.MISSING_CONTENT_TYPE, "Missing Content Type").add();
    }
	}

}
