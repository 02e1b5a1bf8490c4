/*
 * Holds the state a plugin-element creation wizard collects (target project, workbench selection,
 * element name and descriptor XML file) plus one sub-context per ComponentsProjectType, each built
 * by the concrete subclass. Sub-contexts are created lazily on the first
 * getSubComponentWizardContext call and indexed by project type in an unmodifiable map, which is
 * checked so that every enum constant has exactly one entry. Setting the target project also
 * notifies the subclass through handleSetTargetProject. Each sub-context keeps a back reference to
 * its owning context and its own logic file.
 */
package com.cyderex.ide.units.ui.wizards;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.cyderex.ide.components.core.ComponentsProjectType;

import java.util.Collections;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * CTX is the concrete sub-context type that createSubComponentWizardContexts returns, so
 * subclasses work with their own sub-context class.
 */
abstract class PluginElementWizardContext<CTX extends PluginElementWizardContext.IPluginElementSubWizardContext> {
	
	/**
	 * Null until the first lookup; afterwards an unmodifiable map with one entry per
	 * ComponentsProjectType constant.
	 */
	private Map<ComponentsProjectType, IPluginElementSubWizardContext> fSubContextByComponentsProjectType;
	private IProject fTargetProject;
	private IStructuredSelection fSelection;
	private String fPluginElementName;
	private IFile fPluginElementXMLFile;

	public PluginElementWizardContext() {
	}
	
	/**
	 * Fails with IllegalStateException if the factory returns null or an empty array, or if an
	 * enum constant lacks a sub-context, and with IllegalArgumentException if two sub-contexts
	 * report the same type; a null argument raises NullPointerException.
	 */
	public final IPluginElementSubWizardContext getSubComponentWizardContext(ComponentsProjectType componentsProjectType) {
		if (fSubContextByComponentsProjectType == null) {
			Map<ComponentsProjectType, IPluginElementSubWizardContext> map = Maps.newHashMap();
			IPluginElementSubWizardContext[] subComponentWizardContexts = createSubComponentWizardContexts();
			Preconditions.checkState(subComponentWizardContexts != null && subComponentWizardContexts.length > 0);
			for (IPluginElementSubWizardContext ctx : subComponentWizardContexts) {
				ComponentsProjectType type = Preconditions.checkNotNull(ctx.getComponentsProjectType());
				Preconditions.checkArgument(!map.containsKey(type));
				map.put(type, ctx);
			}
			fSubContextByComponentsProjectType = Collections.unmodifiableMap(map);
			// Completeness is checked against ComponentsProjectType.values(), so adding a constant
			// means every subclass must supply a sub-context for it.
			for (ComponentsProjectType type : ComponentsProjectType.values()) {
				Preconditions.checkState(fSubContextByComponentsProjectType.containsKey(type));
			}
		}
		Preconditions.checkNotNull(componentsProjectType);
		return Preconditions.checkNotNull(fSubContextByComponentsProjectType.get(componentsProjectType));
	}
	
	/**
	 * Called on the first lookup; each returned element must report a distinct, non-null project
	 * type.
	 */
	abstract CTX[] createSubComponentWizardContexts();

	/**
	 * Stores the project before calling the hook, so handleSetTargetProject can already read it
	 * through getTargetProject.
	 */
	public final void setTargetProject(IProject targetProject) {
		fTargetProject = targetProject;
		handleSetTargetProject(targetProject);
	}
	
	abstract void handleSetTargetProject(IProject targetProject);

	public final IProject getTargetProject() {
		return fTargetProject;
	}

	public final void setSelection(IStructuredSelection selection) {
		fSelection = selection;
	}

	public final IStructuredSelection getSelection() {
		return fSelection;
	}
	
	public final void setPluginElementName(String pluginElementName) {
		fPluginElementName = pluginElementName;
	}

	public final String getPluginElementName() {
		return fPluginElementName;
	}

	public final void setPluginElementXMLFile(IFile pluginElementXMLFile) {
		fPluginElementXMLFile = pluginElementXMLFile;
	}

	public final IFile getPluginElementXMLFile() {
		return fPluginElementXMLFile;
	}

	/**
	 * Base sub-context bound to one project type and to its owning wizard context, both of which
	 * must be non-null at construction.
	 */
	static abstract class AbstractPluginElementSubWizardContext<CTX extends PluginElementWizardContext<?>> implements IPluginElementSubWizardContext {

		private final ComponentsProjectType fComponentsProjectType;
		protected final CTX wizardContext;
		/**
		 * Null until setLogicFile is called.
		 */
		private IFile fLogicFile;

		public AbstractPluginElementSubWizardContext(ComponentsProjectType componentsProjectType, CTX wizardContext) {
			fComponentsProjectType = Preconditions.checkNotNull(componentsProjectType);
			this.wizardContext = Preconditions.checkNotNull(wizardContext);
		}

		protected final CTX getPluginElementWizardContext() {
			return wizardContext;
		}

		@Override
		public final ComponentsProjectType getComponentsProjectType() {
			return fComponentsProjectType;
		}
		
		public final void setLogicFile(IFile logicFile) {
			fLogicFile = logicFile;
		}
		
		public final IFile getLogicFile() {
			return fLogicFile;
		}
	}

	/**
	 * Lets the owning context index sub-contexts by the project type they serve.
	 */
	static interface IPluginElementSubWizardContext {
		public ComponentsProjectType getComponentsProjectType();
	}
}
