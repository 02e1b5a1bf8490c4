/*
 * Handles the ScriptInput or ScriptOutput children of plugin components, depending on isInputFlag.
 * For each selected component, appendCommand collects unique parameter names and queues
 * ScriptWizard's fix-script command with the names sorted. For inputs, it then retargets parameter
 * bindings on incoming flows. Last, it deletes the script elements it used. All steps are appended
 * to the shared compound command in that order.
 */
package com.cyderex.ide.ui.validation;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.commands.units.CompositeMFCommand;
import com.cyderex.ide.ui.wizards.ScriptWizard;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;

final class MoveScriptSubElementsFix extends AbstractWRFix {

	private static final long serialVersionUID = -1762454076303154331L;
	private final String select;
	private final boolean isInputFlag;

	public MoveScriptSubElementsFix(String description, String select, boolean isInputFlag) {
		super(description);
		this.select = select;
		this.isInputFlag = isInputFlag;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void doApply(IWebMLElement element, CompoundCommand compoundCommand) {
		List<IMFElement> elements = Lists.newArrayList();;
		// An empty select means the fix targets its own element; otherwise select is a path
		// evaluated relative to that element.
		if (Strings.isNullOrEmpty(select)) {
			elements.add(element);
		} else {
			elements.addAll(element.selectElements("./" + select));
		}
        if (elements.isEmpty()) {
            return;
        }
        for (IMFElement elem : elements) {
        	appendCommand(compoundCommand, elem, isInputFlag);
        }
	}

    @SuppressWarnings("unchecked")
	private static final void appendCommand(CompoundCommand compoundCommand,
			IMFElement pluginComponent, boolean isInputFlag) {
        String componentId = pluginComponent.valueOf("@id");
    	// A set gives no iteration order, so paramNames is sorted later to keep the script command
    	// independent of that order.
    	Set<IMFElement> scriptElements = Sets.newHashSet(pluginComponent.selectElements(isInputFlag ? "ScriptInput" : "ScriptOutput"));
    	List<String> paramNames = Lists.newArrayList();
    	Map<String, String> couplingRef2ParamNameToMove = Maps.newHashMap();
    	List<IMFElement> elementsToRemove = Lists.newArrayList();;
        for (IMFElement scriptElement : scriptElements) {
            String paramName = scriptElement.valueOf("@name");
            // Unnamed elements and names already seen are skipped, so only the first element found
            // for a name is used and deleted. An input without an id, or one whose reference is
            // already mapped, is skipped too.
            if (Strings.isNullOrEmpty(paramName)
				|| paramNames.contains(paramName)) {
				continue;
			}
			// Example: for component c1 and an input named p with id s5, bindings targeting s5
			// become c1.p. For an output named p, the old reference is result(p) and the new one
			// is p.
			String couplingRef = isInputFlag
					? scriptElement.valueOf("@id")
					: "result(" + paramName + ")";
			String newCouplingRef = isInputFlag
					? componentId + '.' + paramName
					: paramName;
			if (Strings.isNullOrEmpty(couplingRef)
					|| couplingRef2ParamNameToMove.containsKey(couplingRef)) {
				continue;
			}
			paramNames.add(paramName);
			couplingRef2ParamNameToMove.put(couplingRef, newCouplingRef);
			elementsToRemove.add(scriptElement);
        }
        Collections.sort(paramNames);
        Command fixScriptCommand = ScriptWizard.createFixScriptCommand((IPluginComponent) pluginComponent, paramNames, isInputFlag);
        if (fixScriptCommand != null) {
        	compoundCommand.add(fixScriptCommand);
        }
        // Only inputs have their bindings rewritten. Each binding on a flow entering the component
        // whose target matches a mapped reference gets the new target. These changes are batched
        // into one composite command, which is added only if it is non-empty.
        if (isInputFlag) {
			CompositeMFCommand fixCouplingCommand = new CompositeMFCommand(pluginComponent.getRootElement());
			Collection<? extends IParameterFlow> flows = Flows.getIncomingFlowsPhysically(pluginComponent);
			for (IParameterFlow flow : flows) {
				List<IParameterBinding> pbList = flow.getParameterBindingList();
				for (IParameterBinding parameterBinding : pbList) {
					String oldTarget = parameterBinding.valueOf("@target");
					String newTarget = couplingRef2ParamNameToMove.get(oldTarget);
					if (newTarget != null && !newTarget.equals(oldTarget)) {
						fixCouplingCommand.setAttributeValue(parameterBinding, "target", newTarget);
					}
				}
			}
			if (!fixCouplingCommand.isEmpty()) {
				compoundCommand.add(fixCouplingCommand);
			}
        }
        // The delete is queued last, after the script and binding updates, and it is added even
        // when no element qualified.
        compoundCommand.add(new DeleteCommand(elementsToRemove));
    }

}
