/*
 * Represents the root project element of a model tree and keeps the lookup indexes for the
 * elements registered under it. The plain getters read this element's own children by element
 * name. The list getters go through the web model and fall back to empty lists when it is absent.
 * The register and unregister methods walk a DOM subtree depth first and bind each element. They
 * add it to or remove it from the id map, the final-id map, the qualified-name map and the XPath
 * key cache, and the getElements methods answer queries from those indexes. Lookups only see
 * elements whose subtrees have been registered, and unregistering the same subtree that was
 * registered keeps the maps and the deep child count in step.
 */
package com.cyderex.ide.internal.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.dom4j.IElementExpander;
import com.cyderex.commons.dom4j.IExpandableDocument;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFExpander;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.XPathKeyCache;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.WebProjectUpdateStrategy;
import com.cyderex.ide.model.IActionDefinitionsBag;
import com.cyderex.ide.model.IAppView;
import com.cyderex.ide.model.IBPMResources;
import com.cyderex.ide.model.IDefinitionsBag;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.ILayoutViewer;
import com.cyderex.ide.model.IModuleDefinitionsBag;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IReferencedProject;
import com.cyderex.ide.model.IRoles;
import com.cyderex.ide.model.IRunningProfiles;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.ISubProject;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.ICydeRexView;
import com.cyderex.ide.model.IWebView;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;

/**
 * The indexes declared further down are instance fields, so each project object answers lookups
 * only for elements registered on it.
 */
public final class WebProject extends WebMLElement implements IWebProject {
	
	public static final QName QNAME = WebMLElement.getQName("WebProject");
	
	private static final Class<IWebProject> PUBLIC_TYPE = IWebProject.class;
	/**
	 * A single strategy instance is shared by every WebProject, so any state it kept would be seen
	 * by all of them.
	 */
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new WebProjectUpdateStrategy();

