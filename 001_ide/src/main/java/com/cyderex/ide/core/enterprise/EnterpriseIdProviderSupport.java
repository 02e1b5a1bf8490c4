/*
 * Supplies project and element id helpers for enterprise projects: fixed and randomly generated
 * project ids, a table of which model types get an extra local prefix for each project nature, and
 * a model modifier that reconciles duplicated elements before ids are fixed. The modifier indexes
 * every element of a model tree by its id attribute and detaches the copy of each cloning id that
 * lives outside the target web model project. It then runs EnterpriseElementsPromoter.fixIds on
 * the root and reattaches the detached copies in reverse order. RemovingElement records the parent
 * and sibling at detach time so that restore can put each element back in its slot.
 */
package com.cyderex.ide.core.enterprise;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ModelAccessException;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole1;
import com.cyderex.ide.model.IAssociationRole2;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.ICookieStorageProvider;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IErrorFlow;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.ILinkSequence;
import com.cyderex.ide.model.ILinkedResource;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.ISuccessFlow;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.ide.model.IXsdResource;
import com.cyderex.ide.model.MultiFileProjectConverterHelper;
import com.cyderex.ide.model.WRImportMultiFileProjectContext;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.annotation.Nullable;

import org.apache.commons.lang.math.RandomUtils;
import org.eclipse.core.resources.IProject;

public final class EnterpriseIdProviderSupport {

	/**
	 * Random sub-project ids start with this prefix, and the two fixed ids below share it.
	 */
	public static final String EP_SUB_PROJECT_ID_PREFIX = "prj";
	public static final String EP_TOP_PROJECT_ID = "prj0";
	public static final String EP_DATAMODEL_PROJECT_ID = "prj1";

	/**
	 * Maps a project nature id to the exact model interfaces whose ids get the local prefix in
	 * recomputeCurrentIdPrefix. Lookups compare Class objects, so an implementing class or subtype
	 * that is not registered here does not match.
	 */
	private static final ImmutableSetMultimap<String, Class<? extends IMFElement>> PUBLIC_TYPES_REQUIRING_LOCAL_ID_PREFIX_BY_NATURE_ID;

