/*
 * Decides which connections of the domain model diagram stay visible, based on the current
 * selection and on whether a filter is active. When the selection changes,
 * addConnectionsToRefreshByCurrentSelection gathers the associations and generalizations of each
 * selected class, or of each class inside a selected package. It stores their ids in connectionIds
 * and hands the connections back to be refreshed. While a filter is on,
 * computeConnectionMustBeHidden checks ids against that set. Generalizations get an id derived
 * from their owning class, so that id can be resolved back to the element.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.core.operations.AbstractContainerClipboardHandler;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IPackage;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public final class DomainModelAlphaFigureManager extends AbstractWebMLAlphaFigureManager {

	public static final String KEY = "DATAMODEL";
	public static final int DEFAULT_FILTER_VALUE = 0;

	/**
	 * Ids of the connections that touch the current selection. The set is rebuilt on each
	 * selection change, exposed to the superclass through getConnectionIdsSets and emptied on
	 * dispose.
	 */
	private final Collection<String> connectionIds = new HashSet<String>();

	public DomainModelAlphaFigureManager(MFGraphEditor graphEditor) {
		super(graphEditor, KEY);
	}

	@Override
	protected String computeElementId(IMFElement element) {
		if (element instanceof IGeneralization) {
			// The id is the simple name of IGeneralization, a dot and the parent's id attribute.
			// For example, a parent with id "c12" gives "IGeneralization.c12".
			return new StringBuilder(IGeneralization.class.getSimpleName())
					.append(".").append(element.valueOf("../@id")).toString();
		}
		return super.computeElementId(element);
	}

	@Override
	protected IMFElement computeElementById(String elementId) {
		if (elementId != null
				&& elementId.startsWith(new StringBuilder(
						IGeneralization.class.getSimpleName()).append(".")
						.toString())) {
			// Reverses computeElementId: "IGeneralization.c12" gives "c12" (the text after the
			// first dot), which resolves the owning class and then its current generalization. If
			// the id does not resolve to a domain class, the result is null.
			String entityId = StringUtils.substringAfter(elementId, ".");
			IMFElement entity = super.computeElementById(entityId);
			if (entity instanceof IDomainClass) {
				return ((IDomainClass) entity).getGeneralization();
			} else {
				return null;
			}
		}
		return super.computeElementById(elementId);
	}

	@Override
	protected void doDispose() {
		try {
			// Failures while clearing are only logged, so the superclass dispose always runs.
			connectionIds.clear();
		} catch (Throwable exception) {
			logException(exception);
		}
		super.doDispose();
	}

	@Override
	protected Set<Collection<String>> getConnectionIdsSets() {
		Set<Collection<String>> set = new HashSet<Collection<String>>();
		set.add(connectionIds);
		return set;
	}

	@Override
	protected void addConnectionsToRefreshByCurrentSelection(
			List<IMFElement> selectedElements,
			Set<IMFElement> elementsToRefresh) {
		// Rebuilt from scratch, so connections of elements no longer selected drop out.
		// Connections reached from two selected classes collapse into one entry in the HashSet. A
		// connection whose id is blank is still refreshed but never recorded, so while a filter is
		// on it stays hidden.
		connectionIds.clear();
		Collection<IMFElement> newConnections = new HashSet<IMFElement>();
		for (IMFElement selectedElement : selectedElements) {
			fillConnections(selectedElement, newConnections);
		}
		for (IMFElement connection : newConnections) {
			String id = computeElementId(connection);
			if (!StringUtils.isBlank(id)) {
				connectionIds.add(id);
			}
		}
		elementsToRefresh.addAll(newConnections);
	}

	private final void fillConnections(IMFElement selectedElement, Collection<IMFElement> connections) {
		String elementId = selectedElement != null ? getElementId(selectedElement)
				: null;
		// Elements without an id, and connections themselves, contribute nothing. A class adds its
		// own connections, and a package adds those of every Class element at any depth below it.
		if (StringUtils.isBlank(elementId)) {
			return;			
		}
		if(isConnection(selectedElement)) {
			return;
		}
		if (selectedElement instanceof IDomainClass) {
			fillEntityConnections((IDomainClass) selectedElement, connections);
		}
		if (selectedElement instanceof IPackage) {
			IMFElement packageElement = (IPackage) selectedElement;
			for (IMFElement entity : packageElement.selectElements(".//Class")) {
				fillEntityConnections((IDomainClass) entity, connections);
			}
			return;
		}
	}
	
    @Override
	protected final boolean isConnection(IMFElement selectedElement) {
		return selectedElement instanceof IAssociation
				|| selectedElement instanceof IAssociationRole
				|| selectedElement instanceof IGeneralization;
	}

	private static final void fillEntityConnections(IDomainClass entity, Collection<IMFElement> connections) {
		// Gathers incoming and outgoing associations, incoming generalizations and the class's own
		// generalization when it has one.
		connections.addAll(entity.getIncomingAssociationList());
		connections.addAll(entity.getOutgoingAssociationList());
		connections.addAll(entity.getIncomingGeneralizationList());
		IGeneralization generalization = entity.getGeneralization();
		if (generalization != null) {
			connections.add(generalization);
		}
	}

	
	/*
	 * Current logic:
	 * - if no filter is active, hide a connection only when none of its
	 * ends is visible
	 * - otherwise show only connections of the selected elements
	 */
	@Override
	protected boolean computeConnectionMustBeHidden(IMFElement element, List<IMFElement> selectedElements) {
		// Without a filter, an association role is first mapped to its association. The connection
		// stays visible as soon as one non-null end is not hidden by mustBeHidden. Any other
		// element type is logged, has no ends and is therefore reported hidden. With a filter,
		// only ids collected from the current selection stay visible.
		if(!getFilterManager().isActiveFilter()) {
			// a set, as both ends may be the same class
			Set<IMFElement> junctions = new HashSet<IMFElement>();
			if(element instanceof IAssociationRole) {
				element = element.getParentElement();
			}
			if(element instanceof IAssociation) {
				junctions.add(((IAssociation) element).getSourceDomainClass());
				junctions.add(((IAssociation) element).getTargetDomainClass());
			} else if(element instanceof IGeneralization) {
				junctions.add(element.getParentElement()); // sub class
				junctions.add(((IGeneralization) element).getSuperDomainClass());	// super class			
			} else {
				logException(new RuntimeException("Connection not managed " + (element != null ? element.getQName().getQualifiedName() : null)));
			}
			for (Iterator iterator = junctions.iterator(); iterator.hasNext();) {
				IMFElement j = (IMFElement) iterator.next();
				if(j != null && !AbstractContainerClipboardHandler.mustBeHidden(j, selectedElements)) {
					return false;
				}
			}
			return true;
		} else {
			String id = getElementId(element);
			if(connectionIds.contains(id)) {
				return false;
			} else {
				return true;
			}
		}
	}

}
