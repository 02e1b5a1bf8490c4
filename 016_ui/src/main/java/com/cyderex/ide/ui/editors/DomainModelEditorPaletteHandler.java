/*
 * Adds one extra palette category holding a Generalization connection tool to the domain model
 * editor, unless the edited file's project has the mobile nature. The tool entry is built once per
 * handler as a field. Each use creates a fresh MFConnectionCreationTool that prompts for the
 * sub-class and then the super-class. Its factory makes a new AddGeneralizationCommand bound to
 * the handler's editor for each connection drawn. No regular category keys or tool groups are
 * supplied.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.ui.commands.ConnectionCommand;
import com.cyderex.commons.mf.ui.editors.AbstractDynamicPaletteHandler;
import com.cyderex.commons.mf.ui.editors.IMFDynamicPaletteHandler;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.palette.MFConnectionCreationToolEntry;
import com.cyderex.commons.mf.ui.tools.MFConnectionCreationTool;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.commands.AddGeneralizationCommand;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.Tool;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.requests.CreationFactory;

public final class DomainModelEditorPaletteHandler extends AbstractDynamicPaletteHandler
{

    public DomainModelEditorPaletteHandler(final MFGraphEditor editor)
    {
        super(editor);
    }

    @Override
    public List<IMFDynamicPaletteHandler.DynamicExtraCategoryInfo> getExtraCategories(
        final MFGraphEditor graphEditor)
   {
    	// The nature check uses the project of the multi-editor's model file, so it follows the
    	// file being edited.
    	IProject project = graphEditor.getMultiEditor().getModelFile().getProject();
    	// no generalization tool for mobile projects
    	if(ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
    		return null;
    	}
		// The category takes its label from the tool entry, and createEntry returns that same
		// entry instance on every call.
		final List<IMFDynamicPaletteHandler.DynamicExtraCategoryInfo> infoList =
       	    	Lists.newArrayList();
       	infoList.add(
            new IMFDynamicPaletteHandler.DynamicExtraCategoryInfo(addGeneralizationToolEntry.getLabel())
            {

                @Override
                public ToolEntry createEntry()
                {
                    return addGeneralizationToolEntry;
                }

            }
        );
       
       return infoList;
   }

    @Override
    public List<String> getCategoryKeys() {
    	// No static categories: the key list is empty, and the group lookup below returns null for
    	// any key.
    	return Collections.emptyList();
    }
    
    @Override
    public List<IMFDynamicPaletteHandler.ToolEntryGroup> getCategoryToolEntryGroups(String categoryKey) {
    	return null;
    }

    /**
     * As a field initializer, this runs during construction after super(editor). getEditor() is
     * only called later, inside getNewObject, when a connection is actually created.
     */
    private final ToolEntry addGeneralizationToolEntry =
        new MFConnectionCreationToolEntry(
            AddGeneralizationCommand.class.getName(),
            "Generalization",
            "Generalization",
            new CreationFactory()
            {

                public Object getNewObject() {
                    // Each call yields a new command, with the editor set before it is returned,
                    // so every generalization drawn gets its own command object.
                    final ConnectionCommand cmd = new AddGeneralizationCommand("webml");
                    cmd.setEditor( getEditor() );
                    return cmd;
                }

                public Object getObjectType() {
                    return AddGeneralizationCommand.class;
                }

            },
            WebMLImages.GENERALIZATION.getDescriptor(),
            WebMLImages.TOOL_LARGE_GENERALIZATION.getDescriptor()
        )
        {

            @SuppressWarnings("synthetic-access")
			@Override
            public Tool createTool()
            {
                final MFConnectionCreationTool tool =
                    new MFConnectionCreationTool(
                        "Click on the sub-class - Press ESC to cancel",
                        "Click on the super-class - Press ESC to cancel"
                    );
                tool.setProperties(getToolProperties());
                // The tool unloads once a generalization is finished, so the palette goes back to
                // its default tool after one connection.
                tool.setUnloadWhenFinished(true);
                return tool;
            }

        };

}
