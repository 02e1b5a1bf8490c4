/*
 * Wraps one workspace project's business model, read from the Model.wr file at its root, and
 * answers element lookups and parameter-name queries against it. The model is parsed once at
 * construction. Lookups prefer whatever model the MF plug-in currently holds for that file and
 * fall back to the parsed copy. A parameter query resolves an action definition by id, then
 * dispatches on its type to a detailer. The detailer appends parameter names to a list the caller
 * owns and puts id-to-name pairs into a bimap builder. BusinessProject creates and caches
 * instances, and compares the stored hash key to decide when one is stale.
 */
package com.cyderex.ide.core;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IBusinessBackendProject;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IInputPortDefinition;
import com.cyderex.ide.model.IPortDefinition;
import com.cyderex.ide.model.IPortDefinitionParameter;
import com.cyderex.ide.model.IWebProject;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

final class BusinessBackendProject implements IBusinessBackendProject {

	/**
	 * Detailer for action types that expose no external parameters; it leaves the list and the
	 * builder untouched.
	 */
	private static final IActionDefinitionDetailer EMPTY_DETAILER = new IActionDefinitionDetailer() {

		@Override
		public void computeExternalParamterInfo(IActionDefinition actionDefinition, boolean inputFlag, List<String> paramNames, ImmutableBiMap.Builder<String, String> nameByIdMapBuilder) {
		}
	};

	/**
	 * Maps every action type to its detailer. The static block below checks that the map is
	 * complete, so the lookup in computeExternalParamterInfo never yields null.
	 */
	private static final Map<IActionDefinition.ActionDefinitionType,IActionDefinitionDetailer> DETAILERS = ImmutableMap.<IActionDefinition.ActionDefinitionType,IActionDefinitionDetailer>builder()
			.put(IActionDefinition.ActionDefinitionType.GENERIC, EMPTY_DETAILER)
			.put(IActionDefinition.ActionDefinitionType.BPM_SERVICE_TASK,new ServiceTaskActionDefinitionDetailer())
			.put(IActionDefinition.ActionDefinitionType.BPM_DISTRIBUTION_POLICY,EMPTY_DETAILER)
			.put(IActionDefinition.ActionDefinitionType.BPM_CONDITIONAL_EVENT, EMPTY_DETAILER)
			.put(IActionDefinition.ActionDefinitionType.BPM_COMPLEX_GATEWAY, new ComplexGatewayActionDefinitionDetailer())
			.build();

	static {
		// Adding an enum constant without a map entry makes class initialization fail here with
		// IllegalStateException, not later with a NullPointerException.
		for(final IActionDefinition.ActionDefinitionType actionDefinitionType : IActionDefinition.ActionDefinitionType.values()) {
			Preconditions.checkState(DETAILERS.containsKey(actionDefinitionType));
		}
	}
	
	/**
	 * Snapshot of the project's model file timestamps, taken when this instance was built;
	 * BusinessProject reads it to detect a stale cache entry.
	 */
	final BusinessProject.HashKey hashKey;
	private final IProject fProject;
	private final IFile fModelFile;
	private final IWebProject fWebProject;

	public BusinessBackendProject(final IProject project, final BusinessProject.HashKey hashKey) {
		this.fProject = Preconditions.checkNotNull(project);
		this.hashKey = Preconditions.checkNotNull(hashKey);
		this.fModelFile = project.getFile("Model.wr");
		// Parsing happens eagerly, so an unreadable model makes construction throw.
		this.fWebProject = readModel(this.fModelFile);
	}

	/**
	 * Any failure, errors included, is logged with its cause and rethrown as a RuntimeException
	 * that carries only the message.
	 */
	private static IWebProject readModel(final IFile modelFile) {
		try {
			return (IWebProject) MFRegistry.getModelPersister("webml").readModel(modelFile, null).rootElement;
		} catch (final Throwable e) {
			Logs.logError(e, "Unable to parse the project file '" + modelFile + "'", MFPlugin.getDefault().getBundle());
			throw new RuntimeException("Unable to parse the project file '" + modelFile + "'");
		}
	}

	@Nonnull
	private IWebProject getWebProject() {
		// Prefers the model the plug-in currently has for the file, which may include edits made
		// since construction; when the plug-in returns null, the snapshot parsed at construction
		// is used.
		final IMFRootElement rootElement = MFPlugin.getDefault().getModel(fModelFile);
		return rootElement != null ? (IWebProject) rootElement : this.fWebProject;
	}

	@Override public IProject getProject() {
		return this.fProject;
	}

	@Override public IMFElement getElementById(final String id) {
		return getWebProject().getElementById(id);
	}

