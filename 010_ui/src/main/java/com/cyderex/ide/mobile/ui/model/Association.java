/*
 * A sync node for an association between two domain classes, identified by the id strings of the
 * source and target classes. The constructor creates both roles with the association's status and
 * sync model, so the roles always exist and are children of this association. serverAssociation
 * can hold several server associations, and toString joins their ids. Names are resolved through
 * the sync model, so they can come from a sync node, a mobile MF element or the raw id.
 */
package com.cyderex.ide.mobile.ui.model;

import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.mobile.ui.MobileUIImages;
import com.cyderex.ide.mobile.ui.Status;
import com.cyderex.ide.model.IAssociation;

import org.eclipse.swt.graphics.Image;

public class Association extends PropertyHolder {
    private final String sourceDomainClassId;
    private final String targetDomainClassId;
    private AssociationRole role1;
    private AssociationRole role2;
    private boolean isUserAssociation;
    private IAssociation[] serverAssociation;

    protected Association(String sourceDomainClassId, String targetDomainClassId, Status status, SyncNode parent, MobileSyncModel syncModel) {
        super(Association.class.getSimpleName(), status, parent, syncModel);
        this.sourceDomainClassId = sourceDomainClassId;
        this.targetDomainClassId = targetDomainClassId;
        // Role1 and role2 take the status the association has at construction. Later status
        // changes are not copied to them here.
        role1 = new AssociationRole("AssociationRole1", getStatus(), this, getSyncModel());
        role2 = new AssociationRole("AssociationRole2", getStatus(), this, getSyncModel());
        isUserAssociation = false;
    }

    public IAssociation[] getServerAssociation() {
        return serverAssociation;
    }

    protected void setServerAssociation(IAssociation... serverAssociation) {
        this.serverAssociation = serverAssociation;
    }

    public String getSourceDomainClassId() {
        return sourceDomainClassId;
    }

    public String getTargetDomainClassId() {
        return targetDomainClassId;
    }

    public void delete() {
        // The roles are unregistered first, then the association itself, before it is removed from
        // the model tree.
        getSyncModel().unregisterNode(role1);
        getSyncModel().unregisterNode(role2);
        getSyncModel().unregisterNode(this);
        getSyncModel().removeNode(this);
    }

    public boolean isUserAssociation() {
        return isUserAssociation;
    }

    public void setUserAssociation(boolean userAssociation) {
        isUserAssociation = userAssociation;
    }

    public AssociationRole getRole1() {
        return role1;
    }

    public AssociationRole getRole2() {
        return role2;
    }

    @Override
    public Image getMobileImage() {
        return MobileUIImages.get(MobileUIImages.Key.ASSOCIATION);
    }

    @Override
    public Image getServerImage() {
        return MobileUIImages.get(MobileUIImages.Key.ASSOCIATION);
    }

    @Override
    public String getName() {
        String name = super.getName();
        // without a name, build a label from the source and target class names
        if (Strings2.isBlank(name)) {
            String srcName = getName(getSourceDomainClassId());
            String trgName = getName(getTargetDomainClassId());
            if (srcName != null && trgName != null) {
                // For example, source class "Order" and target "Customer" give the label
                // "Order_Customer". If either name cannot be resolved, the blank name is returned.
                return srcName + '_' + trgName;
            }
        }
        return name;
    }

    private String getName(String id) {
        // An id starting with "#" is resolved through the sync model's nodes. Any other id is
        // resolved through mobile MF elements, using @name, or @id when the name is empty.
        if (id.startsWith("#")) {
            return getSyncModel().getNodeById(id).getName();
        }
        IMFElement element = getSyncModel().getMobileElementById(id);
        return element != null ? Strings2.defaultIfEmpty(element.valueOf("@name"), element.valueOf("@id")) : null;
    }

    @Override
    public String getDiffName() {
        String sourceName = getDomainClassName(getSourceDomainClassId());
        String targetName = getDomainClassName(getTargetDomainClassId());
        // For example, name "places" with classes Customer and Order gives "places [Customer ->
        // Order]".
        return getName() + " [" + sourceName + " -> " + targetName + "]";
    }

    private String getDomainClassName(String id) {
        // The lookup tries the sync node first, then the mobile element's @name, and falls back to
        // the id itself. This way the diff label always shows something for each end.
        SyncNode node = getSyncModel().getNodeById(id);
        if (node != null) {
            return node.getName();
        }
        IMFElement element = getSyncModel().getMobileElementById(id);
        if (element != null) {
            return Strings2.defaultIfEmpty(element.valueOf("@name"), id);
        }
        return id;
    }

    @Override
    public String toString() {
        // Several server association ids are joined with dots. For example, two associations with
        // ids a1 and a2 give "a1.a2".
        StringBuilder associationIdBuilder = new StringBuilder(serverAssociation[0].valueOf("@id"));
        for (int i = 1; i < serverAssociation.length; i++) {
            associationIdBuilder.append(".");
            associationIdBuilder.append(serverAssociation[i].valueOf("@id"));
        }

        StringBuilder sb = new StringBuilder("{");
        sb.append("id:").append(getId());
        sb.append(",name:").append(getName());
        sb.append(",serverAssociation:").append(associationIdBuilder.toString());
        // Cardinalities print through their toString, for example "1:N".
        sb.append(",card:").append(role1.getCardinality()).append(':').append(role2.getCardinality());
        sb.append("\n      source:").append(getSourceDomainClassId());
        sb.append("\n      target:").append(getTargetDomainClassId());
        sb.append("}");
        return sb.toString();
    }
}
