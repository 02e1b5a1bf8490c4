/*
 * Repairs association ids by looking at every AssociationRole1 element under the given element and
 * comparing its parent association's id with the id expected for that role. Associations are first
 * sorted into correct and wrong maps, keyed by role id. Each wrong association is then removed
 * when a correct one already exists for the same role. Otherwise it is renamed to the expected id,
 * and the ids of its properties are rewritten to match. All renames go into the compound command
 * first, and the deletions follow as a single DeleteCommand at the end.
 */
package com.cyderex.ide.ui.validation;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.commands.SetAssociationIdCommand;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.gef.commands.CompoundCommand;

final class WrongAssociationIdFix extends AbstractWRFix {
	private static final long serialVersionUID = 5293246919344078532L;

	/**
	 * Maps an AssociationRole1 id to the id its parent association must carry; the map is
	 * unmodifiable after static setup.
	 */
	private static final Map<String, String> matches;
	
	static {
		Map<String, String> tempMatches = new HashMap<String, String>();
		tempMatches.put("User2Role", "User2Role_Role2User");
		tempMatches.put("Role2ModelElement", "Role2ModelElement_ModelElement2Role");
		tempMatches.put("Role2DefaultModelElement", "Role2DefaultModelElement_DefaultModelElement2Role");
		tempMatches.put("User2DefaultRole", "User2DefaultRole_DefaultRole2User");
		// Group2SiteView and SiteView2Group roles are mapped to the same association id as
		// Role2DefaultModelElement.
		tempMatches.put("Group2SiteView", "Role2DefaultModelElement_DefaultModelElement2Role");
		tempMatches.put("SiteView2Group", "Role2DefaultModelElement_DefaultModelElement2Role");
		matches = Collections.unmodifiableMap(tempMatches);
	}
	
	public WrongAssociationIdFix(String description) {
		super(description);
	}
	
	@Override
	protected void doApply(IWebMLElement element, CompoundCommand compoundCommand) {
		Preconditions.checkNotNull(element);
		Map<String, IAssociation> correctMatches = Maps.newHashMap(); 
		Map<String, IAssociation> wrongMatches = Maps.newHashMap();
		// Example: a role "User2Role" under association "A5" is wrong, because the map expects
		// "User2Role_Role2User".
		Set<IMFElement> associationRoles = element.getElementsByQualifiedName("AssociationRole1");
		for (IMFElement associationRole : associationRoles) {
			IAssociation parentAssociation = (IAssociation) associationRole.getParentElement();
			String associationRoleId = associationRole.valueOf("@id");
			String parentAssociationId = parentAssociation.valueOf("@id");
			if (matches.containsKey(associationRoleId)) {
				if (!matches.get(associationRoleId).equals(parentAssociationId)) {
					// Both maps are keyed by role id, so when several associations share a role
					// id, the last one visited replaces earlier entries.
					wrongMatches.put(associationRoleId, parentAssociation);
				} else {
					correctMatches.put(associationRoleId, parentAssociation);
				}
			} else if (associationRoleId.equals(parentAssociationId + '#' + "Group2SiteView")
					|| associationRoleId.equals(parentAssociationId + '#' + "SiteView2Group")) {
				if (!matches.get("Role2DefaultModelElement").equals(parentAssociationId)) {
					wrongMatches.put(associationRoleId, parentAssociation);	
				} else {
					correctMatches.put(associationRoleId, parentAssociation);
				}
			}
		}
		List<IMFElement> associationsToDelete = Lists.newArrayList();
		for (String associationRoleId : wrongMatches.keySet()) {
			// A correct association already exists for this role, so the wrong one is a duplicate
			// and is deleted instead of renamed.
			if (correctMatches.containsKey(associationRoleId)) {
				associationsToDelete.add(wrongMatches.get(associationRoleId));
			} else {
				if (correctMatches.containsKey("Role2DefaultModelElement") 
						&& (associationRoleId.contains("Group2SiteView") || associationRoleId.contains("SiteView2Group"))) {
					associationsToDelete.add(wrongMatches.get(associationRoleId));
				} else {
					IAssociation associationToRename = wrongMatches.get(associationRoleId);
					// The commands are only queued at this point, so the association still has its
					// old id here and can be matched against the role id.
					String parentAssociationId = associationToRename.valueOf("@id");
					if (associationRoleId.equals(parentAssociationId + '#' + "Group2SiteView")
							|| associationRoleId.equals(parentAssociationId + '#' + "SiteView2Group")) {
						// This case renames the association and both of its roles to the
						// Role2DefaultModelElement form, then rewrites property ids for all three.
						compoundCommand.add(new SetAssociationIdCommand(associationToRename, associationToRename.getModelId(), null, matches.get("Group2SiteView")));
						IAssociationRole associationRole1 = associationToRename.getAssociationRole1();
						IAssociationRole associationRole2 = associationToRename.getAssociationRole2();
						compoundCommand.add(new SetAssociationIdCommand(associationRole1, associationRole1.getModelId(), null, "Role2DefaultModelElement"));
						compoundCommand.add(new SetAssociationIdCommand(associationRole2, associationRole2.getModelId(), null, "DefaultModelElement2Role"));
						fixPropertyIds(associationRole1, "Role2DefaultModelElement", compoundCommand);
						fixPropertyIds(associationRole2, "DefaultModelElement2Role", compoundCommand);
						fixPropertyIds(associationToRename, matches.get("Group2SiteView"), compoundCommand);
					} else {
						// Example: "A5" with role "User2Role" is renamed to "User2Role_Role2User",
						// and its properties follow the new id.
						compoundCommand.add(new SetAssociationIdCommand(associationToRename, associationToRename.getModelId(), null, matches.get(associationRoleId)));
						fixPropertyIds(associationToRename, matches.get(associationRoleId), compoundCommand);
					}
				}
			}
		}
		if (!associationsToDelete.isEmpty()) {
			// Deletions are added after every rename, so they run last when the compound executes.
			compoundCommand.add(new DeleteCommand(associationsToDelete));
		}
	}
	
	/**
	 * Rewrites each property id by replacing every occurrence of the parent's current id with
	 * newId. For example, parent "A5" with property "A5p" and newId "X" gives "Xp". This works
	 * only before the queued rename has run, because it reads the parent's current id.
	 */
	private void fixPropertyIds(IWebMLElement parentElement, String newId, CompoundCommand compundCommand) {
		for (IProperty property : parentElement.getPropertyList()) {
			String oldPropertyId = property.valueOf("@id");
			String newPropertyId = oldPropertyId.replace(parentElement.valueOf("@id"), newId);
			compundCommand.add(new SetAssociationIdCommand(property, property.getModelId(), null, newPropertyId));
		}
	}
	
}