	static {
		// Built once at class load and immutable afterwards, so every lookup sees the same
		// contents.
		ImmutableSetMultimap.Builder<String, Class<? extends IMFElement>> b = ImmutableSetMultimap.builder();
		registerRequireLocalIdPrefix(b, IAttribute.class, "com.cyderex.ide.WebModelNature", "com.cyderex.ide.ModuleNature");
		registerRequireLocalIdPrefix(b, IDomainClass.class, "com.cyderex.ide.WebModelNature", "com.cyderex.ide.ModuleNature");
		registerRequireLocalIdPrefix(b, IPackage.class, "com.cyderex.ide.WebModelNature", "com.cyderex.ide.ModuleNature");
		registerRequireLocalIdPrefix(b, IAssociation.class, "com.cyderex.ide.WebModelNature", "com.cyderex.ide.ModuleNature");
		registerRequireLocalIdPrefix(b, IAssociationRole1.class, "com.cyderex.ide.WebModelNature", "com.cyderex.ide.ModuleNature");
		registerRequireLocalIdPrefix(b, IAssociationRole2.class, "com.cyderex.ide.WebModelNature", "com.cyderex.ide.ModuleNature");
		registerRequireLocalIdPrefix(b, IDatabase.class, "com.cyderex.ide.WebModelNature", "com.cyderex.ide.ModuleNature");
		registerRequireLocalIdPrefix(b, IServiceDataProvider.class, "com.cyderex.ide.WebModelNature", "com.cyderex.ide.ModuleNature");
		registerRequireLocalIdPrefix(b, ISMTPServer.class, "com.cyderex.ide.WebModelNature", "com.cyderex.ide.ModuleNature");
		registerRequireLocalIdPrefix(b, ICookieStorageProvider.class, "com.cyderex.ide.WebModelNature", "com.cyderex.ide.ModuleNature");
		registerRequireLocalIdPrefix(b, IWebServiceProvider.class, "com.cyderex.ide.WebModelNature", "com.cyderex.ide.ModuleNature");
		registerRequireLocalIdPrefix(b, IXsdProvider.class, "com.cyderex.ide.WebModelNature", "com.cyderex.ide.ModuleNature");
		registerRequireLocalIdPrefix(b, IXsdResource.class, "com.cyderex.ide.WebModelNature", "com.cyderex.ide.ModuleNature");
		registerRequireLocalIdPrefix(b, IContextParameter.class, "com.cyderex.ide.WebModelNature", "com.cyderex.ide.ModuleNature");
		registerRequireLocalIdPrefix(b, IConditionExpression.class, "com.cyderex.ide.WebModelNature", "com.cyderex.ide.ModuleNature");
		// From here on, types are registered for the web model nature only, except ILinkedResource
		// below, which again takes both natures.
		registerRequireLocalIdPrefix(b, IModuleView.class, "com.cyderex.ide.WebModelNature");
		registerRequireLocalIdPrefix(b, IContentModuleDefinition.class, "com.cyderex.ide.WebModelNature");
		registerRequireLocalIdPrefix(b, IHybridModuleDefinition.class, "com.cyderex.ide.WebModelNature");
		registerRequireLocalIdPrefix(b, IActionDefinition.class, "com.cyderex.ide.WebModelNature");
		registerRequireLocalIdPrefix(b, IModulePackage.class, "com.cyderex.ide.WebModelNature");
		registerRequireLocalIdPrefix(b, ILinkedResource.class, "com.cyderex.ide.WebModelNature", "com.cyderex.ide.ModuleNature");

		registerRequireLocalIdPrefix(b, IAlternative.class, "com.cyderex.ide.WebModelNature");
		registerRequireLocalIdPrefix(b, IArea.class, "com.cyderex.ide.WebModelNature");
		registerRequireLocalIdPrefix(b, IErrorFlow.class, "com.cyderex.ide.WebModelNature");
		registerRequireLocalIdPrefix(b, IDataFlow.class, "com.cyderex.ide.WebModelNature");

		registerRequireLocalIdPrefix(b, INavigationFlow.class, "com.cyderex.ide.WebModelNature");
		registerRequireLocalIdPrefix(b, IParameterBinding.class, "com.cyderex.ide.WebModelNature");
		registerRequireLocalIdPrefix(b, ILinkSequence.class, "com.cyderex.ide.WebModelNature");
		registerRequireLocalIdPrefix(b, IMasterContainer.class, "com.cyderex.ide.WebModelNature");
		registerRequireLocalIdPrefix(b, ISuccessFlow.class, "com.cyderex.ide.WebModelNature");
		registerRequireLocalIdPrefix(b, IPage.class, "com.cyderex.ide.WebModelNature");
		registerRequireLocalIdPrefix(b, IVariable.class, "com.cyderex.ide.WebModelNature");

		PUBLIC_TYPES_REQUIRING_LOCAL_ID_PREFIX_BY_NATURE_ID = b.build();
	}

	private EnterpriseIdProviderSupport() {}

	/**
	 * Adds one entry per nature id. Registering the same pair twice leaves one entry, because the
	 * builder produces a set multimap.
	 */
	private static void registerRequireLocalIdPrefix(ImmutableSetMultimap.Builder<String, Class<? extends IMFElement>> b,
			Class<? extends IMFElement> publicType, @Nullable String... natureIds) {
		for (String n : natureIds) {
			b.put(n, publicType);
		}
	}

	/**
	 * Returns suggestedId if it is non-empty and not in currentUsedIdsToSkip; otherwise it draws
	 * random ids until one is not in the skip set. The counter runs from 0 to 9000 inclusive, so
	 * at most 9001 candidates are tried before a RuntimeException ends the search. A null skip
	 * collection accepts the first candidate.
	 */
	public static String generateRandomProjectId(String suggestedId, Collection<String> currentUsedIdsToSkip) {
		PRJ_GEN: for (int tryCounter = 0; tryCounter <= 9000; tryCounter++) {
			String prjId = Strings.isNullOrEmpty(suggestedId) ? doGenerateRandomProjectId() : suggestedId;
			// Clearing the suggestion makes every later attempt random, so a taken suggestion is
			// tried only once.
			suggestedId = null;
			if (currentUsedIdsToSkip != null && currentUsedIdsToSkip.contains(prjId)) {
				continue PRJ_GEN;
			}
			// Random candidates are never empty, and an empty suggestion is replaced by a random
			// one, so this check does not fail for ids produced here.
			Preconditions.checkState(!Strings.isNullOrEmpty(prjId), "Cannot compute project id after %s attempts", tryCounter);
			return prjId;
		}
		throw new RuntimeException("Loop occurred");
	}

