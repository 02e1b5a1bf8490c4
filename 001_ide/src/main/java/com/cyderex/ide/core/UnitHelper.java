/*
 * Resolves web-model elements to the plugin types that a units model holds for a given components
 * project type, and answers related queries about domain classes, projects and classpaths. Lookups
 * for one element go through getPluginPropertyHolder, which picks a sub-component, sub-event,
 * service data provider or top plugin type lookup by the element's kind. Sub types are found by a
 * slash-separated name path that getNamePath builds from the element's ancestors. Other helpers
 * filter association roles and attribute ids for plugin properties, find a unit project's class
 * output folders, and run a holder's Groovy enablement script. All members are static and keep no
 * shared state.
 */
package com.cyderex.ide.core;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.operations.WebModelPostUpdateStrategy;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IGenericPluginComponent;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IPluginEvent;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.ISubEvent;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IEventType;
import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.ide.units.core.IServiceDataProviderType;
import com.cyderex.ide.units.core.ISubComponentType;
import com.cyderex.ide.units.core.ISubEventType;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.core.IUnitProject;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.Script;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.osgi.framework.Bundle;
import org.xml.sax.InputSource;

public final class UnitHelper {

	/**
	 * Pairs a resolved property holder with the kind of model element it came from, so that a
	 * selection of several elements can be checked for sharing both.
	 */
	public static final class CommonComponentPropertyHolderInfo {

		/**
		 * One constant for each element kind that get recognizes; any other kind yields no info.
		 */
		public static enum Usage {
			VIEW_COMPONENT,
			OPERATION,
			SUB_COMPONENT,
			PLUGIN_EVENT,
			SUB_EVENT,
			SERVICE_DATA_PROVIDER
		};

		@Nonnull
		public final IPluginPropertyHolder<?, ?, ?> propertyHolder;
		@Nonnull
		public final Usage usage;

		/**
		 * Returns null when no holder resolves or, after logging, when the element matches none of
		 * the kinds. The instanceof checks run in this order, so an element matching several
		 * interfaces gets the usage of the first match.
		 */
		private static CommonComponentPropertyHolderInfo get(IMFElement model, ComponentsProjectType componentsProjectType) {
			IPluginPropertyHolder<?, ?, ?> propertyHolder = getPluginPropertyHolder(model, componentsProjectType);
			if (propertyHolder == null) {
				return null;
			}
			if (model instanceof IPluginEvent) {
				return new CommonComponentPropertyHolderInfo(propertyHolder, Usage.PLUGIN_EVENT);
			} else if (model instanceof IViewComponent) {
				return new CommonComponentPropertyHolderInfo(propertyHolder, Usage.VIEW_COMPONENT);
			} else if (model instanceof IOperation) {
				return new CommonComponentPropertyHolderInfo(propertyHolder, Usage.OPERATION);
			} else if (model instanceof ISubUnit) {
				return new CommonComponentPropertyHolderInfo(propertyHolder, Usage.SUB_COMPONENT);
			} else if (model instanceof ISubEvent) {
				return new CommonComponentPropertyHolderInfo(propertyHolder, Usage.SUB_EVENT);
			} else if (model instanceof IServiceDataProvider) {
				return new CommonComponentPropertyHolderInfo(propertyHolder, Usage.SERVICE_DATA_PROVIDER);
			}
			Logs.logError("Unexpected model " + model);
			return null;
		}

		private CommonComponentPropertyHolderInfo(IPluginPropertyHolder<?, ?, ?> propertyHolder, Usage usage) {
			this.propertyHolder = Preconditions.checkNotNull(propertyHolder);
			this.usage = Preconditions.checkNotNull(usage);
		}

		/**
		 * Two infos are equal only when both the holder (compared with Objects.equal) and the
		 * usage match.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj instanceof CommonComponentPropertyHolderInfo) {
				CommonComponentPropertyHolderInfo other = (CommonComponentPropertyHolderInfo) obj;
				return Objects.equal(propertyHolder, other.propertyHolder) && usage == other.usage;
			}
			return false;
		}

		/**
		 * Hashes the holder alone; this agrees with equals, since equal infos share a holder,
		 * while infos that differ only in usage share a hash and still compare unequal.
		 */
		@Override
		public int hashCode() {
			return Objects.hashCode(propertyHolder);
		}
	}

