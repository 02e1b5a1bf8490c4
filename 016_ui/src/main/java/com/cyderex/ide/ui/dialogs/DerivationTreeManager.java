/*
 * Supplies the JFace tree content that condition and derivation wizards use to pick attributes and
 * classes reachable from a starting domain class, along with the comparator and aggregate choices
 * offered for a picked item. A manager is built for an entry attribute, association role or domain
 * class. Each create...RootTreeNode method returns a root whose children are built lazily by a
 * per-tree creator strategy as the viewer expands nodes. Every node derives its dotted id and
 * label paths and its key alias from its parent, then registers with the manager. Aliases live in
 * a map held by reference and keyed by key alias; setting one re-registers the node so its cached
 * paths pick up the suffix.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.wizards.AbstractSelectionWizard;
import com.cyderex.ide.core.DomainClassHelper;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.derivation.DerivationPlugin;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAssociationRole1;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;
import com.cyderex.ide.ui.wizards.CalculatedAttributeDerivedElementWizard;
import com.cyderex.ide.ui.wizards.ImportedAttributeDerivedElementWizard;
import com.cyderex.ide.ui.wizards.SimpleCalculatedAttributeDerivedElementWizard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Combo;

/**
 * Builds the trees of reachable items (the attributes of a domain class and the
 * classes reached through its association roles) shown by the condition and
 * derivation wizards, and keeps track of the aliases defined on the tree nodes.
 * <p>
 * The value of a node is the '.'-separated path of the ids of its ancestors and
 * of itself, optionally followed by "(as alias)".
 */
public class DerivationTreeManager {
	
	/**
	 * Display text of each comparator, indexed by COMPARATOR_CODES, with index 0 the empty NONE
	 * entry. COMPARATOR_VALUES holds the matching value text at the same index, so both arrays
	 * must keep the same order and their length of 17.
	 */
	public static final String[] COMPARATOR_LABELS = new String[] {
		"" // none
		, "=" // equal
		, "!=" // notequal
		, "<" // less
		, "<=" // lessorequal
		, ">" // greater
		, ">=" // greaterorequal
		, "IS NULL" // isnull
		, "IS NOT NULL" // isnotnull
		, "CONTAINS" // contains
		, "BEGINS WITH" // beginswith
		, "ENDS WITH" // endswith
		, "IN" // in
		, "NOT IN" // notin
		, "IS A" // isa
        , "IS TRUE" // true
        , "IS FALSE" // false
    };
    /**
     * Paired index for index with COMPARATOR_LABELS; for example COMPARATOR_CODES.IS_TRUE, 15,
     * gives the label "IS TRUE" and the value "= true".
     */
    public static final String[] COMPARATOR_VALUES = new String[] {
		"" // none
		, "=" // equal
		, "!=" // notequal
		, "<" // less
		, "<=" // lessorequal
		, ">" // greater
		, ">=" // greaterorequal
		, "is null" // isnull
		, "is not null" // isnotnull
		, "contains" // contains
		, "beginswith" // beginswith
		, "endswith" // endswith
		, "in" // in
		, "not in" // notin
		, "is a" // isa
        , "= true" // true
        , "= false" // false
    };
    /**
     * Labels of the aggregate functions, indexed by AGGREGATE_CODES.
     */
    public static final String[] AGGREGATE_LABELS = new String[] {
		""
		, "Sum"
		, "Average"
		, "Maximum"
		, "Minimum"
		, "Count"
    };
    /**
     * Stored aggregate values, paired by index with AGGREGATE_LABELS. selectAggregateValue maps a
     * value to its label and getAggregateChosenItem maps a label back, so "avg" at
     * AGGREGATE_CODES.AVG, 2, pairs with "Average".
     */
    public static final String[] AGGREGATE_VALUES = new String[] {
    	""
		, "sum"
		, "avg"
		, "max"
		, "min"
		, "count"
    };
	/**
	 * Used by index: [0] is the key and text of the super-class node and [1] of the target-class
	 * node in the alias group, while [2] is the id of the root's own-class node, so every path
	 * through that node begins with "Self".
	 */
	public static final String[] RESERVED_ALIAS = new String[] {
		"SuperClass"
		, "TargetClass"
		, "Self"
	};
	/**
	 * The constructor picks ATTRIBUTE, RELATIONSHIP or ENTITY from the entry's type when no mode
	 * is given; only an explicit argument can select NONE or IMPORTED_RELATIONSHIP.
	 */
	public static enum Mode {NONE,ATTRIBUTE,RELATIONSHIP,IMPORTED_RELATIONSHIP,ENTITY};
	
	/**
	 * Element being defined; isDependendant and the condition tree compare against it to leave it
	 * and whatever depends on it out of the choices.
	 */
	private IWebMLElement entryElement;
	/**
	 * Class the roots start from: the attribute's owner, the role's source class, or the entry
	 * class itself.
	 */
	private IDomainClass entity;
	private Mode mode;
	/**
	 * Alias per key alias, held by reference, so every setAliasFor and removeAlias change is seen
	 * by whoever passed the map in.
	 */
	private Map<String,String> aliasMap;
	/**
	 * Nodes registered per key alias; one key can list several nodes, for example one in each tree
	 * built by this manager.
	 */
	private Map<String,List<TreeNode>> keyAlias2TreeNodes;
	private final AbstractSelectionWizard fWizard;
	
	/**
	 * An IAttribute entry gives its parent class, an IAssociationRole its source class, and
	 * anything else must be an IDomainClass or the cast throws ClassCastException. A non-null mode
	 * always wins; with a null mode an attribute gives ATTRIBUTE, a role RELATIONSHIP and a class
	 * ENTITY.
	 */
	public DerivationTreeManager(IWebMLElement entryElement, Map<String,String> aliasMap, Mode mode, AbstractSelectionWizard wizard) {
		this.entryElement = entryElement;
		this.aliasMap = aliasMap;
		fWizard = wizard;
		reset();
		if (entryElement instanceof IAttribute) {
			entity = ((IAttribute)entryElement).getParentDomainClass();
			if (mode == null) {
				this.mode = Mode.ATTRIBUTE;
			}
		}
		else if (entryElement instanceof IAssociationRole) {
			entity = ((IAssociationRole)entryElement).getSourceDomainClass();
			if (mode == null) {
				this.mode = Mode.RELATIONSHIP;
			}
		}
		else {
			entity = (IDomainClass)entryElement;
			if (mode == null) {
				this.mode = Mode.ENTITY;
			}
		}
		if (mode != null) {
			this.mode = mode;
		}
	}
	
	public final AbstractSelectionWizard getWizard() {
		return fWizard;
	}	

	/**
	 * Drops every registration by swapping in a new map; existing nodes keep their keys and are
	 * listed again only when register is next called on them.
	 */
	public final void reset() {
		keyAlias2TreeNodes = new HashMap();
	}
	
	public final IWebMLElement getEntryElement() {
		return entryElement;
	}
	
	private IDomainClass getEntity() {
		return entity;
	}

	public final Map<String,String> getAliasMap() {
		return aliasMap;
	}
	
	private Mode getMode() {
		return mode;
	}

	public boolean isDependendant(IWebMLElement elem) {
		if (elem==null) return false;
		
		List<String> depIds = new ArrayList<String>();
		try {
			depIds = DerivationPlugin.getDependencies(elem);
		}
		catch(Throwable e) {
		}
		// Adding elem's own id makes the entry element count as dependent on itself, which keeps
		// it out of its own trees.
		depIds.add(elem.valueOf("@id"));
		return depIds.contains(entryElement.valueOf("@id"));
	}

