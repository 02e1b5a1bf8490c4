/*
 * A sync node for a domain class. It owns its attribute nodes and an optional generalization, and
 * holds a link to the matching server class. Attributes are created only through addAttribute,
 * which ties each one to this class and its sync model. They leave through Attribute.delete, which
 * calls back into removeAttribute. delete walks the whole subtree: attributes first, then removal
 * from the parent container, then unregistering from the sync model.
 */
package com.cyderex.ide.mobile.ui.model;

import com.cyderex.commons.base.Strings2;
import com.cyderex.ide.mobile.ui.MobileUIImages;
import com.cyderex.ide.mobile.ui.Operation;
import com.cyderex.ide.mobile.ui.Status;
import com.cyderex.ide.model.IDomainClass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.graphics.Image;

public class DomainClass extends PropertyHolder {
    /**
     * Only this class modifies the list. Callers get an unmodifiable view or filtered copies.
     */
    private List<Attribute> attributes = new ArrayList<Attribute>();
    private Generalization generalization;

    private IDomainClass serverClass;
    private String serverMethods;

    protected DomainClass(Status status, SyncNode parent, MobileSyncModel syncModel) {
        super(DomainClass.class.getSimpleName(), status, parent, syncModel);
    }

    public IDomainClass getServerClass() {
        return serverClass;
    }

    protected void setServerClass(IDomainClass serverClass) {
        this.serverClass = serverClass;
    }

    public Attribute addAttribute(Status status) {
        Attribute attribute = new Attribute(status, this, getSyncModel());
        attributes.add(attribute);
        return attribute;
    }

    public List<Attribute> getAttributes() {
        // The view reflects later additions and removals, so a caller that deletes while iterating
        // should copy it first.
        return Collections.unmodifiableList(attributes);
    }

    public List<Attribute> getAttributes(Operation operation) {
        List<Attribute> result = new ArrayList<Attribute>();
        for (Attribute attribute : getAttributes()) {
            // The match compares the Operation with ==. Each call returns a new list that the
            // caller may change.
            if (attribute.getOperation() == operation) {
                result.add(attribute);
            }
        }
        return result;
    }

    public List<Attribute> getAttributes(Status status) {
        List<Attribute> result = new ArrayList<Attribute>();
        for (Attribute attribute : getAttributes()) {
            if (attribute.getStatus() == status) {
                result.add(attribute);
            }
        }
        return result;
    }

    protected void removeAttribute(Attribute attribute) {
        attributes.remove(attribute);
    }

    /**
     * The loop walks a copy because each attribute.delete calls removeAttribute on the live list.
     * Walking the live list itself would throw a ConcurrentModificationException.
     */
    public void delete() {
        // delete all the attributes; each one removes itself from the list
        for (Attribute attribute : new ArrayList<Attribute>(attributes)) {
            attribute.delete();
        }

        SyncNode parent = getParent();

        // Only a DomainClassPackage or MobileSyncModel parent is asked to drop the node. With any
        // other parent, the class stays in the tree and is only unregistered.
        if (parent instanceof DomainClassPackage) {
            ((DomainClassPackage) parent).removeNode(this);
        } else if (parent instanceof MobileSyncModel) {
            ((MobileSyncModel) parent).removeNode(this);
        }

        // delete itself
        getSyncModel().unregisterNode(this);
    }

    @Override
    public List<SyncNode> getChildren() {
        // The children come in a fixed order: attributes, then the children from the superclass,
        // then the generalization if it exists.
        List<SyncNode> children = new ArrayList<SyncNode>();
        children.addAll(attributes);
        children.addAll(super.getChildren());
        if (generalization != null) {
            children.add(generalization);
        }
        return children;
    }

    @Override
    public Image getMobileImage() {
        return MobileUIImages.get(MobileUIImages.Key.CLASS);
    }

    @Override
    public Image getServerImage() {
        return MobileUIImages.get(MobileUIImages.Key.CLASS);
    }

    public Generalization addGeneralization(String superDomainClassId, Status status) {
        // Each call replaces any earlier generalization. The class keeps at most one.
        generalization = new Generalization(this, superDomainClassId, status, getSyncModel());
        return generalization;
    }

    public Generalization getGeneralization() {
        return generalization;
    }

    public void setServerMethods(String methods) {
        this.serverMethods = methods;
    }

    public String getServerMethods() {
        // A null or empty value is returned as "", so callers never get null.
        return Strings2.defaultIfEmpty(serverMethods, "");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        sb.append("id:").append(getId());
        sb.append(",name:").append(getName());
        // serverClass may be unset, e.g. for a mobile-only class.
        sb.append(",serverClass:").append(serverClass == null ? null : serverClass.valueOf("@id"));
        // Each attribute prints on its own indented line, with commas between them, inside
        // "attributes:[...]".
        if (!attributes.isEmpty()) {
            sb.append(", attributes:[\n");
            for (Iterator<Attribute> iterator = attributes.iterator(); iterator.hasNext(); ) {
                sb.append("      ").append(iterator.next().toString());
                if (iterator.hasNext()) {
                    sb.append(",\n");
                }
            }
            sb.append("\n]");
        }
        sb.append("}");
        return sb.toString();
    }
}
