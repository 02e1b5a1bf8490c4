/*
 * A wizard that moves or copies selected model elements out of their enterprise project into one
 * chosen WebModel or Module sub-project as local elements. notifyInitDone runs first. It grows the
 * selection with the elements it requires and rejects selections that contain unchangeable ids or
 * domain classes and associations that are not autocontained; a rejected selection gets a single
 * message page. Otherwise it groups the selected ids by owner project, computes every involved id
 * and builds the target-project page. doAddPages turns that state into pages. Choosing a target
 * resets the cached target model and merging items, and doPerformFinish calls the demoter and then
 * opens the target editors asynchronously.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.ui.AbstractMFIdProvider;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.wizards.GenericMessageWizardPage;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.core.WRCoreDebug;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.EnterpriseElementsDemoter;
import com.cyderex.ide.core.enterprise.IEPSubProject;
import com.cyderex.ide.core.enterprise.IEnterpriseProject;
import com.cyderex.ide.core.enterprise.SimilarElementFinder;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.ICookieStorageProvider;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IRunningProfile;
import com.cyderex.ide.model.IRunningProfiles;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.editors.WebProjectEditor;
import com.cyderex.ide.ui.search.SearchQueryEngine;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;
import com.cyderex.model.Constants;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizardPage;

/**
 * Most fields are filled by notifyInitDone and only read afterwards by doAddPages, the merging
 * caches and doPerformFinish, so that call order is required.
 */
public final class DemoteEnterpriseElementsWizard extends AbstractEnterpriseProjectRefactoringWizard {

    public static final String TITLE = "Make local to WebModel/Module Projects";

    /**
     * Resolved in notifyInitDone. It is the selected project itself when that project has the
     * enterprise nature, otherwise the enterprise project its non-shared sub-project belongs to.
     */
    private IEnterpriseProject fEnterpriseProject;

    /**
     * Its candidate clones come from getSimilarClones, so what it finds depends on the target
     * project chosen at the time of the call.
     */
    private SimilarElementFinder similarElementFinder;

    private IProject targetProject;

    /**
     * Lazily loaded model of the target's Model.wr file; notifyTargetProjectChanged sets it back
     * to null so the next access reloads it for the new target.
     */
    private IWebProject targetWebProject;

    /**
     * Only the directly selected ids, not their sub ids, keyed by the project whose model contains
     * them; this is the input handed to the demoter.
     */
    private final Map<IProject, Collection<String>> demotingElementIdsByOwnerProject = Maps.newHashMap();

    /**
     * Involved elements of the promoting public types, each list sorted with
     * WebMLTreeChildrenComparator; the mergingItems loader reads from it.
     */
    private final Map<Class<? extends IMFElement>, List<? extends IMFElement>> allInvolvedElementsByPublicType = Maps
            .newHashMap();

    /**
     * Deep selection plus every id reached by recursive reference search and the database and XSD
     * provider ids those elements need.
     */
    private Set<String> allInvolvedIds;

    /**
     * Owner projects of involved ids outside the deep selection, i.e. projects whose elements are
     * pulled in by reference; doPerformFinish copies instead of moving unless this set is empty or
     * equals the target set.
     */
    private final Set<IProject> involvedProjects = Sets.newHashSet();

    private DemotingTargetProjectWizardPage targetWebModelProjectWizardPage;

    /**
     * Set when a selected element, or a class under a selected package, has an unchangeable id;
     * notifyInitDone returns right after setting it, so the target page then stays null.
     */
    private GenericMessageWizardPage noMovableWizardPage;

    /**
     * Set when the selected domain classes and associations are not autocontained; as with the
     * previous page, the target page is then never created.
     */
    private GenericMessageWizardPage noAutocontainedERWizardPage;

    /**
     * Non-empty ids of elements that the expansion added beyond the user's original selection.
     */
    private Set<String> fOtherRequiredElementIds;

    /**
     * Owner project of the first element of the expanded selection.
     */
    private IProject selectedProject;

    /**
     * Controls whether doAddPages adds one merging selection page per promoting public type; when
     * false the loop there stops before adding any page.
     */
    private boolean MERGING = "".equals("xxx");

    public DemoteEnterpriseElementsWizard() {
        setWindowTitle(TITLE);
        setNeedsProgressMonitor(true);

    }

    public IProject getTargetProject() {
        return targetProject;
    }

