/*
 * One end of an Association. It has no class ids or operation of its own: it derives both from its
 * parent association and keeps only a cardinality.
 */
package com.cyderex.ide.mobile.ui.model;

import com.cyderex.ide.mobile.ui.Operation;
import com.cyderex.ide.mobile.ui.Status;

public class AssociationRole extends SyncNode {
    private Cardinality cardinality;

    protected AssociationRole(String type, Status status, SyncNode parent, MobileSyncModel syncModel) {
        super(type, status, parent, syncModel);
    }

    @Override
    public Association getParent() {
        return (Association) super.getParent();
    }

    public String getSourceDomainClassId() {
        Association association = getParent();
        // Role1's source is the association's target and role1's target is the association's
        // source. For example, Order→Customer gives role1 the source Customer and the target
        // Order. Role2 keeps the association's direction.
        return association.getRole1() == this ? association.getTargetDomainClassId() : association.getSourceDomainClassId();
    }

    public String getTargetDomainClassId() {
        Association association = getParent();
        return association.getRole1() == this ? association.getSourceDomainClassId() : association.getTargetDomainClassId();
    }

    public AssociationRole.Cardinality getCardinality() {
        return cardinality;
    }

    public void setCardinality(Cardinality cardinality) {
        this.cardinality = cardinality;
    }

    /**
     * The call is ignored. getOperation always follows the parent association.
     */
    @Override
    public void setOperation(Operation operation) {

    }

    @Override
    public Operation getOperation() {
        return getParent().getOperation();
    }

    public enum Cardinality {
        ONE("1"), MANY("N");
        public final String value;

        Cardinality(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        public static Cardinality get(String value) {
            // The check ignores case and accepts "1" or "ONE". Any other value, null included,
            // maps to MANY.
            if ("1".equalsIgnoreCase(value) || "ONE".equalsIgnoreCase(value)) {
                return ONE;
            }
            return MANY;
        }
    }
}
