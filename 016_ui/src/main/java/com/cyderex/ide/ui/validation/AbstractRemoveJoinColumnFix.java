/*
 * Deletes db:JoinColumn children of a container element that each subclass picks, matching them by
 * column name, by attribute id, or both. The subclass supplies the container through
 * getJoinColumnContainer. doApply runs both selections and merges the hits in a set, so a column
 * matched by both keys is deleted once. It then queues a single DeleteCommand on the shared
 * compound command.
 */
package com.cyderex.ide.ui.validation;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;
import com.cyderex.ide.model.IWebMLElement;

import java.util.Set;

import org.eclipse.gef.commands.CompoundCommand;

abstract class AbstractRemoveJoinColumnFix extends AbstractWRFix {
	
	private static final long serialVersionUID = -8727620170957400692L;
	
	private final String columnName;
	private final String attributeId;
	
	public AbstractRemoveJoinColumnFix(String description, String columnName, String attributeId) {
		super(description);
		this.columnName = columnName;
		this.attributeId = attributeId;
		// Construction fails with IllegalArgumentException when both keys are null or empty; one
		// usable key is enough.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(columnName) || !Strings.isNullOrEmpty(attributeId));
	}

	@Override
	protected final void doApply(IWebMLElement element,
			CompoundCommand compoundCommand) {
		IWebMLElement container = getJoinColumnContainer(element);
		if (container == null) {
			return;
		}
		Set<IMFElement> jcSet = Sets.newHashSet();
		if (columnName != null) {
			jcSet.addAll(container.selectElements("db:JoinColumn[@name='" + columnName + "']"));
		}
		if (attributeId != null) {
			jcSet.addAll(container.selectElements("db:JoinColumn[@attribute='" + attributeId + "']"));
		}
		if (jcSet.isEmpty()) {
			return;
		}
		compoundCommand.add(new DeleteCommand(jcSet));
	}

	abstract IWebMLElement getJoinColumnContainer(IWebMLElement element);

}
