/*
 * Gathers the child elements a container node offers to the structural compare. It walks the child
 * node types declared by the element's clipboard handler and pulls each group out of the model.
 * Everything else comes from MFIdComparator.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.comparators.MFIdComparator;
import com.cyderex.ide.model.IEvent;
import com.cyderex.ide.model.IEventsContainer;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IViewComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WebMLContainerComparator extends MFIdComparator {

    public WebMLContainerComparator(IMFCompareManager compareManager) {
        super(compareManager);
    }

    /**
     * Groups follow the iteration order of getChildNodeTypesMap; with no handler the result is an
     * empty list.
     */
    @Override
    public List<IMFElement> getChildElements(){
        List<IMFElement> list=new ArrayList<IMFElement>();
        IMFElement element=getElement();
        AbstractMFClipboardHandler clipboardHandler = getHandler();
        if(clipboardHandler!=null){
            boolean eventsFound=false;            
            Map<String, Class<? extends IMFElement>> map = clipboardHandler.getChildNodeTypesMap();
            for(String xpathExpr: map.keySet()){
                List<IMFElement> children=null;
                // The ViewComponents and Operations keys name a wrapper element, not the children
                // themselves, so they take the second branch.
                boolean cntUnits = "ViewComponents".equals(xpathExpr);
                boolean oprUnits = "Operations".equals(xpathExpr);
                if (!cntUnits && !oprUnits) {                                    
                    // Only the first key ending in Events on an IEventsContainer reads
                    // getEventList. Any later such key goes through selectElements like an
                    // ordinary key.
                    if(!eventsFound && element instanceof IEventsContainer && xpathExpr.endsWith("Events")) {
                        eventsFound=true;
                        List<IEvent<?>> eventList = ((IEventsContainer)element).getEventList();                            
                        // A null or empty event list leaves children null, and the check below
                        // skips it.
                        if(eventList!=null && !eventList.isEmpty()){
                            children=new ArrayList<IMFElement>(eventList.size());
                            children.addAll(eventList);
                        }
                    }else{
                        children=element.selectElements(xpathExpr);
                    }
                }else{                    
                    children=new ArrayList<IMFElement>();
                    IMFElement child=element.selectSingleElement(xpathExpr);
                    if(child!=null){                        
                        // Only direct children of the wrapper are scanned, and those of the wrong
                        // type are dropped. For example, a ViewComponents wrapper holding two
                        // IViewComponent nodes and one other node contributes two elements.
                        for(IMFElement e: child.selectElements("*")){
                            if((cntUnits && e instanceof IViewComponent) ||
                               (oprUnits && e instanceof IOperation))
                                children.add(e);
                        }
                    }
                }
                if(children!=null && !children.isEmpty()){
                    list.addAll(children);
                }
            }
            return list;
        }
        return list;
    }    
    
}
