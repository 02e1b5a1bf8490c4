/*
 * Model element for an abstract page whose parameters, events, incoming flows and layout events
 * are read from its DOM subtree on each call. Child lookups use selectSingleElement and
 * selectElements with paths relative to this element. Incoming navigation flows come from the
 * XPath key incomingNavigationFlows, looked up by the page id. Every instance shares one update
 * strategy, one post-update strategy and the IAbstractPage public type.
 */
package com.cyderex.ide.internal.model;

import com.google.common.collect.Lists;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.operations.AbstractPagePostUpdateStrategy;
import com.cyderex.ide.core.operations.AbstractPageUpdateStrategy;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IBoundaryEvent;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.ILayoutEvent;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IParameterDeclaration;
import com.cyderex.ide.model.IParameterDeclarations;
import com.cyderex.ide.model.IParameterFlow;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public class AbstractPage extends GenericPage implements IAbstractPage {

    //
    // Members
    //

    public static final QName QNAME = getQName("AbstractPage");

    private static final Class<IAbstractPage> PUBLIC_TYPE = IAbstractPage.class;

    private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new AbstractPageUpdateStrategy();

    private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new AbstractPagePostUpdateStrategy();

    //
    // Constructor
    //
    
    public AbstractPage(Element elem, String modelId) {
        super(elem, modelId);
    }

    //
    // Public Methods From IMFElement
    //

    /* (non-Javadoc)
     * @see com.cyderex.commons.mf.IMFElement#getUpdateStrategy()
     */
    public final IMFUpdateStrategy<?> getUpdateStrategy() {
        return UPDATE_STRATEGY;
    }

    /* (non-Javadoc)
     * @see com.cyderex.commons.mf.IMFElement#getPostUpdateStrategy()
     */
    public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
        return POST_UPDATE_STRATEGY;
    }

    /* (non-Javadoc)
     * @see com.cyderex.commons.mf.IMFElement#getPublicType()
     */
    public final Class<IAbstractPage> getPublicType() {
        return PUBLIC_TYPE;
    }

    //
    // Public Methods
    //

    /**
     * @return the parameter declaration list of this page
     */
    public final List<IParameterDeclaration> getParameterDeclarationList() {
        // A page without a Parameters child yields a new empty list, so callers never receive
        // null.
        IParameterDeclarations parameterDeclarations = getParameterDeclarations();
        if (parameterDeclarations == null) {
            return Lists.newArrayList();
        }
        return parameterDeclarations.getParameterDeclarationList();
    }

    /**
     * @return the parameter declarations of this page
     */
    public final IParameterDeclarations getParameterDeclarations() {
        // The Parameters child cast to IParameterDeclarations, or null when the page has none, as
        // getParameterDeclarationList expects.
        return (IParameterDeclarations) selectSingleElement("Parameters", null);
    }

    /**
     * @return the events of this page
     */
    public final IEvents getEvents() {
        return (IEvents) selectSingleElement("Events", null);
    }

    /**
     * @return the event list of this page
     */
    public final List<IBoundaryEvent> getEventList() {
        // Every child of Events is selected, then entries that are not IBoundaryEvent are removed
        // in place, so the list selectElements returns must be modifiable.
        List<IBoundaryEvent> elems = selectElements("Events/*", null);
        for (Iterator<?> i = elems.iterator(); i.hasNext();) {
            if (!(i.next() instanceof IBoundaryEvent)) {
                i.remove();
            }
        }
        return elems;
    }

    /**
     * @return the boundary elements of this page, i.e. its events
     */
    public final List<? extends IBoundaryElement> getBoundaryElementList() {
        // Events are the only boundary elements of a page, so this returns the same filtered list.
        return getEventList();
    }

    /**
     * @return the incoming navigation flow list of this page
     */
    public final List<INavigationFlow> getIncomingNavigationFlowList() {
        // Binds $id to this page's id attribute, then returns whatever the incomingNavigationFlows
        // key yields for that value.
        MFElement.XPathVariableSet varSet = new MFElement.XPathVariableSet(this);
        varSet.addVariable("id", "@id");
        return selectElements("key('incomingNavigationFlows', $id)", varSet
                .evaluate(this));
    }

    /* (non-Javadoc)
     * @see com.cyderex.ide.model.IAbstractPage#getIncomingParameterFlowList()
     */
    public final Collection<? extends IParameterFlow> getIncomingParameterFlowList() {
        // Unlike the navigation-flow list, this uses no XPath key; the whole lookup is done in
        // Flows.
        return Flows.getIncomingFlowsPhysically(this);
    }

    /**
     * @return the layout events of this page
     */
    public final List<ILayoutEvent> getLayoutEventList() {
        // Only direct children named Event under the layout prefix are returned; events under
        // Events are not included.
        return selectElements("layout:Event", null);
    }
}