	/**
	 * Static helpers only, so no instances are created.
	 */
	private UnitHelper() {
	}

	/**
	 * Tries the name as a top plugin type first and, only if that fails, as a sub plugin name path
	 * such as "Parent/Child". A null name returns null without logging; a null project type is
	 * logged before returning null.
	 */
	public static final IPluginPropertyHolder<?, ?, ?> getTypeByName(String unitTypeName, IProject[] referencedProjects, ComponentsProjectType componentsProjectType) {
		if (unitTypeName == null) {
			return null;
		}
		if (componentsProjectType == null) {
			Logs.logError("Missing supported components project type", WRCorePlugin.getDefault().getBundle());
			return null;
		}
		IPluginModel compModel = UnitsPlugin.getUnitModel(componentsProjectType);
		IPluginPropertyHolder<?, ?, ?> res = compModel
				.getTopPluginType(unitTypeName, referencedProjects);
		if (res == null) {
			res = compModel.getSubPluginTypeByNamePath(unitTypeName, referencedProjects);
		}
		return res;
	}
	
	/**
	 * Unlike its siblings, a null project type gives a new empty mutable list with nothing logged.
	 */
	public static final List<IServiceDataProviderType<?, ?, ?>> getServiceDataProviderTypes(IProject[] referencedProjects, ComponentsProjectType componentsProjectType) {
		if (componentsProjectType == null) {
			return Lists.newArrayList();
		}
		IPluginModel compModel = UnitsPlugin.getUnitModel(componentsProjectType);
		return compModel.getServiceDataProviderTypes(referencedProjects);
	}
	
	public static final IServiceDataProviderType<?, ?, ?> getServiceDataProviderType(String type, IProject[] referencedProjects, ComponentsProjectType componentsProjectType) {
		if (type == null) {
			return null;
		}
		if (componentsProjectType == null) {
			Logs.logError("Missing supported components project type", WRCorePlugin.getDefault().getBundle());
			return null;
		}
		IPluginModel compModel = UnitsPlugin.getUnitModel(componentsProjectType);
		return compModel.getServiceDataProviderType(type, referencedProjects);
	}

	/**
	 * Only plugin components and plugin events are looked up, by the local part of their qualified
	 * name. A detached element with no root element is searched with null referenced projects.
	 */
	public static final ITopPluginType<?, ?, ?> getTopPluginType(IMFElement element, ComponentsProjectType componentsProjectType) {
		if (!(element instanceof IPluginComponent) && !(element instanceof IPluginEvent)) {
			return null;
		}
		if (componentsProjectType == null) {
			Logs.logError("Missing supported components project type", WRCorePlugin.getDefault().getBundle());
			return null;
		}
		IMFRootElement rootElement = element.getRootElement();
		IPluginModel compModel = UnitsPlugin.getUnitModel(componentsProjectType);
		return compModel.getTopPluginType(element.getQName().getName(), rootElement != null ? MFPlugin.getDefault().getReferencedProjects(rootElement) : null);
	}

	/**
	 * A null sub unit, or one with no ViewComponents, Operations or Events ancestor, gives an
	 * empty path and returns null before the project type is checked. The model's result is cast
	 * to ISubComponentType.
	 */
	public static final ISubComponentType getSubComponentType(ISubUnit subUnit, ComponentsProjectType componentsProjectType) {
		String path = getNamePath(subUnit);
		if (Strings.isNullOrEmpty(path)) {
			return null;
		}
		if (componentsProjectType == null) {
			Logs.logError("Missing supported components project type", WRCorePlugin.getDefault().getBundle());
			return null;
		}
		IPluginModel compModel = UnitsPlugin.getUnitModel(componentsProjectType);
		return (ISubComponentType) compModel.getSubPluginTypeByNamePath(
				path, MFPlugin.getDefault().getReferencedProjects(subUnit.getRootElement()));
	}

