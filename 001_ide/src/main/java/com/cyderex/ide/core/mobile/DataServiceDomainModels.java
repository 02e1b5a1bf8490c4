/*
 * Loads a data-service project's domain model XML, indexes every element that has an id, and
 * answers questions that map client model elements onto server-side names, classes, attributes,
 * associations and association chains. The constructor parses the file once and fills an
 * unmodifiable id-to-element map that almost every query reads. The DataServices and UserServices
 * sections decide which classes, attributes and association roles count as exposed.
 * ServerElementInfoProvider.buildElement turns one XML element into a typed info object by
 * dispatching on its tag name, and getAssociationChainInfoById walks dot-separated association ids
 * from a start class, matching subclasses through Generalization. When the file is not readable or
 * not synchronized, the snapshot is empty and most queries return null or empty results.
 */
package com.cyderex.ide.core.mobile;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.ide.core.DataServiceMethodType;
import com.cyderex.ide.core.IDataServiceMethodType;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.core.operations.AssociationRoleClipboardHandler;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole1;
import com.cyderex.ide.model.IAssociationRole2;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IMFSpecialBehavior;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.MFSpecialBehaviorProvider;
import com.cyderex.model.Constants;
import com.cyderex.model.elements.AttributeElements;
import com.cyderex.model.query.DomainModelExplorer;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

public final class DataServiceDomainModels {
	static boolean DEBUG = "".equals("x");

	/**
	 * Computed from the source file before the accessibility check, so it is set even when the
	 * snapshot holds no parsed content; package-visible and final for code that keeps this
	 * snapshot.
	 */
	final long lastModifiedFile;
	private final Element fDomainModel;
	private final Element fDataServices;
	private final Element fUserServices;
	/**
	 * Every element with a non-empty id attribute, keyed by that id. It is filled in document
	 * pre-order, so when an id repeats, the element that comes later in the document wins. It is
	 * unmodifiable after construction and empty when the file was not loaded.
	 */
	private final Map<String, Element> fElementById;

	/**
	 * The project must carry the data-service nature, otherwise an IllegalArgumentException is
	 * thrown. Content is parsed only when the file is accessible and synchronized at infinite
	 * depth; otherwise all element fields stay null and the map stays empty, so callers get an
	 * empty snapshot instead of a failure.
	 */
	DataServiceDomainModels(IProject project) {
		Preconditions.checkArgument(ProjectNatures.hasNature(project,
				"com.cyderex.ide.DataServiceNature"));
		IFile domainModelFile = DomainModelFileHelper
				.computeSourceFile(project);
		lastModifiedFile = DomainModelFileHelper
				.computeLastModifiedFile(domainModelFile);
		try {
			if (domainModelFile.isAccessible()
					&& domainModelFile.isSynchronized(IResource.DEPTH_INFINITE)) {
				fDomainModel = Documents.parse(
						Workspaces.asByteSource(domainModelFile),
						MFRegistry.getDocumentFactory("webml"))
						.getRootElement();
				// Both the DataServices and the UserServices children are required. A missing one
				// throws a NullPointerException here, which the catch block below logs and
				// rethrows.
				fDataServices = Preconditions.checkNotNull(fDomainModel
						.element("DataServices"));
				fUserServices = Preconditions.checkNotNull(fDomainModel
						.element("UserServices"));
				Map<String, Element> elementById = Maps.newHashMap();
				fillElementById(fDomainModel, elementById);
				fElementById = Collections.unmodifiableMap(elementById);
			} else {
				fElementById = Collections.emptyMap();
				fDomainModel = null;
				fDataServices = null;
				fUserServices = null;
			}
		} catch (Exception exception) {
			Logs.logError(exception, WRCorePlugin.getDefault().getBundle());
			throw Throwables.propagate(exception);
		}
	}

	/**
	 * Recursive pre-order walk: the element registers itself before its children, and recursion
	 * depth equals XML nesting depth. Elements with null or empty ids are skipped, so neither null
	 * nor "" ever becomes a key.
	 */
	private static void fillElementById(Element element,
			Map<String, Element> target) {
		String id = element.attributeValue("id");
		if (!Strings.isNullOrEmpty(id)) {
			target.put(id, element);
		}
		for (Element child : Elements.elements(element)) {
			fillElementById(child, target);
		}
	}