	/**
	 * Returns the last node of the only selected path, or null when nothing or more than one path
	 * is selected; the cast expects the TreeNode items that setTreeViewerProviders arranges.
	 */
	public static TreeNode getSelectedTreeNode(TreeViewer tv){
		ITreeSelection selection = (ITreeSelection)tv.getSelection();
		TreePath[] treePaths = selection.getPaths();
		Object selObj = null;
		if (treePaths != null && treePaths.length == 1) {
			selObj = treePaths[0].getLastSegment();
		}
		return (TreeNode)selObj;
	}
	/**
	 * Lists the nodes of the only selected path from the top segment down to the selected node;
	 * with no selection or several paths the list is empty.
	 */
	public static List<TreeNode> getSelectedTreeNodePath(TreeViewer tv){
		ITreeSelection selection = (ITreeSelection)tv.getSelection();
		TreePath[] treePaths = selection.getPaths();
		List<TreeNode> list = new ArrayList();
		if (treePaths != null && treePaths.length == 1) {
			TreePath treePath = treePaths[0];
			int cnt = treePath.getSegmentCount();
			for (int i=0 ; i<cnt ; ++i) {
				list.add((TreeNode)treePath.getSegment(i));
			}
			return list ;
		}
		return list;
	}

	/**
	 * Selects the node named by a dotted path such as "Self.r1.a3". A first segment equal to
	 * "Self" is searched among the root's children, where the own-class node carries that id; any
	 * other first segment is looked up among the alias group's children, whose browser id is their
	 * alias. Each later segment must equal a child's browser id. Once a segment misses, node stays
	 * null, the root is selected instead and false is returned.
	 */
	public static boolean selectTreeNode(TreeViewer viewer, String input) {
		AbstractRootTreeNode root = (AbstractRootTreeNode)viewer.getInput();
		TreeNode node = root;
		String[] strs = StringUtils.split(input, '.');
		for (int j=0 ; j<strs.length ; j++) {
			String id = strs[j];
			// The alias group exists only after the root's children were built with the group
			// enabled; otherwise node becomes null here and the whole lookup fails.
			if (j==0 && !RESERVED_ALIAS[2].equals(id)) {
				node = root.getAliasGroupTreeNode();
			}
			if (node!=null) {
				// getElements builds missing children, so the walk creates nodes along the path
				// even in branches never expanded.
				TreeNode[] children = (TreeNode[])node.getElements();
				TreeNode newNode = null;
				for (int i=0 ; newNode==null && children != null && i<children.length ; ++i) {
					TreeNode child = children[i];
					if (id.equals(child.getBrowserId())) {
						newNode = child;
					}
				}
				node = newNode;
			}
		}
		boolean res = node!=null;
		if (node==null) {
			node = root;
		}
		// Reveals the node found, or the root when the path was not found.
		viewer.setSelection(new StructuredSelection(node), true);
		return res;
	}

	/**
	 * Maps the stored aggregate value to its label through the shared index, then selects the
	 * combo item with that label. An unknown value, or a label the combo does not hold, leaves the
	 * selection unchanged. Example: "max" is at index 3, so the item "Maximum" is selected.
	 */
	public static void selectAggregateValue(Combo combo, String aggregateValue) {
		String aggregateLabel = null;
		for (int i=0 ; aggregateLabel==null && i<AGGREGATE_VALUES.length ; ++i) {
			if (AGGREGATE_VALUES[i].equals(aggregateValue)) {
				aggregateLabel = AGGREGATE_LABELS[i];
			}
		}
		if (aggregateLabel == null) return;
		String[] items = combo.getItems();
		int index = -1;
		for (int i=0 ; index == -1 && items != null && i<items.length ; ++i) {
			String item = items[i];
			if (aggregateLabel.equals(item)) {
				index = i;
			}
		}
		if (index>=0) {
			combo.select(index);
		}		
	}
	/**
	 * Returns {value, label} for the selected item, found by matching the label in
	 * AGGREGATE_LABELS; with no selection or an unknown label it falls back to the NONE pair, both
	 * entries empty strings.
	 */
	public static String[] getAggregateChosenItem(Combo combo) {
		int sel = combo.getSelectionIndex();
		String item = sel >=0 ? combo.getItem(sel) : null;
		for (int i=0 ; item!=null && i<AGGREGATE_LABELS.length ; ++i) {
			if (item.equals(AGGREGATE_LABELS[i])) {
				return new String[] {AGGREGATE_VALUES[i],item};
			}
		}
		return new String[] {AGGREGATE_VALUES[AGGREGATE_CODES.NONE],AGGREGATE_LABELS[AGGREGATE_CODES.NONE]};
	}

	/**
	 * A prefix test, so the exact keys "SuperClass" and "TargetClass" match as well as any key
	 * starting with them; a null key never matches.
	 */
	private boolean belongToAliasGroup(String keyAlias) {
		if (keyAlias != null && (keyAlias.startsWith(RESERVED_ALIAS[0]) || keyAlias.startsWith(RESERVED_ALIAS[1]))) {
			return true;
		}
		return false;
	}
		
	/**
	 * Adds the node to its key's list only once, however often register runs, and stores the list
	 * back so a fresh list from getTreeNodesFor is kept.
	 */
	private void registerTreeNode(TreeNode treeNode) {
		if (treeNode == null) return;
		String keyAlias = treeNode.getKeyAlias();
		List<TreeNode> list = getTreeNodesFor(keyAlias);
		if (!list.contains(treeNode))
			list.add(treeNode);
		keyAlias2TreeNodes.put(keyAlias, list);
	}
	
	/**
	 * Get the list of all TreeNodes (folders or simple nodes are exchangeable) 
	 * whose key alias is the given one.
	 */
	public List<TreeNode> getTreeNodesFor(String keyAlias) {
		if (keyAlias != null) {
			List<TreeNode> list = (List)keyAlias2TreeNodes.get(keyAlias);
			// The stored list itself is returned, so changes to it reach the registry; a missing
			// key gives a new list that is not stored.
			return list!=null ? list : new ArrayList() ;
		}
		return new ArrayList();
	}	

	private Set<Map.Entry<String,String>> getAliasMapEntrySet() {
		return aliasMap.entrySet();
	}
	
	public String getAliasFor(TreeNode treeNode) {
		String key = treeNode.getKeyAlias();
		return getAliasForKey(key);
	}	
	
	/**
	 * A missing key and an empty alias both give "", which callers treat as no alias.
	 */
	private String getAliasForKey(String key) {
		return StringUtils.defaultIfEmpty(aliasMap.get(key),"");
	}	
	
	/**
	 * A null or empty alias removes the entry for the node's key instead of storing it. register
	 * then recomputes this node's cached paths so a suffix such as "(as o)" appears or disappears
	 * at once; nodes below it keep their own cached paths until they are recomputed.
	 */
	public void setAliasFor(TreeNode treeNode, String alias) {
		String key = treeNode.getKeyAlias();
		if (alias != null && !alias.equals("")) {
			aliasMap.put(key, alias);
		}
		else {
			aliasMap.remove(key);
		}
		treeNode.register();
	}

	/**
	 * Removes every key mapped to the given alias, so an alias set on several keys goes in one
	 * call. Keys are gathered first and removed in a second pass because removing from the map
	 * while iterating its entry set would throw ConcurrentModificationException. Null or empty
	 * input, or an empty map, does nothing.
	 */
	public void removeAlias(String alias) {
		if (aliasMap == null || aliasMap.isEmpty() || alias == null || alias.equals("")) return;
		Set<String> keysToRemove = new HashSet();
		for (Iterator it = aliasMap.entrySet().iterator() ; it.hasNext() ;) {
			Map.Entry<String,String> entry = (Map.Entry)it.next();
			String key = entry.getKey();
			String value = entry.getValue();
			if (alias.equals(value)) {
				keysToRemove.add(key);	
			}
		}
		for (Iterator it = keysToRemove.iterator() ; it.hasNext() ;) {
			String key = (String)it.next();
			aliasMap.remove(key);
		}
	}
	
	/**
	 * Returns the map's live values view, which can hold one alias more than once, or null rather
	 * than an empty collection when there are no aliases.
	 */
	public Collection<String> getUsedAlias() {
		if (aliasMap != null && !aliasMap.isEmpty()) {
			return aliasMap.values();
		}
		return null;
	}

