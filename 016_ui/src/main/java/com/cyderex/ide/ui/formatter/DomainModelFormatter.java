/*
 * Straightens association lines in the domain model diagram: when the two classes of an
 * association are nearly aligned on an axis, one is moved onto the other's line, and then the
 * edge's bendpoints are updated through the inherited updateBendpoints. The overridden doLayout
 * fans a model, class, package or single association out to the private per-association step.
 */
package com.cyderex.ide.ui.formatter;

import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IWebProject;

import java.util.Map;
import java.util.Set;

class DomainModelFormatter extends AbstractConnectionFormatter {

	public DomainModelFormatter(Map<IMFElement, Node> NodeMap, Map<IMFElement, Edge> connectionMap) {
	    super(NodeMap, connectionMap);
    }

	@Override
	protected void doLayout(IMFElement element) {
		if (element instanceof IDomainModel)
	        for (IAssociation relationship : ((IDomainModel) element).<IAssociation>getElementsByQualifiedName("Association"))
		        doLayout(relationship);
		else if (element instanceof IDomainClass) {
			for (IAssociation relationship : ((IDomainClass) element).getIncomingAssociationList())
		        doLayout(relationship);
			for (IAssociation relationship : ((IDomainClass) element).getOutgoingAssociationList())
		        doLayout(relationship);
		}
		else if (element instanceof IAssociation) {
		        doLayout((IAssociation) element);
		}
		else if (element instanceof IPackage) {
			// The set keeps an association shared by two classes of the package from being laid
			// out twice.
			Set<IAssociation> relationships = Sets.newHashSet();
			for (IDomainClass domainClass : ((IPackage) element).getAllDomainClasses()) {
				for (IAssociation relationship : domainClass.getIncomingAssociationList())
					if (!relationships.contains(relationship)) {
						doLayout(relationship);
						relationships.add(relationship);
					}
				for (IAssociation relationship : domainClass.getOutgoingAssociationList())
					if (!relationships.contains(relationship)) {
						doLayout(relationship);
						relationships.add(relationship);
					}
			}
		}
	}

	private void doLayout(IAssociation rel) {
		Edge edge = getEdge(rel);
		// An association from a class to itself has nothing to align.
		if(edge.source == edge.target)
			return;

		int deltaX = edge.source.x - edge.target.x;
		// Within 50 units the target takes the source's x: source x 100 and target x 70 give
		// deltaX 30, so the target moves to 100, or, if its x is fixed, the source moves to 70.
		if (Math.abs(deltaX) < 50) {
			if (edge.target.canChangeX())
				edge.target.x += deltaX;
			else if (edge.source.canChangeX())
				edge.source.x -= deltaX;
		}

		int deltaY = edge.source.y - edge.target.y;
		if (Math.abs(deltaY) < 50) {
			if (edge.target.canChangeY())
				edge.target.y += deltaY;
			else if (edge.source.canChangeY())
				edge.source.y -= deltaY;
		}
		updateBendpoints(edge);
    }

	@Override
    protected boolean isUselessBendpoint(Node source, Node target) {
		// Counts associations across the whole project that join the two classes by id in either
		// direction; true comes back when there is at most one.
		int relCount = 0;
		String sourceId = source.element.valueOf("@id");
		String targetId = target.element.valueOf("@id");
		for (IAssociation rel : ((IWebProject)source.element.getRootElement()).<IAssociation>getElementsByQualifiedName("Association")) {
			if(rel.getSourceDomainClass().valueOf("@id").equals(sourceId) && rel.getTargetDomainClass().valueOf("@id").equals(targetId))
				relCount++;
			else if(rel.getTargetDomainClass().valueOf("@id").equals(sourceId) && rel.getSourceDomainClass().valueOf("@id").equals(targetId))
				relCount++;
		}
		if(relCount <= 1)
			return true;
		return false;
    }

	@Override
    public boolean canBeApplied(IMFElement element) {
	    // Applies only while the active graph editor shows a domain model, whatever element is
	    // passed.
	    return MFUIPlugin.getActiveGraphEditor().getGraphEditorInputElement() instanceof IDomainModel;
    }

}
