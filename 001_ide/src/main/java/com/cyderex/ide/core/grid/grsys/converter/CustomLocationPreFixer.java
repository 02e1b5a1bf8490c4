/*
 * Fixer for a custom location element that, for the priority step passed in, wraps it with a grid
 * cell type, strips it down to its name, customizeContent and single sub grid, or removes it when
 * GridType judges it useless. Steps are matched by reference equality on the priority object. Each
 * branch returns once it has recorded a change.
 */
package com.cyderex.ide.core.grid.grsys.converter;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.core.grid.managers.GridSystem;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGrid;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

final public class CustomLocationPreFixer extends AbstractFixer {

	private final ICustomLocation customLocation;
	/**
	 * doFillOperations compares these steps with ==, so callers must pass these exact instances.
	 */
	public static IFixer.Step CLEANUP_CUSTOM_LOCATION =  new Step("CLEANUP_CUSTOM_LOCATION");
	public static IFixer.Step REMOVE_USELESS_CUSTOM_LOCATION =  new Step("REMOVE_USELESS_CUSTOM_LOCATION");


	
	public CustomLocationPreFixer(GridSystem gridSystem, ICustomLocation customLocation, boolean canBeAutomaticallyConveted) {
		super(gridSystem, customLocation, canBeAutomaticallyConveted);
		this.customLocation = customLocation;
		Preconditions.checkNotNull(this.customLocation);
	}

	/**
	 * Nothing is cached here, so a change reported through fillOperations needs no invalidation.
	 */
	@Override
	protected void invalidCachedGrid() {
	}

	@Override
	public void doFillOperations(List<IMFOperation> undoOperations, List<IMFOperation> redoOperations, IFixerPriority fixerPriority) {
		if (GridFixer.WRAP_WITH_GRID_CELLTYPE == fixerPriority) {
			// When wrapping records operations, the call ends here. Otherwise it falls through to
			// the later step checks.
			if (GridFixer.wrapWithGridCellType(this.customLocation, undoOperations, redoOperations, this.rootElement, this.canBeAutomaticallyConveted)) {
				return;
			}
		}
		if (CLEANUP_CUSTOM_LOCATION == fixerPriority) {
			boolean changed = false;
			// The cast requires the custom location to be an MFElement so that its DOM attributes
			// can be read directly.
			Element element = ((MFElement)this.customLocation).getDOMElement();
			// clear every attribute except "customizeContent" and "name"
			for (Attribute attribute : Elements.attributes(element)) {
				String attrName = attribute.getQualifiedName();
				if ("customizeContent".equals(attrName)) {
					continue;
				}
				String attrValue = attribute.getValue();
				// The name attribute is kept, and null or empty values are skipped so that no
				// no-op operation is recorded. Every other attribute is set to null.
				if (!"name".equals(attrName) && ! Strings.isNullOrEmpty(attrValue)) {
					changed |= GridSystemFixerHelper.changeAttributeValue(this.customLocation, attrName, null, undoOperations, redoOperations, this.rootElement);
				}
			}
			// remove every child element except the single sub grid
			IGrid subGrid = GridHelper.getSingleGrid(this.customLocation, false);
			for (Iterator<?> iterator = this.customLocation.selectElements("*").iterator(); iterator.hasNext();) {
				IMFElement child = (IMFElement) iterator.next();
				// Identity comparison keeps only the exact sub grid instance, and every other
				// child element is removed with an undoable operation.
				if (child == subGrid) {
					continue;
				}
				changed |= Operations.removeNode(child, undoOperations, redoOperations, this.rootElement);
			}
			if (changed) {
				return;
			}
		}
		if (REMOVE_USELESS_CUSTOM_LOCATION == fixerPriority) {
			boolean changed = false;
			// Only the custom location itself is removed, with its undo recorded in the same
			// lists.
			if (GridType.isUselessCustomLocation(this.customLocation)) {
				changed |= Operations.removeNode(this.customLocation, undoOperations, redoOperations, this.rootElement);
			}
			if (changed) {
				return;
			}
		}

	}
}
