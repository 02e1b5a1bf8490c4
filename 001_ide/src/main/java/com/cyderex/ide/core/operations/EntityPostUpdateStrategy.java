/*
 * Builds one undoable batch of edits after an entity changes, runs its redo side, and returns it.
 * The batch starts with the base class's attribute-order operations. For an entity whose duration
 * is "volatile" in any letter case, it clears database mapping attributes and deletes join columns
 * on the entity, its attributes, its relationships and their roles, and its generalization.
 * Whatever the duration, it then clears db:idGenerator on every key attribute when there is more
 * than one key. Each redo is paired with an undo that restores the old value or re-adds the
 * deleted child.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.MFPostUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IRelationship;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class EntityPostUpdateStrategy extends AbstractWebMLPostUpdateStrategy {

	public RedoUndoOperations getOperations(IMFElement elem, MFPostUpdater updater) {
		RedoUndoOperations operations = new RedoUndoOperations();
		RedoUndoOperations attributeOrderOperations = getAttributeOrderOperations(elem, updater.getRootElement());
		operations.addAll(attributeOrderOperations);

		IMFRootElement rootElem = elem.getRootElement();
		IEntity entity = (IEntity) elem;

		// equalsIgnoreCase is used here, so "Volatile" also triggers the cleanup.
		if ("volatile".equalsIgnoreCase(elem.valueOf("@duration"))) {
			List<IMFElement> elemens = new ArrayList<>();
			elemens.add(entity);
			elemens.addAll(entity.getAttributeList());

			// A set is used so that a relationship found in both the incoming and outgoing lists
			// is handled once.
			Set<IRelationship> rels = Sets.newHashSet();
			rels.addAll(entity.getIncomingRelationshipList());
			rels.addAll(entity.getOutgoingRelationshipList());

			for (IRelationship rel : rels) {
				elemens.add(rel.getRelationshipRole1());
				elemens.add(rel.getRelationshipRole2());
			}

			elemens.addAll(rels);
			// The generalization and the roles may be null; the loop below skips nulls.
			elemens.add(entity.getGeneralization());

			for (IMFElement e : elemens) {

				if (e == null) {
					continue;
				}

				for (String attrName : new String[] { "derivationQuery", "db:database", "db:schema", "db:table",
						"db:isView", "db:column", "db:idGenerator", "db:sequenceName", "db:cryptAlgorithm",
						"db:trueValue", "db:falseValue", "db:charLength", "db:hibernateType", "db:clob", "storageType",
						"db:blobColumn" }) {

					String oldValue = e.valueOf('@' + attrName);
					// Only attributes with a non-empty value get an operation pair, so undo
					// restores the exact old text and unset attributes add nothing.
					if (!Strings.isNullOrEmpty(oldValue)) {
						operations.addRedoOperation(new SetAttributeMFOperation(e, attrName, null, rootElem));
						operations.addUndoOperation(new SetAttributeMFOperation(e, attrName, oldValue, rootElem));
					}
				}

				for (IMFElement joinColumn : e.selectElements("db:JoinColumn")) {
					operations.addRedoOperation(new DeleteMFOperation(joinColumn, rootElem));
					// The undo re-adds the join column under the same element it was deleted from.
					operations.addUndoOperation(new AddChildMFOperation(joinColumn, e, null, rootElem));
				}
			}
		}

		Collection<IAttribute> keyAttributes = Sets.newHashSet();
		for (IAttribute attribute : entity.getAttributeList()) {
			// Only the exact string "true" marks a key.
			if ("true".equals(attribute.valueOf("@key"))) {
				keyAttributes.add(attribute);
			}
		}

		// A single key keeps its generator. With two attributes marked key="true", both lose
		// db:idGenerator, and this check runs even for non-volatile entities.
		if (keyAttributes.size() > 1) {
			for (IAttribute attribute : keyAttributes) {

				String oldIdGenerator = attribute.valueOf("@" + "db:idGenerator");
				if (!Strings.isNullOrEmpty(oldIdGenerator)) {
					operations.addRedoOperation(new SetAttributeMFOperation(attribute, "db:idGenerator", null, rootElem));
					operations.addUndoOperation(new SetAttributeMFOperation(attribute, "db:idGenerator", oldIdGenerator,
							rootElem));
				}
			}
		}

		// The redo side is applied here, so the caller receives a batch that is already in effect
		// and can undo it.
		operations.executeRedoOperations();
		return operations;
	}
}
