/*
 * Builds a lazily expanded tree of the attributes that can be reached from a domain class, either
 * directly or by following outgoing association roles. Each node gets a dotted id built from model
 * element ids, and registers itself with its parent container while it is being constructed. Leaf
 * nodes hold an ordering index and an aggregate choice; container nodes build their children on
 * the first getChildren call. The static split and getNavigatedAttributeInfo methods turn an id
 * string such as "count(role.attr)" back into a node by walking that tree.
 */
package com.cyderex.ide.core;

import com.google.common.base.Objects;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IMFSpecialBehavior;
import com.cyderex.ide.model.IWebMLElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;

/**
 * This class contains helper methods for navigation.
 *
 */
public final class NavigationHelper{

	private NavigationHelper() {
		// private constructor avoid initialization
	}

	/**
	 * Shared empty array meaning "no aggregates"; the static block also uses it as the type
	 * template for toArray.
	 */
	public static final Aggregate[] AGGREGATE_TYPE_NONE = new Aggregate[0];
	private static final Aggregate[] AGGREGATE_TYPE_ALL;
	private static final Aggregate[] AGGREGATE_TYPE_WITHOUT_SELF;

	/**
	 * Aggregate functions offered for an attribute; value is the function prefix used in ids such
	 * as "count(...)", label is the display text, and SELF's empty value means the attribute is
	 * used as is.
	 */
	public static enum Aggregate {
		SELF("", ""),
		AVG("avg", "Average"),
		COUNT("count", "Count"),
		COUNT_DISTINCT("countDistinct", "Count Distinct"),
		MAX("max", "Max"),
		MIN("min", "Min"),
		SUM("sum", "Sum");
		
		public final String value;
		public final String label;
		
		Aggregate(String value, String label){
			this.value = value;
			this.label = label;
		}
	}

	/**
	 * Result of split: the id with any aggregate wrapper removed, plus the aggregate found or
	 * null; equality and hash are based on both fields.
	 */
	public static final class SplitInfo{
		public final String value;
		public final Aggregate aggregate;
		
		private SplitInfo(String value, Aggregate aggregate){
			this.value = value;
			this.aggregate = aggregate;
		}
		
		public boolean equals(Object obj){
			if(this == obj){
				return true;
			}
			if(obj instanceof SplitInfo){
				SplitInfo other = (SplitInfo)obj;
				return Objects.equal(value, other.value) && Objects.equal(aggregate, other.aggregate);
			}
			return false;
		}
		
		public int hashCode(){
			return Objects.hashCode(value, aggregate);
		}
	}

	
	/**
	 * Leaf node for one attribute, positioned among its entity's attributes and carrying the
	 * aggregate chosen for it.
	 */
	public static final class NavigatedAttributeInfo extends AbstractNavigatedAttributeInfo{
		
		public final String attributeId;
		public final String entityId;
		public final int index;
		public final String text;
		private Aggregate aggregate;
		public final Aggregate[] availableAggregates;
		private final Aggregate defaultAggregate;
		
		public final static String ORDERING_EXPRESSION="../@attributeOrder"; //$NON-NLS-1$
		