	/**
	 * Same lookup as getSubComponentType, with the result cast to ISubEventType.
	 */
	public static final ISubEventType getSubEventType(ISubEvent subEvent, ComponentsProjectType componentsProjectType) {
		String path = getNamePath(subEvent);
		if (Strings.isNullOrEmpty(path)) {
			return null;
		}
		if (componentsProjectType == null) {
			Logs.logError("Missing supported components project type", WRCorePlugin.getDefault().getBundle());
			return null;
		}
		IPluginModel compModel = UnitsPlugin.getUnitModel(componentsProjectType);
		return (ISubEventType) compModel.getSubPluginTypeByNamePath(
				path, MFPlugin.getDefault().getReferencedProjects(subEvent.getRootElement()));
	}
	
	public static final IPluginPropertyHolder<?, ?, ?> getPluginPropertyHolder(IMFElement element, ComponentsProjectType componentsProjectType) {
		if (componentsProjectType == null) {
			Logs.logError("Missing supported components project type", WRCorePlugin.getDefault().getBundle());
			return null;
		}
		if (element instanceof ISubUnit) {
			return getSubComponentType((ISubUnit) element, componentsProjectType);
		} else if (element instanceof ISubEvent) {
			return getSubEventType((ISubEvent) element, componentsProjectType);
		} else if (element instanceof IServiceDataProvider) {
			String type = element.valueOf("@type");
			IPluginModel compModel = UnitsPlugin.getUnitModel(componentsProjectType);
			return compModel.getServiceDataProviderType(type, MFPlugin.getDefault().getReferencedProjects(element.getRootElement()));
		}
		return getTopPluginType(element, componentsProjectType);

	}
	
	/**
	 * Same lookup as the service data provider branch of getPluginPropertyHolder, but a null
	 * element returns null.
	 */
	public static IServiceDataProviderType<?, ?, ?> getServiceDataProviderType(IServiceDataProvider element, ComponentsProjectType componentsProjectType) {
		if (element == null) {
			return null;
		}
		if (componentsProjectType == null) {
			Logs.logError("Missing supported components project type", WRCorePlugin.getDefault().getBundle());
			return null;
		}
		String type = element.valueOf("@type");
		IPluginModel compModel = UnitsPlugin.getUnitModel(componentsProjectType);
		return compModel.getServiceDataProviderType(type, MFPlugin.getDefault().getReferencedProjects(element.getRootElement()));
	}

	/**
	 * All service data provider types share one fixed name. Sub types report their element name
	 * and top types their name. Any other holder, including null, gives an empty string.
	 */
	public static final String getQualifiedName(IPluginPropertyHolder<?, ?, ?> type) {
		if (type instanceof IServiceDataProviderType<?, ?, ?>) {
			return "ServiceDataProvider";
		}
		if (type instanceof ISubPluginType) {
			return ((ISubPluginType) type).getElementName(); 
		}
		if (type instanceof ITopPluginType) {
			return ((ITopPluginType) type).getName();
		}
		return "";
	}

	/**
	 * Works on the underlying dom4j element, so the argument must be an MFElement or the cast
	 * throws ClassCastException.
	 */
	public static final String getNamePath(IMFElement elem) {
		if (elem == null) {
			return "";
		}
		return getNamePath(((MFElement) elem).getDOMElement());
	}

	/*
	 * Builds the slash-separated path of element names up to the enclosing
	 * components/operations/events container; empty if there is no such container.
	 */
	public static final String getNamePath(Element elem) {
		if (elem == null) {
			return "";
		}
		StringBuilder namePath = new StringBuilder();
		// Walks upward and prepends each name. For example, Child under Parent under
		// ViewComponents gives "Parent/Child"; the container's own name is never included.
		while (elem != null) {
			String qName = elem.getQualifiedName();
			if ("ViewComponents".equals(qName) || "Operations".equals(qName) || "Events".equals(qName)) {
				return namePath.toString();
			}
			if (namePath.length() > 0) {
				namePath.insert(0, '/');
			}
			namePath.insert(0, qName);
			elem = elem.getParent();
		}
		// Reached the document top without meeting a container.
		return "";
	}

