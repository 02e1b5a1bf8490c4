/*
 * Checks how a client domain class element is mapped to a data-service class and reports
 * mismatches, each with a fix where one can be built. The manual-mapping attributes are checked
 * first. They need the data-service models only for the offered fix and for the final name
 * comparison, so they are checked even when those models are absent. Everything after that needs
 * the models. The role class must carry no server class. The user class must point at the user
 * service class and map only exposed attributes. Any class with a server class must then resolve
 * it, carry the required special-behavior attributes, and tie its remote-oid attribute to the
 * server key attribute.
 */
package com.cyderex.ide.model.validation.mobile.checks;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.ui.validation.AbstractXMLCheck;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.core.mobile.DataServiceDomainModels;
import com.cyderex.ide.core.mobile.DataServiceDomainModels.ServerElementInfoProvider.IServerAttributeInfo;
import com.cyderex.ide.core.mobile.DataServiceDomainModels.ServerElementInfoProvider.IServerDomainClassInfo;
import com.cyderex.ide.core.mobile.MissingDataServiceElementException;
import com.cyderex.ide.model.validation.mobile.DataServiceMappingProblem;
import com.cyderex.model.domain.SpecialBehavior;
import com.cyderex.model.elements.AttributeElements;
import com.cyderex.model.elements.DomainClassElements;
import com.cyderex.model.elements.InteractionModelElements;

import org.dom4j.Element;

public class MappedDomainClassCheck extends AbstractMappedMobileProjectCheck {

    public MappedDomainClassCheck() {
		super("Class");
	}

