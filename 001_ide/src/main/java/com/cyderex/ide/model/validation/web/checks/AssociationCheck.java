/*
 * Validates Association elements in two independent steps. First, a reserved source role id must
 * be paired with a fixed association id, and a fix is offered when it is not. Then, when both end
 * classes resolve and neither is volatile, the check compares the mapping database of the two
 * classes and of the association itself. An association lacking either role is skipped entirely.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.DomainProblem;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.model.Constants;
import com.cyderex.model.domain.Duration;
import com.cyderex.model.elements.AssociationElements;
import com.cyderex.model.elements.DomainClassElements;

import org.dom4j.Element;
import org.dom4j.QName;

public class AssociationCheck extends AbstractWebCheck {
	public AssociationCheck() {
		super("Association");
	}

	@Override
	public void doCheck(Element association) {
		String name = AssociationElements.getName(association);
		
		Element associationRole1 = AssociationElements.getDirectRole(association);
		Element associationRole2 = AssociationElements.getInverseRole(association);
		
		// With either role missing, neither the reserved-id rule, which reads the direct role's
		// id, nor the database comparison runs.
		if (associationRole1 == null || associationRole2 == null) {
			return;
		}else {
			boolean wrongRelationshipIdFound = false;
			
			String sourceRoleId = associationRole1.attributeValue("id", "");
			// Each of the four reserved source role ids fixes the association id it must have. For
			// example, a direct role with id User2Role passes only when the association id is
			// User2Role_Role2User. Role ids outside these four are not checked here.
			String relId = AssociationElements.getId(association);
			
			//Check reserved relationshipsId
			if ((sourceRoleId.equals("User2Role") && !relId.equals("User2Role_Role2User"))
					|| (sourceRoleId.equals("User2DefaultRole") && !relId.equals("User2DefaultRole_DefaultRole2User"))
					|| (sourceRoleId.equals("Role2DefaultModelElement") && !relId.equals("Role2DefaultModelElement_DefaultModelElement2Role"))
					|| (sourceRoleId.equals("Role2ModelElement") && !relId.equals("Role2ModelElement_ModelElement2Role"))) {
				
				if (!wrongRelationshipIdFound) {	
					wrongRelationshipIdFound = true;
					IFix<?> fix = fixFactory.fixWrongAssociationId("Assign the correct values to the wrong Ids");
					
					createProblem(StructureProblem.INVALID, "One or more reserved associations present a wrong Id.").withFix(fix).add();
				}
				
			}
			
			Optional<Element> sourceClassOpt = explorer.getByIdOptional(association.attributeValue("sourceClass", ""));
			Optional<Element> targetClassOpt = explorer.getByIdOptional(association.attributeValue("targetClass", ""));
			
			Element sourceClass = null;
			Element targetClass = null;
			
			// The class elements are fetched only when both the sourceClass and targetClass ids
			// resolve. A dangling reference leaves them null and skips the database comparison.
			if (sourceClassOpt.isPresent() && targetClassOpt.isPresent()) {
				sourceClass = AssociationElements.getSource(association);
				targetClass = AssociationElements.getTarget(association);  
			}
			
			if (sourceClass != null && targetClass != null) {
				
				boolean isVolatileSourceClass = (DomainClassElements.getDuration(sourceClass).equals(Duration.VOLATILE));
				boolean isVolatileTargetClass = (DomainClassElements.getDuration(targetClass).equals(Duration.VOLATILE));
				
				// If either end class is volatile, nothing more is checked.
				if (!isVolatileSourceClass && !isVolatileTargetClass) {
					
					String sourceClassDb = sourceClass.attributeValue(QName.get("database",Constants.MAPPING_NS));
					String targetClassDb = targetClass.attributeValue(QName.get("database",Constants.MAPPING_NS));
					String associationDb = association.attributeValue(QName.get("database",Constants.MAPPING_NS));
					
					// All three database ids must be non-empty, or the comparison is skipped. The
					// else branch is reached only with equal class databases, so it fires when the
					// association's own database differs: classes on db1 with the association on
					// db2 give the second problem.
					if (!Strings.isNullOrEmpty(sourceClassDb) && !Strings.isNullOrEmpty(targetClassDb) && !Strings.isNullOrEmpty(associationDb)) {
					
						if (!sourceClassDb.equals(targetClassDb)) {
							createProblem(DomainProblem.IMPLEMENTATION, "The association %s is defined over two classes mapped over different databases", name).add();
						}
						else if (!sourceClassDb.equals(associationDb) || !targetClassDb.equals(associationDb)){
							createProblem(DomainProblem.IMPLEMENTATION, "The association %s is mapped over a different database than its classes", name).add();
						}
					}
					
				}
			
			}
			
			
		}
		
		
	}
}
