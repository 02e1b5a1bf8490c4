/*
 * Wraps a content module definition element of the DOM-backed model and answers questions about
 * what it contains. Each accessor runs a path query relative to this element through the inherited
 * selectElements or selectSingleElement and casts the result to a model interface. The queries
 * cover input and output port definitions, layout grids, and the Events container with its
 * floating events. The update strategy, post-update strategy and public type are static, so every
 * instance returns the same objects.
 */
package com.cyderex.ide.internal.model;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.DefinitionTypes;
import com.cyderex.ide.core.operations.ContentModuleDefinitionPostUpdateStrategy;
import com.cyderex.ide.core.operations.ContentModuleDefinitionUpdateStrategy;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.IFloatingEvent;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IInputPortDefinition;
import com.cyderex.ide.model.IOutputPortDefinition;
import com.cyderex.ide.model.IPortDefinition;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

@SuppressWarnings("deprecation")
public class ContentModuleDefinition extends WebPanel implements
	IContentModuleDefinition {

    public static final QName QNAME = WebMLElement.getQName("ContentModuleDefinition");
    
    private static final Class<IContentModuleDefinition> PUBLIC_TYPE = IContentModuleDefinition.class;
    private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new ContentModuleDefinitionUpdateStrategy();
    private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new ContentModuleDefinitionPostUpdateStrategy();
	
    public ContentModuleDefinition(final Element elem, final String modelId) {
	super(elem, modelId);
    }
    
    public final IMFUpdateStrategy<?> getUpdateStrategy() {
	return UPDATE_STRATEGY;
    }

    public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
	return POST_UPDATE_STRATEGY;
    }
    
    @Override
    public final Class<IContentModuleDefinition> getPublicType() {
	return PUBLIC_TYPE;
    }
	
	@Override
	public final List<IInputPortDefinition> getInputPortDefinitionList() {
    	return selectElements("InputPortDefinition", null);
    } 

	@Override
	public final List<IOutputPortDefinition> getOutputPortDefinitionList() {
    	return selectElements("OutputPortDefinition", null);
    }
	
	@Override
    public final List<IPortDefinition<?>> getPortDefinitionList() {
       	// The union path returns input and output port definitions together in one list, unlike
       	// the two accessors above, which each return one kind.
       	return selectElements("InputPortDefinition|OutputPortDefinition", null);
    }
	
    @Override
	public final DefinitionTypes.ContentModuleType getDefinitionType() {
		return (DefinitionTypes.ContentModuleType) DefinitionTypes.getType(this);
	}

	@Override
	public final boolean hasGrid() {
		// Presence is decided by fetching a single layout:Grid through getGrid; a null result
		// means there is no grid.
		if (getGrid()!=null)
			return true;
		return false;
	}
	
	@Override
    public final IGrid getGrid() {
    	return (IGrid) selectSingleElement("layout:Grid", null);
    }	
	
    @Override
    public final List<IGrid> getGridList() {
    	return selectElements("layout:Grid", null);
    }      

	public final IEvents getEvents(){
		return (IEvents) selectSingleElement("Events", null);
	}
	
	/*
	 * Returns the children of the Events element that are floating events.
	 */
    public final List<IFloatingEvent> getEventList() {
    	IEvents bag = getEvents();
    	if(bag == null) {
    	    // With no Events element the caller gets a new, empty, modifiable list rather than
    	    // null.
    	    return Lists.newArrayList();
    	}
    
    	// The list of all Events children is filtered in place: the iterator removes each child
    	// that is not a floating event, so children [floating event, other] leave [floating
    	// event].
    	List allElements=bag.selectElements("*");
    	for (Iterator iterator = allElements.iterator(); iterator.hasNext();) {
		Object object = iterator.next();
		if (!(object instanceof IFloatingEvent))
			iterator.remove();
		
	}
    	return allElements;
    }
	
    
}