	/**
	 * Builds the tree for a condition operand with the alias group enabled and aliases written
	 * into values. Under a class node it lists attributes, skipping dependants and, for the
	 * imported and calculated attribute wizards, simple calculated attributes. It then follows
	 * relationships outward through role 1 to the target class and inward through role 2 to the
	 * source class. Each reached class becomes an alias-capable node whose id and from are the
	 * role's id, so a class reached by role r1 from Self has the path "Self.r1".
	 */
	public AbstractRootTreeNode createConditionRootTreeNode(boolean isFirstOp) {
		return new AbstractRootTreeNode(this, getEntity(), isFirstOp, true, new TreeNodeCreatorProvider() {
			public Object[] createChildren(TreeNode treeNode) {
				List<TreeNode> list = new ArrayList();
				if (treeNode.element instanceof IDomainClass) {
					boolean noSimpleCalcAttrs = fWizard instanceof ImportedAttributeDerivedElementWizard || fWizard instanceof CalculatedAttributeDerivedElementWizard;
					IDomainClass entity = (IDomainClass)treeNode.element;
					for (IAttribute attr : entity.getAllAttributeList()) {
						if (isDependendant(attr)) continue;
						if (noSimpleCalcAttrs) {
							if (DomainModelHelper.isSimpleCalculated(attr)) {
								continue;
							}
						}
						list.add(new TreeNode(attr, treeNode, false, "", WebMLElementLabelProvider.getAttributeTypeText(attr), attr.valueOf("@id"), WebMLElementLabelProvider.INSTANCE.getText(attr), null, treeNode.belongAliasGroup));
					}
					// In the first operand's tree the own-class node shows only attributes;
					// navigation appears under it only in the second operand's tree, and under
					// every reached class in both.
					if (!treeNode.isFirstOp() || ! treeNode.getFolderPath(false).equals(RESERVED_ALIAS[2])) {
						for (IAssociation rel : DomainClassHelper.getAllOutgoingRelationships(entity)) {
							if (isDependendant(rel)) continue ;
							IDomainClass tgEnt = rel.getTargetDomainClass();
							IAssociationRole role = (IAssociationRole)rel.getAssociationRole1();
							if (isDependendant(role)) continue ;
							// Relationships with the entry element as either role are left out of
							// the choices.
							if (rel.getAssociationRole1() == entryElement  || rel.getAssociationRole2() == entryElement) {
								continue;
							}
							// isDependendant returns false for null, so relationships without a
							// target or role get through the tests above and are dropped only
							// here.
							if (tgEnt == null || role == null) continue;
							list.add(new TreeNode(tgEnt, treeNode, true, role.valueOf("@id"), "", role.valueOf("@id"), WebMLElementLabelProvider.INSTANCE.getText(role), null, treeNode.belongAliasGroup));
						}
						for (IAssociation rel : DomainClassHelper.getAllIncomingRelationships(entity)) {
							if (isDependendant(rel)) continue ;
							if (rel.getAssociationRole1() == entryElement  || rel.getAssociationRole2() == entryElement) {
								continue;
							}
							IDomainClass sgEnt = rel.getSourceDomainClass();
							IAssociationRole role = (IAssociationRole)rel.getAssociationRole2();
							if (isDependendant(role)) continue ;
							if (sgEnt == null || role == null) continue;
							list.add(new TreeNode(sgEnt, treeNode, true, role.valueOf("@id"), "", role.valueOf("@id"), WebMLElementLabelProvider.INSTANCE.getText(role), null, treeNode.belongAliasGroup));
						}
					}
				}
				return list.toArray(new TreeNode[list.size()]);
			}
		}, true);
	}

	/**
	 * Tree for imported attributes: no alias group and no alias suffix in node text. The own-class
	 * node lists no attributes, so any attribute picked lies at least one role away, as in
	 * "Self.r1.a3". Simple calculated attributes are dropped only for the imported-attribute
	 * wizard, and relationships are followed both ways without the entry-role check of the
	 * condition tree.
	 */
	public AbstractRootTreeNode createImportedAttributeRootTreeNode() {
		return new AbstractRootTreeNode(this, getEntity(), true, false, new TreeNodeCreatorProvider() {
			public Object[] createChildren(TreeNode treeNode) {
				List<TreeNode> list = new ArrayList();
				if (treeNode.element instanceof IDomainClass) {
					boolean noSimpleCalcAttrs = fWizard instanceof ImportedAttributeDerivedElementWizard;
					IDomainClass entity = (IDomainClass)treeNode.element;
					if (! treeNode.getFolderPath(false).equals(RESERVED_ALIAS[2])) {
						for (IAttribute attr : entity.getAllAttributeList()) {
							if (isDependendant(attr)) continue;
							if (noSimpleCalcAttrs) {
								if (DomainModelHelper.isSimpleCalculated(attr)) {
									continue;
								}
							}
							list.add(new TreeNode(attr, treeNode, false, "", WebMLElementLabelProvider.getAttributeTypeText(attr), attr.valueOf("@id"), WebMLElementLabelProvider.INSTANCE.getText(attr), null, treeNode.belongAliasGroup));
						}
					}
					for (IAssociation rel : DomainClassHelper.getAllOutgoingRelationships(entity)) {
						if (isDependendant(rel)) continue ;
						IDomainClass tgEnt = rel.getTargetDomainClass();
						IAssociationRole role = (IAssociationRole)rel.getAssociationRole1();
						if (isDependendant(role)) continue ;
						if (tgEnt == null || role == null) continue;
						list.add(new TreeNode(tgEnt, treeNode, true, role.valueOf("@id"), "", role.valueOf("@id"), WebMLElementLabelProvider.INSTANCE.getText(role), null, treeNode.belongAliasGroup));
					}
					for (IAssociation rel : DomainClassHelper.getAllIncomingRelationships(entity)) {
						if (isDependendant(rel)) continue ;
						IDomainClass sgEnt = rel.getSourceDomainClass();
						IAssociationRole role = (IAssociationRole)rel.getAssociationRole2();
						if (isDependendant(role)) continue ;
						if (sgEnt == null || role == null) continue;
						list.add(new TreeNode(sgEnt, treeNode, true, role.valueOf("@id"), "", role.valueOf("@id"), WebMLElementLabelProvider.INSTANCE.getText(role), null, treeNode.belongAliasGroup));
					}
				}
				return list.toArray(new TreeNode[list.size()]);
			}
		}, true) {
			protected boolean canShowAliasSuffix() {
				return false;
			}
		};
	}

	public AbstractRootTreeNode createSimpleImportedAttributeRootTreeNode() {
		return new AbstractRootTreeNode(this, getEntity(), true, false, new TreeNodeCreatorProvider() {
			public Object[] createChildren(TreeNode treeNode) {
				List<TreeNode> list = new ArrayList();
				if (treeNode.element instanceof IDomainClass) {
					IDomainClass entity = (IDomainClass)treeNode.element;
					if (! treeNode.getFolderPath(false).equals(RESERVED_ALIAS[2])) {
						for (IAttribute attr : entity.getAllAttributeList()) {
							if (isDependendant(attr)) continue;
							list.add(new TreeNode(attr, treeNode, false, "", WebMLElementLabelProvider.getAttributeTypeText(attr), attr.valueOf("@id"), WebMLElementLabelProvider.INSTANCE.getText(attr), null, treeNode.belongAliasGroup,false));
						}
					}
					for (IAssociation rel : DomainClassHelper.getAllOutgoingRelationships(entity)) {
						if (isDependendant(rel)) continue ;
						IDomainClass tgEnt = rel.getTargetDomainClass();
						IAssociationRole role = (IAssociationRole)rel.getAssociationRole1();
						if (isDependendant(role)) continue ;
						// The role is tested for null before @maxCard is read; the later null
						// check then drops relationships without a role or class.
						if (role != null) {
							if (!role.valueOf("@maxCard").equals("1")) continue;
						}
						if (tgEnt == null || role == null) continue;
						list.add(new TreeNode(tgEnt, treeNode, true, role.valueOf("@id"), "", role.valueOf("@id"), WebMLElementLabelProvider.INSTANCE.getText(role), null, treeNode.belongAliasGroup,false));
					}
					for (IAssociation rel : DomainClassHelper.getAllIncomingRelationships(entity)) {
						if (isDependendant(rel)) continue ;
						IDomainClass sgEnt = rel.getSourceDomainClass();
						IAssociationRole role = (IAssociationRole)rel.getAssociationRole2();
						if (isDependendant(role)) continue ;
						if (role != null) {
							if (!role.valueOf("@maxCard").equals("1")) continue;
						}
						if (sgEnt == null || role == null) continue;
						list.add(new TreeNode(sgEnt, treeNode, true, role.valueOf("@id"), "", role.valueOf("@id"), WebMLElementLabelProvider.INSTANCE.getText(role), null, treeNode.belongAliasGroup,false));
					}
				}
				return list.toArray(new TreeNode[list.size()]);
			}
		}, false) {
			protected boolean canShowAliasSuffix() {
				return false;
			}
		};
	}


	
	/**
	 * Calculated attributes use the aggregated-attribute tree unchanged.
	 */
	public AbstractRootTreeNode createCalculatedAttributeRootTreeNode() {
		return createAggregatedAttributeRootTreeNode();
	}