    /**
     * Returns null while no target is chosen; otherwise loads the model once and keeps it until
     * the target changes.
     */
    private IWebProject getTargetWebProject() throws MFException, CoreException {
        if ((targetWebProject == null) && (getTargetProject() != null)) {
            targetWebProject = (IWebProject) MFUIPlugin.getDefault().createModel(
                    getTargetProject().getFile("Model.wr"), "webml", false, null);
            Preconditions.checkNotNull(targetWebProject);
            ((AbstractMFIdProvider) targetWebProject.getIdProvider()).removeListeners();
        }
        return targetWebProject;
    }

    /**
     * Notifies only on a real change: Objects.equal treats null to null as no change and null to a
     * project as a change.
     */
    private void setTargetProject(IProject targetProject) {
        IProject targetProjectOld = getTargetProject();
        this.targetProject = targetProject;
        if (!Objects.equal(targetProjectOld, getTargetProject())) {
            notifyTargetProjectChanged();
        }
    }

    /**
     * Drops the cached target model and all merging items, then refills each selection part with
     * items computed for the new target. asMap only exposes parts already created, so no new parts
     * are built here. Each reload goes through the similar element finder, which reaches
     * getSimilarClones and reloads the target model. Any failure is rethrown naming the public
     * type.
     */
    private void notifyTargetProjectChanged() {
        targetWebProject = null;
        mergingItems.invalidateAll();
        for (final Map.Entry<Class<? extends IMFElement>, MergingElementsSelectionPart> entry : mergingElementsSelectionParts
                .asMap().entrySet()) {
            Class<? extends IMFElement> publicType = entry.getKey();
            try {
                MergingElementsSelectionPart part = entry.getValue();
                Collection<MergingItems.AbstractMergingItem> input = mergingItems.getUnchecked(publicType);
                part.setInput(input);
            } catch (Throwable e) {
                throw new RuntimeException("Cannot update wizard page for public type " + publicType, e);
            }
        }
    }

    /**
     * Only one of the two message pages can be set, and either one excludes the target page, which
     * the checkState calls assert.
     */
    @Override
    protected void doAddPages() {
        if (noMovableWizardPage != null) {
            addPage(noMovableWizardPage);
            Preconditions.checkState(targetWebModelProjectWizardPage == null);
            return;
        }

        if (noAutocontainedERWizardPage != null) {
            addPage(noAutocontainedERWizardPage);
            Preconditions.checkState(targetWebModelProjectWizardPage == null);
            return;
        }

        // Lists the elements added by the expansion so the user sees what else will become local.
        if (!fOtherRequiredElementIds.isEmpty()) {
            addPage(new ShowOtherRequiredMovingElementsWizardPage(getWindowTitle(),
                    "The following elements will also be made local, since they are used by the selected elements.",
                    fOtherRequiredElementIds, selectedProject));
        }

        if (targetWebModelProjectWizardPage != null) {
            addPage(targetWebModelProjectWizardPage);

            for (Class<? extends IMFElement> publicType : EnterpriseProjectWizardsHelper.PROMOTING_PUBLIC_TYPES) {
                if (!MERGING) {
                    break;
                }
                try {
                    MergingElementsSelectionPart part = mergingElementsSelectionParts.getUnchecked(publicType);
                    Preconditions.checkNotNull(part);

                    // Pages are keyed by "PublicTypePage#" plus the type, so each public type gets
                    // its own page for its part.
                    IWizardPage page = MergingSelectionWizardPageFactory.INSTANCE.get(part, "PublicTypePage#"
                            + publicType);
                    Preconditions.checkNotNull(page);
                    addPage(page);
                } catch (Throwable e) {
                    throw new RuntimeException("Cannot add wizard page for public type " + publicType, e);
                }
            }
            // Gives the newly added parts their first input for whatever target is currently set.
            notifyTargetProjectChanged();
        }
    }

    /**
     * Steps backwards over merging selection pages that are not required. It stops at the first
     * page that is not such a page, at a required one, or at null.
     */
    @Override
    public IWizardPage getPreviousPage(IWizardPage page) {
        IWizardPage page2 = super.getPreviousPage(page);
        while (page2 instanceof MergingSelectionWizardPage && !((MergingSelectionWizardPage) page2).isRequired()) {
            page2 = super.getPreviousPage(page2);
        }
        return page2;
    }

