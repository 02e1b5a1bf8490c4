/*
 * Drives a workbench wizard that edits a port definition. The user picks one parameter flow and a
 * set of parameters, and the wizard then runs a single command built from those choices. The
 * wizard gets a context for the port definition from a subclass hook. The context computes and
 * caches the candidate flows and, once a flow is chosen, the candidate parameters, leaving both
 * computations to subclasses. Subclass pages read and write the chosen flow and parameters through
 * this shared context. Choosing a different flow discards the cached candidates and the chosen
 * parameters, so the flow must be settled before parameters are picked.
 */
package com.cyderex.ide.ui.wizards;

import static com.google.common.base.Objects.equal;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.collect.Sets.newHashSet;
import static java.util.Collections.unmodifiableCollection;
import static java.util.Collections.unmodifiableSet;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.cyderex.commons.base.collect.Collections3;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.commons.eclipse.ui.wizards.CommonWizard;
import com.cyderex.commons.eclipse.ui.wizards.WizardConfiguration;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IParameterHolder;
import com.cyderex.ide.model.IPortDefinition;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;

/**
 * P is the port definition type being edited and C is the context type the subclass builds for it;
 * one context is held for the wizard's whole life.
 */
abstract class AbstractPortDefinitionWizard<P extends IPortDefinition<?>, C extends AbstractPortDefinitionWizard.IContext>
extends CommonWizard implements IWorkbenchWizard {

	/**
	 * Value snapshot of a parameter element's label, name, type and refId attributes; two
	 * instances are equal when all four match.
	 */
	static final class ParameterInfo implements Comparable<ParameterInfo> {
		public final String label, name, type, refId;
		private final String code;
		private String asString;

		public static ParameterInfo get(Element param) {
			return new ParameterInfo(param);
		}

		private ParameterInfo(Element param) {
			super();
			// Missing attributes fall back to the empty string, so none of the four fields is ever
			// null and the comparisons below need no null handling.
			label = param.attributeValue("label", "");
			name = param.attributeValue("name", "");
			type = param.attributeValue("type", "");
			refId = param.attributeValue("refId", "");
			// Joined key used only for hashing; for label Id, name oid, type integer and no refId
			// it is Id$oid$integer$. Equal fields always give an equal key, so hashCode agrees
			// with equals.
			code = new StringBuilder(label).append('$')
			                               .append(name)
			                               .append('$')
			                               .append(type)
			                               .append('$')
			                               .append(refId)
			                               .toString();
		}

		private String computeAsString() {
			return new StringBuilder(getClass().getSimpleName()).append(": ")
			                                                    .append(name)
			                                                    .append(" ")
			                                                    .append("\'")
			                                                    .append(label)
			                                                    .append("\'")
			                                                    .append(" ")
			                                                    .append("type=")
			                                                    .append(type)
			                                                    .append(" ")
			                                                    .append("refId=")
			                                                    .append(refId)
			                                                    .toString();
		}

		/**
		 * The text is built on first use and kept; every field it reads is final, so the cached
		 * text cannot go stale.
		 */
		@Override public final String toString() {
			if (asString == null)
				asString = computeAsString();
			if (asString == null)
				asString = super.toString();
			return asString;
		}

		@Override public int hashCode() {
			return code.hashCode();
		}

		@Override public final boolean equals(Object obj) {
			if (!(obj instanceof ParameterInfo))
				return false;
			final ParameterInfo other = (ParameterInfo)obj;
			if (!equal(other.label, label))
				return false;
			if (!equal(other.name, name))
				return false;
			if (!equal(other.type, type))
				return false;
			if (!equal(other.refId, refId))
				return false;
			return true;
		}

		/**
		 * Orders by label alone, ignoring case, so labels Id and ID compare as 0 even when names
		 * or types differ.
		 */
		@Override public int compareTo(ParameterInfo other) {
			return label.compareToIgnoreCase(other.label);
		}
	}

	/**
	 * Pairs a parameter flow with the parameter holder it belongs to. Both must be non-null, and
	 * both take part in equality and hashing, so one flow paired with two holders gives two
	 * distinct entries.
	 */
	static final class FlowInfo {
		public final IParameterFlow flow;
		public final IParameterHolder parameterHolder;
		private String asString;

		private FlowInfo(IParameterFlow flow, IParameterHolder parameterHolder) {
			super();
			this.flow = checkNotNull(flow);
			this.parameterHolder = checkNotNull(parameterHolder);
		}

		@Override public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof FlowInfo))
				return false;
			final FlowInfo other = (FlowInfo)obj;
			return equal(flow, other.flow) && equal(parameterHolder, other.parameterHolder);
		}

		@Override public int hashCode() {
			return com.google.common.base.Objects.hashCode(flow, parameterHolder);
		}

		private String computeAsString() {
			return new StringBuilder(getClass().getSimpleName()).append(" ")
			                                                    .append(computeString(flow))
			                                                    .append(" ")
			                                                    .append("{")
			                                                    .append(computeString(parameterHolder))
			                                                    .append("}")
			                                                    .toString();
		}

		/**
		 * Renders an element as its label text in quotes followed by its id attribute in brackets,
		 * or a question mark when the element is null.
		 */
		private static String computeString(IMFElement element) {
			return new StringBuilder("\'")
			    .append(WebMLElementLabelProvider.INSTANCE.getText(element))
			    .append("\' ")
			    .append("[")
			    .append(element != null ? element.valueOf("@id") : "?")
			    .append("]")
			    .toString();
		}

		@Override public final String toString() {
			if (asString == null)
				asString = computeAsString();
			if (asString == null)
				asString = super.toString();
			return asString;
		}

		static FlowInfo of(IParameterFlow flow, IParameterHolder parameterHolder) {
			return new FlowInfo(flow, parameterHolder);
		}
	}

	/**
	 * State shared by the wizard and its pages: the candidate flows, the one chosen flow, the
	 * candidate parameters for that flow and the chosen subset of them.
	 */
	static interface IContext<P extends IPortDefinition<?>> {
		P getPortDefinition();

		Collection<FlowInfo> getAvailableFlowInfos();

		void setFlowInfo(FlowInfo flowInfo);

		FlowInfo getFlowInfo();

		Collection<ParameterInfo> getAvailableParameterInfos();

		Collection<ParameterInfo> getParameterInfos();

		void setParameterInfo(Collection<ParameterInfo> parameterInfos);
	}

	/**
	 * Holds the selection state and lazily caches both candidate lists, delegating their
	 * computation to computeFlowInfos and computeParameterInfos.
	 */
	abstract static class AbstractContext<P extends IPortDefinition<?>> implements IContext<P> {
		private final P portDefinition;
		/**
		 * Null means not yet computed; the candidates are built on first request and then reused.
		 */
		private Collection<FlowInfo> fAvailableFlowInfos = null;
		private FlowInfo flowInfo;
		/**
		 * Null means not computed for the current flow; setFlowInfo resets it to null whenever the
		 * flow changes.
		 */
		private Collection<ParameterInfo> fAvailableParameterInfos = null;
		private final Set<ParameterInfo> fParameterInfos = newHashSet();

		public AbstractContext(P portDefinition) {
			this.portDefinition = checkNotNull(portDefinition);
		}

		@Override public final P getPortDefinition() {
			return portDefinition;
		}

		@Override public final Collection<ParameterInfo> getAvailableParameterInfos() {
			// Without a chosen flow an empty collection is cached. This is still correct, because
			// choosing a flow later resets the cache and forces a recompute.
			if (fAvailableParameterInfos == null) {
				final Set<ParameterInfo> parameterInfos = newHashSet();
				if (flowInfo != null) {
					// Absolute path of the directory that holds the file of the port definition's
					// root element; for example, a file at /work/app/model.xml gives /work/app.
					final String projectDir = MFPlugin.getDefault()
					                                  .getFile(getPortDefinition().getRootElement())
					                                  .getLocation()
					                                  .toFile()
					                                  .getParentFile()
					                                  .getAbsolutePath();
					computeParameterInfos(parameterInfos, getPortDefinition(), flowInfo, projectDir);
				}
				// Callers get a read-only view, so the cached set can only change through a
				// recompute.
				fAvailableParameterInfos = unmodifiableCollection(parameterInfos);
			}
			return fAvailableParameterInfos;
		}

		abstract void computeParameterInfos(Set<ParameterInfo> parameterInfos, P portDefinition, FlowInfo flowInfo, String projectDir);

		@Override public final Collection<ParameterInfo> getParameterInfos() {
			// Read-only view over the live set, so a caller holding it sees later changes made by
			// setParameterInfo or setFlowInfo.
			return unmodifiableSet(fParameterInfos);
		}

		@Override public final void setParameterInfo(Collection<ParameterInfo> parameterInfos) {
			// Replaces the whole selection rather than merging; duplicate entries in the argument
			// collapse into one.
			fParameterInfos.clear();
			fParameterInfos.addAll(parameterInfos);
		}

		@Override public final Collection<FlowInfo> getAvailableFlowInfos() {
			if (fAvailableFlowInfos == null) {
				final Set<FlowInfo> flowInfos = newHashSet();
				computeFlowInfos(flowInfos, getPortDefinition());
				fAvailableFlowInfos = unmodifiableCollection(flowInfos);
			}
			return fAvailableFlowInfos;
		}

		abstract void computeFlowInfos(Set<FlowInfo> flowInfos, P portDefinition);

		/**
		 * Compares by value. Re-selecting an equal flow keeps the cache and the chosen parameters.
		 * Switching from A to B, or from A to null, clears both, since parameters chosen for A
		 * belong to A's candidates.
		 */
		@Override public final void setFlowInfo(FlowInfo flowInfo) {
			final FlowInfo oldFlowInfo = this.flowInfo;
			this.flowInfo = flowInfo;
			if (!equal(oldFlowInfo, getFlowInfo())) {
				fAvailableParameterInfos = null;
				fParameterInfos.clear();
			}
		}

		@Override public final FlowInfo getFlowInfo() {
			return flowInfo;
		}

		/**
		 * Multi-line debug text listing the port definition, the chosen flow and the chosen
		 * parameters sorted by their label order.
		 */
		@Override public String toString() {
			return new StringBuilder(getClass().getName()).append(":")
			                                              .append("\n")
			                                              .append("PortDefinition: \'")
			                                              .append(WebMLElementLabelProvider.INSTANCE.getText(portDefinition))
			                                              .append("\' ")
			                                              .append("[")
			                                              .append(portDefinition != null ? portDefinition.valueOf("@id") : "?")
			                                              .append("]")
			                                              .append("\n")
			                                              .append(getFlowInfo() != null ? getFlowInfo() : new StringBuilder("No ").append(FlowInfo.class.getSimpleName())
			                                                                                                                      .toString())
			                                              .append("\n")
			                                              .append(getParameterInfos().isEmpty() ? new StringBuilder("No ").append(ParameterInfo.class.getSimpleName())
			                                                                                                              .toString() : new StringBuilder("ParameterInfos:")
			                                                                                                                       .append("\n")
			                                                                                                                       .append("  ")
			                                                                                                                       .append(Joiner.on(";\n  ")
			                                                                                                                                     .join(Collections3.getSorted(getParameterInfos())))
			                                                                                                                       .toString())
			                                              .toString();
		}
	}

	private final String fTitle;
	private final C wizardContext;

	public AbstractPortDefinitionWizard(String title, P portDefinition) {
		// The configuration has to be passed in the super call, so the title check can only run
		// after it.
		super(new WizardConfiguration.Builder().defaultPageImageDescriptor(CommonImage.BLANK.getDescriptor())
		                                       .needsProgressMonitor(false)
		                                       .windowTitle(title)
		                                       .build());
		checkArgument(!Strings.isNullOrEmpty(title));
		fTitle = title;
		// buildContext runs during construction, before the subclass's own field initializers and
		// constructor body have run, so it can rely only on its argument.
		wizardContext = checkNotNull(buildContext(checkNotNull(portDefinition)));
		final Collection<FlowInfo> availableFlows = wizardContext.getAvailableFlowInfos();
		// With exactly one candidate flow, that flow is chosen up front so the user can go
		// straight to parameters; with zero or several, none is chosen.
		if (availableFlows.size() == 1)
			wizardContext.setFlowInfo(availableFlows.iterator()
			                                        .next());
		setHelpAvailable(false);
	}

	protected abstract C buildContext(P portDefinition);

	/**
	 * True when the port definition offers no flow at all, so a caller can skip opening a wizard
	 * that could never finish.
	 */
	public final boolean isEmpty() {
		return wizardContext.getAvailableFlowInfos()
		                    .isEmpty();
	}

	final C getWizardContext() {
		return wizardContext;
	}

	protected final String getTitle() {
		return fTitle;
	}

	/**
	 * The workbench and selection are ignored; all input comes from the constructor.
	 */
	@Override public final void init(IWorkbench workbench, IStructuredSelection selection) {
	}

	@Override public final void addPages() {
		final List<? extends IWizardPage> pages = buildPages();
		// A subclass that returns null or an empty list gets an IllegalStateException here.
		checkState(pages != null && !pages.isEmpty());
		for (final IWizardPage page : pages)
			addPage(page);
	}

	protected abstract List<? extends IWizardPage> buildPages();

	@Override public final boolean performFinish() {
		// Parameters are checked before the flow. Since any flow change clears the parameters, a
		// non-empty parameter set implies a flow was chosen after them or kept. Returning false
		// after the dialog keeps the wizard open.
		if (wizardContext.getParameterInfos()
		                 .isEmpty()) {
			final Exception exception = new Exception("No selected parameters");
			ExceptionDialog.openException(Workbenches.getActiveShell(),
			                              getTitle(),
			                              exception.getLocalizedMessage(),
			                              exception);
			return false;
		}
		final FlowInfo flowInfo = wizardContext.getFlowInfo();
		if (flowInfo == null) {
			final Exception exception = new Exception("No selected flow");
			ExceptionDialog.openException(Workbenches.getActiveShell(),
			                              getTitle(),
			                              exception.getLocalizedMessage(),
			                              exception);
			return false;
		}
		// The command is run against the port definition through the editor helper rather than
		// executed directly; returning true then closes the wizard.
		final Command command = buildCommand(wizardContext);
		MFEditorHelper.executeCommand(wizardContext.getPortDefinition(), command);
		return true;
	}

	protected abstract Command buildCommand(C context);
}