	/**
	 * An attribute is listed only when getAvailableAggregateItems gives it at least one label, so
	 * only decimal, integer, float, time, timestamp, date and string attributes appear, including
	 * those of the own-class node. Simple calculated attributes are dropped for the
	 * calculated-attribute wizard, and the simple-calculated wizard gets no relationships, so its
	 * tree stays on the starting class.
	 */
	public AbstractRootTreeNode createAggregatedAttributeRootTreeNode() {
		return new AbstractRootTreeNode(this, getEntity(), true, false, new TreeNodeCreatorProvider() {
			public Object[] createChildren(TreeNode treeNode) {
				List<TreeNode> list = new ArrayList();
				if (treeNode.element instanceof IDomainClass) {
					boolean noSimpleCalcAttrs = fWizard instanceof CalculatedAttributeDerivedElementWizard;
					boolean noNavigation = fWizard instanceof SimpleCalculatedAttributeDerivedElementWizard;
					IDomainClass entity = (IDomainClass)treeNode.element;
					for (IAttribute attr : entity.getAllAttributeList()) {
						if (isDependendant(attr)) continue;
						if (noSimpleCalcAttrs) {
							if (DomainModelHelper.isSimpleCalculated(attr)) {
								continue;
							}
						}
						String[] aggrs = getAvailableAggregateItems(attr);
						// A BOOLEAN attribute, for example, yields an empty array and is skipped.
						if (aggrs==null||aggrs.length<1) continue;
						list.add(new TreeNode(attr, treeNode, false, "", WebMLElementLabelProvider.getAttributeTypeText(attr), attr.valueOf("@id"), WebMLElementLabelProvider.INSTANCE.getText(attr), null, treeNode.belongAliasGroup));
					}
					if (!noNavigation) {
						for (IAssociation rel : DomainClassHelper.getAllOutgoingRelationships(entity)) {
							if (isDependendant(rel)) continue ;
							IDomainClass tgEnt = rel.getTargetDomainClass();
							IAssociationRole role = (IAssociationRole)rel.getAssociationRole1();
							if (isDependendant(role)) continue ;
							if (tgEnt == null || role == null) continue;
							list.add(new TreeNode(tgEnt, treeNode, true, role.valueOf("@id"), "", role.valueOf("@id"), WebMLElementLabelProvider.INSTANCE.getText(role), null, treeNode.belongAliasGroup));
						}
						for (IAssociation rel : DomainClassHelper.getAllIncomingRelationships(entity)) {
							if (isDependendant(rel)) continue ;
							IDomainClass sgEnt = rel.getSourceDomainClass();
							IAssociationRole role = (IAssociationRole)rel.getAssociationRole2();
							if (isDependendant(role)) continue ;
							if (sgEnt == null || role == null) continue;
							list.add(new TreeNode(sgEnt, treeNode, true, role.valueOf("@id"), "", role.valueOf("@id"), WebMLElementLabelProvider.INSTANCE.getText(role), null, treeNode.belongAliasGroup));
						}
					}
				}
				return list.toArray(new TreeNode[list.size()]);
			}
		}, true) {
			protected boolean canShowAliasSuffix() {
				return false;
			}
		};
	}

	/**
	 * Tree for imported relationships: it lists only relationships, never attributes, and skips
	 * inputRel in both directions by identity, so inputRel never appears as a step.
	 */
	public AbstractRootTreeNode createImportedRelationshipRootTreeNode(IAssociation inputRel) {
		return new AbstractRootTreeNode(this, getEntity(), true, false, new TreeNodeCreatorProvider() {
			public Object[] createChildren(TreeNode treeNode) {
				List<TreeNode> list = new ArrayList();
				if (treeNode.element instanceof IDomainClass) {
					IDomainClass entity = (IDomainClass)treeNode.element;
					for (IAssociation rel : DomainClassHelper.getAllOutgoingRelationships(entity)) {
						if (isDependendant(rel)) continue ;
						if (rel == inputRel) continue ;
						IDomainClass tgEnt = rel.getTargetDomainClass();
						IAssociationRole role = (IAssociationRole)rel.getAssociationRole1();
						if (isDependendant(role)) continue ;
						if (tgEnt == null || role == null) continue;
						list.add(new TreeNode(tgEnt, treeNode, true, role.valueOf("@id"), "", role.valueOf("@id"), WebMLElementLabelProvider.INSTANCE.getText(role), null, treeNode.belongAliasGroup));
					}
					for (IAssociation rel : DomainClassHelper.getAllIncomingRelationships(entity)) {
						if (isDependendant(rel)) continue ;
						if (rel == inputRel) continue;
						IDomainClass sgEnt = rel.getSourceDomainClass();
						IAssociationRole role = (IAssociationRole)rel.getAssociationRole2();
						if (isDependendant(role)) continue ;
						if (sgEnt == null || role == null) continue;
						list.add(new TreeNode(sgEnt, treeNode, true, role.valueOf("@id"), "", role.valueOf("@id"), WebMLElementLabelProvider.INSTANCE.getText(role), null, treeNode.belongAliasGroup));
					}
				}
				return list.toArray(new TreeNode[list.size()]);
			}
		}, true) {
			protected boolean canShowAliasSuffix() {
				return false;
			}
		};
	}



	/**
	 * Installs label, content and sorting strategies that read TreeNode objects; the viewer's
	 * input should then be a root from the methods above, whose children the content provider
	 * shows as top-level items.
	 */
	public void setTreeViewerProviders(TreeViewer tv) {
		tv.setLabelProvider(new TreeLabelProvider());
		tv.setContentProvider(new TreeContentProvider());
		tv.setComparator(new TreeViewerComparator());
	}

	/**
	 * 
	 * @param element
	 * @return the labels of the aggregate functions available for the element;
	 *         empty if there are none
	 */
	public static String[] getAvailableAggregateItems(IWebMLElement element) {
		// The arrays list AGGREGATE_CODES that index AGGREGATE_LABELS. Attribute types match
		// case-insensitively; any other type, or any other element kind, leaves the result empty.
		// Example: an INTEGER attribute gives "", "Sum", "Average", "Maximum", "Minimum", and a
		// class gives "" and "Count". Every non-empty result starts with the empty NONE label.
		int[] codes = new int[] {};
		if (element instanceof IAttribute) {
			IAttribute attr = (IAttribute)element;
			String type = attr.valueOf("@type");
			if (DomainModelHelper.AttributeType.DECIMAL.getName().equalsIgnoreCase(type)
					|| DomainModelHelper.AttributeType.INTEGER.getName().equalsIgnoreCase(type)
					|| DomainModelHelper.AttributeType.FLOAT.getName().equalsIgnoreCase(type)) {
				codes = new int[] {
						AGGREGATE_CODES.NONE // none
						, AGGREGATE_CODES.SUM // sum
						, AGGREGATE_CODES.AVG // avg
						, AGGREGATE_CODES.MAX // max
						, AGGREGATE_CODES.MIN // min
				};
			}
			else if (DomainModelHelper.AttributeType.TIME.getName().equalsIgnoreCase(type)
					|| DomainModelHelper.AttributeType.TIMESTAMP.getName().equalsIgnoreCase(type)
					|| DomainModelHelper.AttributeType.DATE.getName().equalsIgnoreCase(type)	
					|| DomainModelHelper.AttributeType.STRING.getName().equalsIgnoreCase(type)
					) {
				codes = new int[] {
						AGGREGATE_CODES.NONE // none
						, AGGREGATE_CODES.MAX // max
						, AGGREGATE_CODES.MIN // min
				};
			}
		}
		else if (element instanceof IDomainClass) {
			codes = new int[] {
					AGGREGATE_CODES.NONE // none
					, AGGREGATE_CODES.COUNT // count
			};
		}
		String[] s = new String[codes.length];
		for (int i=0 ; i<codes.length ; i++) {
			int c = codes[i];
			s[i] = AGGREGATE_LABELS[c];
		}
		return s;
	}	
	