	/**
	 * Pre-order, depth-first: each sub unit comes before its own children, and the component
	 * itself is not in the list.
	 */
	public static final List<ISubUnit> getSubUnitDescendants(IPluginComponent<?> component) {
		List<ISubUnit> list = Lists.newArrayList();
		for (ISubUnit sub : component.getSubUnitList()) {
			findSubUnits(sub, list);
		}
		return list;
	}

	/**
	 * Same traversal as getSubUnitDescendants, over sub events.
	 */
	public static final List<ISubEvent> getSubEventDescendants(IPluginEvent pluginEvent) {
		List<ISubEvent> list = Lists.newArrayList();
		for (ISubEvent sub : pluginEvent.getSubEventList()) {
			findSubEvents(sub, list);
		}
		return list;
	}

	/**
	 * Recursion depth equals the nesting depth of the sub units.
	 */
	private static final void findSubUnits(ISubUnit sub, List<ISubUnit> result) {
		result.add(sub);
		for (ISubUnit subSubUnit : sub.getSubUnitList()) {
			findSubUnits(subSubUnit, result);
		}
	}

	private static final void findSubEvents(ISubEvent sub, List<ISubEvent> result) {
		result.add(sub);
		for (ISubEvent subSubEvent : sub.getSubEventList()) {
			findSubEvents(subSubEvent, result);
		}
	}

	/**
	 * Source and target classes are found by evaluating id() on the property's expression strings.
	 * A filter accepts the named class and all of its ancestors, so with class B extending A,
	 * roles whose source is A or B both pass. An unset expression disables that filter.
	 */
	public static final List<IAssociationRole> getAvailableRoles(IWebMLElement elem, IPluginProperty<?> unitProp) {
		String sourceClassIdExpr = unitProp.get("sourceClassIdExpr");
		boolean filterSourceDomainClass = !Strings.isNullOrEmpty(sourceClassIdExpr);
		IDomainClass sourceDomainClass = filterSourceDomainClass ? (IDomainClass) elem.selectSingleElement("id("
				+ sourceClassIdExpr + ")") : null;
		// An expression that is set but resolves to nothing gives an empty list rather than an
		// unfiltered one.
		if (filterSourceDomainClass && sourceDomainClass == null) {
			return Collections.emptyList();
		}
		Set<IDomainClass> sourceDomainClasses = null;
		if (filterSourceDomainClass) {
			sourceDomainClasses = Sets.newHashSet(sourceDomainClass.getAncestorDomainClassList());
			sourceDomainClasses.add(sourceDomainClass);
		}

		String targetClassIdExpr = unitProp.get("targetClassIdExpr");
		boolean filterTargetDomainClass = !Strings.isNullOrEmpty(targetClassIdExpr);
		IDomainClass targetDomainClass = filterTargetDomainClass ? (IDomainClass) elem.selectSingleElement("id("
				+ targetClassIdExpr + ")") : null;
		if (filterTargetDomainClass && targetDomainClass == null) {
			return Collections.emptyList();
		}
		Set<IDomainClass> targetDomainClasses = null;
		if (filterTargetDomainClass) {
			targetDomainClasses = Sets.newHashSet(targetDomainClass.getAncestorDomainClassList());
			targetDomainClasses.add(targetDomainClass);
		}

		// Only the exact string "true" admits derived associations.
		boolean includeDerived = "true".equals(unitProp.get("includeDerived"));
		
		List<IAssociationRole> roles = Lists.newArrayList();
		// Both roles of each association are tested separately against the filters. Derivation is
		// judged per association, so both roles share that outcome.
		for (IAssociation rel : elem.<IAssociation>getElementsByQualifiedName("Association")) {
			IAssociationRole role1 = rel.getAssociationRole1();
			if (role1 != null) {
				IDomainClass srcEntity = role1.getSourceDomainClass();
				IDomainClass tgxEntity = role1.getTargetDomainClass();
				if ((!filterSourceDomainClass || sourceDomainClasses.contains(srcEntity))
						&& (!filterTargetDomainClass || targetDomainClasses.contains(tgxEntity))
						&& (includeDerived || !DomainModelHelper.isDerived(rel))) {
					roles.add(role1);
				}
			}
			IAssociationRole role2 = rel.getAssociationRole2();
			if (role2 != null) {
				IDomainClass srcEntity = role2.getSourceDomainClass();
				IDomainClass tgxEntity = role2.getTargetDomainClass();
				if ((!filterSourceDomainClass || sourceDomainClasses.contains(srcEntity))
						&& (!filterTargetDomainClass || targetDomainClasses.contains(tgxEntity))
						&& (includeDerived || !DomainModelHelper.isDerived(rel))) {
					roles.add(role2);
				}
			}
		}
		// System-model roles are dropped afterwards when the model does not support them.
		// Iterator.remove allows removal during the loop without a
		// ConcurrentModificationException.
		if (!WebModelPostUpdateStrategy.supportSystemModel(elem)) {
			for (Iterator<IAssociationRole> i = roles.iterator(); i.hasNext();) {
				IAssociationRole aRole = i.next();
				if (DomainModelHelper.isSystemModelPart(aRole)) {
					i.remove();
				}
			}
		}
		return roles;
	}