	/**
	 * A null or empty id leaves the outputs unchanged, and so does an id with no element, which
	 * also logs a warning. An id that resolves to an element other than an action definition
	 * throws ClassCastException at the cast.
	 */
	@Override
	public void computeExternalParamterInfo(final String actionDefinitionIdRef, final boolean inputFlag, final List<String> paramNames, final ImmutableBiMap.Builder<String, String> nameByIdMapBuilder) {
		if(Strings.isNullOrEmpty(actionDefinitionIdRef)) {
			return;
		}
		final IActionDefinition actionDefinition = (IActionDefinition) getElementById(actionDefinitionIdRef);
		if(actionDefinition==null) {
			Logs.logWarning("Cannot retrieve action definition with id " + actionDefinitionIdRef);
			return;
		}
		final IActionDefinition.ActionDefinitionType actionDefinitionType = actionDefinition.getActionDefinitionType();
		final IActionDefinitionDetailer detailer = DETAILERS.get(actionDefinitionType);
		detailer.computeExternalParamterInfo(actionDefinition, inputFlag, paramNames, nameByIdMapBuilder);
	}

	/**
	 * Strategy for one action type: it appends new parameter names to paramNames and puts
	 * id-to-name pairs into the builder.
	 */
	private static interface IActionDefinitionDetailer {
		public void computeExternalParamterInfo(IActionDefinition actionDefinition, boolean inputFlag, List<String> paramNames, ImmutableBiMap.Builder<String, String> nameByIdMapBuilder);
	}

	private static abstract class AbstractActionDefinitionDetailer implements IActionDefinitionDetailer {
	}

	/**
	 * Reads the parameters of the input port when inputFlag is set, otherwise those of the default
	 * success port; a missing port adds nothing.
	 */
	private static final class ServiceTaskActionDefinitionDetailer extends AbstractActionDefinitionDetailer {

		@Override
		public void computeExternalParamterInfo(final IActionDefinition actionDefinition, final boolean inputFlag, final List<String> paramNames, final ImmutableBiMap.Builder<String, String> nameByIdMapBuilder) {
			final IPortDefinition<?> portDef;
			if(inputFlag) {
				portDef = actionDefinition.getInputPortDefinition();
			} else {
				portDef = actionDefinition.getDefaultSuccessPortDefinition();
			}
			if(portDef==null) {
				return;
			}
			for(final IPortDefinitionParameter paramDef : portDef.getPortDefinitionParameterList()) {
				// Example: an empty @name with @id "p1" gives the name "p1" and the pair p1 to p1.
				// A name already in the list is skipped, which keeps duplicate values out of the
				// bimap builder, whose build() rejects them.
				final String name = Strings2.defaultIfEmpty(paramDef.valueOf("@name"), paramDef.valueOf("@id"));
				if(paramNames.contains(name)) {
					continue;
				}
				paramNames.add(name);
				nameByIdMapBuilder.put(paramDef.valueOf("@id"), name);
			}			
		}
	}

	/**
	 * The input side behaves like the service task detailer. The output side lists the success and
	 * error ports themselves, success ports first, rather than port parameters.
	 */
	private static final class ComplexGatewayActionDefinitionDetailer extends AbstractActionDefinitionDetailer {

		@Override
		public void computeExternalParamterInfo(final IActionDefinition actionDefinition, final boolean inputFlag, final List<String> paramNames, final ImmutableBiMap.Builder<String, String> nameByIdMapBuilder) {
			if(inputFlag) {
				final IInputPortDefinition portDef = actionDefinition.getInputPortDefinition();
				if(portDef==null) {
					return;
				}
				for(final IPortDefinitionParameter paramDef : portDef.getPortDefinitionParameterList()) {
					final String name = Strings2.defaultIfEmpty(paramDef.valueOf("@name"), paramDef.valueOf("@id"));
					if(paramNames.contains(name)) {
						continue;
					}
					paramNames.add(name);
					nameByIdMapBuilder.put(paramDef.valueOf("@id"), name);
				}			
			} else {
				// Each port contributes its own name, or its id when the name is empty, and is
				// checked against paramNames for duplicates just as parameters are.
				for(final IPortDefinition<?> portDef : Iterables.concat(actionDefinition.getSuccessPortDefinitionList(), actionDefinition.getErrorPortDefinitionList())) {
					final String name = Strings2.defaultIfEmpty(portDef.valueOf("@name"), portDef.valueOf("@id"));
					if(paramNames.contains(name)) {
						continue;
					}
					paramNames.add(name);
					nameByIdMapBuilder.put(portDef.valueOf("@id"), name);
				}
			}
		}
	}
}
