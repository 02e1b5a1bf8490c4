/*
 * Clipboard handler for the data services element. It copies the database reference, schema, table
 * prefix and caching attributes, and it declares service classes as children. The Caching enum
 * pairs a display label with the value stored in the caching attribute. getCaching works out the
 * effective caching for a data services element or a service class; a service class with no value
 * of its own uses the value of its project's data services. The handler has no name attribute, no
 * model doc sheet and no diagram.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IDataServices;
import com.cyderex.ide.model.IServiceClass;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DataServicesClipboardHandler extends UnmodifiableWithoutIdClipboardHandler implements ModelDocSheetProvider {
	/**
	 * label is the display text. value is the text stored in the caching attribute, and getCaching
	 * matches against it.
	 */
	public enum Caching {
		NO_CACHE("No Cache", "noCache"),
		DEFAULT_CACHE("Default Cache", "defaultCache");
		
		public final String label;
		public final String value;
		
		private Caching(String label, String value) {
			this.label = label;
			this.value = value;
		}
	}

	/**
	 * Unlike the other three descriptors, this one is a ClipboardIdRefsAttributeDescriptor, so the
	 * database attribute is treated as an id reference.
	 */
	public final static IClipboardAttributeDescriptor DATA_SERVICES_DATABASE_PROPERTY = new ClipboardIdRefsAttributeDescriptor(
			"db:dataServicesDatabase", "Data Services Database", false, ModelDocAttributeType.GENERAL,
			MFCommonPropertyGroup.GENERAL);

	public final static IClipboardAttributeDescriptor DATA_SERVICES_SCHEMA_PROPERTY = new ClipboardAttributeDescriptor(
			"db:dataServicesSchema", "Data Services Schema", ModelDocAttributeType.GENERAL,
			MFCommonPropertyGroup.GENERAL);

	public final static IClipboardAttributeDescriptor DATA_SERVICES_TABLE_PREFIX_PROPERTY = new ClipboardAttributeDescriptor(
			"db:dataServicesTablePrefix", "Data Services Table Prefix", ModelDocAttributeType.GENERAL,
			MFCommonPropertyGroup.GENERAL);

	public final static IClipboardAttributeDescriptor DATA_SERVICE_CACHING_PROPERTY = new ClipboardAttributeDescriptor(
			"dataServiceCaching", "Caching", ModelDocAttributeType.GENERAL,
			MFCommonPropertyGroup.GENERAL);

	public DataServicesClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> idHandlers, Class<? extends IMFElement> publicType) {
		super(idHandlers, publicType);
	}

	@Override
	protected boolean hasNameAttribute() {
		return false;
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attrs) {
		attrs.add(DATA_SERVICES_DATABASE_PROPERTY);
		attrs.add(DATA_SERVICES_SCHEMA_PROPERTY);
		attrs.add(DATA_SERVICES_TABLE_PREFIX_PROPERTY);
		attrs.add(DATA_SERVICE_CACHING_PROPERTY);
	}

	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> childIds) {
		addChildNodeType(childIds, IServiceClass.class);
	}

	@Override
	protected void fillCustomPublicTypes(Set<Class<? extends IMFElement>> publicTypes) {
		// Only delegates to the superclass and adds no public types of its own.
		super.fillCustomPublicTypes(publicTypes);
	}

	@Override
	public boolean canContainOtherMainModel() {
		return false;
	}

	@Override
	public ModelDocSheet createModelDocSheet(IMFElement mainElement, String id,
			IModelDocContext context, DocSheetKind sheetKind) {
		// Null means no model doc sheet; the diagram methods below likewise report that there is
		// no diagram.
		return null;
	}

	@Override
	public Collection<? extends IMFElement> getDiagramChildren(
			IMFElement parent, IMFElement child) {
		return null;
	}

	@Override
	public boolean hasDiagram() {
		return false;
	}

	@Override
	public boolean showLinksInDiagram(IMFElement parent) {
		return hasDiagram();
	}

	/**
	 * Builds the attribute query as "@" plus the attribute name and matches the result against the
	 * enum values. For example, "noCache" gives NO_CACHE. On a data services element, a missing or
	 * empty value gives DEFAULT_CACHE.
	 */
	public static Caching getCaching(IMFElement model) {
		if (model instanceof IDataServices) {
			String caching = model.valueOf(new StringBuilder().append('@').append(DATA_SERVICE_CACHING_PROPERTY.getAttributeName()).toString());
			if (Strings.isNullOrEmpty(caching)) {
				return Caching.DEFAULT_CACHE;
			}

			// A non-empty value that matches neither enum value falls through this loop to the
			// exception at the end.
			for (Caching c: Caching.values()) {
				if (c.value.equals(caching)) {
					return c;
				}
			}
		} else if (model instanceof IServiceClass) {
			// A service class reads its own caching attribute, named by
			// ServiceClassClipboardHandler's descriptor rather than by this class's descriptor.
			String caching = model.valueOf(new StringBuilder().append('@').append(ServiceClassClipboardHandler.DATA_SERVICE_CACHING_PROPERTY.getAttributeName()).toString());
			// The fallback recurses only once, because the project's data services element is
			// resolved by the first branch: it gets a matching value, DEFAULT_CACHE, or the
			// exception.
			if (Strings.isNullOrEmpty(caching)) {
				// inherit the caching of the data services
				return getCaching(((IServiceClass) model).getWebProject().getDomainModel().getDataServices());
			}

			for (Caching c: Caching.values()) {
				if (c.value.equals(caching)) {
					return c;
				}
			}
		}

		// Reached for any other element type, or for a non-empty stored value that matches no
		// Caching value.
		throw new RuntimeException("Unexpected model:\n" + model);
	}
}