    /**
     * Same skipping rule as getPreviousPage, going forwards.
     */
    @Override
    public IWizardPage getNextPage(IWizardPage page) {
        IWizardPage page2 = super.getNextPage(page);
        while (page2 instanceof MergingSelectionWizardPage && !((MergingSelectionWizardPage) page2).isRequired()) {
            page2 = super.getNextPage(page2);
        }
        return page2;
    }

    /**
     * Builds all wizard state from the selection, repeating updateSelectedElements until a round
     * leaves the list size unchanged. For example, a selection [A] that needs database D grows to
     * two elements in round one, and round two adds nothing, so the loop stops.
     */
    @Override
    protected void notifyInitDone() {
        // Expand the selection with the elements required by the selected ones, until nothing changes

        List<IMFElement> originalSelectedElements = getSelectedElements();
        List<IMFElement> selectedElements = Lists.newArrayList(originalSelectedElements);

        // Counts only rounds that changed the size; more than 9000 such rounds throws instead of
        // looping forever.
        int loop = 0; // Used to control possible infinite loops
        do {
            if (loop > 9000) {
                throw new RuntimeException("Loop occurred");
            }

            int oldSize = selectedElements.size();
            updateSelectedElements(selectedElements);
            int newSize = selectedElements.size();

            if (oldSize == newSize) {
                break;
            }
            loop++;
        } while (true);

        fOtherRequiredElementIds = Sets.newHashSet();

        Set<String> selectedElementIds = Sets.newHashSet();
        Set<String> selectedElementIdsDeeply = Sets.newHashSet();

        // The expanded selection must not be empty. Its first element supplies both the owner
        // project and the root model whose ids are scanned below.
        Preconditions.checkState(!selectedElements.isEmpty());

        IMFElement aElement = selectedElements.iterator().next();
        selectedProject = EnterpriseCore.retrieveOwnerProject(aElement);
        Preconditions.checkNotNull(selectedProject);

        // Flattens every id set of the root's final-id map into one set, so sub ids can be found
        // by prefix.
        Set<String> allIds = Sets.newHashSet(); // Id with sub ids
        {
            IMFRootElement rootElement = aElement.getRootElement();
            for (Set<String> set : rootElement.getIdsByFinalIdMap().values()) {
                allIds.addAll(set);
            }
        }

        // Collects one search pattern per selected id and per sub id; computeInvolvedIds uses it
        // to find references across projects.
        StringBuilder searchRefPatternBuilder = new StringBuilder();

        // The selection plus every Class under a selected package; used only for the
        // unchangeable-id and ER checks.
        Set<IMFElement> temp = Sets.newHashSet(selectedElements);
        for (IMFElement selectedElement : selectedElements) {
            // Module packages and module definitions may not be part of the selection, even after
            // expansion.
            Preconditions.checkState(!(selectedElement instanceof IModulePackage));
            Preconditions.checkState(!(selectedElement instanceof IGenericModuleDefinition));

            String selectedElementId = selectedElement.valueOf("@id");
            selectedElementIds.add(selectedElementId);
            selectedElementIdsDeeply.add(selectedElementId);

            // The selected id itself and ids under it after Constants.ID_SEPARATOR_PATH count as
            // its sub ids. Each one contributes a
            // reference search pattern and joins the deep id set.
            for (String id : allIds) {
                // The separator is required after the prefix, so for selected id p1 both p1 and p1
                // followed by Constants.ID_SEPARATOR_PATH and c2 match, but p10 does not.
                if ((id != null) && (id.equals(selectedElementId)
                        || id.startsWith(selectedElementId + Constants.ID_SEPARATOR_PATH))) {
                    IMFElement element = aElement.getRootElement().getElementById(id);
                    SearchQueryEngine.appendPattern(element, searchRefPatternBuilder, false);
                    selectedElementIdsDeeply.add(id);
                }
            }
            // Only elements added by the expansion, and only with a non-empty id, are reported as
            // other required elements.
            if (!originalSelectedElements.contains(selectedElement) && !Strings.isNullOrEmpty(selectedElementId)) {
                fOtherRequiredElementIds.add(selectedElementId);
            }

            // Packages bring all their descendant Class elements into the checks.
            if (selectedElement instanceof IPackage) {
                temp.addAll(selectedElement.selectElements(".//Class"));
            }
        }
        String searchRefPattern = searchRefPatternBuilder.toString();

        Set<IMFElement> erElements = Sets.newHashSet();
        // The first element with an unchangeable id ends initialisation. The enterprise project,
        // the finder and the target page stay unset, so only the message page appears.
        for (IMFElement element : temp) {
            if (WebMLElementHelper.getUnchangeableIds().contains(element.valueOf("@id"))) {
                noMovableWizardPage = new GenericMessageWizardPage(getWindowTitle(), "No refactoring elements",
                        "The selected elements include or require elements that can not be moved.");
                noMovableWizardPage.setPageComplete(true);
                return;
            }

            if (element instanceof IDomainClass) {
                erElements.add(element);
            } else if (element instanceof IAssociation) {
                erElements.add(element);
            }
        }

        // Domain classes and associations must form an autocontained group according to the
        // helper; otherwise only a message page is shown.
        if (!EnterpriseProjectWizardsHelper.isAutoContained(erElements)) {
            noAutocontainedERWizardPage = new GenericMessageWizardPage(
                    getWindowTitle(),
                    "No refactoring elements",
                    "The current selection is not autocotained.\nThe cross project connections are not allowed.");
            noAutocontainedERWizardPage.setPageComplete(true);
            return;
        }

        // The enterprise project is looked up through the workspace root by the selected project's
        // name; a non-enterprise project must have a non-shared sub-project.
        if (ProjectNatures.hasNature(selectedProject, "com.cyderex.ide.EnterpriseNature")) {
            fEnterpriseProject = (IEnterpriseProject) EnterpriseCore.getDefault().getEPSubProject(
                    Workspaces.getRoot().getProject(selectedProject.getName()));
        } else {
            IEPSubProject epSubProject = EnterpriseCore.getDefault().getEPSubProject(selectedProject);
            Preconditions.checkNotNull(epSubProject, "Missing sub project for %s", selectedProject);
            Preconditions.checkState(!epSubProject.isShared(), "Cannot use the shared project %s", selectedProject);
            fEnterpriseProject = epSubProject.getRelativeEnterpriseProject();
        }
        // Holds the models of the enterprise project's web projects for the id and project lookups
        // below; it is disposed once those lookups are done.
        EnterpriseProjectWizardsHelper.WebProjectsCache webProjectsCache = new EnterpriseProjectWizardsHelper.WebProjectsCache(
                fEnterpriseProject);

        // The override declares no checked exceptions, so the MFException and CoreException from
        // getSimilarClones are logged and rethrown unchecked.
        similarElementFinder = new SimilarElementFinder(fEnterpriseProject) {
            @Override
            protected Collection<Element> getClones(Class<? extends IMFElement> publicType) {
                try {
                    return DemoteEnterpriseElementsWizard.this.getSimilarClones(publicType);
                } catch (Throwable e) {
                    Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
                    throw new RuntimeException(e);
                }
            }
        };

        // Ids whose element or project cannot be found are logged and skipped. The multimap drops
        // duplicate ids, and asMap supplies the collection-valued map the field holds.
        demotingElementIdsByOwnerProject.clear();
        ImmutableSetMultimap.Builder<IProject, String> builder = ImmutableSetMultimap.builder();
        for (String id : selectedElementIds) {
            IMFElement element = webProjectsCache.getElementById(id);
            if (element == null) {
                Logs.logError("Element not found for id " + id);
                continue;
            }

            IProject prj = webProjectsCache.getProject((IWebProject) element.getRootElement());
            if (prj == null) {
                Logs.logError("Project not found for element id " + id);
                continue;
            }
            builder.put(prj, id);
        }
        demotingElementIdsByOwnerProject.putAll(builder.build().asMap());

        // Expands the deep selection until no further referenced or required ids appear; see
        // computeInvolvedIds.
        allInvolvedIds = computeInvolvedIds(selectedElementIdsDeeply, webProjectsCache, searchRefPattern,
                aElement.getRootElement());

        Set<IProject> availableTargetProjects = Sets.newHashSet();

        Map<String, IProject> ownerProjectsByElementId = Maps.newHashMap();

        // Non-shared, accessible sub-projects with the WebModel or Module nature become candidate
        // targets. All such sub-projects also feed the map from element id to owner project.
        for (IEPSubProject subProject : fEnterpriseProject.getEPSubProjects()) {
            if (subProject.isShared()) {
                continue;
            }

            IProject project = subProject.getProject();
            if ((project != null) && project.isAccessible()) {

                String nature = subProject.getNatureId();
                if (("com.cyderex.ide.WebModelNature".equals(nature))
                        || ("com.cyderex.ide.ModuleNature".equals(nature))) {
                    availableTargetProjects.add(project);
                }

                String usedProjectId = fEnterpriseProject.getUsedProjectId(subProject.getName());
                Preconditions
                        .checkState(!Strings.isNullOrEmpty(usedProjectId), "Missing used project id for %s", subProject);
                IWebProject webProject = webProjectsCache.getModel(project);
                for (Set<String> set : webProject.getIdsByFinalIdMap().values()) {
                    for (String elementId : set) {
                        // Unchangeable ids appear in several models, so their owner comes from
                        // retrieveOwnerProject, and all models must agree on it.
                        if (WebMLElementHelper.getUnchangeableIds().contains(elementId)) {
                            IMFElement reservedElement = webProject.getElementById(elementId);
                            IProject prj = EnterpriseCore.retrieveOwnerProject(reservedElement);
                            if (prj != null) {
                                IProject prj2 = ownerProjectsByElementId.get(elementId);
                                Preconditions.checkState((prj2 == null) || prj2.equals(prj),
                                        "Wrong project found %s instead %s for %s", prj2, prj, reservedElement);
                                ownerProjectsByElementId.put(elementId, prj);
                            }
                        } else if (elementId.equals(usedProjectId)
                                || elementId.startsWith(usedProjectId + Constants.ID_SEPARATOR_PATH)) {
                            ownerProjectsByElementId.put(elementId, project);
                        }
                    }
                }
            }
        }

        // The project the elements come from cannot be its own target.
        availableTargetProjects.remove(selectedProject);

        allInvolvedElementsByPublicType.clear();
        Map<Class<? extends IMFElement>, List<IMFElement>> map = Maps.newHashMap();
        // Every involved id must have an owner from the scan above, or checkNotNull fails.
        // Elements of promoting types are grouped by public type, and a missing element is only
        // logged.
        for (String involvedId : allInvolvedIds) {
            IProject ownerProject = ownerProjectsByElementId.get(involvedId);
            Preconditions.checkNotNull(ownerProject, "Missing project for element id %s", involvedId);

            IMFElement element = webProjectsCache.getElementById(involvedId);
            if (element == null) {
                Logs.logError("Missing element " + involvedId);
            } else {
                Class<? extends IMFElement> publicType = element.getPublicType();
                if (EnterpriseProjectWizardsHelper.PROMOTING_PUBLIC_TYPES.contains(publicType)) {
                    List<IMFElement> list = map.get(publicType);
                    if (list == null) {
                        list = Lists.newArrayList();
                        map.put(publicType, list);
                    }
                    list.add(element);
                }
            }

            // Ids outside the deep selection were reached by reference, so their owner projects
            // still need them.
            if (!selectedElementIdsDeeply.contains(involvedId)) {
                involvedProjects.add(ownerProject);
            }
        }

        // Sorting gives the merging items a stable tree order per type.
        for (Map.Entry<Class<? extends IMFElement>, List<IMFElement>> entry : map.entrySet()) {
            List<IMFElement> list = entry.getValue();
            Collections.sort(list, WebMLTreeChildrenComparator.INSTANCE);
            allInvolvedElementsByPublicType.put(entry.getKey(), list);
        }

        webProjectsCache.dispose(); // Not needed anymore

        // Offers the remaining candidates as an unmodifiable set. A selection change goes through
        // setTargetProject, which refreshes the merging items, and then re-evaluates completeness.
        targetWebModelProjectWizardPage = new DemotingTargetProjectWizardPage(
                "Target WebModel/Module Projects",
                "Choose the WebModel/Module Project where to copy/moving the selected elements as local.",
                "Projects:", Collections.unmodifiableSet(availableTargetProjects)) {

            @Override
            protected void notifySelectionChanged(IProject selectedProject) {
                DemoteEnterpriseElementsWizard.this.setTargetProject(selectedProject);
                setPageComplete(isPageComplete());
            }
        };
    }

