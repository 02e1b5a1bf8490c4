/*
 * Represents an entity's key attribute as a sync node with status IN, using the attribute id as
 * its node id. It adds only its own model and database icons to the base node.
 */
package com.cyderex.ide.ui.dbsync.model;

import com.cyderex.ide.ui.dbsync.Constants;
import com.cyderex.ide.ui.dbsync.DBSyncImages;

import java.security.InvalidParameterException;

import org.eclipse.swt.graphics.Image;

public class KeyAttribute extends SyncNode {

	protected KeyAttribute(Entity entity, String attributeId, DBSyncModel syncModel) {
		super("KeyAttribute", Constants.Status.IN, entity, syncModel);
		if (attributeId == null) {
			throw new InvalidParameterException("Missing 'attributeId' parameter value");
		}
		setId(attributeId);
	}

	@Override
	public Image getImage() {
		return DBSyncImages.get(DBSyncImages.Key.KEY_ATTR);
	}

	@Override
	public Image getDatabaseImage() {
		return DBSyncImages.get(DBSyncImages.Key.PKCOL);
	}

}
