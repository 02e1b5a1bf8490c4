/*
 * Builds the security panel of an enterprise launch tab: a project tree on the left and, on the
 * right, a stack of cards holding an empty card plus one card per tree nature ID. createControl
 * must run once before tree events arrive; it creates the tree, registers this part as the tree's
 * listener and builds the cards. Selecting a project looks up that project's context, hands it to
 * the shared bindings object and shows the card for the project's nature, falling back to the
 * empty card. performDefault walks every child attribute of SECURITY across the given contexts and
 * lets the bindings write defaults into the working copy.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;
import com.cyderex.commons.eclipse.ui.dialogs.StackLayoutHelper;
import com.cyderex.commons.eclipse.ui.widgets.Controls;
import com.cyderex.ide.deploy.core.IEnterpriseProjectContext;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;

import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;

class EnterpriseSecurityPart
	implements EnterpriseProjectsTreePart.IProjectsTreePartListener
{
	private final EnterpriseProjectContextManager enterpriseProjectContextManager;
	private final AbstractDeployTab2 fTab;
	public final DeployLaunchAttribute baseAttribute;
	private boolean created;
	private final EnterpriseProjectsTreePart fEnterpriseProjectsTreePart;
	/**
	 * Assigned in addCards, so it stays null until createControl has run.
	 */
	private StackLayoutHelper stackLayoutHelper;
	/**
	 * One card per nature ID plus the empty card under the fallback key; filled only by addCards.
	 */
	private final Map<String, Composite> cardsByNatureId = Maps.newHashMap();
	private final LaunchAttributeProviderContextManager launchAttributeProviderContextManager;
	/**
	 * Creates the per-nature cards and receives both the selected project's context and the
	 * default requests; one instance serves every card.
	 */
	private final EnterpriseProjectBindings enterpriseProjectBindings = new EnterpriseProjectBindings();

	public EnterpriseSecurityPart(AbstractDeployTab2 tab)
	{
		fTab = tab;
		Preconditions.checkNotNull(fTab);

		baseAttribute = DeployLaunchAttribute.SECURITY;
		Preconditions.checkNotNull(baseAttribute);

		// Contexts are built on MODEL, not on SECURITY, the same as in EnterprisePropertiesPart.
		enterpriseProjectContextManager = new EnterpriseProjectContextManager(DeployLaunchAttribute.MODEL);
		fEnterpriseProjectsTreePart = new EnterpriseProjectsTreePart(tab);
		launchAttributeProviderContextManager = new LaunchAttributeProviderContextManager(
			baseAttribute);
	}

	/**
	 * @return true if the visual part has been created, false otherwise
	 */
	boolean isCreated()
	{
		return created;
	}

	final void setContext(ILaunchAttributeProviderContext newContext)
	{
		launchAttributeProviderContextManager.setContext(newContext);
	}

	final ILaunchAttributeProvider getAttribute()
	{
		return launchAttributeProviderContextManager.getAttribute();
	}

	public final void createControl(Composite parent, AbstractDeployTab2 tab,
		CTabItem item)
	{
		// Both checks throw IllegalStateException: the part is built once, and only for its own
		// tab.
		Preconditions.checkState(!isCreated(), "Already created.");
		Preconditions.checkState(tab == fTab, "Invalid tab");

		try
		{
			final Composite mainArea = new Composite(parent, SWT.NONE);
			mainArea.setFont(mainArea.getParent().getFont());
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
				.span(1, 1).applyTo(mainArea);
			GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false)
				.spacing(0, 0).margins(0, 0).applyTo(mainArea);

			ImmutablePair<Composite, Composite> parents = Controls.createSplit(
				mainArea, false, 26, 0, SWT.BORDER);

			GridLayoutFactory.swtDefaults().spacing(0, 0).margins(0, 0)
				.extendedMargins(0, 4, 0, 0).applyTo(parents.first);
			GridLayoutFactory.swtDefaults().spacing(0, 0).margins(0, 0)
				.extendedMargins(3, 0, 0, 0).applyTo(parents.second);

			final Composite leftPanel = new Composite(parents.first, SWT.NONE);
			leftPanel.setFont(leftPanel.getParent().getFont());
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
				.span(1, 1).applyTo(leftPanel);
			GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false)
				.spacing(0, 0).margins(0, 0).applyTo(leftPanel);

			fEnterpriseProjectsTreePart.createControl(leftPanel);
			fEnterpriseProjectsTreePart.addSelectionChangedListener(this);

			final Composite rightPanel = new Composite(parents.second, SWT.NONE);
			rightPanel.setFont(rightPanel.getParent().getFont());
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
				.span(1, 1).indent(2, 0).applyTo(rightPanel);
			GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false)
				.spacing(0, 0).margins(0, 0).applyTo(rightPanel);

			addCards(rightPanel, item);
		}
		finally
		{
			// Set even when building throws, so a second createControl call always fails the check
			// above.
			created = true;
		}
	}

	void refresh()
	{
		fEnterpriseProjectsTreePart.refreshTree();
	}

	/**
	 * Stacks the empty card first, then one card per entry of PROJECT_NATURE_IDS in that order,
	 * and shows the empty card until a project is selected. For example, with two nature IDs the
	 * stack holds three cards and index 0 is the empty one.
	 */
	private void addCards(Composite rightPanel, CTabItem item)
	{
		final List<Composite> cards = Lists.newArrayList();
		Composite emptyCard = new Composite(rightPanel, SWT.NONE);
		emptyCard.setFont(emptyCard.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
			.span(1, 1).applyTo(emptyCard);
		GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false)
			.spacing(0, 0).margins(0, 0).applyTo(emptyCard);
		cards.add(emptyCard);
		// The empty card goes under the key that projectsTreeSelectionChanged falls back to when a
		// nature has no card.
		cardsByNatureId.put("", emptyCard);
		for (String natureId : EnterpriseProjectsTreePart.PROJECT_NATURE_IDS)
		{
			final Composite newCard = enterpriseProjectBindings.createCard(
				rightPanel, natureId, fTab, item);
			// Replaces the layout of each card the bindings return with one that has these
			// margins.
			GridLayoutFactory.swtDefaults().margins(0, 0).extendedMargins(2, 5, 5, 5)
				.applyTo(newCard);
			cardsByNatureId.put(natureId, newCard);
			cards.add(newCard);
		}
		stackLayoutHelper = new StackLayoutHelper(cards.toArray(new Composite[0]));
		// Index 0 is the empty card added first, so no nature card shows before a selection.
		stackLayoutHelper.turnCard(0);
	}

	void select(ILaunchConfiguration configuration) throws CoreException
	{
		// Only moves the tree to the tab's current project; the configuration argument is not read
		// here.
		fEnterpriseProjectsTreePart.select(fTab.getWebProjectPropertiesProvider().getProject());
	}

	void performDefault(ILaunchConfigurationWorkingCopy configuration,
		Iterable<ILaunchAttributeProviderContext> contexts)
	{
		// The outer loop runs over child attributes and the inner loop over contexts, so for N
		// children and M contexts the bindings get up to N×M calls. Null contexts and contexts
		// with no provider for the attribute are skipped.
		for (final DeployLaunchAttribute attribute : baseAttribute.getChildren())
		{
			for (final ILaunchAttributeProviderContext context : contexts)
			{
				// probably unnecessary explicit null check, but to be sure
				if (context == null)
				{
					continue;
				}
				final ILaunchAttributeProvider attr = context.getAttribute(attribute);
				if (attr == null)
				{
					continue;
				}

				// The cast requires every non-null context passed in to be an enterprise project
				// context; any other type throws ClassCastException.
				enterpriseProjectBindings.performDefault(configuration,
					(IEnterpriseProjectContext) context, attr);

			}
		}
	}

	void performApply(ILaunchConfigurationWorkingCopy configuration)
	{

	}

	/**
	 * Change the visible card depending on the nature of the selected project.
	 */
	@Override
	public void projectsTreeSelectionChanged(IProject selectedProject)
	{
		// retrieve the context for the selection
		final IEnterpriseProjectContext projectContext = enterpriseProjectContextManager
			.getContext(selectedProject);

		// The nature ID may be null; both a null ID and a nature with no card end at the empty
		// card.
		final String natureId = projectContext.getNatureId();
		// The bindings get the new context before the card is turned.
		enterpriseProjectBindings.setContext(projectContext);

		Composite card = null;
		if (natureId != null)
		{
			card = cardsByNatureId.get(natureId);
		}
		if (card == null)
		{
			card = cardsByNatureId.get("");
		}
		// Needs stackLayoutHelper from addCards, which runs in createControl, the same call that
		// registers this listener.
		stackLayoutHelper.turnCard(card);
	}

	@Override
	public void inputChanged(EnterpriseProjectsTreePart.ContentTree contentTree)
	{
		// Rebuilds the contexts from every project in the new tree content, so later selections
		// and getAllAvailableContexts use the new input.
		enterpriseProjectContextManager.recomputeContexts(contentTree.allProjects);
	}

	public List<? extends ILaunchAttributeProviderContext> getAllAvailableContexts()
	{
		return enterpriseProjectContextManager.getAllAvailableContexts();
	}
}