	public WebProject(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final Class<IWebProject> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * Getters with Graph in their name delegate to WebModelHelper with this project as the
	 * argument, whereas the plain getters only look at this element's own children.
	 */
	public final IWebProject getGraphWebProject() {
		return WebModelHelper.getGraphWebProject(this);
	}

	public final IDomainModel getDomainModel() {
		// Callers should be ready for null here: the list getters below test this very result for
		// null before using it.
		return selectSingleElement("DomainModel", null);
	}

	public final IDataModel getDataModel() {
		return selectSingleElement("DataModel", null);
	}
	
	public final IDomainModel getGraphDomainModel() {
		return WebModelHelper.getGraphDomainModel(this);
	}
	
	public final IWebModel getWebModel() {
		return selectSingleElement("WebModel", null);
	}
	
	public final IWebModel getGraphWebModel() {
		return WebModelHelper.getGraphWebModel(this);
	}
	
	public final IServiceDataProviders getGraphServiceDataProviders() {
		return WebModelHelper.getGraphServiceDataProviders(this);
	}

	/**
	 * A fresh empty list is returned when there is no WebModel, so callers can iterate without a
	 * null check; otherwise the web model's own list is passed back as is, and the getters for
	 * web, service, module and CydeRex views follow the same pattern.
	 */
	public final List<ISiteView> getSiteViewList() {
		IWebModel webModel = getWebModel();
		if (webModel == null) {
			return Lists.newArrayList();
		}
		return webModel.getSiteViewList();
	}

	public final List<IWebView> getWebViewList() {
		IWebModel webModel = getWebModel();
		if (webModel == null) {
			return Lists.newArrayList();
		}
		return webModel.getWebViewList();
	}

	public final List<IServiceView> getServiceViewList() {
		IWebModel webModel = getWebModel();
		if (webModel == null) {
			return Lists.newArrayList();
		}
		return webModel.getServiceViewList();
	}

	public final List<IModuleView> getModuleViewList() {
		IWebModel webModel = getWebModel();
		if (webModel == null) {
			return Lists.newArrayList();
		}
		return webModel.getModuleViewList();
	}

	/**
	 * Unlike the list getters, a missing WebModel yields null here rather than an empty value.
	 */
	public final IAppView getAppView() {
		IWebModel webModel = getWebModel();
		if (webModel == null) {
			return null;
		}
		return webModel.getAppView();
	}
	
	public final List<ICydeRexView> getCydeRexViewList() {
		IWebModel webModel = getWebModel();
		if (webModel == null) {
			return Lists.newArrayList();
		}
		return webModel.getCydeRexViewList();
	}

	public final IModuleDefinitionsBag getModuleDefinitionsBag() {
		// Both definition bags are looked up under the temp: prefix, unlike the other children of
		// the project.
		return selectSingleElement("temp:ModuleDefinitionsBag", null);
	}
	
	public final IActionDefinitionsBag getActionDefinitionsBag() {
		return selectSingleElement("temp:ActionDefinitionsBag", null);
	}
	
	public final List<IDefinitionsBag> getGraphDefinitionsBagList() {
		return WebModelHelper.getGraphDefinitionsBagList(this);
	}
	
	public final ILayoutViewer getGraphLayoutViewer() {
		return WebModelHelper.getGraphLayoutViewer(this);
	}

	public final IServiceDataProviders getServiceDataProviders() {
		return selectSingleElement("ServiceDataProviders", null);
	}

	public final IRoles getRoles() {
		return selectSingleElement("Roles", null);
	}
	
	public final IBPMResources getBPMResources() {
		return selectSingleElement("BPMResources", null);
	}
	
	public final IRunningProfiles getRunningProfiles() {
		return selectSingleElement("RunningProfiles", null);
	}

	public final List<ISubProject> getSubProjectList() {
		// SubProject and ReferencedProject children are gathered into lists, in contrast to the
		// single-element getters above.
		return selectElements("SubProject", null);
	}

	public final List<IReferencedProject> getReferencedProjectList() {
		return selectElements("ReferencedProject", null);
	}

	public final List<IProperty> getPropertyList() {
		// Not a child lookup: the property list comes from WebModelHelper.getDeployingPropertyList
		// for this project.
		return WebModelHelper.getDeployingPropertyList(this);
	}
	
	// ------------------------------------------------------------------
	// MF Specific Fields and methods
	// ------------------------------------------------------------------
	
	private final Map<String, IMFElement> elementsById = Maps.newHashMap();
	/**
	 * Groups raw ids by the value getFinalId computes for them, since several distinct ids can
	 * share one final id; a set is dropped from the map once unregisterId empties it.
	 */
	private final Map<String, Set<String>> idsByFinalId = Maps.newHashMap();
	/**
	 * Holds every bound element under its DOM QName; a set is created on first registration and is
	 * kept even after unregisterQName empties it.
	 */
	private final Map<QName, Set<IMFElement>> elementsByQName = Maps.newHashMap();
	/**
	 * Key cache built from the key set registered under webml; registerKeys and unregisterKeys
	 * keep it in step with the tree.
	 */
	private final XPathKeyCache xpathKeyCache = new XPathKeyCache(MFRegistry.getKeySet("webml"));
	/**
	 * Created once with this project, so getModelUpdater hands out the same updater for the life
	 * of the object.
	 */
	private final MFUpdater modelUpdater = new MFUpdater("webml", this);
	
	public final MFUpdater getModelUpdater() {
		return modelUpdater;
	}

	/**
	 * Stays null until setIdProvider is called.
	 */
	private IMFIdProvider idProvider;
	
	public final IMFIdProvider getIdProvider() {
		return idProvider;
	}

	public final void setIdProvider(IMFIdProvider idProvider) {
		this.idProvider = idProvider;
	}

	// ------------------------------------------------------------------
	// IMFElement interface
	// ------------------------------------------------------------------
	
	public final IMFElement getElementById(String id) {
		// A null id short-circuits to null instead of reaching the map.
		if (id == null) {
			return null;
		}
		return elementsById.get(id);
	}

	public final Collection<IMFElement> getElementsWithId() {
		// Read-only view over the live map values: elements registered or removed later show up in
		// it, and callers cannot change it.
		return Collections.unmodifiableCollection(elementsById.values());
	}

	public final <T extends IMFElement> Set<T> getElementsByQualifiedName(String qualifiedName) {
		// A null name throws NullPointerException; otherwise the string is turned into a QName
		// with getQName before the lookup.
		Preconditions.checkNotNull(qualifiedName);
		// T is not checked against the stored elements, so callers must pick a type that every
		// element of that name implements.
		Set<T> elems = (Set<T>) elementsByQName.get(getQName(qualifiedName));
		if (elems != null) {
			// The view follows later registrations under this name; an unknown name gets the
			// shared empty set.
			return Collections.<T>unmodifiableSet(elems);
		}
		return Collections.emptySet();
	}

	public final List<IMFElement> getElementsById(String ids) {
		// Splits the string at spaces, tabs and line breaks and looks each token up in order;
		// unknown ids are skipped and a repeated id appears twice. Example: "a b x" with only a
		// and b registered gives [element a, element b].
		List<IMFElement> elems = Lists.newArrayList();
		StringTokenizer tokenizer = new StringTokenizer(ids, " \t\n\r");
		while (tokenizer.hasMoreTokens()) {
			String id = tokenizer.nextToken();
			IMFElement elem = elementsById.get(id);
			if (elem != null) {
				elems.add(elem);
			}
		}
		return elems;
	}
	
	protected final List<IMFElement> getElementsByQualifiedNames(String qualifiedNames) {
		// Each whitespace-separated name adds all elements registered under it, in the unspecified
		// order of its HashSet; a name with no registrations adds nothing.
		List<IMFElement> elems = Lists.newArrayList();
		StringTokenizer tokenizer = new StringTokenizer(qualifiedNames, " \t\n\r");
		while (tokenizer.hasMoreTokens()) {
			String qname = tokenizer.nextToken();
			Set<IMFElement> qelems = elementsByQName.get(getQName(qname)); 
			if (qelems != null) {
				elems.addAll(qelems);
			}
		}
		return elems;
	}

	public final List<IMFElement> getElementsByKey(String name, String value) {
		// The cache result is copied into a new list, so the caller may change it without touching
		// the cache.
		return Lists.newArrayList(xpathKeyCache.get(name, value));
	}

	public final Set<String> getIdsByFinalId(String id) {
		// The argument is reduced with getFinalId first, so any two ids with the same final id
		// return the same set of raw ids.
		String finalId = getFinalId(id);
		Set<String> ids = idsByFinalId.get(finalId);
		if (ids != null) {
			return Collections.unmodifiableSet(ids);
		}
		return Collections.emptySet();
	}

	public final Map<String, Set<String>> getIdsByFinalIdMap() {
		// Only the outer map is wrapped read-only; the inner sets are the ones registerId and
		// unregisterId keep changing.
		return Collections.unmodifiableMap(idsByFinalId); 
	}

	protected final void registerId(Element elem) {
		if (elem == null) {
			return;
		}
		// Elements for which bind returns null are not indexed.
		IMFElement modelElem = bind(elem);
		if (modelElem == null) {
			return;
		}
		// A missing id attribute reads as an empty string, and such elements are left out of both
		// id maps.
		String id = elem.attributeValue("id", "");
		if (!id.equals("")) {
			if (LOG.isTraceEnabled()) {
				LOG.trace(new StringBuilder("Registering id= '").append(id).append("'").toString());
				LOG.trace(modelElem);
			}
			// A duplicate id replaces the earlier element in elementsById, while the final-id set
			// keeps just the one string.
			elementsById.put(id, modelElem);
			String finalId = getFinalId(id);
			Set<String> ids = idsByFinalId.get(finalId);
			if (ids == null) {
				ids = new HashSet<String>();
				idsByFinalId.put(finalId, ids);
			}
			ids.add(id);
		}
	}

	protected final void registerIds(Element elem) {
		// Visits the element itself before its children; elem must be non-null, since nodeCount is
		// called on it directly.
		registerId(elem);
		int n = elem.nodeCount();
		for (int i = 0; i < n; i++) {
			Node node = elem.node(i);
			// Only Element nodes are descended into, and children are still visited when
			// registerId skipped their parent.
			if (node instanceof Element) {
				registerIds((Element) node);
			}
		}
	}

	protected final void unregisterId(Element elem) {
		if (elem == null) {
			return;
		}
		IMFElement modelElem = bind(elem);
		if (modelElem == null) {
			return;
		}
		String id = elem.attributeValue("id", "");
		if (!id.equals("")) {
			if (LOG.isTraceEnabled()) {
				LOG.trace(new StringBuilder("Unregistering id= '").append(id).append("'").toString());
				LOG.trace(modelElem);
			}
			// The mapping is removed only if it still points at this element, so an entry made by
			// another element with the same id survives.
			if (elementsById.get(id) == modelElem) {
				elementsById.remove(id);
			}
			String finalId = getFinalId(id);
			Set<String> ids = idsByFinalId.get(finalId);
			// The id leaves its final-id set only once no element holds it any more, and an
			// emptied set is removed from the map.
			if (ids != null && !elementsById.containsKey(id)) {
				ids.remove(id);
				if (ids.isEmpty())
				idsByFinalId.remove(finalId);
			}
		}
	}

	protected final void unregisterIds(Element elem) {
		// Mirrors registerIds with the same depth-first walk, so passing the subtree that was
		// registered undoes its entries.
		unregisterId(elem);
		int n = elem.nodeCount();
		for (int i = 0; i < n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				unregisterIds((Element) node);
			}
		}
	}

