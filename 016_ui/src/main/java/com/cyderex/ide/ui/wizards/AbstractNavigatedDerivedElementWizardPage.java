/*
 * Wizard page that lets the user derive an element by navigating a tree panel built by a subclass.
 * createControl builds the panel and captures its first result, and setVisible refills the panel
 * from the current pre-query each time the page is shown. On Next or Finish the panel is closed
 * and its result becomes the pre-query and extra data, after which the result is recomputed. On
 * Back, only aliases created in the panel are cleaned up.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.commons.wizards.AbstractSelectionWizard;
import com.cyderex.ide.ui.dialogs.DerivationTreeManager;

import java.util.Map;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;

public abstract class AbstractNavigatedDerivedElementWizardPage extends AbstractDerivedElementWizardPage
{

    /**
     * Created in the constructor from the element and alias map of the superclass, so subclasses
     * can use it before the panel exists.
     */
    private DerivationTreeManager treeMgr;

    /**
     * Set in createControl; getTreeViewer and the result and navigation methods depend on it being
     * built first.
     */
    private NavigatedDerivedElementComposite mainPanel;

    public AbstractNavigatedDerivedElementWizardPage(String newTitle,
        String description, Map<String, Object> wizardContext,
        AbstractSelectionWizard wizard)
    {
        super(newTitle, description, wizardContext);
        treeMgr = new DerivationTreeManager(this.getWebMLElement(),
            this.getAliasMap(), null, wizard);
    }

    protected final TreeViewer getTreeViewer()
    {
        return mainPanel.getTreeViewer();
    }

    protected final DerivationTreeManager getDerivationTreeManager()
    {
        return treeMgr;
    }

    protected abstract DerivationTreeManager.AbstractRootTreeNode createRootTreeNode();

    /**
     * Decides the initial page-complete state; the default false keeps Finish disabled until
     * something else marks the page complete.
     */
    protected boolean canBeCompleteAlways()
    {
        return false;
    }

    @Override
    public final void createControl(Composite parent)
    {
        initializeDialogUnits(parent);
        setPageComplete(canBeCompleteAlways());
        setErrorMessage(null);
        setMessage(null);
        mainPanel = addMainPanel(parent);
        // The first result is read before the panel becomes the page's control, so a pre-query is
        // available as soon as the page is created.
        this.updateCurrentResult();
        setControl(mainPanel);
    }

    protected abstract NavigatedDerivedElementComposite addMainPanel(
        Composite parent);

    private void initControls()
    {
        mainPanel.initControls(getPreQuery());
    }

    @Override
    protected final void updateCurrentResult()
    {
        // A null value leaves the previous pre-query and extra data in place and skips
        // recomputation.
        Pair<String, Object> p = mainPanel.getResult();
        String value = p.first;
        Object extraData = p.second;
        if (value != null)
        {
            setPreQuery(value);
            setExtraData(extraData);
            recomputeCurrentResult();
        }
    }

    @Override
    public void setVisible(boolean visible)
    {
        if (visible)
        {
            // Controls are refilled from the pre-query before the page becomes visible, so
            // returning to the page shows the value last captured.
            initControls();
        }
        super.setVisible(visible);
    }

    @Override
    public boolean aboutToFinishPressed()
    {
        super.aboutToFinishPressed();
        mainPanel.done();
        updateCurrentResult();
        return true;
    }

    @Override
    public boolean aboutToNextPressed()
    {
        super.aboutToNextPressed();
        mainPanel.done();
        updateCurrentResult();
        return true;
    }

    @Override
    public boolean aboutToBackPressed()
    {
        super.aboutToBackPressed();
        mainPanel.cleanUpCreatedAliasList();
        return true;
    }
}
