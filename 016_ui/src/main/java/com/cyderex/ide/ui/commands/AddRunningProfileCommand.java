/*
 * Adds a running profile to a web project and creates, when they are missing, the running profiles
 * container and a context parameter named RunningProfileCtxParam. Only the elements this command
 * creates are stored in fields. Undo therefore deletes just those elements and redo re-adds them,
 * while a null field marks an element that already existed.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.IRunningProfile;
import com.cyderex.ide.model.IRunningProfiles;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public final class AddRunningProfileCommand extends AbstractMFCommand {

    private IWebProject webProject;
    /**
     * Non-null only when execute had to create the container.
     */
    private IRunningProfiles newRunningProfiles;
    private IRunningProfile newRunningProfile;
    /**
     * Non-null only when execute had to create the context parameter.
     */
    private IContextParameter runningProfileCtxParam;

    public AddRunningProfileCommand(IWebProject webProject) {
        super(webProject);
        this.webProject = webProject;
    }

    @Override
    public final void execute() {
        IRunningProfiles runningProfiles = webProject.getRunningProfiles();
        if (runningProfiles == null) {
            runningProfiles = createElement(IRunningProfiles.class,
                    getModelId());
            addChild(runningProfiles, webProject, null);
            newRunningProfiles = runningProfiles;
        }

        newRunningProfile = createElement(
                IRunningProfile.class, getModelId());
        String parentId = MFElementHelper.getParentId(webProject);
        // The id is scoped by the project's parent id, and the name uses the index; for example,
        // idIndex 3 gives the name RunningProfile3.
        IMFIdProvider.FirstFreeId firstFreeId = webProject.getIdProvider()
                .getFirstFreeId(parentId, IRunningProfile.class, null, true);
        setAttribute(newRunningProfile, "id", firstFreeId.idValue);
        setAttribute(newRunningProfile, "name", "RunningProfile"
                + firstFreeId.idIndex);
        addChild(newRunningProfile, runningProfiles, null);
        // Add RunningProfileCtxParam parameter
        if (webProject.getElementById("RunningProfileCtxParam") == null) {
            runningProfileCtxParam = createElement(
                    IContextParameter.class, getModelId());
            setAttribute(runningProfileCtxParam, "id",
                    "RunningProfileCtxParam");
            setAttribute(runningProfileCtxParam, "name",
                    "RunningProfileCtxParam");
            setAttribute(runningProfileCtxParam, "type",
                    DomainModelHelper.AttributeType.STRING.getName());
            addChild(runningProfileCtxParam, webProject.getWebModel(), null);
        }

        endOperationSession();
        setLabel("Add "
                + WebMLElementLabelProvider.INSTANCE.getText(newRunningProfile));
        directEdit(newRunningProfile);
    }

    @Override
    public final void undo() {
        // The profile is deleted before a container created with it.
        delete(newRunningProfile);
        if (newRunningProfiles != null) {
            delete(newRunningProfiles);
        }
        if (runningProfileCtxParam != null) {
            delete(runningProfileCtxParam);
        }
        endOperationSession();
        select(webProject);
    }

    @Override
    public final void redo() {
        // A created container is re-added first, so that getRunningProfiles returns it when the
        // profile is added below.
        if (newRunningProfiles != null) {
            addChild(newRunningProfiles, webProject, null);
        }
        if (runningProfileCtxParam != null) {
            addChild(runningProfileCtxParam, webProject.getWebModel(), null);
        }
        addChild(newRunningProfile, webProject.getRunningProfiles(), null);
        endOperationSession();
        select(newRunningProfile);
    }
}