	/**
	 * 
	 * @param element a IDomainClass or a IAttribute
	 * @return the COMPARATOR_CODES available for the element
	 */
	public static int[] getAvailableComparatorItems(IWebMLElement element, String aggregateValue) {
		// The default holds AGGREGATE_CODES.NONE, whose value 0 equals COMPARATOR_CODES.NONE, so
		// an attribute of an unlisted type, or any other element kind, gets just the NONE
		// comparator.
		int[] codes = new int[] {AGGREGATE_CODES.NONE};
		if (element instanceof IAttribute) {
			IAttribute attr = (IAttribute)element;
			String type = attr.valueOf("@type");
			if (DomainModelHelper.AttributeType.DECIMAL.getName().equalsIgnoreCase(type)
					|| DomainModelHelper.AttributeType.INTEGER.getName().equalsIgnoreCase(type)
					|| DomainModelHelper.AttributeType.FLOAT.getName().equalsIgnoreCase(type)) {
				codes = new int[] {
					COMPARATOR_CODES.EQUAL
					, COMPARATOR_CODES.NOT_EQUAL 
					, COMPARATOR_CODES.LESS 
					, COMPARATOR_CODES.LESS_OR_EQUAL
					, COMPARATOR_CODES.GREATER
					, COMPARATOR_CODES.GREATER_OR_EQUAL 
					, COMPARATOR_CODES.IS_NULL 
					, COMPARATOR_CODES.IS_NOT_NULL
					, COMPARATOR_CODES.IN 
					, COMPARATOR_CODES.NOT_IN
				};
			}
			else if (DomainModelHelper.AttributeType.TIME.getName().equalsIgnoreCase(type)
					|| DomainModelHelper.AttributeType.TIMESTAMP.getName().equalsIgnoreCase(type)
					|| DomainModelHelper.AttributeType.DATE.getName().equalsIgnoreCase(type)	
					) {
				codes = new int[] {
					COMPARATOR_CODES.EQUAL
					, COMPARATOR_CODES.NOT_EQUAL
					, COMPARATOR_CODES.LESS 
					, COMPARATOR_CODES.LESS_OR_EQUAL
					, COMPARATOR_CODES.GREATER
					, COMPARATOR_CODES.GREATER_OR_EQUAL 
					, COMPARATOR_CODES.IS_NULL 
					, COMPARATOR_CODES.IS_NOT_NULL
					, COMPARATOR_CODES.IN 
					, COMPARATOR_CODES.NOT_IN
				};
			}
			else if (DomainModelHelper.AttributeType.BOOLEAN.getName().equalsIgnoreCase(type)) {
				codes = new int[] {
					COMPARATOR_CODES.EQUAL
					, COMPARATOR_CODES.NOT_EQUAL
					, COMPARATOR_CODES.IS_NULL
					, COMPARATOR_CODES.IS_NOT_NULL
					, COMPARATOR_CODES.IN
					, COMPARATOR_CODES.NOT_IN
				 	, COMPARATOR_CODES.IS_TRUE
				 	, COMPARATOR_CODES.IS_FALSE
				};
			}
			else if (DomainModelHelper.AttributeType.PASSWORD.getName().equalsIgnoreCase(type)
						|| DomainModelHelper.AttributeType.BLOB.getName().equalsIgnoreCase(type)
					) {
				codes = new int[] {
					COMPARATOR_CODES.IS_NULL 
					, COMPARATOR_CODES.IS_NOT_NULL
				};
			}
			else if (DomainModelHelper.AttributeType.URL.getName().equalsIgnoreCase(type)) {
				codes = new int[] {
					COMPARATOR_CODES.EQUAL
					, COMPARATOR_CODES.NOT_EQUAL
					, COMPARATOR_CODES.IS_NULL
					, COMPARATOR_CODES.IS_NOT_NULL
					, COMPARATOR_CODES.IN
					, COMPARATOR_CODES.NOT_IN
				};
			}
			else if (DomainModelHelper.AttributeType.STRING.getName().equalsIgnoreCase(type)
					|| DomainModelHelper.AttributeType.TEXT.getName().equalsIgnoreCase(type)) {
				codes = new int[] {
					COMPARATOR_CODES.EQUAL
					, COMPARATOR_CODES.NOT_EQUAL
					, COMPARATOR_CODES.IS_NULL
					, COMPARATOR_CODES.IS_NOT_NULL
					, COMPARATOR_CODES.CONTAINS
					, COMPARATOR_CODES.BEGINS_WITH
					, COMPARATOR_CODES.ENDS_WITH
					, COMPARATOR_CODES.IN
					, COMPARATOR_CODES.NOT_IN
				};
			}
		}
		else if (element instanceof IDomainClass) {
			IDomainClass entity = (IDomainClass)element;
			// aggregateValue must be a stored value such as "avg", not a label; the NONE value ""
			// and null both count as no aggregate.
			boolean isNumericAggregate = AGGREGATE_VALUES[AGGREGATE_CODES.AVG].equals(aggregateValue)
				|| AGGREGATE_VALUES[AGGREGATE_CODES.COUNT].equals(aggregateValue)
				|| AGGREGATE_VALUES[AGGREGATE_CODES.MAX].equals(aggregateValue)
				|| AGGREGATE_VALUES[AGGREGATE_CODES.MIN].equals(aggregateValue)
				|| AGGREGATE_VALUES[AGGREGATE_CODES.SUM].equals(aggregateValue);
			// With an aggregate, a class offers the ordering comparators plus IN, NOT IN and IS A
			// whether or not it has a generalization. Without one it offers IN and NOT IN, with IS
			// A added only when a generalization exists.
			if (entity.getGeneralization() != null) {
				if (isNumericAggregate) {
					codes = new int[] {
							COMPARATOR_CODES.EQUAL
							, COMPARATOR_CODES.NOT_EQUAL
							, COMPARATOR_CODES.LESS 
							, COMPARATOR_CODES.LESS_OR_EQUAL
							, COMPARATOR_CODES.GREATER
							, COMPARATOR_CODES.GREATER_OR_EQUAL 
							, COMPARATOR_CODES.IN
							, COMPARATOR_CODES.NOT_IN
							, COMPARATOR_CODES.IS_A
					};
				}
				else {
					codes = new int[] {
							COMPARATOR_CODES.IN
							, COMPARATOR_CODES.NOT_IN
							, COMPARATOR_CODES.IS_A
					};
				}
			}
			else {
				if (isNumericAggregate) {
					codes = new int[] {
							COMPARATOR_CODES.EQUAL
							, COMPARATOR_CODES.NOT_EQUAL 
							, COMPARATOR_CODES.LESS 
							, COMPARATOR_CODES.LESS_OR_EQUAL
							, COMPARATOR_CODES.GREATER
							, COMPARATOR_CODES.GREATER_OR_EQUAL 
							, COMPARATOR_CODES.IN 
							, COMPARATOR_CODES.NOT_IN
							, COMPARATOR_CODES.IS_A
					};
				}
				else {
					codes = new int[] {
							COMPARATOR_CODES.IN 
							, COMPARATOR_CODES.NOT_IN
					};
				}
					
			}
		}
		return codes;
	}	