	/**
	 * Builds the prefix, then one letter from 'a' to 'x' (nextInt(24) yields 0 to 23), then a
	 * number from 0 to 99 without padding; letter index 2 and number 7 give "prjc7". Only 2400
	 * distinct values exist, which bounds how many free ids the retry loop can find.
	 */
	private static String doGenerateRandomProjectId() {
		int num = RandomUtils.nextInt(100);
		char chr = (char) ('a' + RandomUtils.nextInt(24));
		return new StringBuilder(EnterpriseIdProviderSupport.EP_SUB_PROJECT_ID_PREFIX).append(chr).append(num).toString();
	}

	/**
	 * Returns the current prefix with "l" in front when publicType is registered for natureId, so
	 * "abc" becomes "labc"; otherwise it returns null. A null natureId is looked up as the empty
	 * string, which has no registrations, so it also yields null.
	 */
	public static String recomputeCurrentIdPrefix(String currentIdPrefix, Class<? extends IMFElement> publicType,
			String natureId) {
		Set<Class<? extends IMFElement>> publicTypes = PUBLIC_TYPES_REQUIRING_LOCAL_ID_PREFIX_BY_NATURE_ID.get(Strings.nullToEmpty(natureId));
		if (publicTypes != null && publicTypes.contains(publicType)) {
			return new StringBuilder("l").append(currentIdPrefix).toString();
		}
		return null;
	}

	static final class CloningModelModifier extends EnterpriseElementsPromoter.ModelModifier {

		private final EnterpriseProjectRefactoringInput enterpriseProjectInput;
		private final IProject targetWebModelProject;
		private final Set<String> cloningElementIds;

		public CloningModelModifier(EnterpriseProjectRefactoringInput enterpriseProjectInput, IProject targetWebModelProject,
				Set<String> cloningElementIds) {
			super();
			this.enterpriseProjectInput = enterpriseProjectInput;
			this.targetWebModelProject = targetWebModelProject;
			this.cloningElementIds = cloningElementIds;
		}

		/**
		 * Detaches the duplicate copies, fixes ids on the root using the enterprise input's
		 * reserved ids, then restores the copies. With an empty cloningElementIds nothing is
		 * detached and only the id fix runs.
		 */
		@Override
		protected void doProcess(IProject targetProject, IMFRootElement root,
				List<WRImportMultiFileProjectContext.ReplaceIdInfo> replacedIdsInfoHolder) {
			Stack<RemovingElement> removedElements = new Stack<>();
			if (!cloningElementIds.isEmpty()) {
				List<RemovingElement> targets = Lists.newArrayList();
				ImmutableSetMultimap.Builder<String, IMFElement> allElementsById = ImmutableSetMultimap.builder();
				// Walks the whole tree once so that each cloning id resolves without another
				// search; elements sharing an id in different places land under one key.
				collectById(root, allElementsById);
				ImmutableSetMultimap<String, IMFElement> allElementsByIdMap = allElementsById.build();
				//for each element to clone
				for (String elementToFixId : cloningElementIds) {
					Collection<IMFElement> relatedElements = allElementsByIdMap.get(elementToFixId);
					// Guava's get returns an empty collection rather than null for an unknown id,
					// so a missing id reaches this branch with size 0. Three or more elements with
					// one id also abort here, before anything has been detached.
					if (relatedElements == null || relatedElements.isEmpty() || relatedElements.size() > 2) {
						throw new RuntimeException(
								new StringBuilder("Invalid elements size (").append(relatedElements.size()).append("):\n") //
										.append(Joiner.on("\n").join(relatedElements)).toString());
					}
					IMFElement elementToRemove = null;
					IMFElement elementToKeep = null;
					// Ownership decides the role: the copy in the target web model project is kept
					// and any other copy is removed. Two copies inside the target, or two outside
					// it, fail the state checks.
					for (IMFElement candidate : relatedElements) {
						IProject candidateProject = EnterpriseCore.retrieveOwnerProject(candidate);
						if (targetWebModelProject.equals(candidateProject)) {
							// this element should be kept
							Preconditions.checkState(elementToKeep == null);
							elementToKeep = candidate;
						} else {
							// this element should be removed and replaced
							Preconditions.checkState(elementToRemove == null);
							elementToRemove = candidate;
						}
					}
					// if found an element that could be removed
					if (elementToRemove != null) {
						RemovingElement element = new RemovingElement(elementToRemove, elementToKeep);
						targets.add(element);
					}
				}
				// remove target elements
				for (RemovingElement targetElement : targets) {
					try {
						targetElement.remove();
					} catch (RuntimeException e) {
						// remove marks itself removed even when it fails, so the pair is pushed
						// only if the element really is detached. Otherwise restore would hit its
						// own state check.
						if (targetElement.elementToRemove.getParentElement() == null) {
							removedElements.push(targetElement);
						}
						restoreAll(removedElements);
						throw e;
					}
					removedElements.push(targetElement);
				}
			}

			MultiFileProjectConverterHelper.ReplacerConfiguration replacerConfig = MultiFileProjectConverterHelper.ReplacerConfiguration.get()
					.reservedIds(enterpriseProjectInput.reservedIds);
			// fixIds runs on root while the other projects' copies are detached from their
			// parents.
			EnterpriseElementsPromoter.fixIds(root, targetWebModelProject, replacerConfig);
			restoreAll(removedElements);
		}

