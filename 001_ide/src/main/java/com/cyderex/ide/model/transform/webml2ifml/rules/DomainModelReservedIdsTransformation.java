/*
 * Renames reserved WebML ids for groups, modules, site views and their associations with users to
 * the matching role and model-element ids on DOM elements. doTransform matches association role
 * elements on the last '#'-separated segment of their id, then realigns the parent association's
 * id through NEW_ROLE_ID_2_NEW_ASSOC_ID. Every other element is matched on its whole id. All
 * lookup tables are built once in the static block and are unmodifiable after that.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.ide.model.transform.IdManager;

import java.util.Collections;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;

final class DomainModelReservedIdsTransformation extends
		AbstractNodeTransformation {

	/**
	 * Maps an old reserved id to its replacement. Several old ids share one target: Module and
	 * SiteView both become ModelElement, and Group2SiteView and Group2DefaultModule both become
	 * Role2DefaultModelElement.
	 */
	private static final Map<String, String> OLD_ID_2_NEW_ID;

	/**
	 * Maps a replacement id to a name, e.g. roleOID and modelElementOID both map to oid.
	 */
	private static final Map<String, String> NEW_ID_2_NEW_NAME;

	/**
	 * Maps a new association role id to the id of the association that holds it; both ends of one
	 * association map to the same association id.
	 */
	private static final Map<String, String> NEW_ROLE_ID_2_NEW_ASSOC_ID;

	static {
		Map<String, String> idsMap = Maps.newHashMap();
		idsMap.put("Group", "Role");
		idsMap.put("Module", "ModelElement");
		idsMap.put("SiteView", "ModelElement");
		idsMap.put("User2Group_Group2User", "User2Role_Role2User");
		idsMap.put("Group2User_User2Group", "Role2User_User2Role");
		idsMap.put("User2DefaultGroup_DefaultGroup2User",
				"User2DefaultRole_DefaultRole2User");
		idsMap.put("DefaultGroup2User_User2DefaultGroup",
				"DefaultRole2User_User2DefaultRole");
		idsMap.put("Group2Module_Module2Group",
				"Role2ModelElement_ModelElement2Role");
		idsMap.put("Module2Group_Group2Module",
				"ModelElement2Role_Role2ModelElement");
		idsMap.put("Group2DefaultModule_DefaultModule2Group",
				"Role2DefaultModelElement_DefaultModelElement2Role");
		idsMap.put("DefaultModule2Group_Group2DefaultModule",
				"DefaultModelElement2Role_Role2DefaultModelElement");
		Map<String, String> role2assoc = Maps.newHashMap();
		role2assoc.put("User2Role", "User2Role_Role2User");
		role2assoc.put("Role2User", "User2Role_Role2User");
		idsMap.put("User2Group", "User2Role");
		idsMap.put("Group2User", "Role2User");
		role2assoc.put("User2DefaultRole", "User2DefaultRole_DefaultRole2User");
		role2assoc.put("DefaultRole2User", "User2DefaultRole_DefaultRole2User");
		idsMap.put("User2DefaultGroup", "User2DefaultRole");
		idsMap.put("DefaultGroup2User", "DefaultRole2User");
		role2assoc.put("Role2ModelElement",
				"Role2ModelElement_ModelElement2Role");
		role2assoc.put("ModelElement2Role",
				"Role2ModelElement_ModelElement2Role");
		idsMap.put("Group2Module", "Role2ModelElement");
		idsMap.put("Module2Group", "ModelElement2Role");
		role2assoc.put("Role2DefaultModelElement",
				"Role2DefaultModelElement_DefaultModelElement2Role");
		role2assoc.put("DefaultModelElement2Role",
				"Role2DefaultModelElement_DefaultModelElement2Role");
		idsMap.put("Group2DefaultModule", "Role2DefaultModelElement");
		idsMap.put("Group2SiteView", "Role2DefaultModelElement");
		idsMap.put("DefaultModule2Group", "DefaultModelElement2Role");
		idsMap.put("SiteView2Group", "DefaultModelElement2Role");
		NEW_ROLE_ID_2_NEW_ASSOC_ID = Collections.unmodifiableMap(role2assoc);
		idsMap.put("groupOID", "roleOID");
		idsMap.put("groupName", "roleName");
		idsMap.put("moduleOID", "modelElementOID");
		idsMap.put("moduleID", "modelElementID");
		idsMap.put("moduleName", "modelElementName");
		idsMap.put("moduleDomainName", "modelElementDomainName");
		idsMap.put("siteViewID", "modelElementID");
		idsMap.put("GroupCtxParam", "RoleCtxParam");

		OLD_ID_2_NEW_ID = Collections.unmodifiableMap(idsMap);

		// Every association id reachable from a role must also be a replacement value, so that an
		// association already carrying it is recognised as new. If not, class initialisation fails
		// with IllegalStateException.
		Preconditions.checkState(OLD_ID_2_NEW_ID.values().containsAll(
				NEW_ROLE_ID_2_NEW_ASSOC_ID.values()));

		Map<String, String> namesMap = Maps.newHashMap();
		namesMap.put("Role", "Role");
		namesMap.put("roleOID", "oid");
		namesMap.put("roleName", "roleName");
		namesMap.put("ModelElement", "ModelElement");
		namesMap.put("modelElementOID", "oid");
		namesMap.put("modelElementID", "modelElementID");
		namesMap.put("modelElementName", "modelElementName");
		namesMap.put("modelElementDomainName", "modelElementDomainName");
		namesMap.put("User2Role_Role2User", "User_Role");
		namesMap.put("User2Role", "roles");
		namesMap.put("Role2User", "users");
		namesMap.put("User2DefaultRole_DefaultRole2User", "User_DefaultRole");
		namesMap.put("User2DefaultRole", "defaultRole");
		namesMap.put("DefaultRole2User", "defaultUsers");
		namesMap.put("Role2DefaultModelElement_DefaultModelElement2Role",
				"Role_DefaultModelElement");
		namesMap.put("Role2DefaultModelElement", "defaultModelElement");
		namesMap.put("DefaultModelElement2Role", "defaultRoles");
		namesMap.put("Role2ModelElement_ModelElement2Role",
				"Role_ModelElement");
		namesMap.put("Role2ModelElement", "modelElements");
		namesMap.put("ModelElement2Role", "roles");
		namesMap.put("RoleCtxParam", "RoleCtxParam");
		NEW_ID_2_NEW_NAME = Collections.unmodifiableMap(namesMap);
	}

	public DomainModelReservedIdsTransformation(IdManager idManager) {
		super(idManager);
	}

	@Override
	public void doTransform(Node target, TransformationContext context) {

		Element element = (Element) target;

		String id = element.attributeValue( "id" );
		String qualifiedName = element.getQualifiedName();

		// Only role elements are matched on their id suffix, and their parent association is
		// renamed from the resulting role id, not from the association's own id.
		if ( "AssociationRole1".equals( qualifiedName ) || "AssociationRole2".equals( qualifiedName ) ) {

			// we handle reserved word by checking the final part of the id

			String roleFinalId = getFinalId( id );

			String newRoleId;

			// An old suffix replaces the whole id with the bare new id, e.g. 'a#Group2User'
			// becomes 'Role2User'. A suffix that is already new leaves the id alone but still goes
			// on to fix the association.
			if ( OLD_ID_2_NEW_ID.containsKey( roleFinalId ) ) {
				newRoleId = OLD_ID_2_NEW_ID.get( roleFinalId );
				assert !Strings.isNullOrEmpty( newRoleId );
				element.addAttribute( "id", newRoleId );
			} else if ( OLD_ID_2_NEW_ID.containsValue( roleFinalId ) ) {
				newRoleId = roleFinalId;
				assert !Strings.isNullOrEmpty( newRoleId );
			} else {
				return;
			}

			Element association = element.getParent();
			String currentAssocId = association.attributeValue( "id" );
			// E.g. role id Role2User gives association id User2Role_Role2User, whatever the
			// association was called before.
			String newAssocId = NEW_ROLE_ID_2_NEW_ASSOC_ID.get( newRoleId );
			assert !Strings.isNullOrEmpty( newAssocId );
			if ( !currentAssocId.equals( newAssocId ) ) {
				association.addAttribute( "id", newAssocId );
			}

		} else {

			// else use the id as reserved word
			String newId;

			// A null or unknown id matches neither check and leaves the element untouched; an id
			// that is already new is written back unchanged.
			if ( OLD_ID_2_NEW_ID.containsKey( id ) ) {
				newId = OLD_ID_2_NEW_ID.get( id );
			} else if ( OLD_ID_2_NEW_ID.containsValue( id ) ) {
				newId = id;
			} else {
				return;
			}
			assert !Strings.isNullOrEmpty( newId );
			element.addAttribute( "id", newId );

		}

	}

	/**
	 * Returns the text after the last '#', e.g. 'm1#Group2User' gives 'Group2User'. A '#' at index
	 * 0 is not a separator, so '#Group' comes back whole; null or empty input is returned as is.
	 */
	private static String getFinalId(String id) {

		if ( Strings.isNullOrEmpty( id ) ) {
			return id;
		}

		int pos = id.lastIndexOf( '#' );

		if ( pos > 0 ) {
			return id.substring( pos + 1 );
		}

		return id;
	}
}