	/**
	 * Wraps a model element together with its dotted id and label paths, the key under which its
	 * alias is stored, and its lazily built children. Nodes take the manager, creator strategy and
	 * first-operand flag from their parent at construction, so a whole tree shares one strategy
	 * and one alias map.
	 */
	public static class TreeNode {

		private IWebMLElement element;
		private TreeNode parent;
		/**
		 * Set for class nodes reached through a role; the own-class node, attributes and
		 * alias-group entries pass false.
		 */
		private boolean canDefineAlias;
		/**
		 * Id of the role a class node was reached through, shown in getText; empty for attributes.
		 */
		private String from;
		private String typeText;
		/**
		 * These four cached paths are filled by recomputeFolderPathRecursivelly: ids or names
		 * joined by '.', with or without the "(as alias)" suffix.
		 */
		private String folderPath;
		private String folderPathAsLabel;
		private String folderPathWithAlias;
		private String folderPathAsLabelWithAlias;
		/**
		 * Segment this node adds to ids paths and the key selectTreeNode matches; empty for the
		 * root and the alias group.
		 */
		private String id;
		private String name; // a.k.a. label
		/**
		 * True when the node was built with an explicit key alias, as every alias-group child is;
		 * such nodes return their alias in place of value and label.
		 */
		private boolean usedAsAlias;
		/**
		 * Copied from the parent when the node is built; the root has no parent and gets its flag
		 * from setFirstOpFlag before any child exists.
		 */
		private boolean isFirstOp;
		/**
		 * Key into the alias map, either given explicitly or computed by computeKeyAlias.
		 */
		private String keyAlias;
		private boolean belongAliasGroup;
		/**
		 * Filled on first getElements and cleared by resetChildren.
		 */
		private Object[] children;
		private DerivationTreeManager treeMgr;
		private TreeNodeCreatorProvider treeNodeCreatorProvider;
		/**
		 * When true, parent paths in value and label include the "(as alias)" suffixes; the simple
		 * imported tree builds all its nodes with false.
		 */
		protected final boolean useAliasInValue;

		TreeNode(IWebMLElement element, TreeNode parent, boolean canDefineAlias, String from, String typeText, String id, String name, String keyAlias ,boolean belongAliasGroup) {
			this(element,parent,canDefineAlias,from,typeText,id,name,keyAlias,belongAliasGroup,true);
		}

		TreeNode(IWebMLElement element, TreeNode parent, boolean canDefineAlias, String from, String typeText, String id, String name, String keyAlias ,boolean belongAliasGroup, boolean useAliasInValue) {
			// Inherits manager and creator strategy from the parent; with a null parent both are
			// null.
			this(parent!=null ? parent.treeMgr : null, element, parent, canDefineAlias, from, typeText, id, name, keyAlias, belongAliasGroup, parent!=null ? parent.getTreeNodeCreatorProvider() : null, useAliasInValue);
		}

		/**
		 * Paths are computed before the key alias is known because computeKeyAlias reads the
		 * cached parent path. register then lists the node under its key and recomputes the paths
		 * with the alias that key maps to. Example: a class c2 reached by role r1 from the
		 * own-class node gets key "Self.r1.c2", and an attribute a3 under it gets "Self.r1.a3".
		 */
		TreeNode(DerivationTreeManager treeMgr, IWebMLElement element, TreeNode parent, boolean canDefineAlias, String from, String typeText, String id, String name, String keyAlias ,boolean belongAliasGroup, TreeNodeCreatorProvider treeNodeCreatorProvider, boolean useAliasInValue) {
			this.useAliasInValue = useAliasInValue;
			this.treeNodeCreatorProvider = treeNodeCreatorProvider;
			this.treeMgr = treeMgr;
			this.element = element;
			this.parent = parent;
			this.canDefineAlias = canDefineAlias;
			this.belongAliasGroup = belongAliasGroup;
			this.from = from;
			this.typeText = typeText;
			this.id = id;
			this.usedAsAlias = keyAlias != null && !keyAlias.equals("");
			this.isFirstOp = parent!=null ? parent.isFirstOp() : false;
			this.name = StringUtils.defaultIfEmpty(name, "");
			recomputeFolderPathRecursivelly();
			this.keyAlias = keyAlias;
			if (this.keyAlias==null) {
				this.keyAlias = computeKeyAlias();
			}
			this.register();
		}
		
		/**
		 * Asks up the parent chain, so the root decides; the root variants that return false hide
		 * aliases in the text of every node of their tree.
		 */
		protected boolean canShowAliasSuffix() {
			if (parent!=null) {
				return parent.canShowAliasSuffix();
			}
			return true;
		}

		protected final TreeNodeCreatorProvider getTreeNodeCreatorProvider() {
			return treeNodeCreatorProvider;
		}

		protected final DerivationTreeManager treeDerivationTreeManager() {
			return treeMgr;
		}
		
		protected final Mode getMode() {
			// Nodes without a manager report NONE.
			return treeMgr != null ? treeMgr.getMode() : Mode.NONE;
		}

		/**
		 * Recomputes the whole chain up to the root first, so each call re-derives every
		 * ancestor's paths before this node's. Example: under the own-class node "Self", whose
		 * name is empty, a node with id r1, name Orders and alias o in a first-operand tree gets
		 * "Self.r1", "Orders", "Self.r1(as o)" and "Orders(as o)".
		 */
		public final void recomputeFolderPathRecursivelly() {
			folderPath = "";
			folderPathAsLabel = "";
			folderPathWithAlias = "";
			folderPathAsLabelWithAlias = "";
			// Nodes with an empty id (root, alias group) keep all paths empty, so their
			// children's paths start at their own ids.
			if (id.equals("")) return;
			if (parent != null) {
				parent.recomputeFolderPathRecursivelly();
			}
			String p = "";
			p = getParentFolderPath(false);
			if (!p.equals("")) p = p+".";
			folderPath = p + id;

			p = getParentFolderPathAsLabel(false);
			if (!p.equals("")) p = p+".";
			folderPathAsLabel = p + name;

			p = getParentFolderPath(true);
			if (!p.equals("")) p = p+".";
			folderPathWithAlias = p + id + getAliasPart();

			p = getParentFolderPathAsLabel(true);
			if (!p.equals("")) p = p+".";
			folderPathAsLabelWithAlias = p + name + getAliasPart();
		}

		/**
		 * The next getElements call rebuilds the children through the creator strategy, picking up
		 * alias or model changes.
		 */
		public final void resetChildren() {
			this.children = null;
		}

		/**
		 * A node with no element or no strategy has no children; the root and the alias group
		 * override this.
		 */
		protected Object[] createChildren() {
			if (element != null && treeNodeCreatorProvider != null) {
				return treeNodeCreatorProvider.createChildren(this);
			}
			else {
				return new TreeNode[0];
			}
		}

		public String getBrowserId() {
			return id;
		}
		
		public boolean belongAliasGroup() {
			return belongAliasGroup;
		}
		
		/**
		 * Called from the constructor and from setAliasFor; the manager must be set. Adding is
		 * idempotent, and the recompute here is what makes a newly set alias show in the cached
		 * paths.
		 */
		public void register() {
			treeMgr.registerTreeNode(this);
			recomputeFolderPathRecursivelly();
		}

		protected boolean isFirstOp() {
			return isFirstOp;
		}

		public final void setFirstOpFlag(boolean isFirstOp) {
			this.isFirstOp = isFirstOp;
		}

		protected String getFolderPath(final boolean withAlias) {
			if(withAlias){
				return folderPathWithAlias;
			}
			return folderPath;
		}
		
		protected String getFolderPathAsLabel(final boolean withAlias) {
			if (withAlias) {
				return folderPathAsLabelWithAlias;
			}
			return folderPathAsLabel;
		}
		
		/**
		 * Parent path plus this node's id, such as "Self.r1" for id r1 under "Self"; an empty id
		 * yields just the parent path, which is "" inside the alias group.
		 */
		protected final String getIdsPath(final boolean withAlias) {
			String s = getParentFolderPath(withAlias);
			if (!s.equals("")) s = s + ".";
			return s + id;
		}

