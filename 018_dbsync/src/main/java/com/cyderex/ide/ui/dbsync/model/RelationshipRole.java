/*
 * Represents one side of a relationship: its cardinality, the join columns it owns, and at most
 * one foreign key and one foreign key index. Entity ids and the operation are read through the
 * parent Relationship rather than stored.
 */
package com.cyderex.ide.ui.dbsync.model;

import com.cyderex.ide.ui.dbsync.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RelationshipRole extends SyncNode {

	public static enum Cardinality {
		ONE("1"), MANY("N");
		public final String value;

		Cardinality(String value) {
			this.value = value;
		}

		public String toString() {
			return value;
		}

		public static Cardinality get(String value) {
			// Case-insensitive: "1" or "one" give ONE; every other value, including null, gives
			// MANY.
			if ("1".equalsIgnoreCase(value) || "ONE".equalsIgnoreCase(value)) {
				return ONE;
			}
			return MANY;
		}
	}

	private Cardinality cardinality;
	private List<JoinColumn> joinColumns = new ArrayList<JoinColumn>();
	private ForeignKey foreignKey;
	private Index fkIndex;

	protected RelationshipRole(String type, Constants.Status status, SyncNode parent, DBSyncModel syncModel) {
		super(type, status, parent, syncModel);
	}

	@Override
	public Relationship getParent() {
		// Cast assumes the parent is a Relationship, as the Relationship constructor passes
		// itself.
		return (Relationship) super.getParent();
	}
	//Return the reverse value of parent.getSourceEntityId()
	public String getSourceEntityId() {
		Relationship rel = getParent();
		// Only role1 swaps: for a relationship from A to B, role1 has source B and target A, while
		// role2 keeps source A and target B.
		return (rel.getRole1() == this) ? rel.getTargetEntityId() : rel.getSourceEntityId();
	}

	//Return the reverse value of parent.getTargetEntityId()
	public String getTargetEntityId() {
		Relationship rel = getParent();
		return (rel.getRole1() == this) ? rel.getSourceEntityId() : rel.getTargetEntityId();
	}

	public JoinColumn addJoinColumn(String keyAttributeId, boolean newColumn) {
		JoinColumn jc = new JoinColumn(this, keyAttributeId, newColumn);
		joinColumns.add(jc);
		return jc;
	}

	public Cardinality getCardinality() {
		return cardinality;
	}

	public void setCardinality(Cardinality cardinality) {
		this.cardinality = cardinality;
	}

	public List<JoinColumn> getJoinColumns() {
		return Collections.unmodifiableList(joinColumns);
	}

	protected void removeJoinColumns() {
		joinColumns.clear();
	}

	@Override
	public void setOperation(Constants.Operation operation) {
		// operation set on roles is not supported
	}
	
	public ForeignKey addForeignKey() {
		// Replaces any previous foreign key of this role.
		foreignKey = new ForeignKey(this, getSyncModel());
		return foreignKey;
	}

	public ForeignKey getForeignKey() {
		return foreignKey;
	}
	
	public Index addForeignKeyIndex() {
		// Derived parents are rejected, so derived relationships get no foreign key index through
		// this method.
		if (getParent().isDerived()) {
			throw new UnsupportedOperationException("Foreign key index can be added only for non derived relationships");
		}
		fkIndex = new Index(this, getSyncModel());
		return fkIndex;
	}

	public Index getForeignKeyIndex() {
		return fkIndex;
	}

	@Override
	public Constants.Operation getOperation() {
		// A role's operation is always its parent's; setOperation above ignores its argument.
		return getParent().getOperation();
	}
}