    /**
     * Performs one expansion round. Accessible referenced elements are skipped, except databases
     * and XSD providers, which are always pulled in. A referenced element that canBeVisibleTo
     * reports as not visible to WebModel projects is replaced by its enclosing ModuleView; a null
     * answer leaves it unchanged. The element used must be promotable. Its descendants are removed
     * from the list before it is added, so a container replaces its own children.
     */
    private static void updateSelectedElements(List<IMFElement> selectedElements) {
        if (selectedElements.isEmpty()) {
            return;
        }

        Set<String> otherRequiredElementIds = EnterpriseProjectWizardsHelper.computeOtherRequiredElementIds(
                selectedElements);

        EnterpriseProjectWizardsHelper.AccessibleChecker accesibleChecker = new EnterpriseProjectWizardsHelper.AccessibleChecker();

        IMFRootElement rootElement = selectedElements.iterator().next().getRootElement();
        for (String idRef : otherRequiredElementIds) {
            IMFElement referencedElement = rootElement.getElementById(idRef);
            if (!(referencedElement instanceof IDatabase) && !(referencedElement instanceof IXsdProvider)
                    && (accesibleChecker.isAccesible(referencedElement))) {
                continue;
            }
            IMFElement referencedElementToUse = referencedElement;
            Boolean canBeVisibleTo = EnterpriseCore.canBeVisibleTo(referencedElement,
                    "com.cyderex.ide.WebModelNature");
            if ((canBeVisibleTo != null) && !canBeVisibleTo.booleanValue()) {
                referencedElementToUse = referencedElement.selectSingleElement("ancestor-or-self::ModuleView");
                if (referencedElementToUse == null) {
                    throw new RuntimeException("Unexpected referenced element " + referencedElement);
                }
            }

            if ((referencedElementToUse == null)
                    || !EnterpriseProjectWizardsHelper.canBePromoted(referencedElementToUse.getPublicType())) {
                throw new RuntimeException("Invalid state:\n" + referencedElementToUse);
            }

            selectedElements.removeAll(referencedElementToUse.selectElements(".//*"));
            selectedElements.add(referencedElementToUse);
        }
    }

