/*
 * Orders actions in the domain model editor's context menu through category providers. In the
 * "group.add" group, AddPropertyAction gets category Integer.MAX_VALUE - 1 and every other action
 * gets 1000. In the GEF rest group, LocalizeAction gets that same high category and all others get
 * 1000. Any other group name gets a null provider.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.AbstractContextMenuContributor;
import com.cyderex.ide.ui.actions.AddPropertyAction;
import com.cyderex.ide.ui.i18n.actions.LocalizeAction;

import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;

public final class DomainModelEditorContextMenuContributor
extends AbstractWREditorContextMenuContributor
{

    public DomainModelEditorContextMenuContributor(final MFGraphEditor graphEditor)
    {
        super(graphEditor);
    }

    @Override
    protected AbstractContextMenuContributor.ICategoryProvider buildCategoryProvider(final String groupName)
    {
        if ("group.add".equals(groupName))
        {
            return
                new AbstractContextMenuContributor.AbstractCategoryProvider()
                {

                    @Override
                    public int getCategory(
                        final IAction action,
                        final ISelection currentSelection)
                    {
                        // Only two values are used, so all other actions in the group share one
                        // category and the property action sits apart from them; the base
                        // contributor applies the actual ordering between the two.
                        return  (
                                action instanceof AddPropertyAction) ?
                                    Integer.MAX_VALUE - 1 :
                                        1000;
                    }

                };
        }

        if (GEFActionConstants.GROUP_REST.equals(groupName))
        {
            return
                new AbstractContextMenuContributor.AbstractCategoryProvider()
                {

                    @Override
                    public int getCategory(
                        final IAction action,
                        final ISelection currentSelection)
                    {
                        return  (
                                action instanceof LocalizeAction) ?
                                    Integer.MAX_VALUE - 1 :
                                        1000;
                    }

                };
        }

        return null;
    }

}
