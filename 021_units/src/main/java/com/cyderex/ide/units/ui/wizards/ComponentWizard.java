/*
 * Drives the creation of a new component: it offers workspace projects that carry an enabled
 * component nature, picks a maker matching the target project's type, and returns a workspace
 * operation that lays the component out in the project. The operation creates Components/<name>
 * and writes Component.xml from the maker's content. It then records that file in the shared
 * wizard context and has the maker create services and templates, before copying two default
 * icons. The context supplies the scope, form flag, name and target project, and the details page
 * added in addOtherPages validates against that same context.
 */
package com.cyderex.ide.units.ui.wizards;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.startup.ConfigurationOptionsHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.ComponentScope;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.UnitsPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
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

public final class ComponentWizard
		extends
		AbstractPluginElementWizard<ComponentWizardContext, IComponentMaker> {
	public static final String TITLE = "New Component";

	/**
	 * Created in addOtherPages and dereferenced by updateWizardPagesValidationStatus, so pages
	 * must be added before validation is requested.
	 */
	private ComponentDetailsWizardPage detailsPage;

	public ComponentWizard() {
		super(TITLE, ComponentsImages.NEW_COMPONENT_WIZBAN.getDescriptor());
	}

	@Override
	ComponentWizardContext buildPluginElementWizardContext() {
		// Every new component starts with ONLY_VIEW_COMPONENT scope; the context swaps it for a
		// supported scope when a target project is set whose type rejects it.
		return new ComponentWizardContext(ComponentScope.ONLY_VIEW_COMPONENT);
	}

	@Override
	String getPluginElementTypeName() {
		return "component";
	}

	@Override
	Iterable<IProject> getAvailableProjects() {
		final Set<String> natures = Sets.newHashSet();
		// The predicate reads the natures set each time it is applied, so the removals made below
		// still narrow it.
		Predicate<IProject> projectTypePredicate = new Predicate<IProject>() {
			@Override
			public boolean apply(IProject prj) {
				for (String natureId : natures) {
					if (ProjectNatures.hasNature(prj, natureId)) {
						return true;
					}
				}
				return false;
			}
		};
		natures.add("com.cyderex.ide.units.mobilecomponentsnature");
		natures.add("com.cyderex.ide.units.webcomponentsnature");
		natures.add("com.cyderex.ide.units.wrunitsnature");
		// A disabled option removes its nature; the wrunits nature stays whatever the options say.
		if (!ConfigurationOptionsHelper.supportMobileCustomComponents()) {
			natures.remove("com.cyderex.ide.units.mobilecomponentsnature");
		}
		if (!ConfigurationOptionsHelper.supportWebCustomComponents()) {
			natures.remove("com.cyderex.ide.units.webcomponentsnature");
		}
		Collection<IProject> projects = Sets.newHashSet();
		for (IProject prj : Workspaces.getRoot().getProjects()) {
			for (String natureId : natures) {
				if (ProjectNatures.hasNature(prj, natureId)) {
					projects.add(prj);
					break;
				}
			}
		}
		// Every workspace project with at least one remaining nature qualifies; e.g. with mobile
		// support off, only web-components and wrunits projects are offered.
		return Workspaces.getProjects(projectTypePredicate);
	}

	@Override
	void addOtherPages(ComponentWizardContext wizardContext) {
		detailsPage = new ComponentDetailsWizardPage(wizardContext);
		addPage(detailsPage);
	}

	@Override
	void updateWizardPagesValidationStatus() {
		detailsPage.validate();
	}

	@Override
	WorkspaceModifyOperation createCreationOperation(
			final ComponentWizardContext wizardContext, final IComponentMaker maker) {
		final IProject componentsProject = wizardContext.getTargetProject();
		return new WorkspaceModifyOperation(null) {
			@Override
			protected void execute(IProgressMonitor monitor) throws CoreException {
				try {
					ComponentScope scope = wizardContext.getComponentScope();
					// The form-based choice counts only when the scope can serve as a view
					// component; e.g. a form-based request in a scope that cannot be a view
					// component gives false, and no form bean is made.
					boolean isFormBased = scope.canBeUsedAsViewComponent()
							&& wizardContext.isFormBased();
					monitor.beginTask("Creating", 100);
					// folder
					IFolder mainFolder = componentsProject.getFolder("Components");
					if (!mainFolder.exists()) {
						mainFolder.create(true, true, null);
					}
					IFolder folder = mainFolder.getFolder(wizardContext.getPluginElementName());
					if (!folder.exists()) {
						folder.create(true, true, null);
					}
					// component file
					String fileXMLContent = maker.getComponentXMLContent(scope, isFormBased);
					// Null or empty content from the maker stops the operation with an
					// IllegalStateException, after the folders exist but before Component.xml is
					// written.
					Preconditions.checkState(!Strings.isNullOrEmpty(fileXMLContent));
					IFile fileDescr = folder.getFile("Component.xml");
					// IFile.create fails with a CoreException if Component.xml already exists, so
					// a component name reused in the same project aborts here.
					fileDescr.create(IOUtils.toInputStream(fileXMLContent), true, null);
					// Stored before the maker calls below, all of which receive this context.
					wizardContext.setPluginElementXMLFile(fileDescr);
					// create services
					try {
						maker.createServices(componentsProject, scope, isFormBased, wizardContext);
					} catch (IOException e) {
						// execute may only throw CoreException, so the maker's IOException is
						// wrapped in an error status tied to this plugin's bundle.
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
					// creates the form bean
					if( isFormBased) {
						maker.createFormBeanTemplate(folder, wizardContext);
					}
					createImages(folder);
				} finally {
					// Runs on success and on failure, so the progress monitor is closed either
					// way.
					monitor.done();
				}
			}
		};
	}

	/**
	 * Copies two default icons from the com.cyderex.ide.units bundle into an Images subfolder as
	 * 16.png and 32.png, creating the folder first when it is missing.
	 */
	private static void createImages(final IFolder componentFolder)
			throws CoreException {
		IFolder imagesFolder = componentFolder.getFolder("Images");
		if (!imagesFolder.exists()) {
			imagesFolder.create(true, true, null);
		}
		Bundle bundle = Platform.getBundle("com.cyderex.ide.units");
		IFile wsImage16File = imagesFolder.getFile("16.png");
		IFile wsImage32File = imagesFolder.getFile("32.png");
		InputStream inStream = null;
		try {
			URL image16URL = bundle.getEntry("icons/obj16/unknown_unit_obj.png");
			inStream = image16URL.openStream();
			wsImage16File.create(inStream, true, null);
			URL image32URL = bundle.getEntry("icons/obj16/unknown_unit_32_obj.png");
			inStream = image32URL.openStream();
			wsImage32File.create(inStream, true, null);
		} catch (IOException e) {
		} finally {
			// Closes the last stream that was opened; closeQuietly ignores a stream that is still
			// null.
			IOUtils.closeQuietly(inStream);
		}
	}

	@Override
	IComponentMaker getMaker(ComponentsProjectType componentsProjectType) {
		IComponentMaker maker;
		// Reference comparison is enough for enum constants; e.g. MOBILE yields a
		// MobileComponentMaker.
		if (ComponentsProjectType.WEB_OLD == componentsProjectType) {
			maker = new WebComponentMakerOld();
		} else if (ComponentsProjectType.WEB == componentsProjectType) {
			maker = new WebComponentMaker();
		} else if (ComponentsProjectType.MOBILE == componentsProjectType) {
			maker = new MobileComponentMaker();
		} else {
			maker = null;
		}
		// Any other type, null included, leaves maker null and ends in a RuntimeException, as does
		// a maker that reports a type other than the one requested.
		if (maker == null || maker.getComponentsProjectType() != componentsProjectType) {
			throw new RuntimeException("Invalid project maker for type " + componentsProjectType);
		}
		return maker;
	}
}
