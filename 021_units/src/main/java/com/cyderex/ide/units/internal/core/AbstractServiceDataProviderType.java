/*
 * Describes a service data provider type read from a definition element: its type, its label,
 * whether several instances are allowed, its properties and its description. It has no sub types
 * and cannot be named. Its icons come from the top plugin type, keyed by the type attribute, with
 * an "unknown provider" image as fallback. getPathName and getAllSubPluginTypes throw
 * UnsupportedOperationException, so callers must not use them on this kind of holder.
 */
package com.cyderex.ide.units.internal.core;

import static com.google.common.base.Strings.isNullOrEmpty;
import static com.cyderex.ide.units.internal.core.PluginTypeHelper.getAttribute;
import static org.apache.commons.lang.StringUtils.isBlank;

import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.IPluginModelElement;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IServiceDataProviderType;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.swt.graphics.Image;

abstract class AbstractServiceDataProviderType<P extends IPluginProperty<?>, T extends ITopPluginType<?, ?, ?>, S extends ISubPluginType<?, ?, ?, ?>> 
	extends AbstractPropertyHolderType<P, T, S>
	implements IServiceDataProviderType<P, T, S> {

	private final T fTopPluginType;
	/**
	 * Built lazily by getAddIconDescriptor and reused afterwards.
	 */
	private ImageDescriptor fAddIconDescriptor;
	
	private final boolean canBeNamed;
	protected final String description;
	protected final String type;
	protected final String label;
	protected final boolean multipleInstances;
	
	public AbstractServiceDataProviderType(Element elem, T topPluginType, IPluginModel unitModel, IPluginModelElement parent) {
		super(unitModel, parent);
		
		fTopPluginType = topPluginType;
		
		this.type = getAttribute(elem, "type");
		String labelTemp = getAttribute(elem, "label");
		// A missing or empty label is derived from the type: type "Db" gives "Db Data Provider".
		this.label = isNullOrEmpty(labelTemp) ? (type + " Data Provider") : labelTemp  ;
		
		// Only the exact lowercase "true" enables multiple instances.
		this.multipleInstances = "true".equals(elem.attributeValue("multipleInstances"));
		
		// buildProperty runs from here, before any subclass constructor body, so subclass fields
		// are not yet set when it is called.
		loadProperties(elem);
					
		this.description = elem.valueOf("string(Description[1])");
		// Providers of this kind are never nameable.
		this.canBeNamed = false;
	
	}
	
	@Override
	public final String getQualifiedName() {
		return "ServiceDataProvider";
	}
	
	@Override
	public final boolean canBeNamed() {
		return canBeNamed;
	}
	
	
	
	@Override
	public final Image getIcon() {
		Image img = fTopPluginType.getImage(type);
		if (img != null) {
			return img;
		}
		return ComponentsImages.UNKNOWN_SERVICE_DATA_PROVIDER.get();
	}
	
	@Override
	public final Image getIcon(String name) {
		// A blank name falls back to the icon for the provider's own type, and an unknown name
		// does the same.
		if (!isBlank(name)) {
			Image img = fTopPluginType.getImage(name);
			if (img != null) {
				return img;
			}
		}
		return getIcon();
	}	
	
	@Override
	public final ImageDescriptor getIconDescriptor() {
		ImageDescriptor descr = fTopPluginType.getImageDescriptor(type);
		if (descr != null) {
			return descr;
		}
		return ComponentsImages.UNKNOWN_SERVICE_DATA_PROVIDER.getDescriptor();
	}
	
	@Override
	public final ImageDescriptor getAddIconDescriptor() {
		if (fAddIconDescriptor == null) {
			Image baseImage = getIcon();
			// Puts the "new" overlay into slot 1 of the JFace decoration array, the top-right
			// position, over the provider's icon. The other slots stay empty.
			fAddIconDescriptor = new DecorationOverlayIcon(baseImage, new ImageDescriptor[] {null, MFImages.NEW_OVR.getDescriptor(), null, null});	
		}
		return fAddIconDescriptor;
	}
	
	@Override
	public final List<S> getSubPluginTypes() {
		// Providers never have sub types, so getSubPluginType likewise always returns null.
		return Collections.emptyList();
	}
	
	@Override
	public final String toString() {
		return getLabel();
	}
	
	@Override
	public final S getSubPluginType(String id) {
		return null;
	}

	@Override
	public final String getDescription() {
		return description;
	}
	
	@Override
	public final String getLabel() {
		return label;
	}

	@Override
	public final String getDefaultLabel() {
		return "";
	}
	
	@Override
	public final String getCustomPluginLabelProvider() {
		return "";
	}
	
	@Override
	public final String getType() {
		return type;
	}
	
	@Override
	public final boolean canHaveMultipleInstances() {
		return multipleInstances;
	}
	
	@Override
	public final T getTopPluginType() {
		return fTopPluginType;
	}
	
	@Override
	public final String getIsEnabledScript() {
		return null;
	}
	

	
	@Override
	public final String getPathName() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public final Collection<S> getAllSubPluginTypes() {
		throw new UnsupportedOperationException();
	}
	
}