	@Override
    protected void doCheck(Element clientDomainClass) {
        // May be null. That case is handled right after the manual-mapping check, which accepts a
        // null value.
        DataServiceDomainModels dsdm = getDataServiceDomainModels(clientDomainClass);

        // Verifies manual mapping
        checkManuallyMappedDomainClass(clientDomainClass, dsdm);
        // Without data-service models nothing below can be compared, so only the manual-mapping
        // problems are reported.
        if (dsdm == null) return;

        // Check domain class mapping
        String clientClassId = DomainClassElements.getId(clientDomainClass);
        String serverClassId = clientDomainClass.attributeValue("serverClass");
        // The role class cannot be mapped at all. Any non-empty serverClass is reported with a fix
        // that removes it, and no further checks run for this class.
        if ("MRole".equals(clientClassId)) {
        	if (!Strings.isNullOrEmpty(serverClassId)) {
        		IFix<?> fix = fixFactory.removeAttribute("Remove 'serverClass' attribute", "serverClass");
        		createProblem(DataServiceMappingProblem.MISMATCH, "Unsupported class reference").withFix(fix).add();
        	}
        	return;
        }
        // A user class with no serverClass, or with one that differs from the user service class
        // id, gets a fix that writes that id. The remaining checks still run.
        if ("MUser".equals(clientClassId)) {
        	// checks the user class reference
        	if (serverClassId == null || !serverClassId.equals(dsdm.getUserServiceClassId())) {
        		IFix<?> fix = fixFactory.changeAttribute(
        				"Set the correct User service class", "serverClass", dsdm.getUserServiceClassId());
        		createProblem(DataServiceMappingProblem.MISMATCH, "Invalid User Class reference").withFix(fix).add();
        	}
        	// checks the attributes
        	if (!dsdm.getUserServicesAttributeIds().isEmpty()) {
        		for (Element attr : DomainClassElements.getAttributes(clientDomainClass)) {
        			// not mapped
        			if (Strings.isNullOrEmpty(attr.attributeValue("serverAttribute"))) continue;
        			// The key attribute and "token" are skipped even when they are absent from the
        			// exposed list.
        			String serverAttributeId = attr.attributeValue("serverAttribute");
        			// skip if is the primary key or is the token
        			if (serverAttributeId.equals(dsdm.getUserServiceDomainClassInfo().getServerKeyAttributeId()) || "token".equals(serverAttributeId)) continue;
        			// check the mapped attribute availability
        			if (!dsdm.getUserServicesAttributeIds().contains(serverAttributeId)) {
        				// The problem is attached to the attribute element, not to the class, and
        				// its fix drops only that attribute's mapping.
        				IFix<?> fix = fixFactory.removeAttribute("Remove mapping", "serverAttribute");
        				createProblem(DataServiceMappingProblem.MISMATCH, "Not exposed User Class attribute").withFix(fix).addTo(attr);
        			}
        		}
        	}
        }

        // checks the mapping with server class
        if (Strings.isNullOrEmpty(serverClassId)) return;

        // For the user class, the server info comes from the user service whatever serverClass
        // holds; that value was already compared with the user service class id above.
        boolean isAppUser = "MUser".equals(clientClassId);
        IServerDomainClassInfo
        	serverDomainClassInfo = isAppUser ?
	        		dsdm.getUserServiceDomainClassInfo() :
	        		dsdm.getDataServiceDomainClassInfo(serverClassId);
        // An unresolvable server class id ends the check here, because every later step reads the
        // server class info.
        if (serverDomainClassInfo == null) {
        	createProblem(DataServiceMappingProblem.MISMATCH, "The mapping domain class of the domain class '%s' is not valid",
        			InteractionModelElements.getName(clientDomainClass)).add();
            return;
        }

        // checks the special behaviour
        Element clientRemoteOidAttr = getAttributeBySpecialBehavior(clientDomainClass, SpecialBehavior.REMOTE_OID);
        Element unsentCreateTimestampAttr = getAttributeBySpecialBehavior(clientDomainClass, SpecialBehavior.UNSENT_CREATE_TIMESTAMP);
        Element unsentUpdateTimestamp = getAttributeBySpecialBehavior(clientDomainClass, SpecialBehavior.UNSENT_UPDATE_TIMESTAMP);
        // If the class is not the User and it has no the special behaviors, adds problems
    	if (!isAppUser) {
			// Only non-user classes need the two unsent-timestamp attributes. Each missing one
			// gets its own problem and fix, so a class lacking both gets two problems.
			if (unsentCreateTimestampAttr == null) {
				IFix<?> fix = fixFactory.postUpdateElement("Fix");
				createProblem(DataServiceMappingProblem.INCONSISTENCY,
						"Missing '%s' special behavior attribute", SpecialBehavior.UNSENT_CREATE_TIMESTAMP.getAttributeValue())
						.withFix(fix).add();
			}
			if (unsentUpdateTimestamp == null) {
				IFix<?> fix = fixFactory.postUpdateElement("Fix");
				createProblem(DataServiceMappingProblem.INCONSISTENCY,
						"Missing '%s' special behavior attribute", SpecialBehavior.UNSENT_UPDATE_TIMESTAMP.getAttributeValue())
						.withFix(fix).add();
			}
    	}
    	// Every mapped class, the user class included, needs a remote-oid attribute. The return is
    	// required because every later step reads that attribute.
    	if (clientRemoteOidAttr == null) {
			IFix<?> fix = fixFactory.postUpdateElement("Fix");
			createProblem(DataServiceMappingProblem.INCONSISTENCY,
					"Missing '%s' special behavior attribute", SpecialBehavior.REMOTE_OID.getAttributeValue())
					.withFix(fix).add();
    		// no more checks if no remote oid
    		return;
    	}

        // checks the remote oid mapping
        IServerAttributeInfo removeOidServerAttributeInfo = null;
        // The server attribute is found by a linear search over the server class's attributes, and
        // the first one with a matching id is taken. If serverAttribute is empty or matches
        // nothing, the info stays null and the type comparison is skipped.
        String remoteOidServerAttrId = clientRemoteOidAttr.attributeValue("serverAttribute");
    	if (!Strings.isNullOrEmpty(remoteOidServerAttrId)) {
            for (IServerAttributeInfo attributeInfo : serverDomainClassInfo.getServerAttributeInfos())
                if (remoteOidServerAttrId.equals(attributeInfo.getId())) {
                	removeOidServerAttributeInfo = attributeInfo;
                	break;
                }
        }
        // checks the remote oid attribute type
        if (removeOidServerAttributeInfo != null && !clientRemoteOidAttr.attributeValue("type").equals(removeOidServerAttributeInfo.getType())) {
        	// The proposed fix copies the server attribute's type onto the client remote-oid
        	// attribute.
        	IFix<?> fix = fixFactory.changeAttribute("Set the correct type", "type", removeOidServerAttributeInfo.getType());
        	createProblem(DataServiceMappingProblem.FRAGILITY,
        			"The type of the attribute '%s' is not the same as the referenced remote attribute '%s'",
        					AttributeElements.getName(clientRemoteOidAttr), removeOidServerAttributeInfo.getName())
        			.withFix(fix).addTo(clientRemoteOidAttr);
        }

        if (serverDomainClassInfo != null) {
        	// checks the remote oid mapped attribute (should be the id)
        	if (remoteOidServerAttrId == null || !remoteOidServerAttrId.equals(serverDomainClassInfo.getServerKeyAttributeId())) {
        		// The remote oid must reference the server key attribute. An unset reference or a
        		// different id is reported with a fix that writes the key attribute id.
        		IFix<?> fix = fixFactory.changeAttribute("Set the correct key attribute", "serverAttribute", serverDomainClassInfo.getServerKeyAttributeId());
        		createProblem(DataServiceMappingProblem.INCONSISTENCY,
        				"Invalid referenced Class").withFix(fix).addTo(clientRemoteOidAttr);
        	}
        }
    }

