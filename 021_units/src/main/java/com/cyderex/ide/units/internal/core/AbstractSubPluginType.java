/*
 * Describes a sub-plugin type read from a definition element. It reads the element name, id and
 * name prefixes, labels, display orders, cardinality, i18n flag, preferred icon and IsEnabled
 * script, then loads the properties. Subclasses attach child sub types and sub type references
 * through the protected add methods. Name lookups build their index lazily from those lists. The
 * path name joins the parent holder's path with this type's element name.
 */
package com.cyderex.ide.units.internal.core;

import static com.google.common.base.Preconditions.checkState;
import static com.google.common.base.Strings.isNullOrEmpty;
import static com.google.common.collect.Maps.newHashMap;
import static com.cyderex.ide.units.internal.core.PluginTypeHelper.getAttribute;
import static com.cyderex.ide.units.internal.core.PluginTypeHelper.getNormalizedIdPrefix;
import static com.cyderex.ide.units.internal.core.PluginTypeHelper.getNormalizedLabel;
import static com.cyderex.ide.units.internal.core.PluginTypeHelper.getNormalizedNamePrefix;
import static com.cyderex.ide.units.internal.core.PluginTypeHelper.getScriptText;
import static java.util.Collections.synchronizedList;
import static org.apache.commons.lang.StringUtils.split;

import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.IPluginModelElement;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.ide.units.core.ISubPluginTypeReference;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