		/**
		 * index comes from the entity's ordering list; for example, an order value "a3 a1" on an
		 * entity with attributes a1, a2, a3 gives [a3, a1, a2], so a2 gets index 2, and an id
		 * absent from the list gets -1.
		 */
		NavigatedAttributeInfo(NavigatedAttributeInfoContainer parent, IAttribute attr, Aggregate aggregate, boolean imported){
			super(parent, attr, imported);
			this.attributeId = attr.valueOf("@id"); //$NON-NLS-1$
			this.text = attr.valueOf("@name"); //$NON-NLS-1$
			IDomainClass entity = attr.getParentDomainClass();
			this.entityId = entity.valueOf("@id");//$NON-NLS-1$
			String orderValue = attr.valueOf(ORDERING_EXPRESSION);
			List<String> ids = new ArrayList<String>(Arrays.asList(StringUtils.split(orderValue)));
			for(IMFElement elem: entity.getAttributeList()){
				String id = elem.valueOf("@id");//$NON-NLS-1$
				if(!ids.contains(id)){
					ids.add(id);
				}
			}
			this.index = ids.indexOf(this.attributeId);
			// Non-imported attributes get no aggregates. Imported ones reached through a parent
			// role whose whole path has max cardinality 1 may use SELF, and it is their default.
			// In every other case they must aggregate, defaulting to COUNT when the attribute is
			// the entity's only key attribute and to COUNT_DISTINCT otherwise.
			if (!isImported()) {
				availableAggregates = AGGREGATE_TYPE_NONE;
				defaultAggregate = null;
			}else{
				if(parent != null && parent.role != null && parent.navigatedByMaxCard1){
					availableAggregates = AGGREGATE_TYPE_ALL;
					defaultAggregate = Aggregate.SELF;
				}else{
					availableAggregates = AGGREGATE_TYPE_WITHOUT_SELF;
					List<IMFElement> keyAttrs = entity.selectElements("Attribute[string(@key) = 'true']"); //$NON-NLS-1$
					if(keyAttrs.size() == 1 && keyAttrs.get(0).equals(attr)){
						defaultAggregate = Aggregate.COUNT;
					}else{
						defaultAggregate = Aggregate.COUNT_DISTINCT;
					}
				}
			}
			
			// An explicit aggregate wins over the computed default; the default is null for
			// non-imported attributes.
			if(aggregate != null){
				setAggregate(aggregate);
			}else{
				setAggregate(getDefaultAggregate());
			}
		}
		
		public final void setAggregate(Aggregate aggregate){
			this.aggregate = aggregate;
		}
		
		public final Aggregate getAggregate(){
			return aggregate;
		}
		
		public final Aggregate getDefaultAggregate(){
			return defaultAggregate;
		}
		
		/**
		 * Equality is identity only, narrowing the id-based equality of the base class; the
		 * inherited id-based hashCode stays consistent with it.
		 */
		public boolean equals(Object obj) {
			if(obj == this){
				return true;
			}
			return false;
		}

		/**
		 * With no parent, the node is not registered anywhere and the parent-role branch for
		 * aggregates never applies.
		 */
		public NavigatedAttributeInfo(IAttribute attr, boolean imported) {
			this(null, attr, null, imported);
		}

		/**
		 * The copy is built with the same parent, so it registers itself with that container too,
		 * and it keeps the current aggregate.
		 */
		public NavigatedAttributeInfo getCopy() {
			return new NavigatedAttributeInfo(getParent(), (IAttribute)getElement(), getAggregate(), isImported());
		}

		/**
		 * The root container has no role, so its own id is empty and its children's ids start with
		 * their bare element ids.
		 */
		public static final NavigatedAttributeInfoContainer getNavigatedAttributeInfoContainer(IDomainClass dClass, boolean includeDerived, boolean enabledImportExtraAttributes, boolean imported, boolean filterOutNonBindableAttributes){
			return new NavigatedAttributeInfoContainer(null, null, dClass, includeDerived, enabledImportExtraAttributes, imported, filterOutNonBindableAttributes);
		}
		
		/**
		 * For example, "count(e1.a2)" has '(' at index 5 and ends with ')', so the "count(" prefix
		 * matches and the result is ("e1.a2", COUNT). Because '(' must not be the first character,
		 * SELF's prefix "(" can never match. Input without a known prefix is returned unchanged
		 * with a null aggregate.
		 */
		public final static SplitInfo split(String inputId){
			Aggregate aggregate = null;
			int indexOpenBr = inputId.indexOf('(');
			if(indexOpenBr > 0 && inputId.endsWith(")")){ //$NON-NLS-1$
				for(Aggregate aggr: Aggregate.values()){
					String prefix = aggr.value + '(';
					if(inputId.startsWith(prefix)){
						aggregate = aggr;
						inputId =  StringUtils.removeStart(inputId, prefix);
						inputId =  StringUtils.removeEnd(inputId, ")"); //$NON-NLS-1$
						break;
					}
				}
			}
			return new SplitInfo(inputId, aggregate);
		}
		
