/*
 * Sets up clipboard copying and documentation for DataModel elements. Static tables hold the three
 * deployment attributes to copy and the ordered child node types. No children are required. Only
 * the standard sheet kind produces a DataModelDocSheet. The handler reports that it has a diagram
 * and shows links in it. The diagram children come from a data model's own packages and entities,
 * and from a package's too unless standalone packages are enabled.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.core.modeldoc.sheets.DataModelDocSheet;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IDataModel;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IRelationship;
import com.cyderex.ide.model.ISubType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataModelClipboardHandler extends UnmodifiableWithoutIdClipboardHandler implements ModelDocSheetProvider {

	public static final String DERIVATION_QUERY_ATTRIBUTE_NAME = "derivationQuery";

	/**
	 * Insertion order is kept, running from Package through Comment. The database child is keyed
	 * with its db prefix.
	 */
	private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = 
			new LinkedHashMap<String, Class<? extends IMFElement>>();

	/**
	 * Nothing is ever put into this map, so a data model has no required child types.
	 */
	private static final Map<String, Class<? extends IMFElement>> REQUIRED_CHILD_NODE_TYPES = 
			new HashMap<String, Class<? extends IMFElement>>();

	private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = 
			new ArrayList<IClipboardAttributeDescriptor>();

	static {
		// Only these three deployment attributes are copied. Unlike the module and unit handlers,
		// no name or XY descriptors are added.
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("packageName", "Java Package Name",
				WebMLDocAttributeType.DEPLOYMENT));
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("volatileKeyPolicy", "Volatile Key Policy",
				WebMLDocAttributeType.DEPLOYMENT));
		ATTRIBUTES_TO_COPY.add(new ClipboardAttributeDescriptor("usePureHibernateEntities", "Use Pure Hibernate Entities",
				WebMLDocAttributeType.DEPLOYMENT));

		CHILD_NODE_TYPES.put("Package", IPackage.class);
		CHILD_NODE_TYPES.put("Entity", IEntity.class);
		CHILD_NODE_TYPES.put("Relationship", IRelationship.class);
		CHILD_NODE_TYPES.put("db:Database", IDatabase.class);
		CHILD_NODE_TYPES.put("SubType", ISubType.class);
		CHILD_NODE_TYPES.put("Property", IProperty.class);
		CHILD_NODE_TYPES.put("Comment", IComment.class);

	}

	public DataModelClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	@Override
	public Map<String, Class<? extends IMFElement>> getRequiredChildNodeTypesMap() {
		return REQUIRED_CHILD_NODE_TYPES;
	}

	@Override
	public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
		return CHILD_NODE_TYPES;
	}

	@Override
	public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
		return ATTRIBUTES_TO_COPY;
	}

	@Override
	public ModelDocSheet createModelDocSheet(IMFElement model, String id, IModelDocContext modelDocContext,
			DocSheetKind sheetKind) {
		// Any kind other than the standard sheet kind returns null, so callers must handle a null
		// sheet.
		if (!ModelDocSheet.STANDARD_SHEET_KIND.equals(sheetKind)) {
			return null;
		}
		ModelDocSheet webMLDocSheet = new DataModelDocSheet(model, id, modelDocContext);
		return webMLDocSheet;
	}

	@Override
	public String getXPathCondition() {
		return "self::DataModel";
	}

	/**
	 * This is final and always true, so subclasses cannot turn it off.
	 */
	@Override
	public final boolean canContainOtherMainModel() {
		return true;
	}

	@Override
	public Collection<? extends IMFElement> getDiagramChildren(IMFElement diagramElem, IMFElement elem) {
		// A HashSet drops duplicate elements and keeps no order. Any element that is neither a
		// data model nor a package yields an empty set.
		Set<IMFElement> set = new HashSet<IMFElement>();
		if (elem instanceof IDataModel) {
			IDataModel model = (IDataModel) elem;
			set.addAll(model.getPackageList());
			set.addAll(model.getEntityList());
		}
		// Only direct child lists are read, with no recursion. For example, a package with 2
		// subpackages and 3 entities yields 5 children when ENABLE_STANDALONE is false, and an
		// empty set when it is true.
		if (!PackageClipboardHandler.ENABLE_STANDALONE) {
			if (elem instanceof IPackage) {
				IPackage model = (IPackage) elem;
				set.addAll(model.getPackageList());
				set.addAll(model.getEntityList());
			}
		}
		// The set is wrapped as unmodifiable, so callers cannot add or remove diagram children.
		return Collections.unmodifiableSet(set);
	}

	@Override
	public boolean hasDiagram() {
		return true;
	}

	@Override
	public boolean showLinksInDiagram(IMFElement element) {
		return true;
	}

}