	/**
	 * Null and empty ids are never stored, so passing either of them gives false.
	 */
	public boolean isAvailableAsElement(String serverElementId) {
		if (fElementById.get(serverElementId) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns "" when there is no UserServices section and "User" when the section has no
	 * userClass attribute. Because "" is never an indexed id, lookups with the empty result find
	 * nothing.
	 */
	public String getUserServiceClassId() {
		if (fUserServices == null) {
			return "";
		}
		return fUserServices.attributeValue("userClass", "User");
	}

	/**
	 * Splits the space-separated attributes list and drops empty tokens, so "a  b" gives {a, b}.
	 * Each call returns a new mutable set. An empty result means no UserServices section or no
	 * list; getUserServiceDomainClassInfo reads an empty list as "expose every attribute".
	 */
	public Collection<String> getUserServicesAttributeIds() {
		if (fUserServices == null) {
			return Collections.emptySet();
		}
		return Sets.newHashSet(Splitter.on(' ').omitEmptyStrings()
				.split(fUserServices.attributeValue("attributes", "")));
	}

	/**
	 * Same parsing as the attribute list, applied to associationRoles. The entries may be dotted
	 * paths, which getUserServicesAssociationChainInfos resolves.
	 */
	public Collection<String> getUserServicesAssociationIds() {
		if (fUserServices == null) {
			return Collections.emptySet();
		}
		return Sets.newHashSet(Splitter.on(' ').omitEmptyStrings()
				.split(fUserServices.attributeValue("associationRoles", "")));
	}

	/**
	 * Uses the first ServiceClass whose class attribute equals the id. It collects the codes of
	 * ServiceMethod elements at any depth below it, skips method values that DataServiceMethodType
	 * does not recognize, and joins the codes with spaces in hash-set order rather than document
	 * order. It returns null for an empty id, when there is no DataServices section, or when no
	 * ServiceClass matches. A match with no recognized methods gives "".
	 */
	public String getServerResourceMethods(String serverDomainClassInfoId) {
		if (Strings.isNullOrEmpty(serverDomainClassInfoId)) {
			return null;
		}
		if (fDataServices == null) {
			return null;
		}
		for (Element dataService : Elements.elements(fDataServices,
				"ServiceClass")) {
			if (serverDomainClassInfoId.equals(dataService
					.attributeValue("class"))) {
				Set<String> methodCodes = Sets.newHashSet();
				for (Element serviceMethod : Elements.selectElements(
						dataService, ".//ServiceMethod")) {
					IDataServiceMethodType methodType = DataServiceMethodType
							.get(serviceMethod.attributeValue("method"));
					if (methodType != null) {
						methodCodes.add(methodType.getCode());
					}
				}
				return Joiner.on(' ').join(methodCodes);
			}
		}
		return null;
	}

	/**
	 * The server element must be indexed and have a non-empty name, otherwise
	 * MissingDataServiceElementException is thrown. The conversion is picked by the client
	 * element's tag, not the server element's: Class names become valid class names, Attribute
	 * names become valid field names, and any other tag gets the raw name.
	 */
	public String getName(Element clientElement, String serverElementId)
			throws MissingDataServiceElementException {
		Element serverElement = fElementById.get(serverElementId);
		String serverElementName = serverElement != null ? serverElement
				.attributeValue("name") : null;
		if (Strings.isNullOrEmpty(serverElementName)) {
			throw new MissingDataServiceElementException(clientElement,
					serverElementId);
		}
		String tag = clientElement.getQualifiedName();
		if ("Class".equals(tag)) {
			return ClassHelper.toValidClassName(serverElementName);
		} else if ("Attribute".equals(tag)) {
			return ClassHelper.toValidFieldName(serverElementName);
		} else {
			return serverElementName;
		}
	}

	/**
	 * Builds a class info for the user-service class with its key attribute id, keeping only the
	 * attributes named in the UserServices list, or all of them when that list is empty. It
	 * returns null when the user class id is not indexed, which includes the case of no
	 * UserServices section. The cast needs that id to point at a Class element.
	 */
	public ServerElementInfoProvider.IServerDomainClassInfo getUserServiceDomainClassInfo() {
		Element element = fElementById.get(getUserServiceClassId());
		if (element == null) {
			return null;
		}
		ServerElementInfoProvider.IServerDomainClassInfo.ServerDomainClassInfo serverDomainClassInfo = (ServerElementInfoProvider.IServerDomainClassInfo.ServerDomainClassInfo) ServerElementInfoProvider
				.buildElement(element);
		String keyAttributeId = DomainClassHelper.getKeyAttributeId(element,
				fElementById);
		serverDomainClassInfo.setKeyAttributeId(keyAttributeId);
		Collection<String> userServicesAttributeIds = getUserServicesAttributeIds();
		for (Element attribute : DomainClassHelper.getAllAttributes(element,
				fElementById)) {
			String attributeId = attribute.attributeValue("id");
			if (userServicesAttributeIds.isEmpty()
					|| userServicesAttributeIds.contains(attributeId)) {
				ServerElementInfoProvider.IServerAttributeInfo attributeInfo = (ServerElementInfoProvider.IServerAttributeInfo) ServerElementInfoProvider
						.buildElement(attribute);
				serverDomainClassInfo.addServerAttributeInfo(attributeInfo);
			}
		}
		return serverDomainClassInfo;
	}

	/**
	 * Like getUserServiceDomainClassInfo but without the attribute filter. Each call builds fresh
	 * info objects; nothing is cached, so results from different calls are equal by value but
	 * never the same instances.
	 */
	public ServerElementInfoProvider.IServerDomainClassInfo getDataServiceDomainClassInfo(
			String serverDomainClassId) {
		Element element = fElementById.get(serverDomainClassId);
		if (element == null) {
			return null;
		}
		ServerElementInfoProvider.IServerDomainClassInfo.ServerDomainClassInfo serverDomainClassInfo = (ServerElementInfoProvider.IServerDomainClassInfo.ServerDomainClassInfo) ServerElementInfoProvider
				.buildElement(element);
		String keyAttributeId = DomainClassHelper.getKeyAttributeId(element,
				fElementById);
		serverDomainClassInfo.setKeyAttributeId(keyAttributeId);
		for (Element attribute : DomainClassHelper.getAllAttributes(element,
				fElementById)) {
			ServerElementInfoProvider.IServerAttributeInfo attributeInfo = (ServerElementInfoProvider.IServerAttributeInfo) ServerElementInfoProvider
					.buildElement(attribute);
			serverDomainClassInfo.addServerAttributeInfo(attributeInfo);
		}
		return serverDomainClassInfo;
	}

	/**
	 * One info per ServiceClass whose class id resolves; unresolved ids are skipped. Infos compare
	 * by id and name, so two ServiceClass entries for the same class collapse into one. The result
	 * is a read-only view.
	 */
	public Collection<ServerElementInfoProvider.IServerDomainClassInfo> getDataServiceDomainClassInfos() {
		if (fDataServices == null) {
			return Collections.emptySet();
		}
		Collection<ServerElementInfoProvider.IServerDomainClassInfo> result = Sets.newHashSet();
		for (Element dataService : Elements.elements(fDataServices,
				"ServiceClass")) {
			String serverDomainClassId = dataService.attributeValue("class");
			ServerElementInfoProvider.IServerDomainClassInfo serverDomainClassInfo = getDataServiceDomainClassInfo(serverDomainClassId);
			if (serverDomainClassInfo != null) {
				result.add(serverDomainClassInfo);
			}
		}
		return Collections.unmodifiableCollection(result);
	}

	/**
	 * Union of the space-separated associationRoles lists of all ServiceClass elements.
	 * ServiceClass entries without the attribute add nothing.
	 */
	private Collection<String> getDataServiceAssociationRoleIds() {
		if (fDataServices == null) {
			return Collections.emptySet();
		}
		Collection<String> result = Sets.newHashSet();
		for (Element dataService : Elements.elements(fDataServices,
				"ServiceClass")) {
			String associationRoleIds = dataService
					.attributeValue("associationRoles");
			if (Strings.isNullOrEmpty(associationRoleIds)) {
				continue;
			}
			for (String associationRoleId : Splitter.on(' ').split(
					associationRoleIds)) {
				result.add(associationRoleId);
			}
		}
		return Collections.unmodifiableCollection(result);
	}

	/**
	 * Each exposed role id is resolved to its element, and the parent Association is turned into
	 * an info. Both roles of one association produce equal infos, so the set keeps one per
	 * association. Unknown role ids are skipped. If a role's parent is not a tag that buildElement
	 * knows, checkNotNull throws.
	 */
	public Collection<ServerElementInfoProvider.IServerAssociationInfo> getDataServicesAssociationInfos() {
		Collection<ServerElementInfoProvider.IServerAssociationInfo> result = Sets.newHashSet();
		for (String associationRoleId : getDataServiceAssociationRoleIds()) {
			Element associationRoleElement = fElementById.get(associationRoleId);
			if (associationRoleElement == null) {
				continue;
			}
			Element associationElement = associationRoleElement.getParent();
			ServerElementInfoProvider.IServerAssociationInfo associationInfo = Preconditions
					.checkNotNull((ServerElementInfoProvider.IServerAssociationInfo) ServerElementInfoProvider
							.buildElement(associationElement));
			result.add(associationInfo);
		}
		return Collections.unmodifiableCollection(result);
	}

	/**
	 * Linear scan over a set rebuilt on every call, so the cost grows with the number of exposed
	 * roles. Returns null when no exposed association has the id.
	 */
	public ServerElementInfoProvider.IServerAssociationInfo getServerAssociationInfo(
			String serverAssociationId) {
		for (ServerElementInfoProvider.IServerAssociationInfo serverAssociationInfo : getDataServicesAssociationInfos()) {
			if (serverAssociationInfo.getId().equals(serverAssociationId)) {
				return serverAssociationInfo;
			}
		}
		return null;
	}

	/**
	 * Holds the info interfaces, each with its one implementation nested inside it, and the
	 * buildElement factory that creates them. Callers outside this file work only through the
	 * interfaces.
	 */
	public static final class ServerElementInfoProvider {
		public static interface IServerElementInfo {
			String getId();

			String getName();

			Class<? extends IMFElement> getPublicType();
		}

		/**
		 * Adds no fields. computeAsString returns null, so toString shows only the common id, type
		 * and name part.
		 */
		public interface IServerPackageInfo extends IServerPackageInfoChild {
			final class ServerPackageInfo extends
					AbstractServerPackageInfoChild implements
					IServerPackageInfo {
				private ServerPackageInfo(Element element) {
					super(element);
				}

				@Override
				protected String computeAsString() {
					return null;
				}
			}
		}

		public interface IServerPackageInfoChild extends IServerElementInfo {
			public IServerPackageInfo getParent(
					DataServiceDomainModels domainModels);

			abstract class AbstractServerPackageInfoChild extends
					AbstractServerElementInfo implements IServerPackageInfoChild {
				protected AbstractServerPackageInfoChild(Element element) {
					super(element);
				}

				/**
				 * Looks up this info's element by id in the given snapshot and returns a package
				 * info only when the immediate parent is a Package element; top-level elements
				 * give null. The id must be indexed in that snapshot, because the lookup result is
				 * dereferenced directly.
				 */
				@Override
				public final IServerPackageInfo getParent(
						DataServiceDomainModels domainModels) {
					final Element element = domainModels.fElementById.get(getId());
					final Element parent = element.getParent();
					if (parent != null && "Package".equals(parent.getQualifiedName())) {
						return (IServerPackageInfo) ServerElementInfoProvider
								.buildElement(parent);
					}
					return null;
				}
			}
		}

		public interface IServerDomainClassInfo extends IServerPackageInfoChild {
			final class ServerDomainClassInfo extends
					AbstractServerPackageInfoChild implements
					IServerDomainClassInfo {
				/**
				 * Attribute infos compare by id and name, so adding the same attribute twice keeps
				 * one entry.
				 */
				private final Collection<IServerAttributeInfo> fServerAttributeInfo = Sets
						.newHashSet();
				private String fKeyAttributeId;

				private ServerDomainClassInfo(Element element) {
					super(element);
				}

				/**
				 * Package-private mutator used only while the owning snapshot assembles the class
				 * info; null is rejected with a NullPointerException.
				 */
				void addServerAttributeInfo(
						IServerAttributeInfo serverAttributeInfo) {
					fServerAttributeInfo.add(Preconditions
							.checkNotNull(serverAttributeInfo));
				}

				@Override
				public Collection<IServerAttributeInfo> getServerAttributeInfos() {
					return Collections
							.unmodifiableCollection(fServerAttributeInfo);
				}

				public void setKeyAttributeId(String keyAttributeId) {
					this.fKeyAttributeId = keyAttributeId;
				}

				@Override
				public String getServerKeyAttributeId() {
					return fKeyAttributeId;
				}

				/**
				 * Resolved against the attributes that were added, not the whole model. It gives
				 * null when the key id was never set, or when the key attribute was filtered out
				 * by the UserServices list.
				 */
				@Override
				public IServerAttributeInfo getServerKeyAttribute() {
					return getServerAttributeById(fKeyAttributeId);
				}

				@Override
				public IServerAttributeInfo getServerAttributeById(
						String serverAttributeId) {
					for (IServerAttributeInfo serverAttributeInfo : fServerAttributeInfo) {
						if (serverAttributeInfo.getId().equals(
								serverAttributeId)) {
							return serverAttributeInfo;
						}
					}
					return null;
				}

				@Override
				protected String computeAsString() {
					return null;
				}
			}

			String getServerKeyAttributeId();

			IServerAttributeInfo getServerKeyAttribute();

			IServerAttributeInfo getServerAttributeById(String serverAttributeId);

			Collection<IServerAttributeInfo> getServerAttributeInfos();
		}

		public interface IServerAttributeInfo extends IServerElementInfo {
			final class ServerAttributeInfo extends
					AbstractServerElementInfo implements IServerAttributeInfo {
				private final String parentId;
				private final String type;
				private final boolean fIsDerived;
				private final boolean fIsKey;
				private final IMFSpecialBehavior fSpecialBehavior;

				/**
				 * The attribute's parent element must have a non-empty id, otherwise an
				 * IllegalStateException is thrown. A missing type becomes "". Derived and key
				 * flags and the special behavior are read once and kept.
				 */
				private ServerAttributeInfo(Element element) {
					super(element);
					// check for valid parent
					this.parentId = element.getParent().attributeValue("id");
					Preconditions.checkState(!Strings.isNullOrEmpty(parentId));
					this.type = element.attributeValue("type", "");
					this.fIsDerived = AttributeElements.isDerived(element);
					this.fIsKey = AttributeElements.isKey(element);
					this.fSpecialBehavior = MFSpecialBehaviorProvider
							.get(element.attributeValue("specialBehavior"));
				}

				@Override
				public IMFSpecialBehavior getSpecialBehavior() {
					return fSpecialBehavior;
				}

				@Override
				public String getType() {
					return type;
				}

				@Override
				public boolean isDerived() {
					return fIsDerived;
				}

				@Override
				public boolean isKey() {
					return fIsKey;
				}

				@Override
				protected String computeAsString() {
					// For an attribute of type "integer" that is a key but not derived, this
					// yields "type='integer' key".
					return new StringBuilder().append("type='").append(getType())
							.append("'").append(fIsDerived ? " derived" : "")
							.append(fIsKey ? " key" : "").toString();
				}
			}

			IMFSpecialBehavior getSpecialBehavior();

			String getType();

			boolean isDerived();

			boolean isKey();
		}

		public interface IServerAssociationInfo extends IServerElementInfo {
			/**
			 * Maps each MaxCardinality constant's attributeValue text back to the constant.
			 * ImmutableMap.of rejects duplicate keys, so the two texts must differ or interface
			 * initialization fails.
			 */
			static final Map<String, MaxCardinality> MAX_CARDINALITY_BY_VALUE = ImmutableMap
					.of(MaxCardinality.ONE.attributeValue,
							MaxCardinality.ONE,
							MaxCardinality.MANY.attributeValue,
							MaxCardinality.MANY);

			final class ServerAssociationInfo extends
					AbstractServerElementInfo implements IServerAssociationInfo {
				private final String association1Id;
				private final String association2Id;
				private final String association1Name;
				private final String association2Name;
				private final String sourceClassId;
				private final MaxCardinality sourceMaxCard;
				private final String targetClassId;
				private final MaxCardinality targetMaxCard;

				/**
				 * Source and target class ids are required; a missing one throws an
				 * IllegalStateException. The name is then reset from the raw name attribute with
				 * no id fallback, so an association without a name ends up with "" as its name
				 * instead of its id, which also affects equality.
				 */
				private ServerAssociationInfo(Element element) {
					super(element);
					this.sourceClassId = element.attributeValue("sourceClass");
					Preconditions.checkState(!Strings.isNullOrEmpty(sourceClassId));
					this.sourceMaxCard = MaxCardinality.getMaxSourceCardinality(element);
					this.targetClassId = element.attributeValue("targetClass");
					Preconditions.checkState(!Strings.isNullOrEmpty(targetClassId));
					this.targetMaxCard = MaxCardinality.getMaxTargetCardinality(element);
					this.setName(element.attributeValue("name"));
					// Role ids and names come from the AssociationRole1 and AssociationRole2
					// children, and a role without a name uses its id. When a child is missing,
					// both id and name become the literal tag name.
					final Element asr1= element.element("AssociationRole1");
					if (asr1 != null) {
						this.association1Id = asr1.attributeValue("id");
						this.association1Name = asr1.attributeValue("name",this.association1Id);
					} else {
						this.association1Id = this.association1Name = "AssociationRole1";
					}
					final Element asr2= element.element("AssociationRole2");
					if (asr2 != null) {
						this.association2Id = asr2.attributeValue("id");
						this.association2Name = asr2.attributeValue("name",this.association2Id);
					} else {
						this.association2Id = this.association2Name = "AssociationRole2";
					}
				}

				@Override
				public String getAssociation1Name() {
					return association1Name;
				}

				@Override
				public String getAssociation2Name() {
					return association2Name;
				}

				@Override
				public String getSourceClassId() {
					return sourceClassId;
				}

				@Override
				public MaxCardinality getSourceMaxCard() {
					return sourceMaxCard;
				}

				@Override
				public String getTargetClassId() {
					return targetClassId;
				}

				@Override
				public MaxCardinality getTargetMaxCard() {
					return targetMaxCard;
				}

				@Override
				protected String computeAsString() {
					// An association "A" with roles ("owner", id r1) and ("items", id r2) from
					// class C (ONE) to D (MANY) renders roughly as " ARole1='owner' [r1]
					// ARole2='items' [r2]  'C'(ONE) to 'D'(MANY)".
					return new StringBuilder()
							.append(" ARole1='").append(association1Name).append("' [").append(association1Id).append("]")
							.append("  ARole2='").append(association2Name).append("' [").append(association2Id).append("]")
							.append("  '").append(getSourceClassId()).append("'(")
							.append(getSourceMaxCard()).append(")")
							.append(" to ")
							.append("'").append(getTargetClassId()).append("'(")
							.append(getTargetMaxCard()).append(")")
							.toString();
				}
			}

			String getAssociation1Name();

			String getAssociation2Name();

			String getSourceClassId();

			MaxCardinality getSourceMaxCard();

			String getTargetClassId();

			MaxCardinality getTargetMaxCard();
		}

		public interface IServerAssociationRoleInfo extends IServerElementInfo {
			final class ServerAssociationRoleInfo extends
					AbstractServerElementInfo implements
					IServerAssociationRoleInfo {
				private final String fSourceClassId;
				private final String fTargetClassId;
				private final IServerAssociationInfo fParentInfo;

				/**
				 * The role's parent must be an Association with non-empty sourceClass and
				 * targetClass. The parent info is built eagerly and stored, so building a role
				 * also validates its association.
				 */
				private ServerAssociationRoleInfo(Element element) {
					super(element);
					this.setName(element.attributeValue("name",element.attributeValue("id")));
					Element associationElement = element.getParent();
					this.fSourceClassId = associationElement
							.attributeValue("sourceClass");
					Preconditions.checkState(!Strings.isNullOrEmpty(fSourceClassId));
					this.fTargetClassId = associationElement
							.attributeValue("targetClass");
					Preconditions.checkState(!Strings.isNullOrEmpty(fTargetClassId));
					this.fParentInfo = Preconditions
							.checkNotNull((IServerAssociationInfo) ServerElementInfoProvider
									.buildElement(associationElement));
				}

				@Override
				public String getSourceClassId() {
					return fSourceClassId;
				}

				@Override
				public String getTargetClassId() {
					return fTargetClassId;
				}

				@Override
				public IServerAssociationInfo getParentInfo() {
					return fParentInfo;
				}

				@Override
				protected String computeAsString() {
					return new StringBuilder()
							.append(" '").append(getSourceClassId()).append(" to '")
							.append(getTargetClassId()).append("'")
							.toString();
				}
			}

			String getSourceClassId();

			String getTargetClassId();

			IServerAssociationInfo getParentInfo();
		}

		/**
		 * Fixed sentinel for the model root, not built from XML. Its id cannot collide with an XML
		 * id only if no element uses "$DomainModel$".
		 */
		public static final IServerElementInfo ROOT = new IServerElementInfo() {
			@Override
			public String getId() {
				return "$DomainModel$";
			}

			@Override
			public String getName() {
				return WebMLElementHelper.getGenericName(getPublicType());
			}

			@Override
			public Class<? extends IMFElement> getPublicType() {
				return IDomainModel.class;
			}
		};

		/**
		 * Base for every XML-backed info. The id is required (NullPointerException if absent), and
		 * the public type is looked up by tag name in the webml model factory and must exist. The
		 * name falls back to the id.
		 */
		abstract static class AbstractServerElementInfo implements
				IServerElementInfo {
			public final String id;
			private String fName;
			public final Class<? extends IMFElement> publicType;
			private String asString;

			protected AbstractServerElementInfo(Element element) {
				this.id = Preconditions.checkNotNull(element
						.attributeValue("id"));
				this.publicType = Preconditions
						.checkNotNull((Class<? extends IMFElement>) MFRegistry
								.getModelFactory("webml")
								.getPublicTypeByQualifiedName(
										element.getQualifiedName()));
				this.setName(element.attributeValue("name",element.attributeValue("id")));
			}

			/**
			 * Null becomes "". The cached toString is cleared only when the name actually changes.
			 * In this file setName is called only from constructors, so the hash of a stored info
			 * stays stable.
			 */
			protected final void setName(String name) {
				String oldName = Strings.nullToEmpty(fName);
				this.fName = Strings.nullToEmpty(name);
				if(!fName.equals(oldName)){
					changed();
				}
			}

			@Override
			public final Class<? extends IMFElement> getPublicType() {
				return publicType;
			}

			@Override
			public final String getId() {
				return id;
			}

			@Override
			public final String getName() {
				return fName;
			}

			/**
			 * Equal only for the same concrete class with equal id and equal name, so a class info
			 * and an attribute info with the same id never match. Attribute lists and other fields
			 * are not compared.
			 */
			@Override
			public final boolean equals(Object obj) {
				if (this == obj)
					return true;
				if (obj == null)
					return false;
				if (obj.getClass() != this.getClass())
					return false;
				if (obj instanceof AbstractServerElementInfo) {
					AbstractServerElementInfo other = (AbstractServerElementInfo) obj;
					if (Objects.equal(this.id, other.id) &&
						Objects.equal(getName(), other.getName())) {
						return true;
					}
					return false;
				}
				return false;
			}

			@Override
			public final int hashCode() {
				return Objects.hashCode(id,getName());
			}

			protected final void changed() {
				asString=null;
			}

			protected abstract String computeAsString();

			@Override
			public final String toString() {
				// The string is built lazily and cached in asString until changed() clears it. A
				// subclass that returns null from computeAsString contributes nothing, because of
				// nullToEmpty.
				if(asString==null){

					asString=new StringBuilder().append(getClass().getSimpleName())
							.append(" <")
							.append(MFElementHelper
									.readQualifiedName(getPublicType()))
							.append("> ").append("id='").append(getId())
							.append("' name='").append(getName()).append("' ")
							.append(Strings.nullToEmpty(computeAsString()))
							.toString();
				}
				if(asString==null){
					asString=super.toString();
				}
				return asString;
			}
		}

		/**
		 * Creates a new info for the six known tags and returns null for any other tag. Each
		 * branch also checks that the webml registry maps the tag to the expected public
		 * interface, and throws IllegalStateException when it does not. Callers that cast the
		 * result must pass an element with the matching tag.
		 */
		private static IServerElementInfo buildElement(Element childElement) {
			String qualifiedName = childElement.getQualifiedName();
			if ("Package".equals(qualifiedName)) {
				IServerElementInfo info = new IServerPackageInfo.ServerPackageInfo(
						childElement);
				Preconditions.checkState(info.getPublicType() == IPackage.class);
				return info;
			} else if ("Class".equals(qualifiedName)) {
				IServerElementInfo info = new IServerDomainClassInfo.ServerDomainClassInfo(
						childElement);
				Preconditions.checkState(info.getPublicType() == IDomainClass.class);
				return info;
			} else if ("Attribute".equals(qualifiedName)) {
				IServerElementInfo info = new IServerAttributeInfo.ServerAttributeInfo(
						childElement);
				Preconditions.checkState(info.getPublicType() == IAttribute.class);
				return info;
			} else if ("Association".equals(qualifiedName)) {
				IServerElementInfo info = new IServerAssociationInfo.ServerAssociationInfo(
						childElement);
				Preconditions.checkState(info.getPublicType() == IAssociation.class);
				return info;
			} else if ("AssociationRole1".equals(qualifiedName)) {
				IServerElementInfo info = new IServerAssociationRoleInfo.ServerAssociationRoleInfo(
						childElement);
				Preconditions.checkState(info.getPublicType() == IAssociationRole1.class);
				return info;
			} else if ("AssociationRole2".equals(qualifiedName)) {
				IServerElementInfo info = new IServerAssociationRoleInfo.ServerAssociationRoleInfo(
						childElement);
				Preconditions.checkState(info.getPublicType() == IAssociationRole2.class);
				return info;
			} else {
				return null;
			}
		}
	}

	/**
	 * The server ids come from the serverClass attribute of the client association's source and
	 * target domain classes. The server association id is passed in, so a preview can be computed
	 * for an id the client does not store yet.
	 */
	public AssociationRoleNames getPreviewNamesForAssociation(
			String serverAssociationElementId, IAssociation clientAssociation)
			throws MissingDataServiceElementException {
		String serverDomainSourceClassId = clientAssociation
				.getSourceDomainClass().valueOf("@serverClass");
		String serverDomainTargetClassId = clientAssociation
				.getTargetDomainClass().valueOf("@serverClass");
		return getAssociationNamesById(serverAssociationElementId,
				((MFElement) clientAssociation).getDOMElement(),
				serverDomainSourceClassId, serverDomainTargetClassId);
	}

	/**
	 * Uses the server association id stored on the client association itself.
	 */
	public AssociationRoleNames getNamesForAssociation(
			IAssociation clientAssociation)
			throws MissingDataServiceElementException {
		final String serverAssociationElementId = clientAssociation
				.valueOf("@serverAssociation");
		return getPreviewNamesForAssociation(serverAssociationElementId,
				clientAssociation);
	}

	/**
	 * Same result as the IAssociation overload, but it works on raw client XML, with the explorer
	 * resolving source and target classes.
	 */
	public AssociationRoleNames getNamesForAssociation(
			Element associationClientElement,
			DomainModelExplorer domainModelExplorer)
			throws MissingDataServiceElementException {
		String serverDomainSourceClassId = domainModelExplorer
				.getSourceDomainClass(associationClientElement).attributeValue(
						"serverClass");
		String serverDomainTargetClassId = domainModelExplorer
				.getTargetDomainClass(associationClientElement).attributeValue(
						"serverClass");
		String serverElementId = associationClientElement
				.attributeValue("serverAssociation");

		return getAssociationNamesById(serverElementId,
				associationClientElement, serverDomainSourceClassId,
				serverDomainTargetClassId);
	}

	/**
	 * Chooses one of three cases. If the client source class is "MUser", the server id is read as
	 * a chain starting from the server source class: property 1 is the direct chain name and
	 * property 2 the inverse. If the client target class is "MUser", the chain starts from the
	 * server target class and the two are swapped. Otherwise the id must name an indexed
	 * association, and its properties are ordered by which end matches the server source class.
	 */
	AssociationRoleNames getAssociationNamesById(
			String associationServerElementId, Element associationClientElement,
			String serverDomainSourceClassId, String serverDomainTargetClassId)
			throws MissingDataServiceElementException {
		String serverProperty1 = null;
		String serverProperty2 = null;
		// Only the general branch computes exposure; both MUser chain branches keep these as true.
		boolean serverProperty1Exposed = true;
		boolean serverProperty2Exposed = true;
		Element associationServerElement = fElementById
				.get(associationServerElementId);

		AssociationsHelperInfo associationNamesInfo = associationServerElement != null ? new AssociationsHelperInfo(
				associationServerElement) : null;

		String sourceDomainClassId = associationClientElement
				.attributeValue("sourceClass");
		String targetDomainClassId = associationClientElement
				.attributeValue("targetClass");

		if ("MUser".equals(sourceDomainClassId)) {
			// The chain lookup needs a non-empty id and throws IllegalArgumentException otherwise.
			// An unknown id yields empty property names rather than an exception.
			IServerAssociationChainInfo serverAssociationChainInfo = getAssociationChainInfoById(
					associationServerElementId, serverDomainSourceClassId);

			serverProperty1 = serverAssociationChainInfo
					.getDirectChainServerProperty();
			serverProperty2 = serverAssociationChainInfo
					.getInverseChainServerProperty();

		} else if ("MUser".equals(targetDomainClassId)) {
			IServerAssociationChainInfo serverAssociationChainInfo = getAssociationChainInfoById(
					associationServerElementId, serverDomainTargetClassId);

			serverProperty1 = serverAssociationChainInfo
					.getInverseChainServerProperty();
			serverProperty2 = serverAssociationChainInfo
					.getDirectChainServerProperty();

		} else {
			if (associationNamesInfo == null) {
				throw new MissingDataServiceElementException(
						associationClientElement, associationServerElementId);
			}
			final Collection<String> fExposedAssociationRoleIds = getDataServiceAssociationRoleIds();
			// When the server association runs the same way as the client one, role 1 maps to
			// property 1. Otherwise the roles are crossed, so property 1 always belongs to the
			// client source side. Each flag is true only if the role id is listed in some
			// ServiceClass's associationRoles.
			if (associationNamesInfo.sourceClassId
					.equals(serverDomainSourceClassId)) {
				serverProperty1 = associationNamesInfo.serverProperty1;
				serverProperty2 = associationNamesInfo.serverProperty2;
				serverProperty1Exposed = fExposedAssociationRoleIds
						.contains(associationNamesInfo.associationId1);
				serverProperty2Exposed = fExposedAssociationRoleIds
						.contains(associationNamesInfo.associationId2);
			} else {
				serverProperty1 = associationNamesInfo.serverProperty2;
				serverProperty2 = associationNamesInfo.serverProperty1;
				serverProperty1Exposed = fExposedAssociationRoleIds
						.contains(associationNamesInfo.associationId2);
				serverProperty2Exposed = fExposedAssociationRoleIds
						.contains(associationNamesInfo.associationId1);
			}
		}
		return new AssociationRoleNames(serverProperty1,
				serverProperty1Exposed, serverProperty2, serverProperty2Exposed);

	}

	/**
	 * Turns each UserServices role path into an association chain from the user class. Each
	 * dot-separated segment is reduced to its association id: if the segment contains
	 * ID_SEPARATOR_PATH after position 0, the text before the last separator is kept; otherwise
	 * the clipboard handler supplies the parent association id. If any segment resolves to empty,
	 * the whole entry is logged and dropped. Returns a mutable set.
	 */
	public Collection<IServerAssociationChainInfo> getUserServicesAssociationChainInfos() {
		if (Strings.isNullOrEmpty(getUserServiceClassId())) {
			return Collections.<IServerAssociationChainInfo> emptySet();
		}
		Collection<IServerAssociationChainInfo> result = Sets.newHashSet();
		for (String id : getUserServicesAssociationIds()) {
			List<String> ids = Lists.newArrayList();
			for (String idPart : Splitter.on('.').split(id)) {
				if (idPart.indexOf(Constants.ID_SEPARATOR_PATH) > 0) {
					ids.add(Strings2.substringBeforeLast(idPart,
							Constants.ID_SEPARATOR_PATH));
				} else {
					idPart = AssociationRoleClipboardHandler
							.getParentAssociationId(idPart);
					ids.add(idPart);
				}
				if (Strings.isNullOrEmpty(idPart)) {
					ids.clear();
					Logs.logError(new StringBuilder(
							"Cannot retrieve association id for ").append(
							idPart).toString());
					break;
				}
			}
			if (!ids.isEmpty()) {
				String newId = Joiner.on('.').join(ids);
				IServerAssociationChainInfo info = getAssociationChainInfoById(
						newId, getUserServiceClassId());
				result.add(info);
			}
		}
		return result;
	}

	/**
	 * Walks the dotted association ids starting at the given class. When the current class is the
	 * association's source or a subclass of it, the walk follows role 1 and moves to the target
	 * class. When it matches the target, the walk follows role 2 and moves to the source. Direct
	 * tokens are appended and inverse tokens are prepended, so the inverse name reads from the far
	 * end back.
	 */
	private IServerAssociationChainInfo getAssociationChainInfoById(
			String associationServerElementChainId,
			String serverDomainSourceClassId) {
		Preconditions.checkArgument(!Strings
				.isNullOrEmpty(associationServerElementChainId));
		List<String> chainIds = Lists.newArrayList();
		List<String> chainNames = Lists.newArrayList();
		List<String> directChainServerPropertyTokens = Lists.newArrayList();
		List<String> inverseChainServerPropertyTokens = Lists.newArrayList();

		for (String elementId : Splitter.on('.').split(
				associationServerElementChainId)) {
			chainIds.add(elementId);
			Element associationElement = fElementById.get(elementId);
			// An unknown id stops the walk at once and gives a chain whose four parts are all "".
			// Every known id must be an Association element for the cast below to hold.
			if (associationElement == null) {
				return new IServerAssociationChainInfo.ServerAssociationChainInfo("", "", "", "");
			}
			ServerElementInfoProvider.IServerAssociationInfo subInfo = (ServerElementInfoProvider.IServerAssociationInfo) ServerElementInfoProvider
					.buildElement(associationElement);
			// Example, assuming the names are already valid field names: from C, association A1 (C
			// to D, roles "owner" and "items") gives direct [owner] and inverse [items], and the
			// walk moves to D. Then A2 (F to D, roles "children" and "parent") matches at its
			// target, so direct becomes owner_parent and inverse becomes children_items.
			if (isSelfOrSubClass(subInfo.getSourceClassId(), serverDomainSourceClassId,
					new HashSet<String>())) {
				chainNames.add(subInfo.getAssociation1Name());
				directChainServerPropertyTokens.add(ClassHelper
						.toValidFieldName(subInfo.getAssociation1Name()));
				inverseChainServerPropertyTokens.add(0, ClassHelper
						.toValidFieldName(subInfo.getAssociation2Name()));
				serverDomainSourceClassId = subInfo.getTargetClassId();
			} else if (isSelfOrSubClass(subInfo.getTargetClassId(), serverDomainSourceClassId,
					new HashSet<String>())) {
				chainNames.add(subInfo.getAssociation2Name());
				directChainServerPropertyTokens.add(ClassHelper
						.toValidFieldName(subInfo.getAssociation2Name()));
				inverseChainServerPropertyTokens.add(0, ClassHelper
						.toValidFieldName(subInfo.getAssociation1Name()));
				serverDomainSourceClassId = subInfo.getSourceClassId();
			} else {
				throw new RuntimeException(new StringBuilder(
						"Unexpected state with ").append(
						serverDomainSourceClassId).append(" for ").append(
						subInfo).toString());
			}
		}

		String chainId = Joiner.on('.').join(chainIds);
		String chainName = Joiner.on('.').join(chainNames);
		String directChainServerProperty = Joiner.on('_').join(
				directChainServerPropertyTokens);
		String inverseChainServerProperty = Joiner.on('_').join(
				inverseChainServerPropertyTokens);
		return new IServerAssociationChainInfo.ServerAssociationChainInfo(chainId, chainName,
				directChainServerProperty, inverseChainServerProperty);
	}

	/**
	 * True when id2 equals id1 or reaches id1 by following superClass links from the
	 * Generalization child of each class, so it asks whether id2 is id1 or a subclass of it. For
	 * example, Manager with superClass Employee matches Employee on the second call. Only the
	 * first Generalization child is followed. The visited set stops cycles, and a missing class or
	 * a class with no generalization gives false.
	 */
	private boolean isSelfOrSubClass(String id1, String id2,
			final Set<String> visitedIds) {
		if (id1.equals(id2)) {
			return true;
		}
		if (visitedIds.contains(id2) || Strings.isNullOrEmpty(id2)) {
			return false;
		}
		visitedIds.add(id2);
		Element dClass = fElementById.get(id2);
		final Element generalization = dClass != null ? dClass
				.element("Generalization") : null;
		if (generalization == null) {
			return false;
		}
		String superclassId = generalization.attributeValue("superClass");
		return isSelfOrSubClass(id1, superclassId, visitedIds);
	}
}
