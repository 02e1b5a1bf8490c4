/*
 * Verifies that an Association mapped to a server association carries role mappings that match
 * what the data service exposes. Unmapped associations, and those whose data service models cannot
 * be obtained, are skipped. The server role names come from DataServiceDomainModels, and a failed
 * lookup is logged rather than reported. The code then checks, in order, that each exposed server
 * role is mapped on the matching direct or inverse role, and that both role references equal the
 * expected names; either problem comes with a mobile-synchronize fix.
 */
package com.cyderex.ide.model.validation.mobile.checks;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.mobile.AssociationRoleNames;
import com.cyderex.ide.core.mobile.DataServiceDomainModels;
import com.cyderex.ide.core.mobile.MissingDataServiceElementException;
import com.cyderex.ide.model.validation.mobile.DataServiceMappingProblem;
import com.cyderex.model.elements.AssociationElements;

import org.dom4j.Element;

/**
 * Performs a check on a {@code Association} element. Checks whether the
 * association mapping is valid.
 */
public class MappedAssociationCheck extends AbstractMappedMobileProjectCheck {

	public MappedAssociationCheck() {
		super("Association");
	}

	@Override
	protected void doCheck(Element assoc) {
		if (Strings.isNullOrEmpty(assoc.attributeValue("serverAssociation"))) {
			// no mapping, this is ok.
			return;
		}
		DataServiceDomainModels dsdm = getDataServiceDomainModels(assoc);
		if (dsdm == null) {
			return;
		}
		AssociationRoleNames serverRolesNames = null;
		try {
			serverRolesNames = dsdm.getNamesForAssociation(assoc, explorer.domainModel());
		} catch (MissingDataServiceElementException e) {
			Logs.logError(e, WRCorePlugin.getDefault().getBundle());
			return;
		}
		Element directRole = AssociationElements.getDirectRole(assoc);
		Element inverseRole = AssociationElements.getInverseRole(assoc);
		// Absent serverProperty attributes default to "", so the comparisons below treat a missing
		// mapping and an empty one the same.
		String directRoleNameRef = directRole.attributeValue("serverProperty", "");
		String inverseRoleNameRef = inverseRole.attributeValue("serverProperty", "");
		if ((serverRolesNames.serverProperty1Exposed && Strings.isNullOrEmpty(directRoleNameRef))
				|| (serverRolesNames.serverProperty2Exposed && Strings
						.isNullOrEmpty(inverseRoleNameRef))) {
			// an exposed server role is not mapped on the corresponding association role
			createProblem(DataServiceMappingProblem.INCONSISTENCY, "Missing association mapping")
					.withFix(fixFactory.launchMobileSynchronize()).add();
			// Returning here means an association is reported as either missing or invalid, never
			// both.
			return;
		}
		// A role the server does not expose is expected to have no mapping: for example, if only
		// role 1 is exposed, the inverse role's serverProperty must be empty, or the mapping
		// counts as invalid.
		String expectedRoleName1 = Strings.nullToEmpty(serverRolesNames.serverProperty1Exposed
				? serverRolesNames.associationRoleName1 : "");
		String expectedRoleName2 = Strings.nullToEmpty(serverRolesNames.serverProperty2Exposed
				? serverRolesNames.associationRoleName2 : "");
		if (!expectedRoleName1.equals(directRoleNameRef)
				|| !expectedRoleName2.equals(inverseRoleNameRef)) {
			createProblem(DataServiceMappingProblem.INCONSISTENCY, "Invalid association mapping")
					.withFix(fixFactory.launchMobileSynchronize()).add();
		}

	}
}
