/*
 * Builds a statistics appendix with four cards, in this order: domain structure, navigation, view
 * component units and operation units. Each card is a two-column table. The left cell holds an
 * icon and text taken from the context for a model type, and the right cell holds a "value" div
 * with a count. Counts come from getElementsByQualifiedName lookups by tag on the project root or
 * its domain model. Averages ("per" rows) use integer division and are written only when the
 * divisor count is positive.
 */
package com.cyderex.ide.ui.jobs.modeldoc.appendix;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.AppendixInfoKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.model.AbstractContainer;
import com.cyderex.commons.mf.modeldoc.model.Card;
import com.cyderex.commons.mf.modeldoc.model.Cell;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.modeldoc.WebMLDocAppendixPage;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IServicePort;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.LinkedMap;

public class StatisticsPage extends WebMLDocAppendixPage {
	

	public StatisticsPage(AppendixInfoKind appendixInfoKind, IModelDocContext modelDocContext) {
        super(appendixInfoKind, modelDocContext);
	}
	
	protected void fill(AbstractContainer appendixContainer) {
		appendStructureCard(appendixContainer);		
		appendNavigationCard(appendixContainer);
		
		// Each pair names a container type: its class supplies the icon and text, and its string
		// is the tag counted as the divisor for a units-per-container row. The list is rebuilt for
		// the second card.
		List<Pair<Class<? extends IMFElement>, String>> containers = null;
		containers = new ArrayList<Pair<Class<? extends IMFElement>, String>>();
		containers.add(new Pair<Class<? extends IMFElement>, String>(ISiteView.class, "SiteView"));
		containers.add(new Pair<Class<? extends IMFElement>, String>(IPage.class, "Page"));
		// "ViewComponents" is the tag whose child elements are counted, and "Content" is the label
		// prefix and card id prefix.
		appendUnitsCard(appendixContainer, "ViewComponents", "Content", containers);
		
		containers = new ArrayList<Pair<Class<? extends IMFElement>, String>>();
		containers.add(new Pair<Class<? extends IMFElement>, String>(ISiteView.class, "SiteView"));
		containers.add(new Pair<Class<? extends IMFElement>, String>(IArea.class, "Area"));
		appendUnitsCard(appendixContainer, "Operations", "Operation", containers);
	}
	