		/**
		 * The first segment must be an attribute, which is returned at once, or a role, which
		 * becomes a root container. Later segments are looked up among that container's children.
		 * testEntity restricts the first segment to the given entity's attributes or outgoing
		 * roles. A path that ends on a container, or a segment that cannot be resolved, yields
		 * null.
		 */
		public final static NavigatedAttributeInfo getNavigatedAttributeInfo(IMFRootElement rootElem, String inputId, IDomainClass entity, boolean testEntity){
			NavigatedAttributeInfoContainer parent = null;
			SplitInfo pair = split(inputId);
			inputId = pair.value;
			Aggregate aggregate = pair.aggregate;
			
			for(String id: StringUtils.split(inputId, '.')){
				IMFElement elem = rootElem.getElementById(id);
				if(parent == null){
					if(elem instanceof IAttribute){
						if(!testEntity || (entity != null && entity.getAllAttributeList().contains(elem))){
							// The leaf counts as imported only when the id carried an aggregate
							// wrapper.
							return new NavigatedAttributeInfo(parent, (IAttribute)elem, aggregate, aggregate != null);
						}
						return null;
					}else if(elem instanceof IAssociationRole){
						if(!testEntity || (entity != null && DomainClassHelper.getAllOutgoingAssociationRoles(entity).contains(elem))){
							parent = new NavigatedAttributeInfoContainer(parent, (IAssociationRole)elem, true, true, true, false);
						}else{
							return null;
						}
					}else{
						return null;
					}
				}else{
					INavigatedAttributeInfo info = parent.getINavigatedAttributeInfoById(id);
					if(info instanceof NavigatedAttributeInfo){
						NavigatedAttributeInfo navigatedAttributeInfo = (NavigatedAttributeInfo)info;
						navigatedAttributeInfo = navigatedAttributeInfo.getCopy();
						// This replaces the computed default even when the parsed aggregate is
						// null.
						navigatedAttributeInfo.setAggregate(aggregate);
						return navigatedAttributeInfo;
					}else if(info instanceof NavigatedAttributeInfoContainer){
						parent = (NavigatedAttributeInfoContainer)info;
					}else{
						return null;
					}
				}
			}
			return null;
		}
		
		/**
		 * Attributes of different entity instances are ordered by entity id; attributes of the
		 * same entity are ordered by their position in the same ordering list the constructor
		 * builds, and the difference is returned.
		 */
		public final static int compareNaturalAttributeOrder(IAttribute attr1, IAttribute attr2){
			IMFElement entity1 = attr1.getParentDomainClass();
			IMFElement entity2 = attr2.getParentDomainClass();
			if(entity1 != entity2){
				return entity1.valueOf("@id").compareTo(entity2.valueOf("@id")); //$NON-NLS-1$//$NON-NLS-2$
			}
			String id1 = attr1.valueOf("@id");//$NON-NLS-1$
			String id2 = attr2.valueOf("@id");//$NON-NLS-1$
			String orderValue = attr1.valueOf(ORDERING_EXPRESSION);
			List<String> ids = new ArrayList<String>(Arrays.asList(StringUtils.split(orderValue)));
			for(IMFElement elem: ((IDomainClass)entity1).getAttributeList()){
				String id = elem.valueOf("@id");//$NON-NLS-1$
				if(!ids.contains(id)){
					ids.add(id);
				}
			}
			int position1 = ids.indexOf(id1);
			int position2 = ids.indexOf(id2);
			return (position1-position2);
		}

	}

	/**
	 * Common base holding the parent link, the model element, the dotted id and the imported flag.
	 */
	private abstract static class AbstractNavigatedAttributeInfo implements INavigatedAttributeInfo {

		private final NavigatedAttributeInfoContainer parent;
		private final IWebMLElement element;
		private final String id;
		private final boolean imported;

		protected AbstractNavigatedAttributeInfo(NavigatedAttributeInfoContainer parent, IWebMLElement element, boolean imported) {
			this.parent = parent;
			this.element = element;
			this.imported = imported;
			if (parent != null) {
				Assert.isNotNull(element);
			}

			// The id is the parent's id plus '.' plus the element id, or the element id alone when
			// there is no parent or the parent's id is blank; a null element contributes "".
			this.id = ((parent != null && !StringUtils.isBlank(parent.getId())) ? parent.getId() + '.' : "") + (element != null ? element.valueOf("@id") : ""); //$NON-NLS-1$ //$NON-NLS-2$
			// This rejects ids with a leading or trailing dot, such as "role." produced by an
			// element whose @id is empty.
			Assert.isTrue(!this.id.startsWith(".") && !this.id.endsWith(".")); //$NON-NLS-1$ //$NON-NLS-2$
			// Registration needs the parent's children list to exist already; computeChildren
			// creates that list before building any child.
			if (parent != null) {
				parent.add(this);
			}
		}

