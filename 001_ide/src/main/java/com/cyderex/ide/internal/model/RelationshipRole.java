/*
 * Base for the relationship role elements. One static update strategy is shared by every role
 * instance, and the role's db:JoinColumn children can be listed; a subclass such as
 * RelationshipRole1 supplies the qualified name and public type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.RelationshipRoleUpdateStrategy;
import com.cyderex.ide.model.IJoinColumn;
import com.cyderex.ide.model.IRelationshipRole;

import java.util.List;

import org.dom4j.Element;

public abstract class RelationshipRole extends WebMLElement implements IRelationshipRole {
	private static final IMFUpdateStrategy UPDATE_STRATEGY = new RelationshipRoleUpdateStrategy();

	public RelationshipRole(Element elem, String modelId) {
		super(elem, modelId);
	}

	public IMFUpdateStrategy getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}
	
	public List<IJoinColumn> getJoinColumnList() {
		return selectElements("db:JoinColumn", null);
	}
}
