/*
 * After a link changes, builds an undoable batch and applies its redo side before returning it.
 * The batch first rebuilds keywordOrder from the link's keyword parameters. Transport links then
 * lose every keyword parameter. The link itself is deleted when it has no target, when its parent
 * and target sit under different top-level web views, or, inside a module view, under different
 * content, operation or hybrid modules.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.MFPostUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.ILinkParameter;
import com.cyderex.ide.model.IModuleView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.lang.StringUtils;

public class GenericLinkPostUpdateStrategy extends AbstractWebMLPostUpdateStrategy {

	public RedoUndoOperations getOperations(IMFElement elem, MFPostUpdater updater) {
		IGenericLink link = (IGenericLink) elem;
		IMFElement rootElem = updater.getRootElement();
		RedoUndoOperations operations = new RedoUndoOperations();
		RedoUndoOperations keywordOrderOperations = getKeywordOrderOperations(link, rootElem);
		operations.addAll(keywordOrderOperations);
		if ("transport".equals(link.valueOf("@type"))) {
			RedoUndoOperations removeInvalidKeywordParameters = new RedoUndoOperations();
			// The selection is of LinkParameter children whose keyword attribute is the string
			// "true". Each undo re-inserts the parameter before its former next sibling, so its
			// position is restored.
			for (IMFElement keywordParam : link.selectElements("LinkParameter[string(@keyword) = 'true']")) {
				removeInvalidKeywordParameters.addRedoOperation(new DeleteMFOperation(keywordParam, rootElem));
				removeInvalidKeywordParameters.addUndoOperation(new AddChildMFOperation(keywordParam, link,
						keywordParam.getNextSiblingElement(), rootElem));
			}
			// The removal operations are merged only when at least one parameter was found.
			if (removeInvalidKeywordParameters.getRedoSize() > 0) {
				operations.addAll(removeInvalidKeywordParameters);
			}
		}

		IMFElement sourceElement = link.getParentElement();
		IMFElement targetElement = link.getTargetElement();

		boolean removeThisLink = false;
		if (targetElement == null) {
			removeThisLink = true;
		} else {

			IMFElement sourceWebView = WebModelHelper.getTopLevelWebView(sourceElement);
			IMFElement targetWebView = WebModelHelper.getTopLevelWebView(targetElement);

			// The top-level views are compared by identity, not by id.
			if (sourceWebView != targetWebView) {
				removeThisLink = true;
			} else if (sourceWebView instanceof IModuleView) {
				IMFElement sourceGenericModule = sourceElement
						.selectSingleElement("ancestor-or-self::*[self::ContentModule or self::OperationModule or self::HybridModule]");
				IMFElement targetGenericModule = targetElement.selectSingleElement("ancestor-or-self::*[self::ContentModule or self::OperationModule or self::HybridModule]");
				if (sourceGenericModule != targetGenericModule) {
					removeThisLink = true;
				}
			}
		}

		if (removeThisLink) {
			operations.addRedoOperation(new DeleteMFOperation(link, rootElem));
			// The next sibling is read before the redo runs, so undo puts the link back in its old
			// place.
			operations.addUndoOperation(new AddChildMFOperation(link, sourceElement, link.getNextSiblingElement(), rootElem));
		}

		operations.executeRedoOperations();
		return operations;
	}

	/**
	 * Keeps old ids that are still keyword parameters, in their old order, and appends new keyword
	 * ids. For example, an order of "p1 p2 p3" with keyword parameters p3, p1 and p4 becomes "p1
	 * p3 p4". New ids come from a HashSet, so several new ids are appended in no fixed order. It
	 * returns null when nothing changes.
	 */
	private static RedoUndoOperations getKeywordOrderOperations(IGenericLink link, IMFElement rootElem) {

		String attrName = "keywordOrder";
		String oldOrder = link.valueOf('@' + attrName);

		// StringUtils.split treats runs of spaces as one separator, so empty tokens never appear.
		List<String> oldIds = new ArrayList<String>(Arrays.asList(StringUtils.split(oldOrder, ' ')));

		Set<String> newIds = new HashSet<>();

		// For transport links newIds stays empty, so every old id is dropped and the order becomes
		// empty.
		if (!"transport".equals(link.valueOf("@type"))) {

			for (ILinkParameter linkParam : link.getLinkParameterList()) {
				if ("true".equals(linkParam.valueOf("@keyword"))) {
					newIds.add(linkParam.valueOf("@id"));
				}
			}
		}

		Iterator<String> i = oldIds.iterator();
		while (i.hasNext()) {
			String id = i.next();
			if (!newIds.contains(id)) {
				i.remove();
			} else {
				// Removing a matched id means a repeated id in the old order is not found on its
				// second occurrence, so duplicates are dropped.
				newIds.remove(id);
			}
		}

		String newOrder = StringUtils.join(IteratorUtils.chainedIterator(oldIds.iterator(), newIds.iterator()), ' ');

		if (!oldOrder.equals(newOrder)) {
			RedoUndoOperations operations = new RedoUndoOperations();

			operations.addRedoOperation(new SetAttributeMFOperation(link, attrName, newOrder, rootElem));
			operations.addUndoOperation(new SetAttributeMFOperation(link, attrName, oldOrder, rootElem));
			return operations;
		} else {
			return null;
		}

	}

}