    /**
     * Without a target page a message page was shown, so finishing does nothing and returns true.
     * Failures are logged and return false.
     */
    @Override
    public boolean doPerformFinish() {
        try {
            if (targetWebModelProjectWizardPage == null) {
                return true;
            }

            IProject selectedWebModelProject = targetWebModelProjectWizardPage.getSelectedProject();
            Preconditions.checkNotNull(selectedWebModelProject);
            Set<IProject> targetWebModelProjects = Sets.newHashSet(selectedWebModelProject);

            // For example, involved projects {B} with target B moves the elements; {B} with target
            // C only copies them, after the user confirms.
            boolean removeFromSource = (involvedProjects.isEmpty()) || (involvedProjects.equals(targetWebModelProjects));
            if (!removeFromSource) {
                if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
                    WRCoreDebug.ENTERPRISE_PROJECT.debug(
                            "[%s] Copy instead move. targetWebModelProjects=%s; involvedProjects=%s",
                            getClass(), targetWebModelProjects, involvedProjects);
                }
                if (!MessageDialog
                        .openConfirm(
                                getShell(),
                                getWindowTitle(),
                                "The selected elements include or require elements that can not be moved because required by other elements.\nFor this reason "
                                        + "the refactoring action will copy and not move all them.")) {
                    // Cancelling the confirmation returns true without demoting anything.
                    return true;
                }
            }

            if ("".equals("xxxxx") && MFDebugHelper.ENABLED) {
                for (Map.Entry<Class<? extends IMFElement>, Set<MergingItems.AbstractMergingItem>> entry : mergingItems
                        .asMap().entrySet()) {
                    for (MergingItems.AbstractMergingItem item : entry.getValue()) {
                        System.out.println("Merge " + item.importingElementId + " with " + item.getTargetElementId());
                    }
                }
                return true;
            }

            if ("".equals("xxxx") && MFDebugHelper.ENABLED) {
                if (!MessageDialog.openConfirm(getShell(), getWindowTitle(), "CONTINUE?")) {
                    return true;
                }
            }
            
            // Receives the directly selected ids per owner project; the removeFromSource flag
            // decides between moving and copying.
            EnterpriseElementsDemoter.demote(fEnterpriseProject, targetWebModelProjects,
                    demotingElementIdsByOwnerProject, removeFromSource);

            // Target and involved projects are offered for opening, since the demotion changes
            // their models.
            Set<IProject> projectsToOpen = Sets.newHashSet(targetWebModelProjects);
            projectsToOpen.addAll(involvedProjects);
            final Set<IProject> targetWebModelProjects2 = targetWebModelProjects;
            // Runs later on the display thread, after finish has returned. It asks the user to
            // open the projects and then opens the project editor on each target's Model.wr.
            // Errors are only logged because nothing is left to report them to.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!WebToEnterpriseImportProjectWizard.askConfirmToOpenProjects(projectsToOpen)) {
                            return;
                        }

