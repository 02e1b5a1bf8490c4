/*
 * Tells the clipboard framework how a hybrid module definition is copied and pasted: which
 * attributes go with it, which child element types it may hold, which child types it must have and
 * which extra types count as public. Each fill method calls the superclass version first and then
 * adds the hybrid-specific entries to the collection it was given. The definitions bag it reports
 * is the project's module definitions bag.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.IDefinitionsBag;
import com.cyderex.ide.model.IInputPortDefinition;
import com.cyderex.ide.model.IJumpEvent;
import com.cyderex.ide.model.ILandingEvent;
import com.cyderex.ide.model.IOperations;
import com.cyderex.ide.model.IOutputPortDefinition;
import com.cyderex.ide.model.ISetContextEvent;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.WebMLPropertyGroup;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class HybridModuleDefinitionClipboardHandler extends
		AbstractModuleDefinitionClipboardHandler {

	public HybridModuleDefinitionClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attrs) {
		// Anything the superclass adds lands in the list before the hybrid-specific descriptors
		// added below.
		super.fillAttributesToCopy(attrs);

		// IHybridModuleDefinition specific part
		attrs.add(new ClipboardIdRefsAttributeDescriptor(
				"contentPage", "Content Page",
				false, ModelDocAttributeType.GENERAL,
				MFCommonPropertyGroup.GENERAL));
		attrs.add(AbstractWebMLElementClipboardHandler.ICON_PROPERTY);
		// The single-layout flag is copied as a boolean under its prefixed name, in the layout
		// group rather than the general one.
		attrs.add(new ClipboardBooleanAttributeDescriptor(
				"layout:singleLayout",
				"Single Layout", WebMLDocAttributeType.LAYOUT,
				WebMLPropertyGroup.LAYOUT));
		attrs.add(STYLE_PROPERTY);
	}

	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> nodes) {
		super.fillChildNodeTypesMap(nodes);

		// IHybridModuleDefinition specific part
		addChildNodeType(nodes, IInputPortDefinition.class);
		// Input and output port definitions are added on top of the child types the superclass
		// maps.
		addChildNodeType(nodes, IOutputPortDefinition.class);
	}

	@Override
	void fillRequiredChildNodeTypes(Set<Class<? extends IMFElement>> types) {
		super.fillRequiredChildNodeTypes(types);

		// IHybridModuleDefinition specific part
		types.add(IOperations.class);
	}

	@Override
	protected void fillCustomPublicTypes(Set<Class<? extends IMFElement>> types) {
		super.fillCustomPublicTypes(types);
		// Jump, landing and set-context events are added as public types alongside any the
		// superclass adds.
		types.add(IJumpEvent.class);
		types.add(ILandingEvent.class);
		types.add(ISetContextEvent.class);
	}

	@Override
	protected IDefinitionsBag getDefinitionsBag(IWebProject iWebProject) {
		// Hybrid definitions use the module definitions bag, not any other bag of the project.
		return iWebProject.getModuleDefinitionsBag();
	}

}
