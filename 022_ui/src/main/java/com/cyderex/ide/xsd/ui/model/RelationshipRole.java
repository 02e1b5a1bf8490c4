/*
 * One end of a Relationship with a cardinality. Its direction and operation are taken from the
 * parent relationship.
 */
package com.cyderex.ide.xsd.ui.model;

import com.cyderex.ide.xsd.ui.Operation;
import com.cyderex.ide.xsd.ui.Status;

public class RelationshipRole extends SyncNode {
	public enum Cardinality {
		ONE("1"), //$NON-NLS-1$
		MANY("N"); //$NON-NLS-1$
		
		public final String value;

		private Cardinality(String value) {
			this.value = value;
		}
		@Override
		public String toString() {
			return value;
		}
		
		/**
		 * "1" or "one" in any case gives ONE; every other value, including null, gives MANY.
		 */
		public static Cardinality get(String value) {
			if ("1".equalsIgnoreCase(value) || "ONE".equalsIgnoreCase(value)) {
				return ONE;
			}
			return MANY;
		}
	};

	private Cardinality cardinality;

	protected RelationshipRole(String type, Status status, SyncNode parent,
			XsdSyncModel syncModel) {
		super(type, status, parent, syncModel);
	}

	public Relationship getParent() {
		return (Relationship) super.getParent();
	}

	public String getSourceDomainClassId() {
		Relationship rel = getParent();
		// Role1 looks from target to source. For a relationship A -> B, role1 has source B and
		// target A, while role2 has source A and target B.
		return (rel.getRole1() == this) ? rel.getTargetDomainClassId() : rel
				.getSourceDomainClassId();
	}

	public String getTargetDomainClassId() {
		Relationship rel = getParent();
		return (rel.getRole1() == this) ? rel.getSourceDomainClassId() : rel
				.getTargetDomainClassId();
	}

	public Cardinality getCardinality() {
		return this.cardinality;
	}

	public void setCardinality(Cardinality cardinality) {
		this.cardinality = cardinality;
	}

	/**
	 * Setting is ignored, because the operation always comes from the parent relationship.
	 */
	@Override
	public void setOperation(Operation operation) {
	}

	@Override
	public Operation getOperation() {
		return getParent().getOperation();
	}


}
