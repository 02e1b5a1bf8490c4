/*
 * Builds a MobileSyncModel that lists the changes needed to bring a mobile domain model in line
 * with what a server domain model exposes through its data services and user services.
 * computeSynchronizationModel drives everything. It first indexes the mobile classes and
 * associations by their server counterparts and records their property names for clash checks.
 * Then it walks the service classes, the user class, the collected server associations and the
 * user association chains in that order, and finally prunes INOUT classes that carry no change.
 * New elements are added with Status.IN and changes to existing mobile elements with Status.INOUT,
 * and processElement limits the work to what the caller selected.
 */
package com.cyderex.ide.mobile.ui.model;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.mobile.ui.Status;
import com.cyderex.ide.mobile.ui.model.AssociationRole.Cardinality;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IServiceClass;
import com.cyderex.ide.model.IUserServices;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class MobileSyncModelFactory {
	/**
	 * Server user-class attribute ids that are not added as new attributes when unmapped; each is
	 * instead bound to an existing mobile attribute found through
	 * MOBILE_TO_SERVER_USER_CLASS_ID_MATCHES.
	 */
	private static final Set<String> USER_CLASS_SPECIAL_ATTRIBUTE_IDS = Sets
			.newHashSet();
	static {
		USER_CLASS_SPECIAL_ATTRIBUTE_IDS.add("userName");
	}
	/**
	 * Maps a server user attribute id, the key, to the id of the mobile user-class attribute that
	 * should carry it, the value; synchronizeUserClass reads it only for ids in
	 * USER_CLASS_SPECIAL_ATTRIBUTE_IDS.
	 */
	private static final Map<String, String> MOBILE_TO_SERVER_USER_CLASS_ID_MATCHES = Maps
			.newHashMap();
	static {
		MOBILE_TO_SERVER_USER_CLASS_ID_MATCHES.put(
				"userName",
				"mUsername");
	}
	private final IDomainModel mobileDomainModel;
	private final IDomainModel serverDomainModel;
	/**
	 * Elements the caller chose to synchronize; processElement treats an element as selected if it
	 * or any ancestor up to a DomainClass is in this set.
	 */
	private final Set<IMFElement> selectedElements;
	/**
	 * Counters for generated ids. Each starts at 1 and is pre-incremented before use, so the first
	 * generated suffix is 2 (for example "#ent2"). They are never reset, so later calls on the
	 * same instance keep counting upward.
	 */
	private int classId = 1;
	private int attrId = 1;
	private int assocId = 1;
	private int assocRoleId = 1;
	/**
	 * Server user attribute ids that attributeForbidden always allows, even when the user services
	 * list only other attributes.
	 */
	private static final Set<String> MANDATORY_USER_CLASS_ATTRIBUTE_IDS = Sets
			.newHashSet();
	static {
		MANDATORY_USER_CLASS_ATTRIBUTE_IDS
				.add("userOID");
	}

	public MobileSyncModelFactory(IDomainModel mobileDomainModel,
			Set<IMFElement> selectedElements, IDomainModel serverDomainModel) {
		this.mobileDomainModel = mobileDomainModel;
		this.selectedElements = selectedElements;
		this.serverDomainModel = serverDomainModel;
	}

	/**
	 * Returns true if the element or one of its ancestors is in selectedElements. The climb stops
	 * with false at a null parent or at a DomainClass instance. Example: if only a package is
	 * selected, every association and attribute below it passes.
	 */
	private boolean processElement(IMFElement element) {
		while (!this.selectedElements.contains(element)) {
			/* stop climbing at a domain class or past the root */
			if (element instanceof DomainClass || element == null) {
				return false;
			}
			element = element.getParentElement();
		}
		return true;
	}

	/**
	 * Working state for one computeSynchronizationModel run; each map is replaced at the start of
	 * the run, so the helper methods are only valid while that run is in progress.
	 */
	private MobileSyncModel syncModel;
	private Map<String, IPackage> modelPackageMap;
	private Map<IDomainClass, IDomainClass> mappedClasses;
	/**
	 * Server domain class to the IN DomainClass created for it in this run, so getMobileClassId
	 * can resolve classes that are still only in the sync model.
	 */
	private Map<IDomainClass, DomainClass> incomingClasses;
	private Map<IAssociation, IAssociation> mappedAssociation;
	private Map<String, IAssociation> userAssociations;

	/*
	 * upper-cased class names mapped to their upper-cased property names, for
	 * case-insensitive name clash checks
	 */
	private Map<String, Set<String>> classNames = new HashMap<String, Set<String>>();

	/**
	 * Runs the full comparison and returns the populated sync model. The order matters: classes
	 * must be mapped or added before associations, because association handling resolves both ends
	 * through mappedClasses and incomingClasses.
	 */
	public MobileSyncModel computeSynchronizationModel(IProgressMonitor monitor)
			throws CoreException {
		// Work units are one per selected element plus two.
		monitor.beginTask("Synchronize Domain Models",
				selectedElements.size() + 2);

		syncModel = new MobileSyncModel(mobileDomainModel, serverDomainModel);

		// The maps are rebuilt on every call, but classNames and the id counters are fields that
		// are not cleared here.
		modelPackageMap = Maps.newHashMap();
		mappedClasses = Maps.newHashMap();
		mappedAssociation = Maps.newHashMap();
		incomingClasses = Maps.newHashMap();
		userAssociations = Maps.newHashMap();
		IUserServices userServices = serverDomainModel.getUserServices();

		for (IPackage domainClassPackage : mobileDomainModel
				.<IPackage>getElementsByQualifiedName("Package")) {
			modelPackageMap.put(domainClassPackage.valueOf("@name"),
					domainClassPackage);
		}

		// Without user services the role list is "", so no user association chains are recorded.
		String userAssociationRoles = userServices != null ? userServices
				.valueOf("@associationRoles") : "";
		if (!Strings2.isBlank(userAssociationRoles)) {
			// @associationRoles holds space-separated chains of dot-separated role ids; each chain
			// is turned into a chain of association ids.
			for (String userAssociationRoleChain : Splitter.on(' ').split(
					userAssociationRoles)) {
				String associationChain = toAssociationChain(userAssociationRoleChain);
				// The chain is recorded with null first so it is still synchronized later as a new
				// IN association when no mobile association matches it.
				userAssociations.put(associationChain, null);
				for (IAssociation mobileAssociation : mobileDomainModel
						.<IAssociation>getElementsByQualifiedName("Association")) {
					if (associationChain.equals(mobileAssociation
							.valueOf("@serverAssociation"))) {
						userAssociations.put(associationChain,
								mobileAssociation);
						break;
					}
				}
			}
		}

		// Indexes every mobile class except the user class "MUser", which synchronizeUserClass
		// handles separately; its attribute names are therefore not registered for clash checks.
		for (IDomainClass mobileclass : mobileDomainModel
				.getAllDomainClasses()) {
			if (mobileclass.valueOf("@id").equals(
					"MUser")) {
				continue;
			}
			// The mapping is keyed by the server class, so the service-class loop below can look
			// up the mobile class from serviceClass.getDomainClass().
			IDomainClass serverClass = (IDomainClass) serverDomainModel
					.getElementById(mobileclass.valueOf("@serverClass"));
			if (serverClass != null) {
				mappedClasses.put(serverClass, mobileclass);
			}
			for (IAttribute attribute : mobileclass.getAllAttributeList()) {
				registerClassPropertyName(mobileclass,
						attribute.valueOf("@name"));
			}
		}
		for (IAssociation mobileAssociation : mobileDomainModel
				.<IAssociation>getElementsByQualifiedName("Association")) {
			IAssociation serverAssociation = (IAssociation) serverDomainModel
					.getElementById(mobileAssociation
							.valueOf("@serverAssociation"));
			if (serverAssociation != null) {
				mappedAssociation.put(serverAssociation, mobileAssociation);
			}
			// Role 1 names count as properties of the source class and role 2 names as properties
			// of the target class, which matches how addIncomingAssociation names new roles.
			registerClassPropertyName(
					mobileAssociation.getSourceDomainClass(),
					mobileAssociation.getAssociationRole1().valueOf("@name"));
			registerClassPropertyName(
					mobileAssociation.getTargetDomainClass(),
					mobileAssociation.getAssociationRole2().valueOf("@name"));
		}

		// Finishes the first of the two extra work units that beginTask reserved beyond the
		// selected elements.
		monitor.worked(1);

		// Insertion order is kept and duplicates are dropped, because several service classes can
		// expose roles of the same association.
		Set<IAssociation> serverAssociations = new LinkedHashSet<IAssociation>();
		/*
		 * Scan server domain model and propagate changes toward mobile domain
		 * model.
		 */
		for (IServiceClass serviceClass : getServiceClassList()) {
			// Service classes whose server class already has a mobile counterpart are updated; the
			// others become new mobile classes, but only when the whole mobile model (or an
			// ancestor of it) is selected.
			IDomainClass mobileClass = mappedClasses.get(serviceClass
					.getDomainClass());
			if (mobileClass != null) {
				if (processElement(mobileClass)) {
					synchronizeClass(mobileClass, serviceClass);
				}
			} else {
				if (processElement(mobileDomainModel)) {
					addIncomingClass(serviceClass);
				}
			}
			// Associations are collected for every service class, selected or not; selection is
			// checked per association in the loop below.
			serverAssociations.addAll(getServiceAssociations(serviceClass));
		}
		// The user class is synchronized whenever the server defines a user domain class, looked
		// up in the mobile model by the fixed id "MUser"; selection is checked per attribute
		// inside.
		if (userServices != null && userServices.getUserDomainClass() != null) {
			IDomainClass mobileUserClass = (IDomainClass) mobileDomainModel
					.getElementById("MUser");
			synchronizeUserClass(mobileUserClass, userServices);
		}

		// Mapped associations are compared; unmapped ones are added as new associations only when
		// the mobile model itself is selected.
		for (IAssociation serverAssociation : serverAssociations) {
			IAssociation mobileAssociation = mappedAssociation
					.get(serverAssociation);
			if (mobileAssociation != null) {
				if (processElement(mobileAssociation)) {
					synchronizeAssociation(mobileAssociation,
							serverAssociation);
				}
			} else {
				if (processElement(mobileDomainModel)) {
					addIncomingAssociations(serverAssociation);
				}
			}
		}
		// User association chains run last, after all classes are mapped or created, because each
		// chain's end class must resolve through getMobileClassId.
		for (Map.Entry<String, IAssociation> entry : userAssociations
				.entrySet()) {
			synchronizeUserAssociation(entry.getKey(), entry.getValue(),
					userServices);
		}

		// Pruning pass over the INOUT classes. A class is dropped only when its properties are
		// empty, its server name and method list equal the mobile @serverResource and
		// @serverResourceMethods, and its superclass is not a new IN class.
		for (DomainClass domainClass : syncModel.<DomainClass>findNodes(DomainClass.class,
				Status.INOUT)) {
			/* drop INOUT classes that carry no actual change */
			if (domainClass.getProperties().isEmpty()
					&& domainClass.getServerName().equals(
							domainClass.getMobileElementById(
									domainClass.getId()).valueOf(
									"@serverResource"))
					&& domainClass
							.getServerMethods()
							.equals(domainClass.getMobileElementById(
									domainClass.getId()).valueOf(
									"@serverResourceMethods"))) {
				// Keeping a class whose new superclass is IN keeps the generalization target
				// present in the sync model.
				if (domainClass.getGeneralization() == null
						|| domainClass.getGeneralization().getStatus() != Status.IN) {
					// A class is deleted when it has no attributes, or exactly one attribute with
					// no server attribute. Example: a class missing only its unsent-update
					// timestamp gets one added timestamp attribute and is still deleted; if both
					// timestamps are missing, two attributes are added and it stays.
					if (domainClass.getAttributes().isEmpty()) {
						domainClass.delete();
					} else if (domainClass.getAttributes().size() == 1
							&& domainClass.getAttributes().get(0)
									.getServerAttribute() == null) {
						domainClass.delete();
					}
				}
			}
		}

		return syncModel;
	}

	/**
	 * Turns a role chain into an association chain by replacing each role id with the id of its
	 * parent element. Example: "r1.r2", where r1 belongs to association a1 and r2 to a2, becomes
	 * "a1.a2".
	 */
	private String toAssociationChain(String associationRoleChain) {
		List<String> temp = new ArrayList<String>();
		for (String associationRole : Splitter.on('.').split(
				associationRoleChain)) {
			temp.add(serverDomainModel.getElementById(associationRole)
					.getParentElement().valueOf("@id"));
		}
		return Joiner.on('.').join(temp);
	}

	/**
	 * Records a property name under its class for the clash checks in computePropertyName. Both
	 * keys are upper-cased with Locale.US so comparison ignores case and does not depend on the
	 * default locale.
	 */
	private void registerClassPropertyName(IDomainClass domainClass,
			String name) {
		String className = domainClass.valueOf("@name")
				.toUpperCase(Locale.US);
		Set<String> names = classNames.get(className);
		if (names == null) {
			names = new HashSet<String>();
			classNames.put(className, names);
		}
		names.add(name.toUpperCase(Locale.US));
	}

	/**
	 * Emits an INOUT class for an existing mobile class that maps to a service class, with the
	 * current server name and method list. Mapped attributes are compared, unmapped server
	 * attributes are added as IN, and missing timestamp attributes are created.
	 */
	private void synchronizeClass(IDomainClass mobileClass,
			IServiceClass serviceClass) {
		DomainClass syncDomainClass = syncModel.addDomainClass(
				getPackage(mobileClass), Status.INOUT);
		syncDomainClass.setId(mobileClass.valueOf("@id"));
		syncDomainClass.setName(mobileClass.valueOf("@name"));
		syncDomainClass.setServerClass(serviceClass.getDomainClass());
		syncDomainClass.setServerMethods(computeMethods(serviceClass));
		syncDomainClass.setServerName(ClassHelper.toValidClassName(serviceClass
				.getDomainClass().valueOf("@name")));

		Set<String> attNames = new HashSet<String>();
		boolean unsentCreatedAt = false;
		boolean unsentUpdatedAt = false;
		Map<IAttribute, IAttribute> mappedAttributes = new HashMap<IAttribute, IAttribute>();
		// Only the class's own attribute list is scanned here, while registration in
		// computeSynchronizationModel used getAllAttributeList.
		for (IAttribute mobileAttribute : mobileClass.getAttributeList()) {
			IAttribute serverAttribute = (IAttribute) serverDomainModel
					.getElementById(mobileAttribute
							.valueOf("@serverAttribute"));
			if (serverAttribute != null) {
				mappedAttributes.put(serverAttribute, mobileAttribute);
			}
			attNames.add(mobileAttribute.valueOf("@name"));
			// Mobile attributes with the unsent-timestamp behaviours mark that the class already
			// has the local createdAt or updatedAt columns, so they are not added again below.
			if ("unsentCreateTimestamp".equals(mobileAttribute
					.valueOf("@specialBehavior"))) {
				unsentCreatedAt = true;
			}
			if ("unsentUpdateTimestamp".equals(mobileAttribute
					.valueOf("@specialBehavior"))) {
				unsentUpdatedAt = true;
			}
		}

		// Unmapped server attributes are added without a selection check, because reaching this
		// point already required the class to be selected.
		for (IAttribute serviceClassAttribute : getServiceClassAttributes(serviceClass)) {
			IAttribute mobileAttribute = mappedAttributes
					.get(serviceClassAttribute);
			if (mobileAttribute != null) {
				if (processElement(mobileAttribute)) {
					synchronizeAttribute(syncDomainClass, mobileAttribute,
							serviceClassAttribute);
				}
			} else {
				addIncomingAttribute(syncDomainClass, serviceClassAttribute,
						attNames);
			}
		}

		// Each missing timestamp gets a new IN attribute.
		if (!unsentCreatedAt) {
			addCreatedAtMobileAttribute(syncDomainClass, attNames);
		}
		if (!unsentUpdatedAt) {
			addUpdatedAtMobileAttribute(syncDomainClass, attNames);
		}
	}

	private void synchronizeUserClass(IDomainClass mobileUserClass,
			IUserServices userServices) {
		DomainClass syncDomainClass = syncModel.addDomainClass(
				getPackage(mobileUserClass), Status.INOUT);
		syncDomainClass.setId(mobileUserClass.valueOf("@id"));
		syncDomainClass.setName(mobileUserClass.valueOf("@name"));
		syncDomainClass.setServerClass(userServices.getUserDomainClass());
		syncDomainClass.setServerName(ClassHelper
				.toValidClassName(userServices.getUserDomainClass().valueOf(
						"@name")));

		Set<String> attNames = new HashSet<String>();
		Set<String> userAttributes = new HashSet<String>();
		// Guava's Splitter keeps empty strings by default, so double spaces or an empty attribute
		// value produce "" tokens, which are skipped here.
		for (String attId : Splitter.on(' ').split(
				userServices.valueOf("@attributes"))) {
			if (!Strings.isNullOrEmpty(attId)) {
				userAttributes.add(attId);
			}
		}
		Map<IAttribute, IAttribute> mappedAttributes = new HashMap<IAttribute, IAttribute>();
		for (IAttribute mobileAttribute : mobileUserClass.getAttributeList()) {
			IAttribute serverAttribute = (IAttribute) serverDomainModel
					.getElementById(mobileAttribute
							.valueOf("@serverAttribute"));
			if (serverAttribute != null) {
				mappedAttributes.put(serverAttribute, mobileAttribute);
			}
			attNames.add(mobileAttribute.valueOf("@name"));
		}
		for (IAttribute serverAttribute : userServices.getUserDomainClass()
				.getAllAttributeList()) {
			// These credential-related attribute ids are never synchronized to the mobile class,
			// whatever @attributes lists.
			if ("password".equals(serverAttribute
					.valueOf("@id"))
					|| "token".equals(serverAttribute
							.valueOf("@id"))
					|| "tokenExpirationDate"
							.equals(serverAttribute.valueOf("@id"))
					|| "secretKey".equals(serverAttribute
							.valueOf("@id"))) {
				continue;
			}

			// Skips attributes that the user services' attribute list excludes; an empty list
			// excludes nothing.
			if (attributeForbidden(serverAttribute.valueOf("@id"),
					userAttributes)) {
				continue;
			}

			IAttribute mobileAttribute = mappedAttributes.get(serverAttribute);
			if (mobileAttribute != null) {
				if (processElement(mobileAttribute)) {
					synchronizeAttribute(syncDomainClass, mobileAttribute,
							serverAttribute);
				}
			} else {
				if (processElement(mobileUserClass)) {
					// For "userName" no new attribute is created. Instead the existing mobile
					// attribute "mUsername" is bound to the server attribute, but only when its
					// @serverAttribute is blank or names another id; if "mUsername" does not
					// exist, nothing is emitted.
					if (USER_CLASS_SPECIAL_ATTRIBUTE_IDS.contains(serverAttribute.valueOf("@id"))){
						IAttribute mobileUsernameAttr = (IAttribute) mobileUserClass.getElementById(MOBILE_TO_SERVER_USER_CLASS_ID_MATCHES.get(serverAttribute.valueOf("@id")));
						if (mobileUsernameAttr != null && (Strings2.isBlank(mobileUsernameAttr.valueOf("@serverAttribute")) || !mobileUsernameAttr.valueOf("@serverAttribute").equals(serverAttribute.valueOf("@id")))){
							Attribute usernameSyncAttribute = syncDomainClass.addAttribute(Status.INOUT);
							usernameSyncAttribute.setId(mobileUsernameAttr.valueOf("@id"));
							usernameSyncAttribute.setName(mobileUsernameAttr.valueOf("@name"));
							usernameSyncAttribute.setWebmlType(serverAttribute.valueOf("@type"));
							usernameSyncAttribute.setServerAttribute(serverAttribute);
							usernameSyncAttribute.setServerName(ClassHelper
									.toValidFieldName(serverAttribute
											.valueOf("@name")));
							usernameSyncAttribute.setContentType(serverAttribute
									.valueOf("@contentType"));
						}
						
					} else{
						addIncomingAttribute(syncDomainClass, serverAttribute,
							attNames);
					}
				}
			}
		}
	}

	/**
	 * True when a non-empty allow list omits the id and the id is not mandatory. Example: with the
	 * list {"email"}, "email" and "userOID" pass and "phone" is forbidden; with an empty list
	 * every id passes.
	 */
	private boolean attributeForbidden(String attrId, Set<String> userAttributes) {
		return !userAttributes.contains(attrId) && !userAttributes.isEmpty()
				&& !MANDATORY_USER_CLASS_ATTRIBUTE_IDS.contains(attrId);
	}

	/**
	 * Adds a new IN attribute mirroring a server attribute, with a generated id. Key attributes
	 * keep their server name (except "OID", in any case, which becomes "remoteOid"), are marked as
	 * remote OIDs and become a dependency of the class.
	 */
	private void addIncomingAttribute(DomainClass syncDomainClass,
			IAttribute serverAttribute, Set<String> attNames) {
		Attribute syncAttribute = syncDomainClass.addAttribute(Status.IN);
		syncAttribute.setId("#att" + (++attrId));
		if (serverAttribute.isKey()) {
			if ("OID"
					.equalsIgnoreCase(serverAttribute.valueOf("@name"))) {
				syncAttribute
						.setName("remoteOid");
			} else {
				syncAttribute.setName(serverAttribute.valueOf("@name"));
			}
			syncAttribute.setRemoteOid(true);
			syncDomainClass.addDependency(syncAttribute.getId());
		} else {
			// Server create and update timestamps get the fixed names "remote createdAt" and
			// "remote updatedAt", distinct from the local createdAt and updatedAt that
			// addCreatedAtMobileAttribute and addUpdatedAtMobileAttribute produce.
			if (serverAttribute.valueOf("@specialBehavior").equals(
					"createTimestamp")) {
				syncAttribute.setName("remote createdAt");
			} else if (serverAttribute.valueOf("@specialBehavior").equals(
					"updateTimestamp")) {
				syncAttribute.setName("remote updatedAt");
			} else {
				// Other attributes keep their server name unless it clashes, case-insensitively,
				// with a property already registered for the class name; for example an existing
				// "Name" turns "name" into "name2".
				syncAttribute.setName(computePropertyName(
						syncDomainClass.getName(),
						serverAttribute.valueOf("@name")));
			}
		}
		syncAttribute.setWebmlType(serverAttribute.valueOf("@type"));
		syncAttribute.setServerAttribute(serverAttribute);
		syncAttribute.setServerName(ClassHelper
				.toValidFieldName(serverAttribute.valueOf("@name")));
		syncAttribute.setContentType(serverAttribute.valueOf("@contentType"));
	}

	/**
	 * Adds the local creation timestamp that the server never sees (no server attribute is set),
	 * named "createdAt" or a suffixed variant on a clash.
	 */
	private void addCreatedAtMobileAttribute(DomainClass syncDomainClass,
			Set<String> attNames) {
		Attribute syncAttribute = syncDomainClass.addAttribute(Status.IN);
		syncAttribute.setId("#att" + (++attrId));
		syncAttribute.setName(computePropertyName(syncDomainClass.getName(),
				"createdAt"));
		syncAttribute.setWebmlType("timestamp");
		syncAttribute.setSpecialBehavior("unsentCreateTimestamp");
	}

	/**
	 * Update counterpart of addCreatedAtMobileAttribute, named "updatedAt" or a suffixed variant.
	 */
	private void addUpdatedAtMobileAttribute(DomainClass syncDomainClass,
			Set<String> attNames) {
		Attribute syncAttribute = syncDomainClass.addAttribute(Status.IN);
		syncAttribute.setId("#att" + (++attrId));
		syncAttribute.setName(computePropertyName(syncDomainClass.getName(),
				"updatedAt"));
		syncAttribute.setWebmlType("timestamp");
		syncAttribute.setSpecialBehavior("unsentUpdateTimestamp");
	}

	private void synchronizeAttribute(DomainClass syncDomainClass,
			IAttribute mobileAttribute, IAttribute serverAttribute) {
		String mobileType = mobileAttribute.valueOf("@type");
		String serverType = serverAttribute.valueOf("@type");

		String mobileContentType = mobileAttribute.valueOf("@contentType");
		String serverContentType = serverAttribute.valueOf("@contentType");

		String serverAttributeName = ClassHelper
				.toValidFieldName(serverAttribute.valueOf("@name"));

		// The server name goes through ClassHelper.toValidFieldName before the comparison, so
		// @serverProperty is compared against the same form that setServerName stores.
		if (!mobileType.equals(serverType)
				|| !mobileContentType.equals(serverContentType)
				|| !serverAttributeName.equals(mobileAttribute
						.valueOf("@serverProperty"))) {
			Attribute syncAttribute = syncDomainClass.addAttribute(Status.INOUT);
			syncAttribute.setId(mobileAttribute.valueOf("@id"));
			syncAttribute.setName(mobileAttribute.valueOf("@name"));
			syncAttribute.setWebmlType(serverType);
			syncAttribute.setServerAttribute(serverAttribute);
			syncAttribute.setServerName(serverAttributeName);
			syncAttribute.setContentType(serverAttribute.valueOf("@contentType"));
		}
	}

	/**
	 * Creates an IN class for a service class with no mobile counterpart. The class is filled with
	 * a local "oid" key, the exposed server attributes and the two local timestamps, in that
	 * order.
	 */
	private void addIncomingClass(IServiceClass serviceClass) {
		DomainClass syncDomainClass = syncModel.addDomainClass(
				getPackage(serviceClass.getDomainClass()), Status.IN);
		// The name is the server class name, suffixed when it clashes with a known class name.
		syncDomainClass.setId("#ent" + (++classId));
		syncDomainClass.setName(computeClassName(serviceClass.getDomainClass()
				.valueOf("@name")));
		syncDomainClass.setServerClass(serviceClass.getDomainClass());
		syncDomainClass.setServerName(ClassHelper.toValidClassName(serviceClass
				.getDomainClass().valueOf("@name")));
		syncDomainClass.setServerMethods(computeMethods(serviceClass));

		Set<String> attNames = new HashSet<String>();
		addKeyAttribute(syncDomainClass, attNames);
		for (IAttribute serverAttribute : getServiceClassAttributes(serviceClass)) {
			addIncomingAttribute(syncDomainClass, serverAttribute, attNames);
		}

		addCreatedAtMobileAttribute(syncDomainClass, attNames);
		addUpdatedAtMobileAttribute(syncDomainClass, attNames);

		// Registering the new class here lets later association handling resolve its generated
		// "#ent" id.
		incomingClasses.put(serviceClass.getDomainClass(), syncDomainClass);
	}

	private String computeMethods(IServiceClass serviceClass) {
		Set<String> methods = new TreeSet<String>();
		for (IMFElement serviceMethod : serviceClass
				.selectElements(".//ServiceMethod")) {
			methods.add(serviceMethod.valueOf("@method"));
		}
		return Joiner.on(' ').join(methods);
	}

	/**
	 * Returns the candidate unchanged when no registered class has that name ignoring case.
	 * Otherwise it tries the suffixes 2, 3 and so on until one is free and registers the chosen
	 * name with an empty property set. Example: with "ORDER" and "ORDER2" taken, "Order" becomes
	 * "Order3".
	 */
	private String computeClassName(String candidateName) {
		if (classNames.containsKey(candidateName.toUpperCase(Locale.US))) {
			int index = 2;
			String name = candidateName + index;
			while (classNames.containsKey(name.toUpperCase(Locale.US))) {
				name = candidateName + (++index);
			}
			classNames.put(name.toUpperCase(Locale.US), new HashSet<String>());
			return name;
		}
		return candidateName;
	}

	/**
	 * Returns the candidate when the class is unknown (null name or no registered set). A name
	 * returned unchanged is not added to the set; only a suffixed name is recorded, so that later
	 * clashes see it.
	 */
	private String computePropertyName(String className, String candidateName) {
		if (className == null) {
			return candidateName;
		}
		Set<String> names = classNames.get(className.toUpperCase(Locale.US));
		if (names == null) {
			return candidateName;
		}
		if (names.contains(candidateName.toUpperCase(Locale.US))) {
			int index = 2;
			String name = candidateName + index;
			while (names.contains(name.toUpperCase(Locale.US))) {
				name = candidateName + (++index);
			}
			names.add(name.toUpperCase(Locale.US));
			return name;
		}
		return candidateName;
	}

	/**
	 * Adds one IN association for every pairing of the source class or one of its superclasses
	 * with the target class or one of its superclasses. Example: source A extends B and target C
	 * give the pairs (A,C) and (B,C). Pairs whose ends have no mobile or new class are skipped.
	 */
	private void addIncomingAssociations(IAssociation serverAssociation) {
		for (IDomainClass serverSourceClass : getGeneralization(serverAssociation
				.getSourceDomainClass())) {
			for (IDomainClass serverTargetClass : getGeneralization(serverAssociation
					.getTargetDomainClass())) {
				String sourceId = getMobileClassId(serverSourceClass);
				String targetId = getMobileClassId(serverTargetClass);
				if (sourceId != null && targetId != null) {
					addIncomingAssociation(serverAssociation, sourceId,
							targetId);
				}
			}
		}
	}

	/**
	 * Builds one association from the mobile user class to the class at the end of a server
	 * association chain. Each step's role names and property names are joined with "_", the
	 * outgoing names in walk order and the incoming names in reverse.
	 */
	private void synchronizeUserAssociation(String associationChain,
			IAssociation mobileAssociation, IUserServices userServices) {
		List<String> associationIds = Splitter.on('.').splitToList(
				associationChain);
		List<IAssociation> serverAssociations = Lists.newArrayList();
		List<String> outgoingRoleNames = new ArrayList<String>();
		List<String> incomingRoleNames = new ArrayList<String>();
		List<String> outgoingPropertyNames = new ArrayList<String>();
		List<String> incomingPropertyNames = new ArrayList<String>();
		IDomainClass lastTargetClass = userServices.getUserDomainClass();
		boolean targetCardMany = false;
		for (String associationId : associationIds) {
			IAssociation serverAssociation = (IAssociation) serverDomainModel
					.getElementById(associationId);
			serverAssociations.add(serverAssociation);

			// Steps forward when the association starts at the current class or at one of its
			// ancestors; otherwise it walks the association backwards from target to source.
			if (serverAssociation.getSourceDomainClass().equals(
					lastTargetClass)
					|| lastTargetClass.getAncestorDomainClassList().contains(
							serverAssociation.getSourceDomainClass())) {
				lastTargetClass = serverAssociation.getTargetDomainClass();
				outgoingRoleNames.add(serverAssociation.getAssociationRole1()
						.valueOf("@name"));
				// Prepending puts the incoming names in reverse walk order. Example: steps with
				// incoming roles "customer", then "order" give "order_customer".
				incomingRoleNames.add(
						0,
						serverAssociation.getAssociationRole2().valueOf(
								"@name"));
				// Any MANY on a step taken along the walk direction makes the whole chain to-many.
				targetCardMany |= Cardinality.MANY == Cardinality
						.get(serverAssociation.getAssociationRole1().valueOf(
								"@maxCard"));
				outgoingPropertyNames
						.add(ClassHelper.toValidFieldName(serverAssociation
								.getAssociationRole1().valueOf("@name")));
				incomingPropertyNames
						.add(0,
								ClassHelper
										.toValidFieldName(serverAssociation
												.getAssociationRole2().valueOf(
														"@name")));
			} else {
				// Backward step: role 2 is the outgoing side and role 1 the incoming side, so the
				// names and the cardinality come from the opposite roles.
				lastTargetClass = serverAssociation.getSourceDomainClass();
				outgoingRoleNames.add(serverAssociation.getAssociationRole2()
						.valueOf("@name"));
				incomingRoleNames.add(
						0,
						serverAssociation.getAssociationRole1().valueOf(
								"@name"));
				targetCardMany |= Cardinality.MANY == Cardinality
						.get(serverAssociation.getAssociationRole2().valueOf(
								"@maxCard"));
				outgoingPropertyNames
						.add(ClassHelper.toValidFieldName(serverAssociation
								.getAssociationRole2().valueOf("@name")));
				incomingPropertyNames
						.add(0,
								ClassHelper
										.toValidFieldName(serverAssociation
												.getAssociationRole1().valueOf(
														"@name")));
			}
		}
		String sourceDomainClassId = "MUser";
		String targetDomainClassId = getMobileClassId(lastTargetClass);
		if (targetDomainClassId == null) {
			/*
			 * the target class is not mapped in mobile yet, so the association
			 * chain cannot be synchronized
			 */
			return;
		}
		// Role names stay as the raw server names, while the property names go through
		// toValidFieldName; both are joined with "_".
		String role1ServerName = Joiner.on('_').join(outgoingRoleNames);
		String role2ServerName = Joiner.on('_').join(incomingRoleNames);
		String role1PropertyName = Joiner.on('_').join(outgoingPropertyNames);
		String role2PropertyName = Joiner.on('_').join(incomingPropertyNames);
		// An existing mobile association is left unchanged when its @serverProperty values match
		// and its cardinalities already agree: ONE on the user side and MANY or ONE on the other
		// side according to targetCardMany. The check looks at whichever role faces "MUser",
		// depending on how the mobile association is oriented.
		if (mobileAssociation != null) {
			if (role1PropertyName.equals(mobileAssociation
					.getAssociationRole1().valueOf("@serverProperty"))
					&& role2PropertyName.equals(mobileAssociation
							.getAssociationRole2().valueOf("@serverProperty"))) {
				if (mobileAssociation.valueOf("@targetClass").equals(
						"MUser")) {
					if (Cardinality.ONE == Cardinality.get(mobileAssociation
							.getAssociationRole1().valueOf("@maxCard"))) {
						if ((targetCardMany && Cardinality.MANY == Cardinality
								.get(mobileAssociation.getAssociationRole2()
										.valueOf("@maxCard")))
								|| (!targetCardMany && Cardinality.ONE == Cardinality
										.get(mobileAssociation
												.getAssociationRole2().valueOf(
														"@maxCard")))) {
							return;
						}
					}
				} else {
					if (Cardinality.ONE == Cardinality.get(mobileAssociation
							.getAssociationRole2().valueOf("@maxCard"))) {
						if ((targetCardMany && Cardinality.MANY == Cardinality
								.get(mobileAssociation.getAssociationRole1()
										.valueOf("@maxCard")))
								|| (!targetCardMany && Cardinality.ONE == Cardinality
										.get(mobileAssociation
												.getAssociationRole1().valueOf(
														"@maxCard")))) {
							return;
						}
					}
				}
			}
		}
		// A new chain becomes IN and a mismatched existing one INOUT; the source is always the
		// mobile user class "MUser".
		Association syncAssociation = syncModel.addAssociation(
				sourceDomainClassId, getMobileClassId(lastTargetClass),
				mobileAssociation == null ? Status.IN : Status.INOUT);
		syncAssociation.setUserAssociation(true);
		syncAssociation.setServerAssociation(serverAssociations
				.toArray(new IAssociation[0]));
		// New associations get generated ids and a name built from the mobile user class name and
		// the server end class name joined by "_". Existing ones keep their mobile ids and names.
		if (mobileAssociation == null) {
			syncAssociation.setId("#as" + (++assocId));
			syncAssociation
					.setName(mobileDomainModel
							.getElementById(sourceDomainClassId)
							.valueOf("@name")
							+ "_"
							+ lastTargetClass.valueOf("@name"));
			syncAssociation.getRole1().setId("#role" + (++assocRoleId));
			syncAssociation.getRole2().setId("#role" + (++assocRoleId));
			syncAssociation.getRole1().setName(role1ServerName);
			syncAssociation.getRole2().setName(role2ServerName);
		} else {
			syncAssociation.setId(mobileAssociation.valueOf("@id"));
			syncAssociation.setName(mobileAssociation.valueOf("@name"));
			syncAssociation.getRole1().setId(
					mobileAssociation.getAssociationRole1().valueOf("@id"));
			syncAssociation.getRole2().setId(
					mobileAssociation.getAssociationRole2().valueOf("@id"));
			syncAssociation.getRole1().setName(
					mobileAssociation.getAssociationRole1().valueOf("@name"));
			syncAssociation.getRole2().setName(
					mobileAssociation.getAssociationRole2().valueOf("@name"));
		}
		// The user side is always ONE, and the far side is MANY if any step was to-many.
		syncAssociation.getRole1().setCardinality(
				targetCardMany ? Cardinality.MANY : Cardinality.ONE);
		syncAssociation.getRole2().setCardinality(Cardinality.ONE);
		syncAssociation.getRole1().setServerName(role1PropertyName);
		syncAssociation.getRole2().setServerName(role2PropertyName);
	}

	/**
	 * Returns the class followed by each superclass in turn up the generalization chain, nearest
	 * first.
	 */
	private List<IDomainClass> getGeneralization(IDomainClass domainClass) {
		List<IDomainClass> classes = new ArrayList<IDomainClass>();
		classes.add(domainClass);
		while (domainClass.getGeneralization() != null) {
			domainClass = domainClass.getGeneralization().getSuperDomainClass();
			classes.add(domainClass);
		}
		return classes;
	}

	private void addIncomingAssociation(IAssociation serverAssociation,
			String sourceDomainClassId, String targetDomainClassId) {
		Association syncAssociation = syncModel.addAssociation(
				sourceDomainClassId, targetDomainClassId, Status.IN);
		syncAssociation.setId("#as" + (++assocId));
		syncAssociation.setName(serverAssociation.valueOf("@name"));
		syncAssociation.setServerAssociation(serverAssociation);

		// Names are resolved through the sync model first, so classes created or renamed in this
		// run are used for the clash checks.
		String sourceClassName = getMobileClassName(sourceDomainClassId);
		String targetClassName = getMobileClassName(targetDomainClassId);

		String role1Name = serverAssociation.getAssociationRole1().valueOf(
				"@name");
		String role2Name = serverAssociation.getAssociationRole2().valueOf(
				"@name");

		syncAssociation.getRole1().setId("#role" + (++assocRoleId));
		syncAssociation.getRole1().setName(
				computePropertyName(sourceClassName, role1Name));

		String serverSourceDomainClassId = serverAssociation
				.getSourceDomainClass().valueOf("@id");
		if (getExposedRoles(serverSourceDomainClassId)
				.contains(
						serverAssociation.getAssociationRole1().valueOf("@id"))) {
			syncAssociation.getRole1().setServerName(
					ClassHelper.toValidFieldName(role1Name));
		}
		syncAssociation.getRole1().setCardinality(
				Cardinality.get(serverAssociation.getAssociationRole1()
						.valueOf("@maxCard")));

		syncAssociation.getRole2().setId("#role" + (++assocRoleId));
		syncAssociation.getRole2().setName(
				computePropertyName(targetClassName, role2Name));

		String serverTargetDomainClassId = serverAssociation
				.getTargetDomainClass().valueOf("@id");
		if (getExposedRoles(serverTargetDomainClassId)
				.contains(
						serverAssociation.getAssociationRole2().valueOf("@id"))) {
			syncAssociation.getRole2().setServerName(
					ClassHelper.toValidFieldName(role2Name));
		}
		syncAssociation.getRole2().setCardinality(
				Cardinality.get(serverAssociation.getAssociationRole2()
						.valueOf("@maxCard")));
	}

	private String getExposedRoles(String domainClassId) {
		IServiceClass serviceClass = (IServiceClass) serverDomainModel
				.getDataServices().selectSingleElement(
						"ServiceClass[@class='" + domainClassId + "']");
		return serviceClass != null ? serviceClass
				.valueOf("@associationRoles") : "";
	}

	private String getMobileClassName(String classId) {
		SyncNode node = syncModel.getNodeById(classId);
		if (node != null) {
			return node.getName();
		}
		IDomainClass domainClass = (IDomainClass) syncModel
				.getMobileElementById(classId);
		if (domainClass != null) {
			return domainClass.valueOf("@name");
		}
		return null;
	}

	private void synchronizeAssociation(IAssociation mobileAssociation,
			IAssociation serverAssociation) {
		Cardinality mobileRole1Card = Cardinality.get(mobileAssociation
				.getAssociationRole1().valueOf("@maxCard"));
		Cardinality mobileRole2Card = Cardinality.get(mobileAssociation
				.getAssociationRole2().valueOf("@maxCard"));
		Cardinality serverRole1Card = Cardinality.get(serverAssociation
				.getAssociationRole1().valueOf("@maxCard"));
		Cardinality serverRole2Card = Cardinality.get(serverAssociation
				.getAssociationRole2().valueOf("@maxCard"));
		// When the mobile association runs in the opposite direction, the server cardinalities are
		// swapped so each mobile role is compared with its matching server role.
		if (areRolesSwitched(mobileAssociation, serverAssociation)) {
			Cardinality tempCard = serverRole1Card;
			serverRole1Card = serverRole2Card;
			serverRole2Card = tempCard;
		}
		String role1Name = serverAssociation.getAssociationRole1().valueOf(
				"@name");
		String role2Name = serverAssociation.getAssociationRole2().valueOf(
				"@name");
		String role1Property = ClassHelper.toValidFieldName(role1Name);
		String role2Property = ClassHelper.toValidFieldName(role2Name);

		boolean diffFound = mobileRole1Card != serverRole1Card
				|| mobileRole2Card != serverRole2Card;
		// A blank @serverProperty is not treated as a mismatch here; the exposure checks below
		// decide whether a blank value should now be set.
		diffFound = diffFound
				|| (!Strings2.isBlank(mobileAssociation.getAssociationRole1()
						.valueOf("@serverProperty"))
						&& !role1Property.equals(mobileAssociation
								.getAssociationRole1().valueOf("@serverProperty")));
		diffFound = diffFound
				|| (!Strings2.isBlank(mobileAssociation.getAssociationRole2()
						.valueOf("@serverProperty"))
						&& !role2Property.equals(mobileAssociation
								.getAssociationRole2().valueOf("@serverProperty")));

		/* search for the requested server resource using the serverClass */
		String sourceDomainClassId = serverAssociation.getSourceDomainClass()
				.valueOf("@id");
		String targetDomainClassId = serverAssociation.getTargetDomainClass()
				.valueOf("@id");
		String serverSyncAssociationId = serverAssociation
				.getAssociationRole1().valueOf("@id");
		/* look up the service classes exposing the source and target classes */
		IServiceClass sourceServiceClassElement = (IServiceClass) serverDomainModel
				.getDataServices().selectSingleElement(
						"ServiceClass[@class='" + sourceDomainClassId + "']");
		String sourceServiceClassExposedRoles = (sourceServiceClassElement != null) ? sourceServiceClassElement
				.valueOf("@associationRoles") : "";

		IServiceClass targetServiceClassElement = (IServiceClass) serverDomainModel
				.getDataServices().selectSingleElement(
						"ServiceClass[@class='" + targetDomainClassId + "']");
		String targetServiceClassExposedRoles = (targetServiceClassElement != null) ? targetServiceClassElement
				.valueOf("@associationRoles") : "";

		// A role with no server property that is now exposed, or a role with a server property
		// that is no longer exposed, counts as a change.
		if (!diffFound) {
			if (Strings2.isBlank(mobileAssociation.getAssociationRole1()
					.valueOf("@serverProperty"))
					&& sourceServiceClassExposedRoles
							.contains(serverSyncAssociationId)) {
				diffFound = true;
			}
			if (!Strings2.isBlank(mobileAssociation.getAssociationRole1()
					.valueOf("@serverProperty"))
					&& !sourceServiceClassExposedRoles
							.contains(serverSyncAssociationId)) {
				diffFound = true;
			}
		}

		if (!diffFound) {
			serverSyncAssociationId = serverAssociation.getAssociationRole2()
					.valueOf("@id");
			if (Strings2.isBlank(mobileAssociation.getAssociationRole2()
					.valueOf("@serverProperty"))
					&& targetServiceClassExposedRoles
							.contains(serverSyncAssociationId)) {
				diffFound = true;
			}
			if (!Strings2.isBlank(mobileAssociation.getAssociationRole2()
					.valueOf("@serverProperty"))
					&& !targetServiceClassExposedRoles
							.contains(serverSyncAssociationId)) {
				diffFound = true;
			}
		}

		// The emitted association keeps the mobile ids and takes its role names and cardinalities
		// from the server. A role's server name is set when it is exposed and cleared otherwise.
		if (diffFound) {
			Association syncAssociation = syncModel.addAssociation(
					mobileAssociation.getSourceDomainClass().valueOf("@id"),
					mobileAssociation.getTargetDomainClass().valueOf("@id"),
					Status.INOUT);
			syncAssociation.setId(mobileAssociation.valueOf("@id"));
			syncAssociation.setName(mobileAssociation.valueOf("@name"));
			syncAssociation.setServerAssociation(serverAssociation);

			String mobileSyncAssociationId = mobileAssociation
					.getAssociationRole1().valueOf("@id");
			serverSyncAssociationId = serverAssociation.getAssociationRole1()
					.valueOf("@id");
			syncAssociation.getRole1().setId(mobileSyncAssociationId);
			syncAssociation.getRole1().setName(role1Name);
			syncAssociation.getRole1().setCardinality(serverRole1Card);
			if (sourceServiceClassElement != null
					&& sourceServiceClassElement.valueOf("@associationRoles")
							.contains(serverSyncAssociationId)) {
				syncAssociation.getRole1().setServerName(role1Property);
			} else {
				if (!Strings2.isBlank(syncAssociation.getRole1()
						.getServerName())) {
					syncAssociation.getRole1().removeServerNameAttr();
				}
			}

			mobileSyncAssociationId = mobileAssociation.getAssociationRole2()
					.valueOf("@id");
			serverSyncAssociationId = serverAssociation.getAssociationRole2()
					.valueOf("@id");
			syncAssociation.getRole2().setId(mobileSyncAssociationId);
			syncAssociation.getRole2().setName(role2Name);
			syncAssociation.getRole2().setCardinality(serverRole2Card);
			if (targetServiceClassElement != null
					&& targetServiceClassElement.valueOf("@associationRoles")
							.contains(serverSyncAssociationId)) {
				syncAssociation.getRole2().setServerName(role2Property);
			} else {
				if (!Strings2.isBlank(syncAssociation.getRole2()
						.getServerName())) {
					syncAssociation.getRole2().removeServerNameAttr();
				}
			}
		}
	}

	/**
	 * True only when the mobile source maps to the server target and the mobile target maps to the
	 * server source. A self-association, or any other combination, counts as not switched.
	 */
	private boolean areRolesSwitched(IAssociation mobileAssociation,
			IAssociation serverAssociation) {
		IDomainClass mobileSource = mobileAssociation.getSourceDomainClass();
		IDomainClass mobileTarget = mobileAssociation.getTargetDomainClass();

		/* in case of same source and target class roles cannot be switched */
		if (mobileSource == mobileTarget) {
			return false;
		}

		IDomainClass serverSource = serverAssociation.getSourceDomainClass();
		IDomainClass serverTarget = serverAssociation.getTargetDomainClass();

		// The mapped classes are found through the mobile ends' @serverClass ids and compared by
		// reference with the server association's ends.
		IDomainClass mappedServerSource = (IDomainClass) serverAssociation
				.getElementById(mobileSource.valueOf("@serverClass"));
		IDomainClass mappedServerTarget = (IDomainClass) serverAssociation
				.getElementById(mobileTarget.valueOf("@serverClass"));

		if (mappedServerSource == serverTarget
				&& mappedServerTarget == serverSource) {
			return true;
		}

		return false;

	}

	private String getMobileClassId(IDomainClass serverClass) {
		IDomainClass mobileclass = mappedClasses.get(serverClass);
		if (mobileclass != null) {
			return mobileclass.valueOf("@id");
		} else {
			DomainClass sycnDomainClass = incomingClasses.get(serverClass);
			if (sycnDomainClass != null) {
				return sycnDomainClass.getId();
			}
		}
		return null;
	}

	/**
	 * Adds the local integer key "oid" with a generated id, records its name in attNames and makes
	 * it a dependency of the new class.
	 */
	private Attribute addKeyAttribute(DomainClass domainClass,
			Set<String> attNames) {
		Attribute attribute = domainClass.addAttribute(Status.IN);
		attribute.setId("#att" + (++attrId));
		attribute.setName("oid");
		attribute.setWebmlType("integer");
		attribute.setKey(true);
		attNames.add(attribute.getName());
		domainClass.addDependency(attribute.getId());
		return attribute;
	}

	/**
	 * Returns the sync-model package for the class's package path, creating IN packages for the
	 * parts not yet in the sync model. Returns null when the class is not directly inside a
	 * package.
	 */
	private DomainClassPackage getPackage(IDomainClass domainClass) {
		IMFElement parent = domainClass.getParentElement();
		if (!(parent instanceof IPackage)) {
			return null;
		}
		List<IPackage> packages = new ArrayList<IPackage>();
		// Prepending puts the outermost package first. Example: a class in a.b gives [a, b].
		while (parent instanceof IPackage) {
			packages.add(0, (IPackage) parent);
			parent = parent.getParentElement();
		}
		DomainClassPackage domainClassPackage = null;
		// Existing nodes are reused by id and missing ones are nested under the previous one.
		// Example: if a exists and b does not, b is created inside a.
		for (IPackage pkg : packages) {
			if (syncModel.getNodeById(pkg.valueOf("@id")) == null) {
				if (domainClassPackage == null) {
					domainClassPackage = syncModel.addPackage(Status.IN);
				} else {
					domainClassPackage = domainClassPackage.addPackage(Status.IN);
				}
				domainClassPackage.setId(pkg.valueOf("@id"));
				domainClassPackage.setName(pkg.valueOf("@name"));
			}else{
				domainClassPackage = (DomainClassPackage) syncModel.getNodeById(pkg.valueOf("@id"));
			}
		}
		return domainClassPackage;
	}

	/**
	 * Returns the service classes that are bound to a domain class, or an empty list when the
	 * server has no data services.
	 */
	private List<IServiceClass> getServiceClassList() {
		List<IServiceClass> result = new ArrayList<IServiceClass>();
		if (serverDomainModel.getDataServices() == null) {
			return Collections.emptyList();
		}
		for (IServiceClass serviceClass : serverDomainModel.getDataServices()
				.getServiceClassList()) {
			if (serviceClass.getDomainClass() != null) {
				result.add(serviceClass);
			}
		}
		return result;
	}

	private Collection<IAttribute> getServiceClassAttributes(
			IServiceClass serviceClass) {
		String attributes = serviceClass.valueOf("@attributes");
		if (Strings2.isBlank(attributes)) {
			List<IAttribute> serviceClassAttributes = new ArrayList<IAttribute>(serviceClass.getDomainClass()
				.getAllAttributeList());
			return	serviceClassAttributes;
		}
		Set<IAttribute> result = new LinkedHashSet<IAttribute>();
		for (String attrId : Splitter.on(' ').split(attributes)) {
			IAttribute attr = (IAttribute) serviceClass
					.getElementById(attrId);
			if (attr != null) {
				result.add(attr);
			}
		}
		for (IAttribute attribute : serviceClass.getDomainClass()
				.getAllAttributeList()) {
			if (attribute.isKey()) {
				result.add(attribute);
			}
		}
		return result;
	}

	private Collection<IAssociation> getServiceAssociations(
			IServiceClass serviceClass) {
		String associationRoles = serviceClass.valueOf("@associationRoles");
		if (Strings2.isBlank(associationRoles)) {
			return Collections.emptySet();
		}
		Set<IAssociation> result = new LinkedHashSet<IAssociation>();
		for (String roleChain : Splitter.on(' ').split(associationRoles)) {
			for (String roleId : Splitter.on('.').split(roleChain)) {
				IAssociationRole associationRole = (IAssociationRole) serverDomainModel
						.getElementById(roleId);
				if (associationRole != null) {
					result.add(associationRole.getParentAssociation());
				}
			}
		}
		return result;
	}

}
