/*
 * Drives the creation of a new event in a components project, following the same steps as the
 * component wizard but without scope, form-based or details-page handling. getAvailableProjects
 * picks candidate projects by nature and configuration, and getMaker selects the maker for the
 * target project's type. The returned workspace operation creates Events/<name> and writes
 * Event.xml. It then records that file in the context and has the maker create services and
 * templates, before default icons are copied in.
 */
package com.cyderex.ide.units.ui.wizards;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.WorkspacePredicates;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.startup.ConfigurationOptionsHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.UnitsPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.osgi.framework.Bundle;

public final class EventWizard
		extends
		AbstractPluginElementWizard<EventWizardContext, IEventMaker> {
	public static final String TITLE = "New Event";


	/**
	 * Chooses which project filter getAvailableProjects applies.
	 */
	public static final boolean TEMP_FLAG = "".equals("");

	public EventWizard() {
		super(TITLE, ComponentsImages.NEW_EVENT_WIZBAN.getDescriptor());
	}

	@Override
	EventWizardContext buildPluginElementWizardContext() {
		return new EventWizardContext();
	}

	@Override
	String getPluginElementTypeName() {
		return "event";
	}

	@Override
	Iterable<IProject> getAvailableProjects() {
		// With the flag set, only mobile-components projects are offered, and none at all when
		// mobile custom components are disabled.
		if (TEMP_FLAG) {
			if (!ConfigurationOptionsHelper.supportMobileCustomComponents()) {
				return Collections.emptySet();
			}
			return Workspaces.getProjects(WorkspacePredicates.hasNature("com.cyderex.ide.units.mobilecomponentsnature"));
		}
		// Otherwise web-components and wrunits projects are always candidates, and
		// mobile-components projects only when that option is on; the isAccessible check skips
		// closed or missing projects.
		Set<IProject> projects = Sets.newHashSet();
		Set<String> supportedNatures = Sets.newHashSet();
		if (ConfigurationOptionsHelper.supportMobileCustomComponents()) {
			supportedNatures.add("com.cyderex.ide.units.mobilecomponentsnature");
		}
		supportedNatures.add("com.cyderex.ide.units.webcomponentsnature");
		supportedNatures.add("com.cyderex.ide.units.wrunitsnature");
		for (IProject prj : Workspaces.getRoot().getProjects()) {
			if(prj.isAccessible()){
				for (String natureId : supportedNatures) {
					if (ProjectNatures.hasNature(prj, natureId)) {
						projects.add(prj);
						// Stops at the first matching nature, and the set would drop a repeated
						// project anyway.
						break;
					}
				}
			}
		}
		return projects;
	}

	@Override
	void addOtherPages(EventWizardContext wizardContext) {
	}

	@Override
	void updateWizardPagesValidationStatus() {
	}

	@Override
	WorkspaceModifyOperation createCreationOperation(
			final EventWizardContext wizardContext, final IEventMaker maker) {
		final IProject componentsProject = wizardContext.getTargetProject();
		return new WorkspaceModifyOperation(null) {
			@Override
			protected void execute(IProgressMonitor monitor) throws CoreException {
				try {
					monitor.beginTask("Creating", 100);
					// folder
					IFolder mainFolder = componentsProject.getFolder("Events");
					if (!mainFolder.exists()) {
						mainFolder.create(true, true, null);
					}
					IFolder folder = mainFolder.getFolder(wizardContext.getPluginElementName());
					if (!folder.exists()) {
						folder.create(true, true, null);
					}
					// event file
					String fileXMLContent = maker.getEventXMLContent();
					// Null or empty maker content aborts with an IllegalStateException, after the
					// folders exist but before Event.xml is written.
					Preconditions.checkState(!Strings.isNullOrEmpty(fileXMLContent));
					IFile fileDescr = folder.getFile("Event.xml");
					// Fails with a CoreException if Event.xml already exists, e.g. when an event
					// name is reused in the same project.
					fileDescr.create(IOUtils.toInputStream(fileXMLContent), true, null);
					wizardContext.setPluginElementXMLFile(fileDescr);
					// create services
					try {
						maker.createServices(componentsProject, wizardContext);
					} catch (IOException e) {
						// The maker's IOException is wrapped because execute can only throw
						// CoreException.
						throw new CoreException(Statuses.getErrorStatus(e,
								null,
								UnitsPlugin.getDefault().getBundle()));
					}
					// create input and output form templates
					maker.createInputOutputTemplates(folder, wizardContext);
					// create default templates for other procedures
					maker.createOtherTemplates(folder, wizardContext);
					// create problems templates
					maker.createProblemsTemplates(folder.getFolder("Problems"));
					createImages(folder);
				} finally {
					// Closes the monitor whether the steps succeed or throw.
					monitor.done();
				}
			}
		};
	}

	/**
	 * Copies the bundle's small and big event icons into Images as 10.png and 18.png, creating the
	 * folder when it is missing.
	 */
	private static void createImages(final IFolder componentFolder)
			throws CoreException {
		IFolder imagesFolder = componentFolder.getFolder("Images");
		if (!imagesFolder.exists()) {
			imagesFolder.create(true, true, null);
		}
		Bundle bundle = Platform.getBundle("com.cyderex.ide.units");
		IFile wsImage10File = imagesFolder.getFile("10.png");
		IFile wsImage18File = imagesFolder.getFile("18.png");
		InputStream inStream = null;
		try {
			URL imageSmallURL = bundle.getEntry("icons/obj16/unknown_event_small_obj.png");
			inStream = imageSmallURL.openStream();
			wsImage10File.create(inStream, true, null);
			URL imageBigURL = bundle.getEntry("icons/obj16/unknown_event_big_obj.png");
			inStream = imageBigURL.openStream();
			wsImage18File.create(inStream, true, null);
		} catch (IOException e) {
		} finally {
			IOUtils.closeQuietly(inStream);
		}
	}

	@Override
	IEventMaker getMaker(ComponentsProjectType componentsProjectType) {
		IEventMaker maker;
		if (ComponentsProjectType.WEB_OLD == componentsProjectType) {
			maker = new WebEventMakerOld();
		} else if (ComponentsProjectType.WEB == componentsProjectType) {
			maker = new WebEventMaker();
		} else if (ComponentsProjectType.MOBILE == componentsProjectType) {
			maker = new MobileEventMaker();
		} else {
			maker = null;
		}
		// WEB_OLD, WEB and MOBILE each get their own maker; any other type, or a maker that
		// reports a different type, raises a RuntimeException.
		if (maker == null || maker.getComponentsProjectType() != componentsProjectType) {
			throw new RuntimeException("Invalid project maker for type " + componentsProjectType);
		}
		return maker;
	}

}