    /**
     * Each failed step reports a single problem and returns, so at most one problem comes from
     * here. Classes without a serverClass are skipped.
     */
    private void checkManuallyMappedDomainClass(Element dClass, DataServiceDomainModels dsdm) {
        String serverClassIdRef = dClass.attributeValue("serverClass");
        if (Strings.isNullOrEmpty(serverClassIdRef)) return;

        String serverResourceName = dClass.attributeValue("serverResource");
        if (Strings.isNullOrEmpty(serverResourceName)) {
            AbstractXMLCheck.Builder<?> builder = createProblem(DataServiceMappingProblem.INCONSISTENCY, "Missing class mapping");
            // The synchronize fix is offered only when data-service models exist.
            if (dsdm != null) builder.withFix(fixFactory.launchMobileSynchronize());
            builder.add();
            return;
        }

        String serverResourceMethods = dClass.attributeValue("serverResourceMethods");
        // The user class is the one class allowed to have no resource methods.
        if (Strings.isNullOrEmpty(serverResourceMethods) && !"MUser".equals(DomainClassElements.getId(dClass))) {
        	AbstractXMLCheck.Builder<?> builder = createProblem(DataServiceMappingProblem.INCONSISTENCY, "Missing class methods");
            builder.add();
            return;
        }

        // The remaining step needs the models to resolve the server class name.
        if (dsdm == null) return;

        String serverClassName = null;
        // A missing server element leaves the name null. The equality test below then fails, so
        // the class gets "Invalid class mapping".
        try {
			serverClassName = dsdm.getName(dClass, serverClassIdRef);
		} catch (MissingDataServiceElementException e) {
			// ignore
		}
        if (!serverResourceName.equals(serverClassName)) {
        	createProblem(
        			DataServiceMappingProblem.INCONSISTENCY,
                    "Invalid class mapping").add();
        }
    }

    /**
     * Returns the first attribute whose specialBehavior value equals the behavior's attribute
     * value, or null if there is none.
     */
    private static Element getAttributeBySpecialBehavior(Element dClass, SpecialBehavior specialBehavior) {
        String specialBehaviorValue = specialBehavior.getAttributeValue();
        for (Element attr : DomainClassElements.getAttributes(dClass)) {
            if (specialBehaviorValue.equals(attr.attributeValue("specialBehavior"))) {
                return attr;
            }
        }
        return null;
    }

}
