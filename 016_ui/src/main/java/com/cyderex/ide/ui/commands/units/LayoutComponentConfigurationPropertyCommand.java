/*
 * Swaps every "layout:ComponentConfiguration" child of one element for new configuration elements
 * built from dialog data. The constructor both captures the existing children and builds the full
 * replacement tree, so the command holds two fixed lists from the start. Execute deletes the old
 * list and attaches the new one; undo does the reverse. Redo simply reruns execute, because
 * neither list changes after construction.
 */
package com.cyderex.ide.ui.commands.units;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.model.IComponentConfiguration;
import com.cyderex.ide.model.ILayoutParameter;
import com.cyderex.ide.styles.core.LayoutParameterInfo;
import com.cyderex.ide.ui.dialogs.ComponentConfigurationInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class LayoutComponentConfigurationPropertyCommand extends
		AbstractMFCommand {

	private IMFElement elem;
	/**
	 * Children present when the command is constructed; execute removes exactly these.
	 */
	private List<IMFElement> oldSubElems;
	/**
	 * Built once in the constructor and reattached, as the same objects, on every execute.
	 */
	private List<IMFElement> newSubElems;

	public LayoutComponentConfigurationPropertyCommand(IMFElement elem,
			List<ComponentConfigurationInfo> confInfos) {
		super(elem);
		this.elem = elem;
		oldSubElems = elem.selectElements("layout:ComponentConfiguration");
		newSubElems = new ArrayList<IMFElement>();
		for (ComponentConfigurationInfo confInfo : confInfos) {
			// An empty info produces no element at all, so it is dropped from the result.
			if (confInfo.isEmpty()) {
				continue;
			}
			IMFElement newSubElem = createElement(
					IComponentConfiguration.class, getModelId());
			newSubElems.add(newSubElem);
			setAttribute(newSubElem, "componentType", confInfo.getUnitType());
			for (ComponentConfigurationInfo.Key key : ComponentConfigurationInfo.Key
					.values()) {
				String value = confInfo.getLayoutPath(key);
				// An empty layout path leaves that key's attribute unset instead of writing "".
				if (!value.equals("")) {
					setAttribute(newSubElem, key.getAttributeName(), value);
				}
				for (LayoutParameterInfo paramInfo : confInfo
						.getLayoutParameters(key)) {
					// Parameters marked removed, or with an empty value, are left out.
					if (paramInfo.isRemoved() || paramInfo.getValue().equals("")) {
						continue;
					}
					ILayoutParameter newParam = createElement(
							ILayoutParameter.class, "webml");
					setAttribute(newParam, "name", paramInfo.getName());
					setAttribute(newParam, "value", paramInfo.getValue());
					// The type is the key's enum constant name in lower case; a constant named ABC
					// gives "abc".
					setAttribute(newParam, "type",
							StringUtils.lowerCase(key.getType().name()));
					// Parameters go under the new sub-element, which is only attached to the model
					// in execute.
					addChild(newParam, newSubElem, null);
				}
			}
		}
	}

	@Override
	public final boolean canExecute() {
		return true;
	}

	@Override
	public final void execute() {
		for (IMFElement oldSubElem : oldSubElems) {
			delete(oldSubElem);
		}
		for (IMFElement newSubElem : newSubElems) {
			addChild(newSubElem, elem, null);
		}
		endOperationSession();
	}

	@Override
	public final void undo() {
		for (IMFElement newSubElem : newSubElems) {
			delete(newSubElem);
		}
		for (IMFElement oldSubElem : oldSubElems) {
			addChild(oldSubElem, elem, null);
		}
		endOperationSession();
	}

	@Override
	public final void redo() {
		execute();
	}

}