	/**
	 * Keeps every role whose target is the given class or one of its ancestors. Unlike
	 * getAvailableRoles, there is no source filter, no derived filter and no system-model filter.
	 */
	public static final List<IAssociationRole> getAvailableRolesForChain(IDomainClass targetDomainClass) {
		if (targetDomainClass == null) {
			return Collections.emptyList();
		}
		Set<IDomainClass> targetEntities = Sets.newHashSet(targetDomainClass.getAncestorDomainClassList());
		targetEntities.add(targetDomainClass);

		List<IAssociationRole> roles = Lists.newArrayList();
		for (IAssociation rel : targetDomainClass.<IAssociation>getElementsByQualifiedName("Association")) {
			IAssociationRole role1 = rel.getAssociationRole1();
			if (role1 != null) {
				if (targetEntities.contains(role1.getTargetDomainClass())) {
					roles.add(role1);
				}
			}
			IAssociationRole role2 = rel.getAssociationRole2();
			if (role2 != null) {
				if (targetEntities.contains(role2.getTargetDomainClass())) {
					roles.add(role2);
				}
			}
		}
		return roles;
	}

	/**
	 * Uses the same class-or-ancestor rule as getAvailableRolesForChain; the first check compares
	 * references, not equals.
	 */
	public static final boolean isAvailableRolesForChain(@Nonnull IDomainClass targetEntity, @Nonnull IAssociationRole role) {
		IDomainClass roleTargetEntity = role.getTargetDomainClass();
		if (roleTargetEntity == targetEntity) {
			return true;
		}
		return targetEntity.getAncestorDomainClassList().contains(roleTargetEntity);
	}
	

	/**
	 * Properties of type SORT_ATTRIBUTES always admit derived attributes, that is, ones with a
	 * derivation query. Other types admit them only when includeDerived is "true". An unresolved
	 * class gives an immutable empty set.
	 */
	public static final Set<String> getValidAttributeIds(IWebMLElement elem, IPluginProperty<?> unitProp) {
		String classIdExpr = unitProp.get("classIdExpr");
		boolean includeDerived = IComponentProperty.Type.SORT_ATTRIBUTES == unitProp.getPropertyType() || "true".equals(unitProp.get("includeDerived"));
		IDomainClass entity = (IDomainClass) elem.selectSingleElement("id("
				+ classIdExpr + ")");
		if (entity == null) {
			return Collections.emptySet();
		}
		List<IAttribute> atts = entity.getAllAttributeList();
		Set<String> ids = new HashSet<String>(atts.size());
		for (IAttribute attr : atts) {
			if (!includeDerived && attr.hasDerivationQuery()) {
				continue;
			}
			ids.add(attr.valueOf("@id"));
		}
		return ids;
	}

