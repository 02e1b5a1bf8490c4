/*
 * Shared base for commands that insert a layout item under a parent, optionally before a given
 * sibling. execute asks the subclass to build the element from the source, adds it, labels the
 * command after the new element and selects it. undo deletes the element and selects the parent,
 * and redo re-adds the same element instance.
 */
package com.cyderex.ide.ui.grid.std.commands;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.model.ILayoutPlaceableItem;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base class for add <code>ILayoutPlaceableItem</code> commands.
 */
abstract class AbstractAddLayoutPlacebleItemCommand<T,L extends ILayoutPlaceableItem> extends AbstractMFCommand {

	private final IMFElement fParent;

	private final IMFElement fNextSibling;

	private L newLayoutElement;

	private T fSource;

	public AbstractAddLayoutPlacebleItemCommand(@Nonnull IMFElement parent, @Nullable IMFElement nextSibling,
			@Nullable T source) {
		super(parent);
		// A null parent fails here, at construction. The next sibling and the source may be null.
		fParent = Preconditions.checkNotNull(parent);
		fNextSibling = nextSibling;
		fSource = source;
	}

	public final T getSource() {
		return fSource;
	}

	@Override
	public final void execute() {
		newLayoutElement = createLayoutElement(fSource, fParent, getRootElement());
		// The source is cleared right after createLayoutElement, so getSource() returns it only
		// while a subclass builds the element. A second execute would hand the subclass null.
		fSource = null;
		addChild(newLayoutElement, fParent, fNextSibling);
		endOperationSession();
		setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newLayoutElement));
		select(newLayoutElement);
	}

	abstract L createLayoutElement(T source, IMFElement parent, IMFRootElement rootElement);

	@Override
	public final void undo() {
		delete(newLayoutElement);
		endOperationSession();
		select(fParent);
	}

	@Override
	public final void redo() {
		addChild(newLayoutElement, fParent, fNextSibling);
		endOperationSession();
		select(newLayoutElement);
	}

}