		@Override
		public final IWebMLElement getElement() {
			return element;
		}

		@Override
		public final String getId() {
			return this.id;
		}

		@Override
		public final NavigatedAttributeInfoContainer getParent() {
			return this.parent;
		}

		@Override
		public final boolean isImported() {
			return this.imported;
		}

		@Override
		public final int hashCode() {
			return this.id.hashCode();
		}

		/**
		 * Two nodes are equal when their ids, imported flags and elements all match.
		 */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof AbstractNavigatedAttributeInfo)) {
				return false;
			}
			AbstractNavigatedAttributeInfo other = (AbstractNavigatedAttributeInfo)obj;
			if (!ObjectUtils.equals(getId(), other.getId())) {
				return false;
			}
			if (isImported() != other.isImported()) {
				return false;
			}
			return ObjectUtils.equals(this.element, other.element);
		}

		@Override
		public List<INavigatedAttributeInfo> getChildren() {
			return Collections.emptyList();
		}

		@Override
		public final String toString() {
			return getClass().toString() + ":  id=" + getId(); //$NON-NLS-1$
		}

	}

	/**
	 * Node for a role, or for the root entity when role is null, whose children are the target
	 * entity's attributes and further outgoing roles.
	 */
	public static final class NavigatedAttributeInfoContainer extends AbstractNavigatedAttributeInfo {

		public final IAssociationRole role;
		public final IDomainClass entity;
		private List<INavigatedAttributeInfo> children;
		private final boolean includeDerived;
		private final boolean enabledImportExtraAttributes; 
		public final boolean navigatedByMaxCard1;
		private final boolean filterOutNonBindableAttributes;

		NavigatedAttributeInfoContainer(NavigatedAttributeInfoContainer parent, IAssociationRole role, boolean includeDerived, boolean enabledImportExtraAttributes, boolean imported, boolean filterOutNonBindableAttributes) {
			this(parent, role, role != null ? role.getTargetDomainClass() : null, includeDerived, enabledImportExtraAttributes, imported, filterOutNonBindableAttributes);
		}
		
		NavigatedAttributeInfoContainer(NavigatedAttributeInfoContainer parent, IAssociationRole role, IDomainClass entity, boolean includeDerived, boolean enabledImportExtraAttributes, boolean imported, boolean filterOutNonBindableAttributes) {
			super(parent, role, imported);
			this.role = role;
			this.entity = entity;
			this.includeDerived = includeDerived;
			this.enabledImportExtraAttributes = enabledImportExtraAttributes;
			// navigatedByMaxCard1 stays true only while every role from the root down has @maxCard
			// "1", and a null role counts as 1; for example, root to a "1" role to an "N" role
			// makes it false for the "N" container and everything below it.
			boolean maxCard1 = this.role == null || "1".equals(this.role.valueOf("@maxCard")); //$NON-NLS-1$ //$NON-NLS-2$
			this.navigatedByMaxCard1 = (parent==null || parent.navigatedByMaxCard1) && maxCard1;
			this.filterOutNonBindableAttributes = filterOutNonBindableAttributes;
		}

		@Override
		public List<INavigatedAttributeInfo> getChildren() {
			// Children are built lazily, so cyclic associations do not recurse at construction
			// time; each level is expanded only when asked for.
			if (this.children == null) {
				computeChildren();
			}
			return this.children;
		}

		private void computeChildren() {
			// The list is created before the null-entity return, so a container without an entity
			// reports an empty list.
			this.children = new ArrayList<INavigatedAttributeInfo>();
			
			if (entity == null) {
				return;
			}
			IFile modelFile = MFPlugin.getDefault().getFile(entity.getRootElement());
			IProject project = modelFile != null ? modelFile.getProject() : null;
			boolean isMobile = ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature"); //$NON-NLS-1$
			for (IAttribute att : entity.getAllAttributeList()) {
				if(filterOutNonBindableAttributes){
					IMFSpecialBehavior specialBehavior = att.getSpecialBehavior();
					if(specialBehavior != null && !specialBehavior.isBindable()){
						continue;
					}
				}
				String id = att.valueOf("@id"); //$NON-NLS-1$
				// Attributes with these fixed ids are never offered as children.
				if("password".equals(id)||"token".equals(id)||"tokenExpirationDate".equals(id)||"secretKey".equals(id)){ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ 
					continue;
				}
				if (!includeDerived && att.hasDerivationQuery()) {
					continue;
				}

				// the new info registers itself as a child of this container
				new NavigatedAttributeInfo(this, att, null, getParent() != null || isImported());
			}
			// Child role containers are always imported; in projects with the mobile nature, roles
			// with @maxCard "N" are skipped, as are roles without a target entity.
			if (enabledImportExtraAttributes) {
				for (IAssociationRole role : DomainClassHelper.getAllOutgoingAssociationRoles(this.entity)) {
					if (isMobile && "N".equals(role.valueOf("@maxCard"))) {
						continue;
					}
					
					IDomainClass tgEntity = role.getTargetDomainClass();
					if (tgEntity == null) {
						continue;
					}
					new NavigatedAttributeInfoContainer(this, role, includeDerived, enabledImportExtraAttributes, true, filterOutNonBindableAttributes);
				}
			}
		}

		void add(INavigatedAttributeInfo child) {
			this.children.add(child);
		}

		/**
		 * id is one segment relative to this container; it is prefixed with this container's id so
		 * it can be compared with the children's full dotted ids, and the first match in a linear
		 * scan wins.
		 */
		INavigatedAttributeInfo getINavigatedAttributeInfoById(String id) {
			String currentId = (!StringUtils.isBlank(getId()) ? getId() + '.' : ""); //$NON-NLS-1$
			for (INavigatedAttributeInfo child : getChildren()) {
				if ((currentId + id).equals(child.getId())) {
					return child;
				}
			}
			return null;
		}

	}

	public interface INavigatedAttributeInfo{
		
		public String getId();
		public IWebMLElement getElement();
		public NavigatedAttributeInfoContainer getParent();
		public List<INavigatedAttributeInfo> getChildren();
		public boolean isImported();
	}

	static{
		// Runs after AGGREGATE_TYPE_NONE is set, so it can serve as the toArray template here; the
		// blank finals declared below the block may be assigned in it.
		Set<String> opSet = Sets.newHashSet();
		List<Aggregate> allAggregateLabels = new ArrayList<Aggregate>();
		for(Aggregate aggregate: Aggregate.values()){
			opSet.add(aggregate.value);
			allAggregateLabels.add(aggregate);
		}
		// The op set excludes SELF's empty value, while AGGREGATE_VALUES below keeps it.
		opSet.remove("");//$NON-NLS-1$
		AGGREGATE_OP_SET = Collections.unmodifiableSet(opSet);
		AGGREGATE_TYPE_ALL = allAggregateLabels.toArray(AGGREGATE_TYPE_NONE);
		allAggregateLabels.remove(Aggregate.SELF);
		AGGREGATE_TYPE_WITHOUT_SELF = allAggregateLabels.toArray(AGGREGATE_TYPE_NONE);
		List<String> aggregateValues = new ArrayList<String>();
		for(Aggregate aggregate: Aggregate.values()){
			aggregateValues.add(aggregate.value);
		}
		AGGREGATE_VALUES = aggregateValues.toArray(new String[0]);
		
	}
	
	public static final Set<String> AGGREGATE_OP_SET;
	public static final String[] AGGREGATE_VALUES;
	
	/**
	 * Returns string as list of id ref passed.
	 * Separators are passed as separatorChars.
	 * ReservedWords are skipped
	 * @param input
	 * @param separatorChars
	 * @param reservedWords
	 * @return ref list.
	 */
	public final static List<String> getIdRefList(String input, String separatorChars, String[] reservedWords){
		// A blank input gives an empty list; otherwise the input is split on any of the separator
		// characters, and tokens found in reservedWords are dropped, with null reservedWords
		// keeping every token.
		List<String> res = new ArrayList<String>();
		if(!StringUtils.isBlank(input)){
			for (String token : StringUtils.split(input, separatorChars)){
				if(reservedWords == null || !ArrayUtils.contains(reservedWords,token)){
					res.add(token);
				}
			}
			return res; 
		}
		return res;
	}

}
