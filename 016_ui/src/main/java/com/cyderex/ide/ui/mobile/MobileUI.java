/*
 * Builds in-memory trees of server-side domain elements (classes, attributes, associations) for UI
 * selection lists. Each builder starts from a root node made from ServerElementInfoProvider.ROOT
 * and adds children created by TreeNode.get, which chooses the icon and sort category. Class trees
 * nest package ancestors. Attribute trees keep either key or non-key attributes, depending on the
 * client attribute. Association trees match the source and target classes. MobileUI is a lazily
 * created singleton with no other state.
 */
package com.cyderex.ide.ui.mobile;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.mobile.DataServiceDomainModels;
import com.cyderex.ide.core.mobile.DataServiceDomainModels.ServerElementInfoProvider.IServerAssociationInfo;
import com.cyderex.ide.core.mobile.DataServiceDomainModels.ServerElementInfoProvider.IServerAttributeInfo;
import com.cyderex.ide.core.mobile.DataServiceDomainModels.ServerElementInfoProvider.IServerDomainClassInfo;
import com.cyderex.ide.core.mobile.DataServiceDomainModels.ServerElementInfoProvider.IServerElementInfo;
import com.cyderex.ide.core.mobile.DataServiceDomainModels.ServerElementInfoProvider.IServerPackageInfoChild;
import com.cyderex.ide.core.mobile.IServerAssociationChainInfo;
import com.cyderex.ide.core.mobile.MobileCore;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.MFSpecialBehaviorProvider;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.eclipse.swt.graphics.Image;

public final class MobileUI {
	private static MobileUI instance;

	private MobileUI() {
		// Ensures the MobileCore default instance exists once this one is created.
		MobileCore.getDefault();
	}

	public static final MobileUI getDefault() {
		if (instance == null) {
			instance = new MobileUI();
		}

		return instance;
	}

	public TreeNode getAvailableUserServicesClasses(
			DataServiceDomainModels serverElementInfoProvider) {
		try {
			TreeNode rootNode = TreeNode
					.get(DataServiceDomainModels.ServerElementInfoProvider.ROOT,
							null);
			IServerDomainClassInfo serverDomainClassInfo = serverElementInfoProvider
					.getUserServiceDomainClassInfo();
			// The user service tree is flat: the single user service class sits directly under the
			// root.
			rootNode.children.add(TreeNode.get(serverDomainClassInfo, rootNode));
			return rootNode;
		} catch (Exception e) {
			Logs.logError(e, WRCorePlugin.getDefault().getBundle());
			// propagate always throws, here and in the other builders that call it, so the null
			// return is not reached.
			Throwables.propagate(e);
			return null;
		}
	}

	public TreeNode getAvailableDataServicesClasses(
			DataServiceDomainModels serverElementInfoProvider) {
		try {
			TreeNode rootNode = TreeNode
					.get(DataServiceDomainModels.ServerElementInfoProvider.ROOT,
							null);
			Map<String, TreeNode> infoMap = Maps.newHashMap();
			for (IServerDomainClassInfo serverDomainClassInfo : serverElementInfoProvider
					.getDataServiceDomainClassInfos()) {
				// This builds the ancestor chain by prepending while walking getParent until null,
				// so the path runs from the outermost package down to the class.
				List<IServerPackageInfoChild> path = Lists.newArrayList();
				IServerPackageInfoChild current = serverDomainClassInfo;
				while (current != null) {
					path.add(0, current);
					current = current
							.getParent(serverElementInfoProvider);
				}
				// Descends from the root, reusing any node already registered in infoMap under the
				// same id. For example, classes A and B in package q inside package p give paths
				// [p, q, A] and [p, q, B]; the second reuses p and q and only adds B under q.
				// Because infoMap spans the whole tree, equal ids anywhere share one node.
				TreeNode currentNode = rootNode;
				for (IServerPackageInfoChild parentInfo : path) {
					TreeNode node = infoMap.get(parentInfo.getId());
					if (node == null) {
						node = TreeNode.get(parentInfo, currentNode);
						infoMap.put(parentInfo.getId(), node);
						currentNode.children.add(node);
					}
					currentNode = node;
				}
			}
			return rootNode;
		} catch (Exception e) {
			Logs.logError(e, WRCorePlugin.getDefault().getBundle());
			Throwables.propagate(e);
			return null;
		}
	}