		/**
		 * Only class nodes append their class id, so the class reached by r1 gets "Self.r1.c2"
		 * while its attribute a3 gets "Self.r1.a3"; the own-class node's key is "Self." followed
		 * by the starting class id.
		 */
		private final String computeKeyAlias() {
			String path = getIdsPath(false);
			String entityId = element instanceof IDomainClass ? element.valueOf("@id") : "";
			if (!entityId.equals("")) {
				if (!path.equals("")) path = path + ".";
				return path + entityId;
			}
			return path;
		}
		
		public final String getKeyAlias() {
			return keyAlias;
		}
		
		/**
		 * Alias nodes, and every node of a second-operand tree, return their alias alone when one
		 * is set; otherwise the value is the ids path plus this node's suffix. Example: with alias
		 * o on key "Self.r1.c2", the class node's value is "o" in a second-operand tree and
		 * "Self.r1(as o)" in a first-operand one.
		 */
		public final String getValue() {
			if(usedAsAlias || !isFirstOp){
				String alias = treeMgr.getAliasFor(this);
				if(!alias.equals("")){
					return alias;
				}
			}
			return getIdsPath(useAliasInValue)+getAliasPart();
		}
		
		/**
		 * Same choice as getValue but built from names, and the suffix is added only when
		 * useAliasInValue is set.
		 */
		public final String getLabel() {
			if(usedAsAlias || !isFirstOp){
				String alias = treeMgr.getAliasFor(this);
				if(!alias.equals("")){
					return alias;
				}
			}
			String s = getParentFolderPathAsLabel(useAliasInValue);
			if (!s.equals("")) s = s + ".";
			s = s+name;
			return s + (useAliasInValue ? getAliasPart() : "");
		}
		
		/**
		 * Suffixes appear only in first-operand trees; a second-operand node yields "" even with
		 * an alias set, since getValue and getLabel then use the alias directly.
		 */
		private final String getAliasPart() {
			if (!isFirstOp) return "";
			String alias = StringUtils.defaultIfEmpty(treeMgr.getAliasFor(this), "");
			if (!alias.equals("")) {
				alias = "(as "+alias+")";
			}
			return alias;
		}

		protected final String getParentFolderPath(final boolean withAlias) {
			if(parent == null) {
				return "";
			}
			return parent.getFolderPath(withAlias);
		}
		
		protected final String getParentFolderPathAsLabel(final boolean withAlias) {
			if(parent == null) {
				return "";
			}
			return parent.getFolderPathAsLabel(withAlias);
		}

		public final boolean canDefineAlias() {
			return canDefineAlias;
		}

		public final TreeNode getParent() {
			return parent;
		}

		public final IWebMLElement getElement() {
			return element;
		}

		/**
		 * Builds text as name, then "[type]" when typeText is set, then the role's name as "(from
		 * name)" when from resolves to an association role or the raw id in parentheses otherwise,
		 * then " AS alias" only when the root allows suffixes. trim drops the trailing space of
		 * the name part when nothing follows it.
		 */
		public String getText() {
			boolean canShowAliasSuffix = canShowAliasSuffix();
			String alias = canShowAliasSuffix ? StringUtils.defaultIfEmpty((element == null ? null : treeMgr.getAliasFor(this)), "") : "";
			String nameText = WebMLElementLabelProvider.INSTANCE.getText(element)+" ";
			// Nodes built with an explicit key show the alias in parentheses; the alias-group
			// subclasses replace getText altogether.
			if (usedAsAlias) {
				return nameText + "("+alias+")";
			}
			String typePart = !typeText.equals("") ? "["+typeText+"]" : "";
			String fromPart = "";
			if (!from.equals("")) {
				fromPart = "("+from+")";
				if (element != null) {
					IMFElement fromElem = element.getElementById(from); 
					if (fromElem instanceof IAssociationRole) {
						fromPart = "(from "+fromElem.valueOf("@name")+")";
					}
				}
			}
			String aliasPart = "";
			if (!alias.equals("")) {
				aliasPart = " AS "+ alias;
			}
			return (nameText + typePart + fromPart + aliasPart).trim();
		}

		/**
		 * Debug form with an F: or S: prefix for first- or second-operand trees.
		 */
		public String toString() {
			return (isFirstOp ? "F:" : "S:") + getText() + "  Label='"+getLabel()+"'  Value='"+getValue()+"'  KeyAlias='"+getKeyAlias()+"'";
		}
		
		public Image getImage() {
			return WebMLElementLabelProvider.INSTANCE.getImage(element);
		}

		/**
		 * Built once per node and cached; hasChildren in the content provider also comes here, so
		 * checking for children already creates them.
		 */
		public final Object[] getElements() {
			if (children == null) {
				children = createChildren();
			}
			return children;
		}
	}

	/**
	 * Top of each tree: it has no element, id, name or parent and is registered under the key "".
	 * Its children come from createChildren below, not from the creator strategy, which it only
	 * hands down.
	 */
	public static class AbstractRootTreeNode extends TreeNode {
		private IDomainClass entity;
		private AliasGroupTreeNode aliasGroupTreeNode;
		private boolean enableAliasGroupTreeNode;

		public AbstractRootTreeNode(DerivationTreeManager treeMgr, IDomainClass entity, boolean isFirstOp, boolean enableAliasGroupTreeNode, TreeNodeCreatorProvider treeNodeCreatorProvider, boolean useAliasInValue) {
			super(treeMgr, null, null, false, "", "", "", "", null, false, treeNodeCreatorProvider, useAliasInValue);
			this.enableAliasGroupTreeNode = enableAliasGroupTreeNode;
			// Set after super because the TreeNode constructor copies the flag only from a parent,
			// which the root lacks.
			setFirstOpFlag(isFirstOp);
			this.entity = entity;
		}

		public IDomainClass getEntity() {
			return entity;
		}

		public AliasGroupTreeNode getAliasGroupTreeNode() {
			return aliasGroupTreeNode;
		}

		@Override
		public String getText() {
			return "Reachables Items";
		}

		/**
		 * Builds the own-class node in ATTRIBUTE and RELATIONSHIP modes and the alias group when
		 * enabled, in that order. In other modes the tree holds only the alias group, or nothing.
		 * Each call makes a fresh alias group, replacing the one selectTreeNode reads.
		 */
		@Override
		protected Object[] createChildren() {
			if (enableAliasGroupTreeNode) {
				aliasGroupTreeNode = new AliasGroupTreeNode(this);
			}
			TreeNode t = null;
			if (getMode() == Mode.ATTRIBUTE || getMode() == Mode.RELATIONSHIP) {
				// The own-class node has id "Self" and an empty name, so ids paths start with
				// "Self" while label paths start at the next segment.
				t = new TreeNode(getEntity(), this, false, RESERVED_ALIAS[2], "", RESERVED_ALIAS[2], "", null, false, useAliasInValue) {
					public String getText() {
						return super.getText();
					}
				};
			}
			if (t != null && aliasGroupTreeNode != null) {
				return new TreeNode[]{t,aliasGroupTreeNode};
			}
			else if (aliasGroupTreeNode != null) {
				return new TreeNode[]{aliasGroupTreeNode};
			}
			else if (t != null) {
				return new TreeNode[]{t};
			}
			return new TreeNode[0];
		}
	}

	/**
	 * Folder of aliased nodes; its empty id keeps its own paths empty, so its children's values
	 * come from their explicit keys and aliases.
	 */
	static class AliasGroupTreeNode extends TreeNode {

		AliasGroupTreeNode(AbstractRootTreeNode root) {
			super(null, root, false, "", "", "", "", null, false, root.useAliasInValue);
		}

		@Override
		public String getText() {
			return "Aliases";
		}

