/*
 * Adds an attribute to a domain class and keeps the class's space-separated attributeOrder list in
 * step. The attribute is either set beforehand through setNewAttribute (a subclass can do this in
 * preExecute) or made by createNewAttribute. After it is added, the model updater runs under a
 * busy indicator and its operations are kept. undo restores the saved order string exactly, while
 * redo only appends the attribute id if it is missing.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.operations.CreateMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.custom.BusyIndicator;

public class AddAttributeCommand extends AbstractMFCommand {

	private IDomainClass entity;

	private IAttribute newAttr;

	/**
	 * The attributeOrder value read during execute, after the attribute was added; undo writes it
	 * back.
	 */
	private String oldValue;

	/**
	 * Follow-up operations produced by the model updater, replayed by undo and redo.
	 */
	private RedoUndoOperations postOperations;

	public AddAttributeCommand(IDomainClass entity) {
		super(entity);
		this.entity = entity;
	}

	/**
	 * Returns null for a class in the system model. Otherwise it builds an attribute that is not
	 * attached to any parent, with type string and a name from the id index; index 3 gives
	 * attribute3. incrementIndex is passed straight to the id provider.
	 */
	public static final IAttribute createNewAttribute(IDomainClass rclass, boolean incrementIndex) {
		// check if entity is system model one
		if (DomainModelHelper.isSystemModelPart(rclass)) {
			return null;
		}

		// create new attribute
		MFElement newAttr = (MFElement) new CreateMFOperation(
				IAttribute.class, rclass.getModelId()).execute();
		IMFIdProvider.FirstFreeId firstFreeId = rclass
				.getRootElement()
				.getIdProvider()
				.getFirstFreeId(rclass.valueOf("@id"),
						IAttribute.class, null, incrementIndex);
		newAttr.setAttribute("id", firstFreeId.idValue);
		newAttr.setAttribute("name", "attribute" + firstFreeId.idIndex);
		newAttr.setAttribute("type", "string");
		return (IAttribute) newAttr;
	}

	protected final void setNewAttribute(IAttribute newAttr) {
		this.newAttr = newAttr;
	}

	@Override
	public final void execute() {
		final MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();

		preExecute();

		if (newAttr == null) {
			// A new attribute is created only if none was supplied before this point.
			newAttr = createNewAttribute(entity, true);
		}

		IMFElement parentEntity = newAttr.getParentDomainClass();
		// An attribute that already has a parent is not added again; the assertion requires that
		// parent to be this command's class.
		if (parentEntity != null) {
			assert parentEntity == entity;
		} else {
			addChild(newAttr, entity, null);
		}

		// The order list is cleaned in two steps. First, ids whose child element no longer exists
		// are dropped. Then each Attribute child not yet listed is appended in document order. For
		// example, "a1 a9" with children a1 and a2, where a9 is gone, becomes "a1 a2". An empty
		// string yields no tokens.
		oldValue = newAttr.getParentDomainClass().valueOf("@attributeOrder");
		List<String> tokens = new ArrayList<String>(Arrays.asList(StringUtils
				.split(oldValue, ' ')));
		Iterator<String> i = tokens.iterator();
		while (i.hasNext()) {
			String attrId = i.next();
			if (entity.selectSingleElement("*[@id = '" + attrId + "']") == null) {
				i.remove();
			}
		}
		for (IMFElement elem : entity.selectElements("Attribute")) {
			String attrId = elem.valueOf("@id");
			if (!tokens.contains(attrId)) {
				tokens.add(attrId);
			}
		}
		String newValue = StringUtils.join(tokens.iterator(), ' ');
		setAttribute(newAttr.getParentDomainClass(), "attributeOrder", newValue);

		// showWhile runs the runnable on the calling thread before returning, so postOperations is
		// set by the time execute continues.
		BusyIndicator.showWhile(null, new Runnable() {

			@Override
			public void run() {
				MFUpdater updater = newAttr.getRootElement().getModelUpdater();
				updater.added(newAttr, getClass(), debugInfo);
				postOperations = updater.update(true);
			}
		});

		endOperationSession();

		setLabel("Add "
				+ WebMLElementLabelProvider.INSTANCE
						.getText(newAttr));

		directEdit(newAttr);
	}

	protected void preExecute() {
		// do nothing in the default implementation
	}

	@Override
	public final void undo() {
		// Updater operations are undone first, then the order string is restored, and the
		// attribute is deleted last.
		if (postOperations != null) {
			executeOperations(postOperations.getUndoOperations());
		}

		setAttribute(newAttr.getParentDomainClass(), "attributeOrder",
				oldValue);
		delete(newAttr);
		endOperationSession();

		select(entity);
	}

	@Override
	public final void redo() {
		// Redo does not repeat the cleanup; it only appends the id when missing, so "a1 a2" with
		// a3 becomes "a1 a2 a3". Empty strings are skipped, so an empty order gives a single id.
		addChild(newAttr, entity, null);

		String oldAttributeOrder = entity.valueOf("@attributeOrder");
		List<String> tokens = Lists.newArrayList(Splitter.on(' ')
				.omitEmptyStrings().split(oldAttributeOrder));
		String newAttrId = newAttr.valueOf("@id");
		if (!tokens.contains(newAttrId)) {
			tokens.add(newAttrId);
			String newAttributeOrder = Joiner.on(' ').join(tokens);
			setAttribute(entity, "attributeOrder", newAttributeOrder);
		}

		if (postOperations != null) {
			executeOperations(postOperations.getRedoOperations());
		}

		endOperationSession();

		select(newAttr);
	}

}