	public TreeNode getAvailableUserServicesAttributes(
			DataServiceDomainModels serverElementInfoProvider,
			IAttribute clientAttribute) {
		try {
			TreeNode rootNode = TreeNode
					.get(DataServiceDomainModels.ServerElementInfoProvider.ROOT,
							null);
			IServerDomainClassInfo serverDomainClassInfo = serverElementInfoProvider
					.getUserServiceDomainClassInfo();
			// For a REMOTE_OID client attribute only key server attributes are kept; for any other
			// client attribute only non-key ones are kept.
			boolean onlyKeyAttributes = MFSpecialBehaviorProvider.REMOTE_OID ==
					MFSpecialBehaviorProvider.get(clientAttribute);
			for (IServerAttributeInfo loopAttrInfo : serverDomainClassInfo
					.getServerAttributeInfos()) {
				if (onlyKeyAttributes != loopAttrInfo.isKey()) {
					continue;
				}
				String attributeId = loopAttrInfo.getId();
				// These ids are left out whatever their key flag.
				if ("secretKey".equals(attributeId)
						|| "token".equals(attributeId)
						|| "tokenExpirationDate".equals(attributeId)
						|| "password".equals(attributeId)) {
					continue;
				}
				rootNode.children.add(TreeNode.get(loopAttrInfo, rootNode));
			}
			return rootNode;
		} catch (Exception e) {
			Logs.logError(e, WRCorePlugin.getDefault().getBundle());
			Throwables.propagate(e);
			return null;
		}
	}

	public TreeNode getAvailableDataServicesAttributes(
			DataServiceDomainModels serverElementInfoProvider,
			IAttribute clientAttribute) {
		// The root is created outside the try, so on failure the method logs the error and returns
		// the root with whatever children were already added, possibly none, instead of throwing.
		TreeNode rootNode = TreeNode
				.get(DataServiceDomainModels.ServerElementInfoProvider.ROOT,
						null);
		try {
			// The server class is looked up by the @serverClass value of the client attribute's
			// parent domain class.
			String serverDomainClassId = clientAttribute.getParentDomainClass()
					.valueOf("@serverClass");
			IServerDomainClassInfo serverDomainClassInfo = serverElementInfoProvider
					.getDataServiceDomainClassInfo(serverDomainClassId);
			// The same key rule as the user service variant applies, but without the excluded ids.
			boolean onlyKeyAttributes = MFSpecialBehaviorProvider.REMOTE_OID == MFSpecialBehaviorProvider
					.get(clientAttribute);
			for (IServerAttributeInfo loopAttrInfo : serverDomainClassInfo
					.getServerAttributeInfos()) {
				if (onlyKeyAttributes != loopAttrInfo.isKey()) {
					continue;
				}
				rootNode.children.add(TreeNode.get(loopAttrInfo, rootNode));
			}
		} catch (Exception e) {
			Logs.logError(e, WRCorePlugin.getDefault().getBundle());
		}

		return rootNode;
	}

	public TreeNode getAvailableUserServicesAssociations(
			DataServiceDomainModels serverElementInfoProvider) {
		try {
			TreeNode rootNode = TreeNode
					.get(DataServiceDomainModels.ServerElementInfoProvider.ROOT,
							null);
			for (IServerAssociationChainInfo serverAssociationInfo : serverElementInfoProvider
					.getUserServicesAssociationChainInfos()) {
				// One child per association chain, with no filtering.
				rootNode.children.add(TreeNode
						.get(serverAssociationInfo, rootNode));
			}
			return rootNode;
		} catch (Exception e) {
			Logs.logError(e, WRCorePlugin.getDefault().getBundle());
			Throwables.propagate(e);
			return null;
		}
	}

