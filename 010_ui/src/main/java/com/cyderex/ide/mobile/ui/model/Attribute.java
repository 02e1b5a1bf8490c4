/*
 * A sync node for one attribute of a DomainClass. It holds the mobile-side settings (WebML type,
 * key flag, content type, special behavior, remote OID flag) and, when one is matched, the server
 * attribute. The mobile icon follows the local key flag, and the server icon follows the server
 * attribute's own key flag, so the two icons can differ.
 */
package com.cyderex.ide.mobile.ui.model;

import com.cyderex.ide.mobile.ui.MobileUIImages;
import com.cyderex.ide.mobile.ui.Status;
import com.cyderex.ide.model.IAttribute;

import org.eclipse.swt.graphics.Image;

public class Attribute extends PropertyHolder {
    private String webmlType;
    private boolean key;
    /**
     * Set only through the protected setter, so it is filled by code in this package. It may stay
     * null.
     */
    private IAttribute serverAttribute;
    private String contentType;
    private String specialBehavior;
    private boolean remoteOid;

    protected Attribute(Status status, SyncNode parent, MobileSyncModel syncModel) {
        super(Attribute.class.getSimpleName(), status, parent, syncModel);
    }

    public String getWebmlType() {
        return webmlType;
    }

    public void setWebmlType(String webmlType) {
        this.webmlType = webmlType;
    }

    protected void setServerAttribute(IAttribute serverAttribute) {
        this.serverAttribute = serverAttribute;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }

    public void setSpecialBehavior(String specialBehavior) {
        this.specialBehavior = specialBehavior;
    }

    public String getSpecialBehavior() {
        return specialBehavior;
    }

    public void setRemoteOid(boolean remoteOid) {
        this.remoteOid = remoteOid;
    }
    public boolean isRemoteOid() {
        return remoteOid;
    }

    public IAttribute getServerAttribute() {
        return serverAttribute;
    }

    public boolean isKey() {
        return key;
    }

    public void setKey(boolean key) {
        this.key = key;
    }

    @Override
    public DomainClass getParent() {
        return (DomainClass) super.getParent();
    }

    /**
     * The attribute is taken out of the parent's list before being unregistered from the sync
     * model. DomainClass.delete relies on this removal while it walks a copy of the list.
     */
    public void delete() {
        getParent().removeAttribute(this);
        getSyncModel().unregisterNode(this);
    }

    @Override
    public Image getMobileImage() {
        if (isKey()) {
            return MobileUIImages.get(MobileUIImages.Key.KEY_ATTR);
        }
        return MobileUIImages.get(MobileUIImages.Key.ATTRIBUTE);
    }

    @Override
    public Image getServerImage() {
        // Without a server attribute, the plain attribute icon is shown.
        if (serverAttribute != null && serverAttribute.isKey()) {
            return MobileUIImages.get(MobileUIImages.Key.KEY_ATTR);
        }
        return MobileUIImages.get(MobileUIImages.Key.ATTRIBUTE);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        sb.append("id:").append(getId());
        sb.append(", name:").append(getName());
        sb.append(", webmlType:").append(getWebmlType());
        // serverAttribute may be unset, e.g. for a mobile-only attribute.
        sb.append(", serverAttribute:").append(serverAttribute != null ? serverAttribute.valueOf("@id") : null);
        sb.append("}");
        return sb.toString();
    }
}
