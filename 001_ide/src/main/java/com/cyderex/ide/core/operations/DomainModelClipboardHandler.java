/*
 * Clipboard handler for a domain model: it declares which deployment attributes are copied, which
 * child element types it owns, and how the model appears in diagrams and model documentation.
 * Diagram children are the packages and domain classes directly under a domain model, and also
 * under a package while standalone packages are disabled. Model documentation is produced only for
 * the standard sheet kind, through a DomainModelDocSheet.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.core.modeldoc.sheets.DomainModelDocSheet;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IDataServices;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.IUserServices;
import com.cyderex.ide.model.WebMLPropertyGroup;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The clipboard handler for {@link IDomainModel}s
 */
public final class DomainModelClipboardHandler extends UnmodifiableWithoutIdClipboardHandler implements ModelDocSheetProvider {

	/**
	 * The same attribute name that DomainClassUpdateStrategy reacts to when clearing database
	 * mapping.
	 */
	public static final String DERIVATION_QUERY_ATTRIBUTE_NAME = "derivationQuery";

	public DomainModelClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlersMap, Class<? extends IMFElement> rootElementType) {
		super(clipboardHandlersMap, rootElementType);
	}

	@Override
	public final boolean canContainOtherMainModel() {
		return true;
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> map) {
		// Six descriptors, all in the deployment doc type and property group; only
		// useQualifiedEntities is handled as a boolean.
		map.add(new ClipboardAttributeDescriptor("packageName", "Java Package Name", WebMLDocAttributeType.DEPLOYMENT, WebMLPropertyGroup.DEPLOYMENT));
		map.add(new ClipboardAttributeDescriptor("usePureHibernateEntities", "Use Pure Hibernate Classes", WebMLDocAttributeType.DEPLOYMENT, WebMLPropertyGroup.DEPLOYMENT));
		map.add(new ClipboardBooleanAttributeDescriptor("useQualifiedEntities", "Use Qualified Classes", WebMLDocAttributeType.DEPLOYMENT, WebMLPropertyGroup.DEPLOYMENT));
		map.add(new ClipboardAttributeDescriptor("volatileKeyPolicy", "Java Beans Key Policy", WebMLDocAttributeType.DEPLOYMENT, WebMLPropertyGroup.DEPLOYMENT));
		map.add(new ClipboardAttributeDescriptor("volatileApplicationConnectionCount", "Application Database Connections", WebMLDocAttributeType.DEPLOYMENT, WebMLPropertyGroup.DEPLOYMENT));
		map.add(new ClipboardAttributeDescriptor("volatileSessionConnectionCount", "Session Database Connections", WebMLDocAttributeType.DEPLOYMENT, WebMLPropertyGroup.DEPLOYMENT));
	}

	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> childTypesMap) {
		// Registers five child element types: associations, databases, subtypes, data services and
		// user services.
		addChildNodeType(childTypesMap, IAssociation.class);
		addChildNodeType(childTypesMap, IDatabase.class);
		addChildNodeType(childTypesMap, ISubType.class);
		addChildNodeType(childTypesMap, IDataServices.class);
		addChildNodeType(childTypesMap, IUserServices.class);
	}

	@Override
	public Collection<? extends IMFElement> getDiagramChildren(IMFElement diagramElem, IMFElement elem) {
		// A hash set, so duplicates collapse and the returned order is not the model order; an
		// element that is neither a domain model nor a handled package yields an empty set.
		Set<IMFElement> set = new HashSet<IMFElement>();
		if (elem instanceof IDomainModel) {
			IDomainModel model = (IDomainModel) elem;
			set.addAll(model.getPackageList());
			set.addAll(model.getDomainClassList());
		}
		// Packages list their own children here only while standalone packages are disabled;
		// otherwise a package contributes nothing through this handler.
		if (!PackageClipboardHandler.ENABLE_STANDALONE) {
			if (elem instanceof IPackage) {
				IPackage model = (IPackage) elem;
				set.addAll(model.getPackageList());
				set.addAll(model.getDomainClassList());
			}
		}
		// Returned as a read-only view, so callers cannot add to the diagram child set.
		return Collections.unmodifiableSet(set);
	}

	@Override
	public boolean hasDiagram() {
		return true;
	}

	@Override
	public ModelDocSheet createModelDocSheet(IMFElement model, String id, IModelDocContext modelDocContext, DocSheetKind sheetKind) {
		// Any sheet kind other than the standard one gets no documentation sheet from this
		// handler.
		if (!ModelDocSheet.STANDARD_SHEET_KIND.equals(sheetKind)) {
			return null;
		}
		ModelDocSheet webMLDocSheet = new DomainModelDocSheet(model, id, 
				modelDocContext);
		return webMLDocSheet;
	}

	@Override
	public boolean showLinksInDiagram(IMFElement element) {
		return true;
	}

}
