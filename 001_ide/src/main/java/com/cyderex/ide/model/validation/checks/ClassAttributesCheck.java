/*
 * Checks that every token in a domain class's attributeOrder is the id of one of that class's
 * attributes. Each unknown token is reported with a fix that removes the invalid tokens from that
 * list.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.collect.Lists;
import com.cyderex.commons.dom4j.Elements2;
import com.cyderex.commons.dom4j.TokenList;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.model.elements.DomainClassElements;

import java.util.List;

import org.dom4j.Element;

public class ClassAttributesCheck extends AbstractIfmlCheck {

  public ClassAttributesCheck() {
    super("Class");
  }

  @Override
  protected void doCheck(Element domainClass) {

	  String className = DomainClassElements.getName(domainClass);
	  
	  List<Element> validAttributes = DomainClassElements.getAttributes(domainClass);
	  List<String> validAttributesId = Lists.newArrayList();
	  TokenList attributeOrder = Elements2.attributeTokens(domainClass, "attributeOrder");

	  for(Element attr : validAttributes){
		  validAttributesId.add(attr.attributeValue("id", ""));
	  }
	  
	  // Each unmatched token yields its own problem, so a token listed twice is reported twice.
	  // For example, with attributes a1 and a2, an order holding a1 and a9 reports only a9.
	  for(String orderAttr : attributeOrder){
		 if(!validAttributesId.contains(orderAttr)){
			IFix<?> fix = fixFactory.removeInvalidReferenceTokens("Remove the invalid reference", "attributeOrder");
			 createProblem(StructureProblem.REFERENCE_INVALID, "Invalid attribute %s specified in attribute order for the class %s", orderAttr, className)
			 	.withFix(fix).add();
		 }
	  }
	  
  }
  
}