	/**
	 * Scans the direct children of every ViewComponents and Operations container and keeps only
	 * types that are component types. The set collapses many elements of the same type into one
	 * entry.
	 */
	public static final Set<IComponentType> getReferencedComponentTypes(IWebProject webProject, ComponentsProjectType componentsProjectType) {
		Set<IComponentType> types = Sets.newHashSet();
		for (IMFElement bag : webProject.getElementsByQualifiedName("ViewComponents")) {
			for (IMFElement element : bag.selectElements("*")) {
				ITopPluginType<?, ?, ?> type = getTopPluginType(element, componentsProjectType);
				if (type instanceof IComponentType) {
					types.add((IComponentType) type);
				}
			}
		}
		for (IMFElement bag : webProject.getElementsByQualifiedName("Operations")) {
			for (IMFElement element : bag.selectElements("*")) {
				ITopPluginType<?, ?, ?> type = getTopPluginType(element, componentsProjectType);
				if (type instanceof IComponentType) {
					types.add((IComponentType) type);
				}
			}
		}
		return types;
	}

	/**
	 * Same scan as getReferencedComponentTypes, over the children of Events containers, keeping
	 * event types.
	 */
	public static final Set<IEventType> getReferencedEventTypes(IWebProject webProject, ComponentsProjectType componentsProjectType) {
		Set<IEventType> types = Sets.newHashSet();
		for (IMFElement bag : webProject.getElementsByQualifiedName("Events")) {
			for (IMFElement element : bag.selectElements("*")) {
				ITopPluginType<?, ?, ?> type = getTopPluginType(element, componentsProjectType);
				if (type instanceof IEventType) {
					types.add((IEventType) type);
				}
			}
		}
		return types;
	}

	/**
	 * Union of the unit projects that own the referenced component and event types; a project used
	 * by several types appears once.
	 */
	public static final Set<IUnitProject> getReferencedUnitProjects(IWebProject webProject, ComponentsProjectType componentsProjectType) {
		Set<IUnitProject> unitProjects = Sets.newHashSet();

		for (ITopPluginType<?, ?, ?> type : getReferencedComponentTypes(webProject, componentsProjectType)) {
			unitProjects.add(type.getUnitProject());
		}
		for (ITopPluginType<?, ?, ?> type : getReferencedEventTypes(webProject, componentsProjectType)) {
			unitProjects.add(type.getUnitProject());
		}
		return unitProjects;
	}

	/**
	 * Each branch adds at most one file, so the list holds zero or one entry. It stays empty when
	 * nothing is found or when reading fails.
	 */
	public static List<File> getClassPathFiles(IUnitProject unitProject) {
		List<File> files = new ArrayList<File>(1);
		// For a workspace project, the JDT output location is workspace-relative and is mapped to
		// a file-system path. It is added only if it exists as a directory.
		if (unitProject.isWorkspaceProject()) {
			IProject wsProject = unitProject.getProject();
			IJavaProject javaProject = JavaCore.create(wsProject);
			IPath projectRelPath;
			try {
				projectRelPath = javaProject.getOutputLocation();
				IResource res = ResourcesPlugin.getWorkspace().getRoot().findMember(projectRelPath);
				if (res != null) {
					String fsPath = res.getLocation().toOSString();
					File outputDir = new File(fsPath);
					if (outputDir.exists() && outputDir.isDirectory()) {
						files.add(outputDir);
					}
				}
			} catch (JavaModelException e) {
			}
		} else {
			// Otherwise the unit project is looked up as an installed bundle by its internal name,
			// and the bundle's .classpath file, if present, names the output folder.
			Bundle pluginBundle = Platform.getBundle(unitProject.getInternalName());
			if (pluginBundle != null) {
				URL classpathURL = pluginBundle.getEntry(".classpath");
				if (classpathURL != null) {
					SAXReader xmlReader = new SAXReader();
					// external entities are never resolved
					xmlReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
					InputStream inStream = null;
					try {
						inStream = classpathURL.openStream();
						Document doc = xmlReader.read(inStream);
						// valueOf gives an empty string when no output entry exists, and then
						// nothing is added.
						String outputPath = doc.valueOf("/classpath/classpathentry[@kind = 'output']/@path");
						if (!outputPath.equals("")) {
							// FileLocator.resolve turns the bundle-relative entry URL into a
							// platform URL whose path part is used as a file.
							URL url = FileLocator.resolve(pluginBundle.getEntry(outputPath));
							File file = new File(url.getFile());
							if (file.exists()) {
								files.add(file);
							}
						}
					} catch (IOException e) {
	
					} catch (DocumentException e) {
	
					} finally {
						// The stream is closed whether parsing succeeded or failed.
						if (inStream != null) {
							try {
								inStream.close();
							} catch (IOException e) {
							}
						}
					}
				} else {
	
					// binary plugins: use the "<name>-units" entry, or the bundle root
					try {
						// Takes the last dot segment of the symbolic name; for example,
						// "com.example.grid" looks for a "grid-units" entry.
						String name = StringUtils.substringAfterLast(pluginBundle.getSymbolicName(), ".");
						URL binEntry = pluginBundle.getEntry(name + "-units");
						if (binEntry == null) {
							binEntry = pluginBundle.getEntry("/");
						}
	
						URL url = FileLocator.resolve(binEntry);
						File file = new File(url.getFile());
						if (file.exists()) {
							files.add(file);
						}
					} catch (IOException e) {
					}
				}
			}
		}
		return files;
	}