		/**
		 * Turns each alias map entry into a node, skipping the reserved keys themselves, entries
		 * with an empty alias, and, in a first-operand tree, any key starting with a reserved
		 * name. It then adds the super-class node in ENTITY mode or the target-class node in
		 * RELATIONSHIP mode, each of which stores its reserved alias in the map as a side effect.
		 */
		@Override
		protected Object[] createChildren() {
			List<TreeNode> list = new ArrayList();
			IDomainClass dClass = ((AbstractRootTreeNode)getParent()).getEntity();
			for (Map.Entry<String, String> entry : treeDerivationTreeManager().getAliasMapEntrySet()) {
				String key = entry.getKey();
				if (RESERVED_ALIAS[0].equals(key) || RESERVED_ALIAS[1].equals(key)) continue;
				String[] ids = StringUtils.split(key, '.');
				if (ids == null || ids.length < 1) continue;
				// the last id of the key identifies the aliased element
				String id = ids[ids.length-1];
				IWebMLElement elem = (IWebMLElement)dClass.getElementById(id);
				String alias = entry.getValue();
				boolean b = treeDerivationTreeManager().belongToAliasGroup(key);
				if (alias == null || alias.equals("") || (isFirstOp() && b)) continue;
				list.add(createAliasTreeNode(elem, key));
			}		
			TreeNode t = null;
			if (getMode() == Mode.ENTITY) {
				t = createSuperDomainClassTreeNode(dClass);
				if (t != null) {
					list.add(t);
				}
			}
			else if (getMode() == Mode.RELATIONSHIP && getMode() != Mode.IMPORTED_RELATIONSHIP) {
				t = createTargetDomainClassTreeNode();
				if (t != null) {
					list.add(t);
				}
			}
			return list.toArray(new TreeNode[list.size()]);
		}

		/**
		 * Text and browser id are the alias, which lets selectTreeNode match a path's first
		 * segment by alias name; the key is passed explicitly, so usedAsAlias is set.
		 */
		private TreeNode createAliasTreeNode(IWebMLElement elem, String key) {
			String alias = treeDerivationTreeManager().getAliasForKey(key);
			TreeNode t = new TreeNode(elem, this, false, "", "", "", "", key ,true, useAliasInValue){
				public String getText() {
					return alias;
				}
				public String getBrowserId() {
					return alias;
				}
			};
			return t;
		}

		/**
		 * Returns null when the class has no generalization or super class; otherwise stores the
		 * alias "SuperClass" under the key "SuperClass", which later rebuilds skip in the alias
		 * loop.
		 */
		private TreeNode createSuperDomainClassTreeNode(IDomainClass entity) {
			IGeneralization gen = entity.getGeneralization();
			if (gen == null) return null;
			IDomainClass superEntity = gen.getSuperDomainClass();
			if (superEntity == null) return null;
			TreeNode t = new TreeNode(superEntity, this, false, "", "", "", "", RESERVED_ALIAS[0] ,true, useAliasInValue){
				public String getText() {
					return RESERVED_ALIAS[0];
				}
			};
			treeDerivationTreeManager().setAliasFor(t,RESERVED_ALIAS[0]);
			return t;
		}

		/**
		 * Only a role entry gives a node: a role 1 yields the association's target class, any
		 * other role its source class. The role's parent element must be an IAssociation for the
		 * cast to hold.
		 */
		private TreeNode createTargetDomainClassTreeNode() {
			if (! (treeDerivationTreeManager().getEntryElement() instanceof IAssociationRole)) return null;
			IAssociationRole rel = (IAssociationRole)treeDerivationTreeManager().getEntryElement();
			IDomainClass tgEntity = null;
			if (rel instanceof IAssociationRole1) {
				tgEntity = ((IAssociation)rel.getParentElement()).getTargetDomainClass();
			}
			else {
				tgEntity = ((IAssociation)rel.getParentElement()).getSourceDomainClass();
			}
			if (tgEntity == null) return null;
			TreeNode t = new TreeNode(tgEntity, this, false, "", "", "", "", RESERVED_ALIAS[1] ,true, useAliasInValue){
				public String getText() {
					return RESERVED_ALIAS[1];
				}
			};
			treeDerivationTreeManager().setAliasFor(t,RESERVED_ALIAS[1]);
			return t;
		}

	}

	/**
	 * Indices into AGGREGATE_LABELS and AGGREGATE_VALUES.
	 */
	public static interface AGGREGATE_CODES {
		public final static int NONE = 0;
		public final static int SUM = 1;
		public final static int AVG = 2;
		public final static int MAX = 3;
		public final static int MIN = 4;
		public final static int COUNT = 5;
	}

	/**
	 * Indices into COMPARATOR_LABELS and COMPARATOR_VALUES, in the same order.
	 */
	public static interface COMPARATOR_CODES {
		public final static int NONE = 0;
		public final static int EQUAL = 1;
		public final static int NOT_EQUAL = 2;
		public final static int LESS = 3;
		public final static int LESS_OR_EQUAL = 4;
		public final static int GREATER = 5;
		public final static int GREATER_OR_EQUAL = 6;
		public final static int IS_NULL = 7;
		public final static int IS_NOT_NULL = 8;
		public final static int CONTAINS = 9;
		public final static int BEGINS_WITH = 10;
		public final static int ENDS_WITH = 11;
		public final static int IN = 12;
		public final static int NOT_IN = 13;
		public final static int IS_A = 14;
		public final static int IS_TRUE = 15;
		public final static int IS_FALSE = 16;
	}
	
	/**
	 * Each tree variant supplies one to build a node's children on demand; it receives the node
	 * being expanded, and the arrays it returns are cast to TreeNode[] by selectTreeNode.
	 */
	private static interface TreeNodeCreatorProvider {
		public Object[] createChildren(TreeNode root);
	}

	/**
	 * Delegates text and image to the node, falling back to LabelProvider defaults for other
	 * objects or a missing image.
	 */
	private static class TreeLabelProvider extends LabelProvider {

		public String getText(Object element) {
			if (element instanceof TreeNode) {
				return ((TreeNode)element).getText();
			}
			return super.getText(element);
		}

		public Image getImage(Object element) {
			Image img = null;
			if (element instanceof TreeNode) {
				img = ((TreeNode)element).getImage();
			}
			if (img == null) {
				img = super.getImage(element);
			}
			return img;
		}
	}


	/**
	 * Exposes the lazy node children to the viewer; getElements returns the input's children, so
	 * the root itself is never shown.
	 */
	private static class TreeContentProvider implements ITreeContentProvider {

		public Object[] getChildren(Object element) {
			if (element instanceof TreeNode) {
				return ((TreeNode)element).getElements();
			}
			return null;
		}
		public Object[] getElements(Object element) {
			return getChildren(element);
		}		

		/**
		 * Builds the children to answer, so every node the viewer checks for an expand arrow gets
		 * its children created.
		 */
		public boolean hasChildren(Object element) {

			if (getChildren(element).length > 0) {
				return true;
			}
			return false;
		}
		
		public Object getParent(Object element) {
			if (element instanceof TreeNode) {
				return ((TreeNode)element).getParent();
			}
			return null;
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object old_input, Object new_input) {
		}

	}

	/**
	 * Sorts by category first, then by label through WebMLTreeChildrenComparator, as
	 * ViewerComparator does with a given comparator.
	 */
	private static class TreeViewerComparator extends ViewerComparator {
	
		public TreeViewerComparator() {
			super(WebMLTreeChildrenComparator.INSTANCE);
		}

		/**
		 * The own-class node, whose path is exactly "Self", comes first (0) and the alias group
		 * second (1). Other nodes rank by element type: attribute 2, class 3, association 4, role
		 * 5, anything else 6. Alias entries have empty paths, so they fall to the element-type
		 * ranks.
		 */
		public int category(Object element) {
			if (element instanceof TreeNode) {
				TreeNode treeNode = (TreeNode)element;
				if (treeNode.getFolderPath(false).equals(RESERVED_ALIAS[2])) {
					return 0;
				}
				else if (element instanceof AliasGroupTreeNode) {
					return 1;
				}
				element = ((TreeNode)element).getElement();
			}
			if (element instanceof IAttribute) {
				return 2;
			}
			else if (element instanceof IDomainClass) {
				return 3;
			}
			else if (element instanceof IAssociation) {
				return 4;
			}
			else if (element instanceof IAssociationRole) {
				return 5;
			}
			return 6;
		}
		
	}
}
