/*
 * Validates password-typed attributes; attributes of any other type are not checked. When the
 * owning class is persistent, the mapping-namespace cryptAlgorithm must name the
 * PBKDF2WithHmacSHA1 implementation. Both encryption problems carry a fix that sets
 * db:cryptAlgorithm to that class. Every password attribute must also have exactly one
 * PasswordStrengthValidationRule under VRules.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Strings;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.WebSecurityProblem;
import com.cyderex.model.Constants;
import com.cyderex.model.domain.DataType;
import com.cyderex.model.domain.Duration;
import com.cyderex.model.elements.AttributeElements;
import com.cyderex.model.elements.DomainClassElements;
import com.cyderex.model.elements.DomainModelElements;
import com.cyderex.model.elements.MElements;

import java.util.Collection;

import org.dom4j.Element;
import org.dom4j.QName;

public class AttributeCheck extends AbstractIfmlCheck {
  /** Constructor */
  public AttributeCheck() {
    super("Attribute");
  }

  @Override
  protected void doCheck(Element attribute) {
	  
	  Element domainClass = AttributeElements.getDomainClass(attribute);
	  Duration duration = null;
	  // Any failure reading the owning class's duration is treated as an unknown duration. This
	  // skips the encryption test, but the strength-rule test still runs.
	  try {
		  duration = DomainClassElements.getDuration(domainClass);
	  } catch (Exception e) {
		  duration = null;
	  }
	  
	  String attrName = DomainModelElements.getName(attribute); 
	  if (DataType.PASSWORD == AttributeElements.getType(attribute)) {
		  
		  if (Duration.PERSISTENT == duration) {
			  
			  String cryptAlgorithm = attribute.attributeValue(QName.get(
						"cryptAlgorithm", Constants.MAPPING_NS));
			  // A missing or empty algorithm is reported as unencrypted. Any other value that is
			  // not exactly the PBKDF2 implementation class name is reported as insecure, so a
			  // shortened or differently spelled name also fails.
			  if (Strings.isNullOrEmpty(cryptAlgorithm)) {
				  IFix<?> fix = fixFactory.changeAttribute(
							"Set the 'Encryption Algorithm' property to 'PBKDF2WithHmacSHA1'",
							"db:cryptAlgorithm",
							"com.cyderex.data.crypto.PBKDF2WithHmacSHA1CryptImplementation");
				  createProblem(WebSecurityProblem.SERVER_VULNERABILITY,
	  						"The %s attribute is not encrypted", attrName).withFix(
	  						fix).add();
			  }else if (!"com.cyderex.data.crypto.PBKDF2WithHmacSHA1CryptImplementation".equals(cryptAlgorithm)) {
				  IFix<?> fix = fixFactory.changeAttribute(
							"Set the 'Encryption Algorithm' property to 'PBKDF2WithHmacSHA1'",
							"db:cryptAlgorithm",
							"com.cyderex.data.crypto.PBKDF2WithHmacSHA1CryptImplementation");
				  createProblem(WebSecurityProblem.SERVER_VULNERABILITY,
	  						"The %s attribute is encrypted with an unsecure cryption algorithm", attrName).withFix(
	  						fix).add();
			  }
		  }
		  
		  // check password strength rule
	      Collection<Element> psVRules = Elements.selectElements(attribute, "VRules/PasswordStrengthValidationRule");
	  	  // The rule count is checked at both ends: zero rules is a security problem and two or
	  	  // more is an excess problem, so only exactly one passes. Both problems are added to the
	  	  // attribute element itself.
	  	  if (psVRules.size() == 0) {
	  		 createProblem(WebSecurityProblem.SERVER_VULNERABILITY,
	  					"The password attribute '%s' does not have any validation to ensure password strength", MElements.getName(attribute)).addTo(attribute);
	  	  }else if (psVRules.size() > 1) {
	  		 createProblem(StructureProblem.EXCESS,
	  					"The attribute '%s' can have at most one password strength validation rule", MElements.getName(attribute)).addTo(attribute);
	  	  }
	  } 	
  }
}