	/**
	 * Returns an info only when every model resolves and all infos are equal; the first unresolved
	 * or differing model returns null at once. Two view components of the same type give their
	 * shared info, but a view component and an operation with the same holder give null because
	 * their usages differ.
	 */
	public static final CommonComponentPropertyHolderInfo getCommonPluginPropertyHolder(Collection<IMFElement> models, ComponentsProjectType componentsProjectType) {
		if (models == null || models.isEmpty()) {
			return null;
		}
		CommonComponentPropertyHolderInfo result = null;
		for (IMFElement model : models) {
			CommonComponentPropertyHolderInfo info = CommonComponentPropertyHolderInfo.get(model, componentsProjectType);
			if (info == null) {
				return null;
			}
			if (result == null) {
				result = info;
			} else if (!result.equals(info)) {
				return null;
			}
		}
		return result;
	}
	
	/**
	 * Maps each top type and each of its sub types to its properties of the given property type.
	 * Holders without such properties get no entry, and the sets drop duplicate properties.
	 */
	public static final Map<IPluginPropertyHolder<?,?,?>,Collection<IPluginProperty<?>>> getUnitProperyHoldersByPropertyType(
			IComponentProperty.Type type,
			IProject[] referencedProjects, ComponentsProjectType componentsProjectType) {
		Map<IPluginPropertyHolder<?,?,?>, Collection<IPluginProperty<?>>> map = Maps.newHashMap();
		if (componentsProjectType == null) {
			return map;
		}
		for (IUnitProject unitProject : UnitsPlugin.getUnitModel(componentsProjectType).getUnitProjects(referencedProjects)) {
			for (ITopPluginType<?, ?, ?> unitType : unitProject.getTopPluginTypes()) {
				List<? extends IPluginProperty<?>> unitProps = unitType.getProperties(type);
				if (unitProps != null && unitProps.size() > 0) {
					Collection<IPluginProperty<?>> coll = map.get(unitType); 
					if (coll == null) {
						map.put(unitType, coll = Sets.newHashSet());
					}
					coll.addAll(unitProps);
				}
				for (ISubPluginType<?, ?, ?, ?> subUnitType : unitType.getSubPluginTypes()) {
					List<? extends IPluginProperty<?>> subUnitProps = subUnitType.getProperties(type);
					if (subUnitProps != null && subUnitProps.size() > 0) {
						Collection<IPluginProperty<?>> coll = map.get(subUnitType); 
						if (coll == null) {
							map.put(subUnitType, coll = Sets.newHashSet());
						}
						coll.addAll(subUnitProps);
					}
				}
			}
		}
		return map;
	}
	