	protected final void registerQName(Element elem) {
		if (elem == null) {
			return;
		}
		IMFElement modelElem = bind(elem);
		if (modelElem == null) {
			return;
		}
		QName qname = elem.getQName();
		if (LOG.isTraceEnabled()) {
			LOG.trace(new StringBuilder("Registering qname= '").append(qname).append("'").toString());
			LOG.trace(modelElem);
		}
		Set<IMFElement> elems = elementsByQName.get(qname);
		if (elems == null) {
			elems = new HashSet<IMFElement>();
			elementsByQName.put(qname, elems);
		}
		elems.add(modelElem);
		// Counts each call rather than each distinct element; unregisterQName decrements it.
		fChildrenCountDeeply++;
	}

	protected final void registerQNames(Element elem) {
		registerQName(elem);
		int n = elem.nodeCount();
		for (int i = 0; i < n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				registerQNames((Element) node);
			}
		}
	}


	protected final void registerKeys(Element elem) {
		if (elem == null) {
			return;
		}
		IMFElement modelElem = bind(elem);
		// Unlike the id and name walks, this one stops at an element that bind returns null for,
		// so its descendants are not keyed.
		if (modelElem == null) {
			return;
		}
		// The element is registered under its qualified name string, not its QName object.
		xpathKeyCache.register(modelElem, elem.getQualifiedName());
		int n = elem.nodeCount();
		for (int i = 0; i < n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				registerKeys((Element) node);
			}
		}
	}
	
	protected final void unregisterQName(Element elem) {
		if (elem == null) {
			return;
		}
		IMFElement modelElem = bind(elem);
		if (modelElem == null) {
			return;
		}
		QName qname = elem.getQName();
		if (LOG.isTraceEnabled()) {
			LOG.trace(new StringBuilder("Unregistering qname= '").append(qname).append("'").toString());
			LOG.trace(modelElem);
		}
		Set<IMFElement> elems = elementsByQName.get(qname);
		if (elems != null) {
			elems.remove(modelElem);
			// The count drops whenever a set exists for the name, whether or not the element was
			// in it.
			fChildrenCountDeeply--;
		}
	}

	protected final void unregisterQNames(Element elem) {
		unregisterQName(elem);
		int n = elem.nodeCount();
		for (int i = 0; i < n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				unregisterQNames((Element) node);
			}
		}
	}

	protected final void unregisterKeys(Element elem) {
		if (elem == null) {
			return;
		}
		IMFElement modelElem = bind(elem);
		if (modelElem == null) {
			return;
		}
		// Removal is by element alone; no name is needed to undo the registration.
		xpathKeyCache.unregister(modelElem);
		int n = elem.nodeCount();
		for (int i = 0; i < n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				unregisterKeys((Element) node);
			}
		}
	}

	/**
	 * Delegates to the key cache's affectKeys for the bound element; a null or unbound element
	 * returns false without asking the cache.
	 */
	protected final boolean affectKeys(String attributeQName, Element elem) {
		if (elem == null) {
			return false;
		}
		IMFElement modelElem = bind(elem);
		if (modelElem == null) {
			return false;
		}
		return xpathKeyCache.affectKeys(attributeQName, modelElem);
	}
	
	// ------------------------------------------------------------------
	// MFDocument interface methods
	// ------------------------------------------------------------------
	
	private IMFExpander mfExpander;
	/**
	 * Net number of registerQName calls minus unregisterQName decrements, read by
	 * getChildrenCountDeeply.
	 */
	private long fChildrenCountDeeply;

	/**
	 * The field is set in every case; the DOM document is touched only when it is an
	 * IExpandableDocument.
	 */
	public void setElementExpander(IMFExpander expander) {
		this.mfExpander = expander;
		// only element expanders are passed on to the underlying DOM document
		if (getDOMDocument() instanceof IExpandableDocument) {
			// Any other expander type clears the DOM document's expander, so a previously set
			// element expander does not keep running there.
			if (mfExpander instanceof IElementExpander) {
				((IExpandableDocument) getDOMDocument()).setElementExpander(expander);
			} else {
				((IExpandableDocument) getDOMDocument()).setElementExpander(null);
			}
		}
	}
	
	/**
	 * Returns the expander last stored, whatever its type.
	 */
	public IMFExpander getElementExpander() {
		return this.mfExpander;
	}
	
	public final long getChildrenCountDeeply() {
		return fChildrenCountDeeply;
	}

}