		/**
		 * Pops in reverse order of removal, so each element is reinserted after any later-removed
		 * sibling it was recorded against is back. With children A, B, C, removing B (next C) and
		 * then C means C returns before B is placed in front of it. A failed restore does not stop
		 * the rest, and the last failure is rethrown once the stack is empty.
		 */
		private static void restoreAll(Stack<RemovingElement> removedElements) {
			RuntimeException failure = null;
			while (!removedElements.isEmpty()) {
				try {
					removedElements.pop().restore();
				} catch (RuntimeException e) {
					failure = e;
				}
			}
			if (failure != null) {
				throw failure;
			}
		}

		/**
		 * Depth-first over child elements. An element without an id is skipped, but its children
		 * are still visited.
		 */
		private void collectById(IMFElement element, ImmutableSetMultimap.Builder<String, IMFElement> allElementsById) {
			String id = element.valueOf("@id");
			if (!Strings.isNullOrEmpty(id)) {
				allElementsById.put(id, element);
			}
			for (IMFElement childElement : element.selectElements("*")) {
				collectById(childElement, allElementsById);
			}
		}

		/**
		 * Holds one detach-and-restore pair: the copy from another project, the kept copy with the
		 * same id, and the parent and next sibling needed to reinsert the detached copy.
		 */
		private static final class RemovingElement {

			private final MFElement rootElement;
			private final IMFElement elementToKeep;
			public final IMFElement elementToRemove;
			public final MFElement parent;
			private IMFElement nextSibling;
			private boolean removed = false;

			RemovingElement(IMFElement elementToRemove, IMFElement elementToKeep) {
				super();
				Preconditions.checkNotNull(elementToRemove);
				this.elementToRemove = elementToRemove;
				// The parent is fixed here, and remove checks that it has not changed since.
				this.parent = (MFElement) elementToRemove.getParentElement();
				this.elementToKeep = elementToKeep;
				Preconditions.checkNotNull(elementToKeep);
				// The root is only null-checked, so the element must belong to a tree when the
				// pair is built.
				this.rootElement = (MFElement) elementToRemove.getRootElement();
				Preconditions.checkNotNull(rootElement);
			}

			/**
			 * Each instance allows one removal before a restore; a second call fails the state
			 * check. Errors are logged and rethrown, and the instance counts as removed
			 * either way.
			 */
			void remove() {
				Preconditions.checkState(!removed);
				try {
					Preconditions.checkState(elementToRemove.getParentElement() == parent);
					// Read before detaching, while it still reflects the element's position.
					nextSibling = elementToRemove.getNextSiblingElement();
					// temporarily remove element
					try {
						parent.removeChild(elementToRemove);
					} catch (ModelAccessException e) {
						throw new IllegalStateException(e);
					}
					// move element to keep
					IMFElement keptElementNextSibling = elementToKeep.getNextSiblingElement();
					MFElement keptElementParent = (MFElement) elementToKeep.getParentElement();
					try {
						keptElementParent.removeChild(elementToKeep);
					} catch (ModelAccessException e) {
						throw new IllegalStateException(e);
					}
					try {
						keptElementParent.addChild(elementToKeep, keptElementNextSibling);
					} catch (ModelAccessException e) {
						throw new IllegalStateException(e);
					}
				} catch (Throwable e) {
					Logs.logError(e, WRCorePlugin.getDefault().getBundle());
					throw Throwables.propagate(e);
				} finally {
					removed = true;
				}
			}

			/**
			 * The flag is cleared even when reinsertion fails, so a second restore call fails the
			 * state check instead of retrying.
			 */
			void restore() {
				Preconditions.checkState(removed);
				try {
					// Refuses to restore an element that is already attached somewhere.
					Preconditions.checkState(elementToRemove.getParentElement() == null);
					parent.addChild(elementToRemove, nextSibling);
				} catch (ModelAccessException e) {
					throw new IllegalStateException(e);
				} finally {
					removed = false;
				}
			}
		}
	}
}