	/**
	 * Starts from every attribute id of the resolved class and adds each whitespace-separated
	 * token of attributesValue, so "a1 a2" adds two tokens. Tokens that do not resolve to an
	 * attribute stay in the set.
	 */
	public static final Set<String> getValidSortAttributeRefs(IMFElement unit, final String classIdExpr, final String attributesValue) {
		if (unit == null || unit.getRootElement() == null || StringUtils.isBlank(classIdExpr)) {
			return Collections.emptySet();
		}
		IDomainClass entity = (IDomainClass) unit.selectSingleElement("id(" + classIdExpr + ")");
		if (entity == null) {
			return Collections.emptySet();
		}
		Set<String> set = new HashSet<String>();
		List<IAttribute> allAttributeList = entity.getAllAttributeList();
		for (IAttribute attr : allAttributeList) {
			String attrId = attr.valueOf("@id");
			set.add(attrId);
		}
		if (!Strings.isNullOrEmpty(attributesValue)) {
			for (String token : StringUtils.split(attributesValue)) {
				set.add(token);
			}
		}
		// text attributes and database blobs without a column cannot be sorted on
		for (Iterator<String> i = set.iterator(); i.hasNext();) {
			String token = i.next();
			IMFElement elem = unit.getElementById(token);
			// Because && binds tighter than ||, text attributes are always removed, while blobs
			// are removed only when stored in the database with a blank column.
			if (elem instanceof IAttribute && ("text".equals(elem.valueOf("@type")) || "blob".equals(elem.valueOf("@type")) && "database".equals(elem.valueOf("@storageType")) && StringUtils.isBlank(elem.valueOf("@db:column")))) {
				i.remove();
			}
		}
		return set;
	}
	
	/**
	 * A holder without a script is always addable. Otherwise the Groovy script runs with "element"
	 * bound to the target's DOM element and getById bound to a lookup on the target's root. Only a
	 * result of Boolean.TRUE allows the addition; any other result or any Throwable gives false.
	 */
	public static final boolean canBeAdded(IPluginPropertyHolder<?,?,?> propertyHolder, IMFElement targetElement) {
		if (propertyHolder == null || targetElement == null) {
			return false;
		}
		String scriptText = propertyHolder.getIsEnabledScript();

		if (Strings.isNullOrEmpty(scriptText)) {
			return true;
		}
		try {
			Class script = GroovyHelper.REGISTRY.getGroovyScript(scriptText, GroovyHelper.CLASS_LOADER, null).getScriptClass();
			Binding binding = new Binding();
			binding.setVariable("element", ((MFElement) targetElement).getDOMElement());
			WRElementRetriever elementRetriever = new WRElementRetriever(targetElement.getRootElement());
			// Groovy routes calls of the closure to doCall. A null argument gives null; any other
			// argument is turned into a string and looked up as an element id.
			Closure<Object> getById = new Closure<Object>(script) {

				private static final long serialVersionUID = 3896337621494166650L;

				@SuppressWarnings("unused")
				public Object doCall(Object object) {
					if (object == null) {
						return null;
					}
					return elementRetriever.getById(object.toString());

				}

			};
			binding.setProperty("getById", getById);
			// A new script instance is made for each call, so bindings do not carry over between
			// calls.
			Script scriptObject = InvokerHelper.createScript(script, binding);
			Object result = scriptObject.run();
			return Boolean.TRUE.equals(result);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The walk starts at the element itself, so an element that is already a plugin component is
	 * returned as it is. Null means no ancestor matched.
	 */
	public static IPluginComponent<?> getClosestPluginComponent(IGenericPluginComponent genericPluginComponent) {
		IMFElement element = genericPluginComponent;
		while (element != null) {
			if (element instanceof IPluginComponent) {
				return (IPluginComponent<?>) element;
			}
			element = element.getParentElement();
		}
		return null;
	}

	/**
	 * Same upward walk as getClosestPluginComponent, stopping at the first plugin event.
	 */
	public static IPluginEvent getClosestPluginEvent(IGenericPluginComponent genericPluginComponent) {
		IMFElement element = genericPluginComponent;
		while (element != null) {
			if (element instanceof IPluginEvent) {
				return (IPluginEvent) element;
			}
			element = element.getParentElement();
		}
		return null;
	}
}