	public TreeNode getAvailableDataServicesAssociations(
			DataServiceDomainModels serverElementInfoProvider,
			IServerDomainClassInfo sourceServerDomainClassInfo,
			IServerDomainClassInfo targetServerDomainClassInfo) {
		try {
			// A missing class info becomes a null id, which matches any class at that end.
			String serverDomainSourceClassId = sourceServerDomainClassInfo == null ? null
					: sourceServerDomainClassInfo.getId();
			String serverDomainTargetClassId = targetServerDomainClassInfo == null ? null
					: targetServerDomainClassInfo.getId();

			TreeNode rootNode = TreeNode
					.get(DataServiceDomainModels.ServerElementInfoProvider.ROOT,
							null);
			for (IServerAssociationInfo serverDomainAssociationInfo : serverElementInfoProvider
					.getDataServicesAssociationInfos()) {
				// accepted in either direction between source and target
				boolean accept = (serverDomainSourceClassId == null || serverDomainAssociationInfo
						.getSourceClassId().equals(serverDomainSourceClassId)) &&
						(serverDomainTargetClassId == null || serverDomainAssociationInfo
								.getTargetClassId().equals(
										serverDomainTargetClassId));
				// The second test swaps the ends. With source A and target B, an A-to-B
				// association passes the first test and B-to-A passes this one. A-to-C fails both.
				// When both ids are null, every association is kept.
				if (!accept) {
					accept = (serverDomainTargetClassId == null || serverDomainAssociationInfo
							.getSourceClassId().equals(
									serverDomainTargetClassId)) &&
							(serverDomainSourceClassId == null || serverDomainAssociationInfo
									.getTargetClassId().equals(
											serverDomainSourceClassId));
				}
				if (!accept) {
					continue;
				}
				rootNode.children.add(TreeNode.get(serverDomainAssociationInfo,
						rootNode));
			}
			return rootNode;
		} catch (Exception e) {
			Logs.logError(e, WRCorePlugin.getDefault().getBundle());
			Throwables.propagate(e);
			return null;
		}
	}

	/**
	 * Display data copied from a server element info when the node is made. The parent is null
	 * only for roots, and because children is private, only MobileUI code can add child nodes.
	 */
	public static final class TreeNode {
		public final String id;
		public final String name;
		public final Class<? extends IMFElement> publicType;
		/**
		 * Sort category that WebMLTreeChildrenComparator assigns to publicType.
		 */
		public final int category;
		public final String label;
		public final Image image;
		public final TreeNode parent;
		private final List<TreeNode> children = Lists.newArrayList();

		private TreeNode(String id,
				Class<? extends IMFElement> publicType, String label,
				Image image, @Nullable TreeNode parent) {
			this.id = id;
			// id must be non-empty, and publicType and image must be non-null, or construction
			// throws.
			Preconditions.checkArgument(!Strings.isNullOrEmpty(id));
			this.publicType = Preconditions.checkNotNull(publicType);
			this.category = WebMLTreeChildrenComparator.INSTANCE
					.getCategory(publicType);
			this.label = Strings.nullToEmpty(label);
			// label is never null because a null label becomes empty, but name keeps the raw
			// value, which can be null.
			this.name = label;
			this.image = Preconditions.checkNotNull(image);
			this.parent = parent;
		}

		/**
		 * Returns a new array, so callers cannot change the child list through it.
		 */
		public Object[] getChildrenAsArray() {
			return children.toArray();
		}

		/**
		 * Searches this node and its descendants depth-first, pre-order, and returns the first
		 * match. A null or empty id never matches.
		 */
		public TreeNode findById(String id) {
			if (Strings.isNullOrEmpty(id)) {
				return null;
			} else if (this.id.equals(id)) {
				return this;
			}

			for (TreeNode childNode : children) {
				TreeNode result = childNode.findById(id);
				if (result != null) {
					return result;
				}
			}
			return null;
		}

		private static TreeNode get(IServerElementInfo serverElementInfo,
				@Nullable TreeNode parent) {
			Image image;
			// The derived check comes first, so an attribute that is both derived and key gets the
			// derived icon. Plain attributes and non-attributes get the icon for their public
			// type.
			if (serverElementInfo instanceof IServerAttributeInfo &&
					((IServerAttributeInfo) serverElementInfo).isDerived()) {
				image = WebMLImages.DERIVED_ATTRIBUTE.get();
			} else if (serverElementInfo instanceof IServerAttributeInfo &&
					((IServerAttributeInfo) serverElementInfo).isKey()) {
				image = WebMLImages.KEY_ATTRIBUTE.get();
			} else {
				image = WebMLElementLabelProvider.INSTANCE
						.getImage(serverElementInfo.getPublicType());
			}

			return new TreeNode(serverElementInfo.getId(), serverElementInfo
					.getPublicType(), serverElementInfo.getName(), image,
					parent);
		}
	}
}