                        for (IProject prj : targetWebModelProjects2) {
                            IFile modelFile = prj.getFile("Model.wr");
                            MFMultiEditor.gotoOpeningEditor(modelFile, WebProjectEditor.class.getName(), "/WebProject",
                                    "/WebProject", "/WebProject", true);
                        }
                    } catch (Throwable exception) {
                        Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
                    }
                }
            };
            Displays.getDisplay().asyncExec(runnable);
            return true;
        } catch (Throwable exception) {
            Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
        }
        return false;
    }

    /**
     * Repeats two steps until a round adds nothing. First it searches recursive references of the
     * current ids across the cached models. Then it adds the database and XSD provider ids
     * required by domain classes and associations. For example, a referenced class C with database
     * d1 adds d1 in round one, and round two finds nothing new. The set only grows, which the
     * checkState asserts.
     */
    private static Set<String> computeInvolvedIds(Set<String> selectedElementIdsDeeply,
            EnterpriseProjectWizardsHelper.WebProjectsCache webProjectsCache, String searchRefPattern,
            IMFRootElement rootElement) {
        Set<String> allInvolvedIds = Sets.newHashSet(selectedElementIdsDeeply);

        int loop = 0; // Used to control possible infinite loops
        do {
            if (loop > 9000) {
                throw new RuntimeException("Loop occurred");
            }

            int oldSize = allInvolvedIds.size();

            EnterpriseProjectWizardsHelper.searchRecursiveReferences(allInvolvedIds, webProjectsCache, searchRefPattern);

            Set<String> set = Sets.newHashSet();
            for (String id : allInvolvedIds) {
                // Lookups use the selection's root model; an id absent there yields a null
                // element, and that contributes nothing.
                IMFElement element = rootElement.getElementById(id);
                set.addAll(computeRequiredMappingElements(element));
            }

            if (!set.isEmpty()) {
                allInvolvedIds.addAll(set);
            }

            int addedNewIdsSize = allInvolvedIds.size() - oldSize;
            if (addedNewIdsSize == 0) {
                break;
            }
            Preconditions.checkState(addedNewIdsSize > 0);
            loop++;
        } while (true);
        return allInvolvedIds;
    }

    /**
     * Domain classes contribute their db:database and wrxsd:provider values and associations their
     * db:database value. Empty or missing values, other types and null give an empty set.
     */
    private final static Set<String> computeRequiredMappingElements(IMFElement element) {
        Set<String> otherIds = Sets.newHashSet();
        String[] attrNames = null;
        if (element instanceof IDomainClass) {
            attrNames = new String[] { "db:database", "wrxsd:provider" };
        } else if (element instanceof IAssociation) {
            attrNames = new String[] { "db:database" };
        }

        if ((attrNames != null) && (attrNames.length > 0)) {
            for (String attrName : attrNames) {
                String value = element.valueOf('@' + attrName);
                if (!Strings.isNullOrEmpty(value)) {
                    otherIds.add(value);
                }
            }
            return otherIds;
        }

        return otherIds;
    }

    /**
     * Per public type, matches the involved elements of that type against similar elements of the
     * target using the finder. It yields an unmodifiable set, or an empty set when no element of
     * that type is involved, and is cleared on every target change.
     */
    private final LoadingCache<Class<? extends IMFElement>, Set<MergingItems.AbstractMergingItem>> mergingItems = CacheBuilder
            .newBuilder().build(new CacheLoader<Class<? extends IMFElement>, Set<MergingItems.AbstractMergingItem>>() {
                @Override
                public Set<MergingItems.AbstractMergingItem> load(Class<? extends IMFElement> publicType)
                        throws Exception {
                    Set<MergingItems.AbstractMergingItem> items = null;
                    List<? extends IMFElement> importingElements = allInvolvedElementsByPublicType.get(publicType);
                    if ((importingElements != null) && !importingElements.isEmpty()) {
                        items = MergingItems.createMergingItems(importingElements, false, similarElementFinder, null);
                    }

                    if (items == null) {
                        return Collections.emptySet();
                    }
                    return Collections.unmodifiableSet(items);
                }
            });

    /**
     * One selection part per public type, created on first request and kept across target changes;
     * only its input is replaced.
     */
    private final LoadingCache<Class<? extends IMFElement>, MergingElementsSelectionPart> mergingElementsSelectionParts = CacheBuilder
            .newBuilder().build(new CacheLoader<Class<? extends IMFElement>, MergingElementsSelectionPart>() {
                @Override
                public MergingElementsSelectionPart load(Class<? extends IMFElement> publicType) throws Exception {
                    return new MergingElementsSelectionPart(false, publicType);
                }
            });

    /**
     * Returns null without a target or for an unhandled type, and an empty list when the target
     * lacks the container or the list is empty. Otherwise it returns copies of the target's own
     * elements of that type, skipping those that belong to another project.
     */
    private Collection<Element> getSimilarClones(Class<? extends IMFElement> publicType) throws MFException,
            CoreException {
        IProject project = getTargetProject();
        if (project == null) {
            return null;
        }

        IWebProject webProject = getTargetWebProject();
        Preconditions.checkNotNull(webProject);

        Collection<Element> newElements = Lists.newArrayList();

        Collection<? extends IMFElement> srcElements;
        // Each public type maps to its container list in the target model. Service provider types
        // live under the service data providers, databases and sub types under the domain model.
        if (publicType == IContextParameter.class) {
            srcElements = webProject.getWebModel().getContextParameterList();
        } else if (publicType == IConditionExpression.class) {
            srcElements = webProject.getWebModel().getConditionExpressionList();
        } else if (publicType == IRunningProfile.class) {
            IRunningProfiles runningProfiles = webProject.getRunningProfiles();
            srcElements = (runningProfiles != null) ? runningProfiles.getRunningProfileList() : null;
        } else if (publicType == ISMTPServer.class) {
            IServiceDataProviders serviceDataProviders = webProject.getServiceDataProviders();
            srcElements = (serviceDataProviders != null) ? serviceDataProviders.getSMTPServerList() : null;
        } else if (publicType == ICookieStorageProvider.class) {
            IServiceDataProviders serviceDataProviders = webProject.getServiceDataProviders();
            srcElements = (serviceDataProviders != null) ? serviceDataProviders.getCookieStorageProviderList() : null;
        } else if (publicType == IWebServiceProvider.class) {
            IServiceDataProviders serviceDataProviders = webProject.getServiceDataProviders();
            srcElements = (serviceDataProviders != null) ? serviceDataProviders.getWebServiceProviderList() : null;
        } else if (publicType == IServiceDataProvider.class) {
            IServiceDataProviders serviceDataProviders = webProject.getServiceDataProviders();
            srcElements = (serviceDataProviders != null) ? serviceDataProviders.getServiceDataProviderList() : null;
        } else if (publicType == IXsdProvider.class) {
            IServiceDataProviders serviceDataProviders = webProject.getServiceDataProviders();
            srcElements = (serviceDataProviders != null) ? serviceDataProviders.getXsdProviderList() : null;
        } else if (publicType == IDatabase.class) {
            IDomainModel dataModel = webProject.getDomainModel();
            srcElements = (dataModel != null) ? dataModel.getDatabaseList() : null;
        } else if (publicType == ISubType.class) {
            IDomainModel dataModel = webProject.getDomainModel();
            srcElements = (dataModel != null) ? dataModel.getSubTypeList() : null;
        } else {
            return null;
        }

        if ((srcElements == null) || srcElements.isEmpty()) {
            return newElements;
        }

        for (IMFElement mfElement : srcElements) {
            if (EnterpriseCore.belongsToOtherProject(mfElement)) {
                continue;
            }

            // The finder gets copies built with MFElementHelper.createCopy from each element's DOM
            // node, not the model elements themselves.
            Element element = ((MFElement) mfElement).getDOMElement();
            newElements.add(MFElementHelper.createCopy(element, "webml", null));
        }

        return newElements;
    }
}
