/*
 * Static helpers for elements of the "webml" model: display labels per public type, element
 * creation with ids and default names, validity checks for elements picked by a reference holder,
 * and construction of layout elements, grids and sub pages. Labels live in a class-level map that
 * the static block seeds and that getGenericName fills lazily for any other type. Default names
 * join that label with the index from the root element's id provider, so creating a named element
 * needs a root. The reserved qualified names and the unchangeable ids are built on first request
 * and then kept in static fields.
 */
package com.cyderex.ide.core;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFIdProvider.FirstFreeId;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.contributors.IMultiFileProjectChecker;
import com.cyderex.ide.core.grid.managers.ILayoutSystem;
import com.cyderex.ide.core.grid.managers.LayoutSystemManager;
import com.cyderex.ide.core.operations.AssociationClipboardHandler;
import com.cyderex.ide.core.operations.AssociationRoleClipboardHandler;
import com.cyderex.ide.core.operations.AttributeClipboardHandler;
import com.cyderex.ide.core.operations.ContextParameterClipboardHandler;
import com.cyderex.ide.core.operations.DatabaseClipboardHandler;
import com.cyderex.ide.core.operations.DomainClassClipboardHandler;
import com.cyderex.ide.core.operations.PackageClipboardHandler;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IActionEvent;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IBoundaryEvent;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.ICustomURLNameElement;
import com.cyderex.ide.model.IDefaultElement;
import com.cyderex.ide.model.IDefaultElementReference;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IErrorPortDefinition;
import com.cyderex.ide.model.IFloatingEvent;
import com.cyderex.ide.model.IFloatingEventsContainer;
import com.cyderex.ide.model.IGenericLandmarkContributor;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IGenericSystemEvent;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IHomeViewElement;
import com.cyderex.ide.model.IHomeViewElementReference;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.IInputPortDefinition;
import com.cyderex.ide.model.ILandmarkElementsReference;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutElement;
import com.cyderex.ide.model.ILayoutEvent;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutModule;
import com.cyderex.ide.model.ILoginPanel;
import com.cyderex.ide.model.ILoginPanelReference;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IOutputPortDefinition;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IRow;
import com.cyderex.ide.model.ISecureElement;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.ISuccessPortDefinition;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IWebComponent;
import com.cyderex.ide.model.MultiFileProjectChecker;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class WebMLElementHelper {

	/**
	 * Maps a public type to its label, used as the prefix of default names. The static block seeds
	 * interface actions, content modules, the domain model and system events. Other types are
	 * added on first lookup.
	 */
	private static final Map< Class<? extends IMFElement>, String > GENERIC_ELEMENT_NAME_MAP = Maps.newHashMap();
	static {
		// Interface Actions
		registerGenericName( IInputPortDefinition.class, "Input Port" ); //$NON-NLS-1$
		registerGenericName( IOutputPortDefinition.class, "Output Port" ); //$NON-NLS-1$
		registerGenericName( ISuccessPortDefinition.class, "Success Port" ); //$NON-NLS-1$
		registerGenericName( IErrorPortDefinition.class, "Error Port" ); //$NON-NLS-1$
		registerGenericName( IActionDefinition.class, "Action" ); //$NON-NLS-1$
		
		// Contents
		registerGenericName( IContentModuleDefinition.class, "Content Module" ); //$NON-NLS-1$
		registerGenericName( IHybridModuleDefinition.class, "Hybrid Module" ); //$NON-NLS-1$
		registerGenericName( IDomainModel.class, "Domain Model" ); //$NON-NLS-1$
		
		registerGenericName( IGenericSystemEvent.class, "System Event" ); //$NON-NLS-1$
	}
	
	
	/**
	 * Stays null until getUnchangeableIds first runs; after that it holds an unmodifiable
	 * snapshot.
	 */
	private static Set< String > UNCHANGABLE_IDS;

	/**
	 * Stays null until getReservedQualifiedNames first runs; after that it holds an unmodifiable
	 * snapshot.
	 */
	private static Set< String > RESERVED_TAGS;
	
	private WebMLElementHelper() {
		// non instantiabile
	}
	
	/**
	 * Recupera tutti gli elementi del layout (quindi tutti gli {@link ILayoutElement}) di una view
	 * element container.
	 * 
	 * @param viewComponentContainer
	 *            l'elemento contenitore di view element.
	 * @return l'insieme di {@link ILayoutElement} con questo contenitore.
	 */
	public static final Set< ILayoutElement > getAllLayoutElements(@Nonnull IGenericPanelLike viewComponentContainer) {
		Preconditions.checkNotNull( viewComponentContainer );
		Set< ILayoutElement > set = Sets.newHashSet();
		// The walk starts at the container itself, so the container is included when it is a
		// layout element too; the set removes duplicates.
		doFillAllLayoutElements( set, viewComponentContainer );
		return set;
	}

	/**
	 * Depth-first recursion over every descendant that selectElements("*") returns, adding each
	 * ILayoutElement met on the way.
	 */
	private static void doFillAllLayoutElements(Set< ILayoutElement > set, IMFElement element) {
		if (element instanceof ILayoutElement) {
			set.add( ((ILayoutElement) element) );
		}

		for(IMFElement child : element.selectElements( "*" ) ) { //$NON-NLS-1$
			doFillAllLayoutElements( set, child );
		}
	}
	
	/**
	 * Checks the name against the type's label. When hasIdIntoName is true, the name must also end
	 * in an integer after one separator, e.g. "Action 3": the label "Action" is 6 characters,
	 * substring(7) is "3", which parses, so the result is true.
	 */
	public static final boolean hasDefaultName(@Nonnull IMFElement element, boolean hasIdIntoName) {
		String name = element.valueOf( "@name" ); //$NON-NLS-1$
		String elementLabel = getGenericName( element.getPublicType() );
		if (!name.startsWith( elementLabel )) {
			return false;
		}
		if (!hasIdIntoName) {
			return true;
		}
		// A name equal to the label has no room for a number. Without this check the substring
		// call would run past the end.
		if (name.length() <= elementLabel.length()) {
			return false;
		}
		String s = name.substring( elementLabel.length() + 1 );
		try {
			Integer.parseInt( s );
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Writes the computed name into the "name" attribute. The state check then confirms the name
	 * reads back as a default name, with the number required only when an id was supplied.
	 */
	public static String setDefaultName(@Nonnull IMFElement element, FirstFreeId id) {
		String name = computeDefaultName( element.getPublicType(), id );
		((MFElement) element).setAttribute( "name", name ); //$NON-NLS-1$
		// verifica post-exec
		Preconditions.checkState( hasDefaultName( element, id != null ) );
		return name;
	}

	/**
	 * Appends a space and id.idIndex to the label when an id is given. For example,
	 * IActionDefinition with idIndex 4 gives "Action 4", and with a null id gives "Action". trim
	 * drops any surrounding whitespace.
	 */
	public static String computeDefaultName(Class<? extends IMFElement> publicType, FirstFreeId id) {
		String elementLabel = getGenericName( publicType );
		String name =
			new StringBuilder( elementLabel )
				.append( id != null ? new StringBuilder( " " ).append( id.idIndex ).toString() : "" ) //$NON-NLS-1$ //$NON-NLS-2$
				.toString()
				.trim();
		return name;
	}

	/**
	 * Registering the same name again does nothing. A different name replaces the old one, and an
	 * error is logged first when a name was already there. A null type or an empty name makes the
	 * precondition throw.
	 */
	public static String registerGenericName(Class<? extends IMFElement> publicType, String name) {
		Preconditions.checkNotNull( publicType );
		Preconditions.checkArgument( !Strings.isNullOrEmpty( name ) );
		String oldName = GENERIC_ELEMENT_NAME_MAP.get( publicType );
		if (!name.equals( oldName )) {
			if (oldName != null) {
				Logs.logError( new StringBuilder( "Already registered name for public type \'" ) //$NON-NLS-1$
					.append( publicType ).append( "\':\n" ) //$NON-NLS-1$
					.append( "\'" ).append( oldName ).append( "\' vs \'" ).append( name ).append( "\'" ) //$NON-NLS-1$ //$NON-NLS-2$
					.toString() );
			}
			GENERIC_ELEMENT_NAME_MAP.put( publicType, name );
		}
		return name;
	}
	
	/**
	 * A missing label falls back to the generic text of MFElementHelper and is registered, so
	 * later lookups hit the map.
	 */
	public static String getGenericName(Class<? extends IMFElement> publicType) {
		String name = GENERIC_ELEMENT_NAME_MAP.get( publicType );
		if (name == null) {
			boolean logWarning = MFDebugHelper.ENABLED && "".equals( "x" );  //$NON-NLS-1$
			if (logWarning) {
				Logs.logWarning( new StringBuilder( "Unregistered name for public type \'" ) //$NON-NLS-1$
					.append( publicType ).append( "\'" ) //$NON-NLS-1$
					.toString() );
			}
			name = MFElementHelper.getGenericText( publicType );
			registerGenericName( publicType, name );
		}
		return name;
	}

	/**
	 * Takes the root from the parent, so the parent must not be null and must already belong to a
	 * root.
	 */
	public static MFElement createElement(Class<? extends IMFElement> type, IMFElement parent, boolean withId, boolean withDefaultName) {
		return createElement( type, parent, parent.getRootElement(), withId, withDefaultName );
	}

	/**
	 * A null root fails at once with an explicit NullPointerException, before anything is created.
	 */
	public static MFElement createElement(Class<? extends IMFElement> type, IMFElement parent, IMFRootElement rootElement, boolean withId, boolean withDefaultName) {
		if( rootElement == null )
			throw new NullPointerException("Give the root element manually");
		
		MFElement newElement = createElement( type );
		if (withId || withDefaultName) {
			// The free id is looked up within the parent's id scope and for the new element's
			// public type. One lookup serves both the id and the default name, so both take their
			// values from the same FirstFreeId.
			String parentId = MFElementHelper.getParentId( parent );
			IMFIdProvider idProvider = rootElement.getIdProvider();
			FirstFreeId firstFreeId = idProvider.getFirstFreeId( parentId, newElement.getPublicType(), null, true );
			if (withId) {
				String newId = firstFreeId.idValue;
				// The provider must return an id value; a null one makes checkNotNull throw before
				// the attribute is set.
				Preconditions.checkNotNull( newId );
				newElement.setAttribute( "id", newId ); //$NON-NLS-1$
			}
			if (withDefaultName) {
				setDefaultName( newElement, firstFreeId );
			}
		}
		return newElement;
	}

	public static final MFElement createElement(Class<? extends IMFElement> publicType) {
		// Every element is made by the model factory registered under "webml" and is cast to
		// MFElement.
		return (MFElement) MFRegistry.getModelFactory( "webml" ).createElement( publicType ); //$NON-NLS-1$
	}

	public static final MFElement createGenericElement(Class<? extends IMFElement> publicType, String elemName) {
		return (MFElement) MFRegistry.getModelFactory( "webml" ).createGenericElement( publicType, elemName ); //$NON-NLS-1$
	}
	
	/**
	 * Da un elemento con un qualified name lo clona in un elemento con un nuovo qualified name. Non vengono copiati gli eventi, mentre
	 * vengono copiati gli attributi (tranne 'id'). Viene copiato l'id.
	 * 
	 * @param oldElement
	 *            l'elemento da clonare
	 * @param newPublicType
	 *            il nuovo tipo dell'elemento clone
	 * @param parent
	 *            l'elemento parent del nuovo elemento
	 * @return l'elemento clonato
	 */
	public static <E extends IMFElement> E cloneWithNewQualifiedName(IMFElement oldElement, Class<E> newPublicType, IMFElement parent) {
		// Both flags are false, so the id provider is not used. The parent is only needed to reach
		// a non-null root element.
		MFElement newElement = createElement( newPublicType, parent, false, false );
		AbstractMFClipboardHandler clipboardHandler = (AbstractMFClipboardHandler) newElement.getClipboardHandler();
		// Which attributes get copied is decided by the clipboard handler of the new type, not the
		// old one. Attributes the old element lacks or leaves empty are skipped.
		for(IClipboardAttributeDescriptor attrDescr : clipboardHandler.getAttributesToCopy()) {
			String attrName = attrDescr.getAttributeName();
			String value = oldElement.valueOf( new StringBuilder().append( '@' ).append( attrName ).toString() );
			if (!Strings.isNullOrEmpty( value )) {
				newElement.setAttribute( attrName, value );
			}
		}
		// The old id is written after the loop, so it always wins over any id value the loop may
		// have copied.
		newElement.setAttribute( "id", oldElement.valueOf( "@id" ) );  //$NON-NLS-1$//$NON-NLS-2$
		@SuppressWarnings("unchecked")
		E result = (E) newElement;
		return result;
	}

	/**
	 * The element counts as invalid when it has no parent. A boundary element is judged by its
	 * container, and a web component used as a PAGE is invalid. A boundary element with no
	 * container makes checkNotNull throw.
	 */
	public static boolean isInvalidCustomURLNameElement(ICustomURLNameElement customURLNameElement) {
		if (customURLNameElement.getParentElement() == null ) {
			return true;
		}
		
		IMFElement element = customURLNameElement;
		if (element instanceof IBoundaryElement) {
			element = ((IBoundaryElement) element).getParentBoundaryElementsContainer();
		}
		if (element instanceof IWebComponent && IWebComponent.Usage.PAGE == ((IWebComponent) element).getUsage() ) {
			return true;
		}

		Preconditions.checkNotNull( element );
		return false;
	}

	/**
	 * Same rule as for custom URL name elements, but detachment is tested through the parent
	 * default element reference.
	 */
	public static boolean isInvalidDefaultElement(IDefaultElement defaultElement) {
		if (defaultElement.getParentDefaultElementReference() == null ) {
			return true;
		}
	
		IMFElement element = defaultElement;
		if (element instanceof IBoundaryElement) {
			element = ((IBoundaryElement) element).getParentBoundaryElementsContainer();
		}
		if (element instanceof IWebComponent && IWebComponent.Usage.PAGE == ((IWebComponent) element).getUsage() ) {
			return true;
		}
	
		Preconditions.checkNotNull( element );
		return false;
	}

	public static boolean hasInvalidDefaultElement(IDefaultElementReference referenceHolder) {
		if (Strings.isNullOrEmpty( referenceHolder.valueOf( "@default" ) )) {
	    	return false;
	    }
	    IDefaultElement defaultElement = referenceHolder.getDefaultElement();
	    if( defaultElement == null ){
	    	return true;
	    }
	    return isInvalidDefaultElement( defaultElement );
	}

	/**
	 * Same rule as the other checks, with detachment tested through getParentElement.
	 */
	public static boolean isInvalidSecureElement(ISecureElement secureElement) {
	    if (secureElement.getParentElement() == null) {
			return true;
	    }
	
	    IMFElement element = secureElement;
	    if (element instanceof IBoundaryElement) {
	    	element = ((IBoundaryElement) element).getParentBoundaryElementsContainer();
	    }
	    
	    if (element instanceof IWebComponent && IWebComponent.Usage.PAGE == ((IWebComponent) element).getUsage()) {
	    	return true;
	    }
	
	    Preconditions.checkNotNull( element );
	    return false;
	}

	public static boolean hasInvalidHomeViewElement(IHomeViewElementReference referenceHolder) {
		if (Strings.isNullOrEmpty( referenceHolder.valueOf( "@home" ) )) {
	    	return false;
	    }
	    IHomeViewElement homeViewElement = referenceHolder.getHomeViewElement();
	    if( homeViewElement == null ){
	    	return true;
	    }
	    return isInvalidHomeViewElement( homeViewElement );
	}

	/**
	 * Same rule, with detachment tested through the parent home view element reference.
	 */
	public static boolean isInvalidHomeViewElement(IHomeViewElement homeViewElement) {
		if (homeViewElement.getParentHomeViewElementReference() == null ) {
			return true;
		}
	
		IMFElement element = homeViewElement;
		if (element instanceof IBoundaryElement) {
			element = ((IBoundaryElement) element).getParentBoundaryElementsContainer();
		}
		if (element instanceof IWebComponent && IWebComponent.Usage.PAGE == ((IWebComponent) element).getUsage() ) {
			return true;
		}
	
		Preconditions.checkNotNull( element );
		return false;
	}
	
	public static boolean hasInvalidLoginPanel(ILoginPanelReference referenceHolder) {
		if (Strings.isNullOrEmpty( referenceHolder.valueOf( "@login" ) )) {
	    	return false;
	    }
	    ILoginPanel loginPanel = referenceHolder.getLoginPanel();
	    if( loginPanel == null ){
	    	return true;
	    }
	    return isInvalidLoginPanel( loginPanel );
	}

	/**
	 * Only detachment from the parent login panel reference makes the panel invalid; no PAGE usage
	 * test is applied here.
	 */
	public static boolean isInvalidLoginPanel(ILoginPanel loginPanel) {
		if (loginPanel.getParentLoginPanelReference() == null ) {
			return true;
		}
		IMFElement element = loginPanel;
	
		Preconditions.checkNotNull( element );
		return false;
	}

	/**
	 * Same rule, with detachment tested through the parent landmark elements reference.
	 */
	public static boolean isInvalidGenericLandmarkContributor(IGenericLandmarkContributor genericLandmarkContributor) {
		if (genericLandmarkContributor.getParentLandmarkElementsReference() == null ) {
			return true;
		}
	
		IMFElement element = genericLandmarkContributor;
		if (element instanceof IBoundaryElement) {
			element = ((IBoundaryElement) element).getParentBoundaryElementsContainer();
		}
		if (element instanceof IWebComponent && IWebComponent.Usage.PAGE == ((IWebComponent) element).getUsage() ) {
			return true;
		}
	
		Preconditions.checkNotNull( element );
		return false;
	}

	// filtra i componenti che contribuiscono al landmark, scartando quelli non validi
	public static List<IGenericLandmarkContributor> searchGenericLandmarkContributors(@Nonnull ILandmarkElementsReference element, @Nullable Boolean status) {
		// For the OML realm the result is always a new empty list.
		Realm realm = Realm.get( element );
		if( Realm.OML == realm ){
			// non calcoliamo i destinatari per OML
			return Lists.newArrayList();
		}
		List<IGenericLandmarkContributor> allGenericLandmarkContributors = element.getGenericLandmarkContributors();
		// Entries are removed in place from the list the element returns, so that list must
		// support Iterator.remove. A null status keeps every valid contributor. TRUE or FALSE
		// keeps only those whose contributeLandmarks() matches it.
		for( Iterator<IGenericLandmarkContributor> it = allGenericLandmarkContributors.iterator(); it.hasNext(); ){
			IGenericLandmarkContributor landmarkElement = it.next();
			if( isInvalidGenericLandmarkContributor( landmarkElement ) ){
				it.remove();
			} else if(status != null && status.booleanValue() != landmarkElement.contributeLandmarks() ){
				it.remove();
			}
		}
		return allGenericLandmarkContributors;
	}

	public static List<IGenericLandmarkContributor> getGenericLandmarkContributors(@Nonnull ILandmarkElementsReference element) {
		// The list from selectElements is trimmed in place to the contributors among the child
		// elements.
		List< IMFElement > elems = element.selectElements( "*" ); //$NON-NLS-1$
		for(Iterator< IMFElement > i = elems.iterator(); i.hasNext();) {
			IMFElement child = i.next();
			if (!(child instanceof IGenericLandmarkContributor)) {
				i.remove();
			}
		} 
		List< IFloatingEvent > floatingEventList = null;
		if( element instanceof IFloatingEventsContainer ){
			floatingEventList = ((IFloatingEventsContainer)element).getEventList();
		}
		
		// Floating events come only from containers of floating events, and are appended after the
		// child elements.
		if( floatingEventList != null && !floatingEventList.isEmpty() ){
			for( IFloatingEvent event : floatingEventList ){
				if( event instanceof IGenericLandmarkContributor ){
					elems.add( event );
				}
			}
		}
		// Every entry left in the list is an IGenericLandmarkContributor, which the double cast
		// relies on.
		return (List< IGenericLandmarkContributor >) (List<?>) elems;
	}

	public static ILayoutModule createLayoutModule(@Nonnull IModule module, @Nonnull IMFRootElement rootElement) {
		MFElement newLayoutModule = createElement( ILayoutModule.class );
		// The new layout module points back to its module only through "moduleId".
		newLayoutModule.setAttribute( "moduleId", module.valueOf( "@id" ) );  //$NON-NLS-1$//$NON-NLS-2$
		return (ILayoutModule) newLayoutModule;
	}
	
	public static ILayoutComponent createLayoutComponent(@Nonnull IViewComponent viewComponent, @Nonnull IMFRootElement rootElement, ComponentsProjectType componentsProjectType) {
		MFElement newLayoutComponent = createElement( ILayoutComponent.class );
		newLayoutComponent.setAttribute( "componentId", viewComponent.valueOf( "@id" ) );  //$NON-NLS-1$//$NON-NLS-2$
		// Any Throwable while adding children is logged and not thrown again. The component is
		// then returned with whatever children were added before the failure.
		try {
			AvailableLayoutComponentPartIdsProvider availableLayoutIdsProvider = new AvailableLayoutComponentPartIdsProvider( viewComponent, rootElement, componentsProjectType );
			doAddLayoutChildren( newLayoutComponent, availableLayoutIdsProvider.getAvailableLayoutAttributeIds(), "attribute", ILayoutAttribute.class, rootElement );  //$NON-NLS-1$
			doAddLayoutChildren( newLayoutComponent, availableLayoutIdsProvider.getAvailableLayoutFieldIds(), "field", ILayoutField.class, rootElement );  //$NON-NLS-1$
			doAddLayoutChildren( newLayoutComponent, availableLayoutIdsProvider.getAvailableLayoutEventIds(), "event", ILayoutEvent.class, rootElement );  //$NON-NLS-1$
		} catch (Throwable exception) {
			Logs.logError( exception, WRCorePlugin.getDefault().getBundle() );
		}
		return (ILayoutComponent) newLayoutComponent;
	}

	/**
	 * Adds one child of publicType for each id, storing the id under attrName. An event child gets
	 * its eventType after it has been attached to the parent.
	 */
	private static void doAddLayoutChildren(MFElement newLayoutUnit, List<String> ids, String attrName, Class<? extends IMFElement> publicType, @Nonnull IMFRootElement rootElement) {
		for( String id : ids ){
			MFElement layoutChild = createElement( publicType );
			layoutChild.setAttribute( attrName, id );
		    newLayoutUnit.addChild( layoutChild, null );
		    if( layoutChild instanceof ILayoutEvent ){
		    	setEventType( (ILayoutEvent)layoutChild, rootElement );
		    }
		}
	}
	
	// dal riferimento all'evento ne recupera il tipo
	public static ILayoutEvent setEventType(ILayoutEvent newLayoutEvent, @Nonnull IMFRootElement rootElement) {
		// Resolves "@event" by id in the whole root. A found element must be a boundary event and
		// not an action event, otherwise the state check throws.
		IMFElement event = rootElement.getElementById( newLayoutEvent.valueOf( "@event" ) );  //$NON-NLS-1$
		if (event != null) {
			Preconditions.checkState( event instanceof IBoundaryEvent && ! (event instanceof IActionEvent));
			((MFElement) newLayoutEvent).setAttribute( "eventType", event.getQualifiedName() );  //$NON-NLS-1$
		} else {
			// evento non trovato: tipo di default
			((MFElement) newLayoutEvent).setAttribute( "eventType", "OnSelectEvent" );  //$NON-NLS-1$ //$NON-NLS-2$
		}
		return newLayoutEvent;
	}

	/**
	 * Fails with a NullPointerException when no layout system applies to the element. When the
	 * layout system returns a grid without rows and rowCount is positive, the rows are built here.
	 * For example, 2 by 2 gives two IRow children with two ICell children each; a columnCount of 0
	 * gives empty rows.
	 */
	public static final IGrid createGrid(IMFElement element, int rowCount, int columnCount) {
		ILayoutSystem layoutSystem = LayoutSystemManager.INSTANCE.getCurrentLayoutSystem( element );
		// non posso creare per quel tipo di elemento la grid
		Preconditions.checkNotNull( layoutSystem );
		IGrid grid = layoutSystem.createGrid( element, rowCount, columnCount );
		if (rowCount > 0 && !grid.hasRows()) {
			for(int i = 0; i < rowCount; i++) {
				MFElement row = createElement( IRow.class );
				for(int j = 0; j < columnCount; j++) {
					row.addChild( createElement( ICell.class ), null );
				}
				((MFElement) grid).addChild( row, null );
			}
		}
		return grid;
	}

	public static final ISubPage createLayoutPage(@Nonnull IPage page, @Nonnull IMFRootElement rootElem,
			@Nonnull IMFElement element) {
		MFElement newLayoutPage = createElement( ISubPage.class );
		newLayoutPage.setAttribute( "pageId", page.valueOf("@id") );  //$NON-NLS-1$//$NON-NLS-2$
		// The grid is built for the given element, not for the page, with a fixed size of 2 rows
		// by 2 columns.
		MFElement grid = (MFElement)createGrid( element, 2, 2 );
	    newLayoutPage.addChild( grid, null );
		return (ISubPage) newLayoutPage;
	}

	public static final Set<String> getReservedQualifiedNames() {
		// Built once from every qualified name known to the "webml" factory, plus
		// "VRValidationLink", and then cached.
		if (RESERVED_TAGS == null) {
			Set<String> set = Sets.newHashSet(MFRegistry.getModelFactory("webml").getPublicTypesByQualifiedName().keySet()); //$NON-NLS-1$
			set.add("VRValidationLink"); //$NON-NLS-1$
			RESERVED_TAGS = Collections.unmodifiableSet(set);
		}
		return RESERVED_TAGS;
	}
	
	public static final Set< String > getUnchangeableIds (){
		// Joins the RESERVED_IDS of the seven clipboard handlers with the ids of each multi-file
		// project checker. The first result is cached, so later calls return that same set.
		if ( UNCHANGABLE_IDS == null ){
			Set<String> temp = new HashSet<String>(); 
			temp.addAll ( AttributeClipboardHandler.RESERVED_IDS );
			temp.addAll ( DomainClassClipboardHandler.RESERVED_IDS );
			temp.addAll ( PackageClipboardHandler.RESERVED_IDS );
			temp.addAll ( AssociationClipboardHandler.RESERVED_IDS );
			temp.addAll ( AssociationRoleClipboardHandler.RESERVED_IDS );
			temp.addAll ( ContextParameterClipboardHandler.RESERVED_IDS );
			temp.addAll ( DatabaseClipboardHandler.RESERVED_IDS );
			
			for (IMultiFileProjectChecker contributor : MultiFileProjectChecker.getMultiFileProjectChecker()) {
				temp.addAll(contributor.getUnhangableIds());
			}
			UNCHANGABLE_IDS = Collections.unmodifiableSet ( temp );
		}
		return UNCHANGABLE_IDS;
	}
}
