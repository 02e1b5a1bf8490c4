/*
 * Adds missing ReferencedProject entries to the element's web project. requiredProjects is a
 * space-separated list of name|natureId pairs, which doApply splits. For each project not yet
 * referenced by name, createAddReferencedProjectCommand returns an AddGenericElementCommand that
 * fills in the new element's name and natureId attributes. The commands are appended to the shared
 * compound command.
 */
package com.cyderex.ide.ui.validation;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IReferencedProject;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.commands.AddGenericElementCommand;

import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;

final class ReferencedProjectsFix extends AbstractWRFix {

	private static final long serialVersionUID = -7706087663395933452L;
	private final String select;
	private final String requiredProjects;

	public ReferencedProjectsFix(String select, String requiredProjects) {
		super("Change Project Dependencies");
		this.select = select;
		this.requiredProjects = requiredProjects;
		Preconditions.checkArgument(!Strings.isNullOrEmpty(requiredProjects));
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void doApply(IWebMLElement element, CompoundCommand compoundCommand) {
		List<IMFElement> elements = Lists.newArrayList();;
		// With no select, the element itself is the match; when select matches nothing, the fix
		// stops before touching the project.
		if (Strings.isNullOrEmpty(select)) {
			elements.add(element);
		} else {
			elements.addAll(element.selectElements("./" + select));
		}
        if (elements.isEmpty()) {
            return;
        }

        IWebProject webProject = element.getWebProject();
		// omitEmptyStrings tolerates repeated spaces. For example, "core|nat.a  ui|nat.b" yields
		// project core with nature nat.a and project ui with nature nat.b, each pair split at its
		// first bar.
		for (String pair : Splitter.on(' ').omitEmptyStrings().split(requiredProjects)) {
			int index = pair.indexOf("|");
			String name = pair.substring(0, index);
			String natureId = pair.substring(index + 1);
			Command cmd = createAddReferencedProjectCommand(name, natureId, webProject);
			if (cmd != null) {
				compoundCommand.add(cmd);
			}
		}
	}

    @SuppressWarnings("unchecked")
	private static Command createAddReferencedProjectCommand(final String projectName,
    		final String natureId, IWebProject webProject) {
    	// Returns null when the project already holds a ReferencedProject with this name, so an
    	// existing reference is not added again.
    	if (webProject.selectSingleElement2("ReferencedProject[string(@name) = $p0]", projectName) != null) {
    		return null;
    	}

        return new AddGenericElementCommand(webProject, IReferencedProject.class) {

            @Override
            protected void fillNewElement(IMFElement newElement) {
                MFElement referencedProject = (MFElement) newElement;
                referencedProject.setAttribute("name", projectName);
                referencedProject.setAttribute("natureId", natureId);
            }
        };
    }

}