	/**
	 * Counts the direct children of every element with the given tag, both in total and per top
	 * plugin type. It then writes the total, one average row per container kind present, and one
	 * row per unit type.
	 */
	private void appendUnitsCard(AbstractContainer appendixContainer, String tag, String typeLabel, List<Pair<Class<? extends IMFElement>, String>> containers) {
		Card.Row row = null;
        Cell cell = null;

        IWebProject webProject = (IWebProject) modelDocContext.getProjectRootElement();
        
        Map<ITopPluginType, Integer> unitsCounterMap = new HashMap<ITopPluginType, Integer>();
        int unitsCounter = 0;
        for (IMFElement contentUnits : webProject.getElementsByQualifiedName(tag)) {
        	// The "*" selection takes only direct children of each tag element.
        	for (IMFElement unit : contentUnits.selectElements("*")) {
        		// Children with no top plugin type (null) are left out of both the total and the
        		// per-type counts.
        		ITopPluginType unitType = UnitHelper.getTopPluginType(unit, ComponentsProjectType.WEB_OLD);
        		if (unitType != null) {
        			unitsCounter++;
    				Integer value = unitsCounterMap.get(unitType);
    				// The first occurrence of a type is stored as 1; later ones increment the
    				// stored count.
    				int v = value != null ? value : 0;
    				v++;
    				unitsCounterMap.put(unitType, v);
        		}
        	}
        }

    	List<ITopPluginType> unitsTypes = new ArrayList<ITopPluginType>(unitsCounterMap.keySet());
    	// The HashMap key order is unspecified, so the types are sorted by name to give the rows a
    	// stable order.
    	Collections.sort(unitsTypes, new Comparator<ITopPluginType>() {
			public int compare(ITopPluginType o1, ITopPluginType o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});
		
		// For tag "ViewComponents" and label "Content", this gives id "Content_Units", title
		// "Content Units" and third argument "StatisticsViewComponents". Any spaces in that last
		// string are replaced with underscores.
		Card card = createCard(typeLabel + "_Units", typeLabel + " Units", appendixContainer, ("Statistics"+ tag).replace(' ', '_'));
        String[] columns = card.generateColumns(2);
        
        row = card.addRow();
        cell = row.addCell(columns[0], null);
        cell.addLabel(typeLabel + " Units");
        cell = row.addCell(columns[1], null);
        cell.addDiv("value").addLabel(Integer.toString(unitsCounter));
        
        for (Pair<Class<? extends IMFElement>, String> pair : containers) {
            // Zero containers skips the row, which also avoids division by zero. For example, 25
            // units over 4 pages gives 6, because integer division truncates.
            int listSize = webProject.getElementsByQualifiedName(pair.second).size();
    		if (listSize > 0) {
                row = card.addRow();
                cell = row.addCell(columns[0], null);
                cell.addLabel(typeLabel + " Components per ");
                cell.addIcon(modelDocContext.getImagePath(pair.first));
                cell.addLabel(modelDocContext.getText(pair.first));
                cell = row.addCell(columns[1], null);
                cell.addDiv("value").addLabel(Integer.toString(unitsCounter / listSize));
    		}
        }

        for (ITopPluginType unitType : unitsTypes) {
        	Integer typeCount = unitsCounterMap.get(unitType);
        	if (typeCount != null) {
                row = card.addRow();
                cell = row.addCell(columns[0], null);
                cell.addIcon(modelDocContext.getImagePath(unitType));
                cell.addLabel(modelDocContext.getText(unitType));
                cell = row.addCell(columns[1], null);
                cell.addDiv("value").addLabel(typeCount.toString());
        	}
        }
        
	}
	
	/**
	 * Writes one count row per element kind. Page and Area also get a row with their average per
	 * site view.
	 */
	private void appendNavigationCard(AbstractContainer appendixContainer) {
        Card.Row row = null;
        Cell cell = null;

		IWebProject webProject = (IWebProject) modelDocContext.getProjectRootElement();

		// LinkedMap keeps insertion order, so the rows appear in the order the entries are put.
		// Each tag maps to the interface used for the row's icon and text.
		LinkedMap publicTypeMap = new LinkedMap();
		publicTypeMap.put("SiteView", ISiteView.class);
		publicTypeMap.put("ServiceView", IServiceView.class);
		publicTypeMap.put("ModuleView", IModuleView.class);
		publicTypeMap.put("ContextParameter", IContextParameter.class);
		publicTypeMap.put("Area", IArea.class);
		publicTypeMap.put("Page", IPage.class);
		publicTypeMap.put("MasterContainer", IMasterContainer.class);
		publicTypeMap.put("ServicePort", IServicePort.class);
		publicTypeMap.put("Job", IJob.class);
		publicTypeMap.put("ContentModuleDefinition", IContentModuleDefinition.class);
		publicTypeMap.put("ActionDefinition", IActionDefinition.class);
		publicTypeMap.put("HybridModuleDefinition", IHybridModuleDefinition.class);
		
        int siteViewListSize = webProject.getSiteViewList().size();
        int serviceViewListSize = webProject.getServiceViewList().size();
        int moduleViewListSize = webProject.getModuleViewList().size();
        
        Card card = createCard("Navigation", appendixContainer, "StatisticsNavigation");
        String[] columns = card.generateColumns(2);
        
        // asList returns the keys in insertion order. Each key is the tag to count, and each value
        // is read back as the type.
        for (Object key : publicTypeMap.asList()) {
        	String tag = (String) key;
            Set<IMFElement> children = webProject.getElementsByQualifiedName(tag);
            int childrenSize = children.size(); 
            // The unchecked cast holds because every value put into the map above is a Class of an
            // IMFElement subtype.
            Class<? extends IMFElement> publicType = (Class<? extends IMFElement>) publicTypeMap.get(tag);
            
            row = card.addRow();
            cell = row.addCell(columns[0], null);
            cell.addIcon(modelDocContext.getImagePath(publicType));
            cell.addLabel(modelDocContext.getText(publicType));
            cell = row.addCell(columns[1], null);
            cell.addDiv("value").addLabel(Integer.toString(childrenSize));

            // Only Page and Area get the per-site-view row, and only when getSiteViewList is
            // non-empty. For example, 10 pages over 3 site views gives 3.
            if (tag.equals("Page") || tag.equals("Area")) {
	            if (siteViewListSize > 0) {
	                row = card.addRow();
	                cell = row.addCell(columns[0], null);
	                cell.addIcon(modelDocContext.getImagePath(publicType));
	                cell.addLabel(modelDocContext.getText(publicType) + " per ");
	                cell.addIcon(modelDocContext.getImagePath(ISiteView.class));
	                cell.addLabel(modelDocContext.getText(ISiteView.class));
	                cell = row.addCell(columns[1], null);
	                cell.addDiv("value").addLabel(Integer.toString(childrenSize / siteViewListSize));
	            }
            }
            
        }

	}
	
	/**
	 * Counts domain classes, attributes and associations. Derived counts come from
	 * DomainModelHelper, and per-class averages are written only when at least one class exists.
	 */
	private void appendStructureCard(AbstractContainer statisticsContainer) {
        Card.Row row = null;
        Cell cell = null;

        IWebProject webProject = (IWebProject) modelDocContext.getProjectRootElement();

        Card card = createCard("Structure", statisticsContainer, "StatisticsStructure");
        String[] columns = card.generateColumns(2);
        
        // Classes are collected from the whole project by the "Class" tag. The derived and
        // volatile checks are independent, so one class can count toward both.
        Set<IDomainClass> allEntities =  webProject.getElementsByQualifiedName("Class");        
        int entityListSize = allEntities.size();
        int derivatedEntityListSize = 0;
        int valatileEntityListSize = 0;
        for (IDomainClass entity : allEntities) {
	        if (DomainModelHelper.isDerived(entity)) {
	        	derivatedEntityListSize++;
	        }
	        if (DomainModelHelper.isVolatile(entity)) {
	        	valatileEntityListSize++;
	        }
		}
        row = card.addRow();
        cell = row.addCell(columns[0], null);
        cell.addIcon(modelDocContext.getImagePath(IDomainClass.class));
        cell.addLabel(modelDocContext.getText(IDomainClass.class));
        cell = row.addCell(columns[1], null);
        cell.addDiv("value").addLabel(Integer.toString(entityListSize));
        // The derived and volatile counts go into separate divs in the same value cell as the
        // total.
        cell.addDiv("derivated").addLabel("("+ Integer.toString(derivatedEntityListSize) +" derived)");
        cell.addDiv("volatile").addLabel("("+ Integer.toString(valatileEntityListSize) +" volatile)");

        // Attributes and associations are looked up under the domain model rather than the project
        // root.
        Set<IMFElement> attributes =  webProject.getDomainModel().getElementsByQualifiedName("Attribute");
        int attributeListSize = attributes.size(); 
        int derivatedAttributeListSize = 0;
        for (IMFElement element : attributes) {
	        if (DomainModelHelper.isDerived(element)) {
	        	derivatedAttributeListSize++;
	        }
		}
        row = card.addRow();
        cell = row.addCell(columns[0], null);
        cell.addIcon(modelDocContext.getImagePath(IAttribute.class));
        cell.addLabel(modelDocContext.getText(IAttribute.class));
        cell = row.addCell(columns[1], null);
        cell.addDiv("value").addLabel(Integer.toString(attributeListSize));
        cell.addDiv("derivated").addLabel("("+ Integer.toString(derivatedAttributeListSize) +" derived)");
        
        // The guard avoids division by zero. Both averages truncate, so 7 derived attributes over
        // 3 classes shows 2, and any count smaller than the class count shows 0.
        if (entityListSize > 0) {
            row = card.addRow();
            cell = row.addCell(columns[0], null);
            cell.addIcon(modelDocContext.getImagePath(IAttribute.class));
            cell.addLabel(modelDocContext.getText(IAttribute.class) + " per ");
            cell.addIcon(modelDocContext.getImagePath(IDomainClass.class));
            cell.addLabel(modelDocContext.getText(IDomainClass.class));
            cell = row.addCell(columns[1], null);
            cell.addDiv("value").addLabel(Integer.toString(attributeListSize / entityListSize));
            cell.addDiv("derivated").addLabel("("+ Integer.toString(derivatedAttributeListSize / entityListSize) +" derived)");
        }
        
        // Associations are counted the same way as attributes, with a total and a derived count.
        Set<IMFElement> associations = webProject.getDomainModel().getElementsByQualifiedName("Association");
        int associationListSize = associations.size();
        int derivatedAssociationListSize = 0;
        for (IMFElement element : associations) {
	        if (DomainModelHelper.isDerived(element)) {
	        	derivatedAssociationListSize++;
	        }
		}
        row = card.addRow();
        cell = row.addCell(columns[0], null);
        cell.addIcon(modelDocContext.getImagePath(IAssociation.class));
        cell.addLabel(modelDocContext.getText(IAssociation.class));
        cell = row.addCell(columns[1], null);
        cell.addDiv("value").addLabel(Integer.toString(associationListSize));
        cell.addDiv("derivated").addLabel("("+ Integer.toString(derivatedAssociationListSize) +" derived)");
        
        // Same zero guard and truncating division as the attributes-per-class row, applied to
        // association counts.
        if (entityListSize > 0) {
            row = card.addRow();
            cell = row.addCell(columns[0], null);
            cell.addIcon(modelDocContext.getImagePath(IAssociation.class));
            cell.addLabel(modelDocContext.getText(IAssociation.class) + " per ");
            cell.addIcon(modelDocContext.getImagePath(IDomainClass.class));
            cell.addLabel(modelDocContext.getText(IDomainClass.class));
            cell = row.addCell(columns[1], null);
            cell.addDiv("value").addLabel(Integer.toString(associationListSize / entityListSize));
            cell.addDiv("derivated").addLabel("("+ Integer.toString(derivatedAssociationListSize / entityListSize) +" derived)");
        }
	}
	
		
}