abstract class AbstractSubPluginType<P extends IPluginProperty<?>, T extends ITopPluginType<?, ?, ?>, S extends ISubPluginType<?, ?, ?, ?>, R extends ISubPluginTypeReference<S>>
		extends AbstractPropertyHolderType<P, T, S> implements ISubPluginType<P, T, S, R> {

	private String fElementName;
	private final boolean fCanBeNamed;
	private final T fTopPluginType;
	
	private String fIdPrefix;
	private String fNamePrefix;
	private String fLabel;
	private String fDefaultLabel;
	private String fCustomLabelProvider;
	
	protected List<S> fSubPluginTypes;
	protected Map<String, S> subElementTypesByNames;
	protected List<R> fSubElementTypeRefs;
	protected Map<String, R> subElementTypeRefsByNames;
	
	protected String fDescription;
	protected int fFigureDisplayOrder;
	protected Integer treeDisplayOrder;
	protected boolean fMultipleCard;
	private boolean fIgnoreI18N;
	private final String fPreferredIcon;
	private String fIsEnabledScript;
	
	AbstractSubPluginType(Element element, T topPluginType, IPluginModel pluginModel, IPluginModelElement parent) {
		super(pluginModel, parent);

		fTopPluginType = topPluginType;
		fSubPluginTypes = new ArrayList<S>();
		fSubElementTypeRefs = synchronizedList(new ArrayList<R>());
		fElementName = getAttribute(element, "elementName");
		// getDefaultIdPrefix, and computeCanBeNamed below, run inside this constructor before any
		// subclass constructor body. Overrides must not rely on subclass fields.
		fIdPrefix = getNormalizedIdPrefix(element, getDefaultIdPrefix());
		fNamePrefix = getNormalizedNamePrefix(element, fElementName);
		fLabel = getNormalizedLabel(element, fElementName);
		fDefaultLabel = getAttribute(element, "defaultLabel");
		fCustomLabelProvider = getAttribute(element, "customLabelProvider");
		fDescription = element.valueOf("string(Description[1])");
		// NumberUtils.toInt returns 0 for text it cannot parse, and Math.max clamps negatives: "x"
		// and "-2" both give 0.
		fFigureDisplayOrder = Math.max(NumberUtils.toInt(element.attributeValue("figureDisplayOrder", "0"), 0), 0);
		// Only maxCard="1" means single cardinality. A missing value, "5" or any other text means
		// multiple.
		fMultipleCard = !"1".equals(getAttribute(element, "maxCard"));
		fIgnoreI18N = "true".equals(getAttribute(element, "ignoreI18N"));
		fPreferredIcon = getAttribute(element, "preferredIcon");
		fIsEnabledScript = getScriptText(element, "IsEnabled"); 
		fCanBeNamed = computeCanBeNamed();
		
		// Properties load last, so buildProperty can already read the fields set above.
		loadProperties(element);
	}

	protected abstract String getDefaultIdPrefix();

	/**
	 * Sub types must be added before the first getSubPluginType call, because that call caches a
	 * name index that later additions do not update.
	 */
	protected final void addSubPluginType(S subPluginType) {
		fSubPluginTypes.add(subPluginType);
	}
	
	/**
	 * The same rule holds for references and getSubPluginTypeReference.
	 */
	protected final void addSubPluginTypeRef(R subPluginTypeRef) {
		fSubElementTypeRefs.add(subPluginTypeRef);
	}
	
	@Override
	public final String getQualifiedName() {
		return getElementName();
	}
	
	protected boolean computeCanBeNamed() {
		return true;
	}

	@Override
	public final T getTopPluginType() {
		return fTopPluginType;
	}

	@Override
	public final String getElementName() {
		return fElementName;
	}

	@Override
	public final boolean canBeNamed() {
		return fCanBeNamed;
	}

	@Override
	public final String getIdPrefix() {
		return fIdPrefix;
	}

	@Override
	public final String getNamePrefix() {
		return fNamePrefix;
	}

	@Override
	public final String getLabel() {
		return fLabel;
	}

	@Override
	public final String getDefaultLabel() {
		return fDefaultLabel;
	}
	
	@Override
	public final String getCustomPluginLabelProvider() {
		return fCustomLabelProvider;
	}

	@Override
	public Image getIcon() {
		Image img = fTopPluginType.getImage(fElementName);
		if (img != null) {
			return img;
		}
		return ComponentsImages.UNKNOWN_SUB_COMPONENT.get();
	}
	
	@Override
	public ImageDescriptor getIconDescriptor() {
		ImageDescriptor descr = fTopPluginType.getImageDescriptor(fElementName);
		if (descr != null) {
			return descr;
		}
		return ComponentsImages.UNKNOWN_SUB_COMPONENT.getDescriptor();
	}
	
	@Override
	public final int getFigureDisplayOrder() {
		return fFigureDisplayOrder;
	}

	@Override
	public final int getTreeDisplayOrder() {
		if (treeDisplayOrder == null) {
			// The order string is split on whitespace, and the position of this element name is
			// the rank. For "A B C", B gets 1 and an unlisted D gets Integer.MAX_VALUE, which puts
			// it last. A null order string also gives -1, and so MAX_VALUE. The value is computed
			// once and cached.
			String[] subComponentOrders = split(fTopPluginType.getSubPluginOrder());
			int order = ArrayUtils.indexOf(subComponentOrders, fElementName);
			if (order < 0) {
				order = Integer.MAX_VALUE; 
			}
			treeDisplayOrder = order;
		}
		return treeDisplayOrder;
	}

	@Override
	public final List<S> getSubPluginTypes() {
		// Returns a copy. Use addSubPluginType to change the list.
		return new ArrayList<S>(fSubPluginTypes);
	}
	
	@Override final public List<R> getSubPluginTypeReferences() {
		return new ArrayList<R>(fSubElementTypeRefs);
	}
	
	@Override
	public final String toString() {
		return getLabel();
	}

	@Override
	public final S getSubPluginType(String name) {
		if (subElementTypesByNames == null) {
			subElementTypesByNames = newHashMap();
			for (S subType : fSubPluginTypes) {
				// If two sub types share an element name, the later one in the list wins.
				subElementTypesByNames.put(subType.getElementName(), subType);
			}
		}
		return subElementTypesByNames.get(name);
	}
	
	@Override
	public final R getSubPluginTypeReference(String name) {
		if (subElementTypeRefsByNames == null) {
			subElementTypeRefsByNames = newHashMap();
			for (R subTypeRef : fSubElementTypeRefs) {
				subElementTypeRefsByNames.put(subTypeRef.getElementName(), subTypeRef);
			}
		}
		return subElementTypeRefsByNames.get(name);
	}

	@Override
	public final String getDescription() {
		return fDescription;
	}

	@Override
	public final boolean isMultipleCardinality() {
		return fMultipleCard;
	}

	@Override
	public final boolean ignoreI18N() {
		return fIgnoreI18N;
	}

	@Override
	public final String getPreferredIcon() {
		return fPreferredIcon;
	}
	
	@Override
	public final String getIsEnabledScript() {
		return fIsEnabledScript;
	}
	
	private String fPathName = null;
	
	@Override
	public final String getPathName() {
		if (fPathName == null) {
			fPathName = computePathName();
			checkState(!isNullOrEmpty(fPathName));
		}
		return fPathName;
	}

	private String computePathName() {
		@SuppressWarnings({ "rawtypes" })
		IPluginPropertyHolder parent = (IPluginPropertyHolder<?, ?, ?>) getParent();
		String parentPathName = parent.getPathName();
		String name = getQualifiedName();
		// The path is built recursively through the parents: a parent path "Comp" and element name
		// "Field" give "Comp/Field".
		return parentPathName + '/' + name ;
	}

}
