package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.MFUIRegistry;
import com.cyderex.commons.mf.ui.actions.AlignmentMenuAction;
import com.cyderex.commons.mf.ui.actions.CollapseAllAction;
import com.cyderex.commons.mf.ui.actions.ExpandAllAction;
import com.cyderex.commons.mf.ui.actions.PluginSelectionAction;
import com.cyderex.commons.mf.ui.commands.ConnectionCommand;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.mf.ui.editors.IMFBreadcrumb;
import com.cyderex.commons.mf.ui.editors.IMFEditorRefreshStrategy;
import com.cyderex.commons.mf.ui.editors.IMFGotoMarkerHandler;
import com.cyderex.commons.mf.ui.editors.IMFGraphConnectionConfig;
import com.cyderex.commons.mf.ui.editors.IMFGraphNodeConfig;
import com.cyderex.commons.mf.ui.editors.IMFOutlineRefreshStrategy;
import com.cyderex.commons.mf.ui.editors.IMFSelectionHandler;
import com.cyderex.commons.mf.ui.editors.IMFTitlePresentation;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodeConfig;
import com.cyderex.commons.mf.ui.editors.ITopToolBarContributor;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFGraphEditorEditPartFactory;
import com.cyderex.commons.mf.ui.palette.FloatingPaletteToolbar;
import com.cyderex.commons.mf.ui.palette.IMFPaletteEditPartFactory;
import com.cyderex.commons.mf.ui.palette.MFConnectionCreationToolEntry;
import com.cyderex.commons.mf.ui.palette.MFCreationToolEntry;
import com.cyderex.commons.mf.ui.tools.MFConnectionCreationTool;
import com.cyderex.commons.mf.ui.tools.MFCreationTool;
import com.cyderex.commons.mf.ui.viewers.IMFContextMenuContributor;
import com.cyderex.commons.mf.ui.viewers.MFContextMenuActionInfo;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IActionDefinitionsBag;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.IModuleDefinitionContainer;
import com.cyderex.ide.model.IModuleDefinitionsBag;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.AddActionAction;
import com.cyderex.ide.ui.actions.AddActionDefinitionAction;
import com.cyderex.ide.ui.actions.AddAreaAction;
import com.cyderex.ide.ui.actions.AddConditionExpressionAction;
import com.cyderex.ide.ui.actions.AddContentModuleDefinitionAction;
import com.cyderex.ide.ui.actions.AddDataFlowAction;
import com.cyderex.ide.ui.actions.AddErrorFlowAction;
import com.cyderex.ide.ui.actions.AddErrorPortDefinitionAction;
import com.cyderex.ide.ui.actions.AddHybridModuleDefinitionAction;
import com.cyderex.ide.ui.actions.AddInputPortDefinitionAction;
import com.cyderex.ide.ui.actions.AddJumpBackEventParameterAction;
import com.cyderex.ide.ui.actions.AddLandingEventParameterAction;
import com.cyderex.ide.ui.actions.AddMasterContainerAction;
import com.cyderex.ide.ui.actions.AddModuleAction;
import com.cyderex.ide.ui.actions.AddModulePackageAction;
import com.cyderex.ide.ui.actions.AddModuleViewAsPackageAction;
import com.cyderex.ide.ui.actions.AddNavigationFlowAction;
import com.cyderex.ide.ui.actions.AddOutputPortDefinitionAction;
import com.cyderex.ide.ui.actions.AddPageAction;
import com.cyderex.ide.ui.actions.AddParameterDeclarationAction;
import com.cyderex.ide.ui.actions.AddPortDefinitionParameterAction;
import com.cyderex.ide.ui.actions.AddPowerLinkAction;
import com.cyderex.ide.ui.actions.AddPropertyAction;
import com.cyderex.ide.ui.actions.AddSuccessFlowAction;
import com.cyderex.ide.ui.actions.AddSuccessPortDefinitionAction;
import com.cyderex.ide.ui.actions.AddVRuleAction;
import com.cyderex.ide.ui.actions.AddVariableAction;
import com.cyderex.ide.ui.actions.ComponentReferenceAction;
import com.cyderex.ide.ui.actions.ContextualHelpAction;
import com.cyderex.ide.ui.actions.ConvertToAnotherComponentAction;
import com.cyderex.ide.ui.actions.ConvertToAnotherSubUnitAction;
import com.cyderex.ide.ui.actions.ConvertToDataFlowAction;
import com.cyderex.ide.ui.actions.ConvertToErrorFlowAction;
import com.cyderex.ide.ui.actions.ConvertToJumpEventAction;
import com.cyderex.ide.ui.actions.ConvertToLandingEventAction;
import com.cyderex.ide.ui.actions.ConvertToNavigationFlowAction;
import com.cyderex.ide.ui.actions.ConvertToOnLoadEventAction;
import com.cyderex.ide.ui.actions.ConvertToOnSelectEventAction;
import com.cyderex.ide.ui.actions.ConvertToOnSubmitEventAction;
import com.cyderex.ide.ui.actions.ConvertToSetContextEventAction;
import com.cyderex.ide.ui.actions.ConvertToSuccessFlowAction;
import com.cyderex.ide.ui.actions.DemoteFromEnterpriseProjectAction;
import com.cyderex.ide.ui.actions.EventReferenceAction;
import com.cyderex.ide.ui.actions.ExportWebMLDiagramImageAction;
import com.cyderex.ide.ui.actions.FindModelProblemsAction;
import com.cyderex.ide.ui.actions.GoToComponentDescriptorAction;
import com.cyderex.ide.ui.actions.GoToEventDescriptorAction;
import com.cyderex.ide.ui.actions.GoToGenericModuleDefinitionAction;
import com.cyderex.ide.ui.actions.GoToJobAction;
import com.cyderex.ide.ui.actions.GoToLayoutViewAction;
import com.cyderex.ide.ui.actions.GoToSourceAction;
import com.cyderex.ide.ui.actions.GoToTargetAction;
import com.cyderex.ide.ui.actions.GoToValidationRuleAction;
import com.cyderex.ide.ui.actions.GotoAssociationRoleAction;
import com.cyderex.ide.ui.actions.GotoMasterDomainClassAction;
import com.cyderex.ide.ui.actions.JoinWithDataFlowAction;
import com.cyderex.ide.ui.actions.JoinWithErrorFlowAction;
import com.cyderex.ide.ui.actions.JoinWithNavigationFlowAction;
import com.cyderex.ide.ui.actions.JoinWithSuccessFlowAction;
import com.cyderex.ide.ui.actions.MoveElementsAction;
import com.cyderex.ide.ui.actions.ParametersCouplingAction;
import com.cyderex.ide.ui.actions.PasteSpecialAction;
import com.cyderex.ide.ui.actions.PasteWithoutExternalFlowsAction;
import com.cyderex.ide.ui.actions.PinElementsAction;
import com.cyderex.ide.ui.actions.PromoteToEnterpriseProjectAction;
import com.cyderex.ide.ui.actions.SearchRecursiveReferencesAction;
import com.cyderex.ide.ui.actions.SearchReferencedEntitiesAction;
import com.cyderex.ide.ui.actions.SeparateOverlappingConnectionsAction;
import com.cyderex.ide.ui.actions.StraightenConnectionsAction;
import com.cyderex.ide.ui.actions.SubPluginElementActionFactory;
import com.cyderex.ide.ui.actions.SurroundTopLevelDefinitionsAction;
import com.cyderex.ide.ui.actions.SurroundWithAreaAction;
import com.cyderex.ide.ui.actions.SurroundWithModulePackageAction;
import com.cyderex.ide.ui.actions.UnpinElementsAction;
import com.cyderex.ide.ui.actions.VRuleActionFactory;
import com.cyderex.ide.ui.commands.AddActionCommand;
import com.cyderex.ide.ui.commands.AddAlternativeCommand;
import com.cyderex.ide.ui.commands.AddAreaCommand;
import com.cyderex.ide.ui.commands.AddDataFlowCommand;
import com.cyderex.ide.ui.commands.AddErrorFlowCommand;
import com.cyderex.ide.ui.commands.AddErrorPortDefinitionCommand;
import com.cyderex.ide.ui.commands.AddInputPortDefinitionCommand;
import com.cyderex.ide.ui.commands.AddMasterContainerCommand;
import com.cyderex.ide.ui.commands.AddModuleCommand;
import com.cyderex.ide.ui.commands.AddNavigationFlowCommand;
import com.cyderex.ide.ui.commands.AddOutputPortDefinitionCommand;
import com.cyderex.ide.ui.commands.AddPageCommand;
import com.cyderex.ide.ui.commands.AddSuccessFlowCommand;
import com.cyderex.ide.ui.commands.AddSuccessPortDefinitionCommand;
import com.cyderex.ide.ui.i18n.actions.LocalizeAction;
import com.cyderex.ide.ui.viewers.DefinitionsOutlineRefreshStrategy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.eclipse.gef.KeyStroke;
import org.eclipse.gef.Tool;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.PaletteEntry;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.gef.ui.palette.PaletteViewer;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TreeListener;

public final class DefinitionsEditor extends MFGraphEditor {

  private static final IMFTitlePresentation TITLE_PRES = new WebMLTitlePresentation();

  private static final IMFGotoMarkerHandler GOTO_MARKER_HANDLER = null;

  private static final IMFSelectionHandler SELECTION_HANDLER = new DefinitionsEditorSelectionHandler();

  private IMFEditorRefreshStrategy refreshStrategy;

  @Override
  protected IMFBreadcrumb createMFBreadcrumb() {
    return new DefinitionsEditorBreadcrumb(this);
  }

  @Override
  protected final String getModelId() {
    return "webml";
  }

  @Override
  public final IMFEditorRefreshStrategy getRefreshStrategy() {
    if(refreshStrategy == null) {
      refreshStrategy = new DefinitionsEditorRefreshStrategy();
      Preconditions.checkNotNull(refreshStrategy);
    }
    return refreshStrategy;
  }

  @Override
  protected final IMFGotoMarkerHandler getGotoMarkerHandler() {
    return GOTO_MARKER_HANDLER;
  }

  @Override
  public final IMFSelectionHandler getSelectionHandler() {
    return SELECTION_HANDLER;
  }

  @Override
  public final IMFTitlePresentation getTitlePresentation() {
    return TITLE_PRES;
  }

  @Override
  protected final Map<Class<? extends IMFElement>, IMFGraphNodeConfig> getGraphNodeConfigs() {
    return DefinitionsEditorConfigs.GRAPH_NODE_CONFIGS;
  }

  @Override
  protected final Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> getConnectionConfigs() {
    return DefinitionsEditorConfigs.CONNECTION_CONFIGS;
  }

  @Override
  public final Map<Class<? extends IMFElement>, IMFTreeNodeConfig<? extends IMFElement>> getTreeNodeConfigs() {
    return DefinitionsEditorConfigs.TREE_NODE_CONFIGS;
  }

  @Override
  protected void setPaletteViewer(PaletteViewer paletteViewer) {
    super.setPaletteViewer(paletteViewer);
    paletteViewer.setPaletteViewerPreferences(MFUIRegistry.getPaletteViewerPreferences(this.getModelId()));
  }

  @Override
  protected IMFPaletteEditPartFactory createPaletteEditPartFactory() {
    return new DefinitionsEditorViewVerticalPaletteEditPartFactory();
  }

  @Override
  protected final List<ToolEntry> getReadOnlyTopToolBarEntries() {
    try {
      List<ToolEntry> entries = new ArrayList<ToolEntry>();
      entries.addAll(createControlToolEntries(paletteRoot));
      entries.addAll(createZoomToolEntries());
      return entries;
    } catch (Throwable e) {
        Logs.logError(e, MFUIPlugin.getDefault().getBundle());
    }
    return null;
  }

  @Override
  protected final List<ToolEntry> getTopToolBarEntries() {
    try {
      List<ToolEntry> entries = new ArrayList<ToolEntry>();
      entries.addAll(createControlToolEntries(paletteRoot));
      entries.addAll(createZoomToolEntries());
      entries.addAll(createInsertSpaceToolEntries());
      return entries;
    } catch (Throwable e) {
        Logs.logError(e, MFUIPlugin.getDefault().getBundle());
    }
    return null;
  }

  @Override
  protected final List<PaletteContainer> getLeftToolBarPaletteContainers() {
    try {
      List<PaletteContainer> paletteContainers = new ArrayList<PaletteContainer>();
      PaletteContainer drawer = null;
      ToolEntry entry = null;

        drawer = new FloatingPaletteToolbar("Port Definitions");
        entry = new MFCreationToolEntry(
            "com.cyderex.ide.ui.commands.AddInputPortDefinitionCommand", 
            "Input Port Definition", "Input Port Definition", 
            new DefinitionsEditorToolCommandCreationFactory() {
                       				@Override
                               			public Object getNewObject() {
                                      	SelectionCommand cmd = new AddInputPortDefinitionCommand(DefinitionsEditor.this.getModelId());
                                       	cmd.setEditor(DefinitionsEditor.this);
      
                   
                                       	return cmd;
                                		}
                       				@Override
                               			public Object getObjectType() {
                                      	return AddInputPortDefinitionCommand.class;
                                		} 
                              		}, 
                WebMLImages.INPUT_PORT_DEFINITION.getDescriptor(), 
                WebMLImages.TOOL_LARGE_INPUT_PORT_DEFINITION.getDescriptor()) {
              public Tool createTool() {
                MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
         		tool.setProperties(getToolProperties());
        		tool.setUnloadWhenFinished(true);
                return tool;
              }
            };
            entry.setToolProperty(
                "$_TOOL_ENTRIES_GROUP_PROPERTY_$", "InputPort_Definitions");
            entry.setToolProperty(
                "$_TOOL_ENTRIES_GROUP_FAMILY_$", "Port Definitions");
            entry.setToolProperty(
                "$_TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY_$", Boolean.TRUE);
              
            drawer.add((PaletteEntry) entry);
            entry = new MFCreationToolEntry(
            "com.cyderex.ide.ui.commands.AddOutputPortDefinitionCommand", 
            "Output Port Definition", "Output Port Definition", 
            new DefinitionsEditorToolCommandCreationFactory() {
                       				@Override
                               			public Object getNewObject() {
                                      	SelectionCommand cmd = new AddOutputPortDefinitionCommand(DefinitionsEditor.this.getModelId());
                                       	cmd.setEditor(DefinitionsEditor.this);
      
                   
                                       	return cmd;
                                		}
                       				@Override
                               			public Object getObjectType() {
                                      	return AddOutputPortDefinitionCommand.class;
                                		} 
                              		}, 
                WebMLImages.OUTPUT_PORT_DEFINITION.getDescriptor(), 
                WebMLImages.TOOL_LARGE_OUTPUT_PORT_DEFINITION.getDescriptor()) {
              public Tool createTool() {
                MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
         		tool.setProperties(getToolProperties());
        		tool.setUnloadWhenFinished(true);
                return tool;
              }
            };
            entry.setToolProperty(
                "$_TOOL_ENTRIES_GROUP_PROPERTY_$", "OutputPort_Definitions");
            entry.setToolProperty(
                "$_TOOL_ENTRIES_GROUP_FAMILY_$", "Port Definitions");
            entry.setToolProperty(
                "$_TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY_$", Boolean.TRUE);
              
            drawer.add((PaletteEntry) entry);
            entry = new MFCreationToolEntry(
            "com.cyderex.ide.ui.commands.AddSuccessPortDefinitionCommand", 
            "Success Port Definition", "Success Port Definition", 
            new DefinitionsEditorToolCommandCreationFactory() {
                       				@Override
                               			public Object getNewObject() {
                                      	SelectionCommand cmd = new AddSuccessPortDefinitionCommand(DefinitionsEditor.this.getModelId());
                                       	cmd.setEditor(DefinitionsEditor.this);
      
                   
                                       	return cmd;
                                		}
                       				@Override
                               			public Object getObjectType() {
                                      	return AddSuccessPortDefinitionCommand.class;
                                		} 
                              		}, 
                WebMLImages.SUCCESS_PORT_DEFINITION.getDescriptor(), 
                WebMLImages.TOOL_LARGE_SUCCESS_PORT_DEFINITION.getDescriptor()) {
              public Tool createTool() {
                MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
         		tool.setProperties(getToolProperties());
        		tool.setUnloadWhenFinished(true);
                return tool;
              }
            };
            entry.setToolProperty(
                "$_TOOL_ENTRIES_GROUP_PROPERTY_$", "OutputPort_Definitions");
            entry.setToolProperty(
                "$_TOOL_ENTRIES_GROUP_FAMILY_$", "Port Definitions");
            entry.setToolProperty(
                "$_TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY_$", Boolean.TRUE);
              
            drawer.add((PaletteEntry) entry);
            entry = new MFCreationToolEntry(
            "com.cyderex.ide.ui.commands.AddErrorPortDefinitionCommand", 
            "Error Port Definition", "Error Port Definition", 
            new DefinitionsEditorToolCommandCreationFactory() {
                       				@Override
                               			public Object getNewObject() {
                                      	SelectionCommand cmd = new AddErrorPortDefinitionCommand(DefinitionsEditor.this.getModelId());
                                       	cmd.setEditor(DefinitionsEditor.this);
      
                   
                                       	return cmd;
                                		}
                       				@Override
                               			public Object getObjectType() {
                                      	return AddErrorPortDefinitionCommand.class;
                                		} 
                              		}, 
                WebMLImages.ERROR_PORT_DEFINITION.getDescriptor(), 
                WebMLImages.TOOL_LARGE_ERROR_PORT_DEFINITION.getDescriptor()) {
              public Tool createTool() {
                MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
         		tool.setProperties(getToolProperties());
        		tool.setUnloadWhenFinished(true);
                return tool;
              }
            };
            entry.setToolProperty(
                "$_TOOL_ENTRIES_GROUP_PROPERTY_$", "OutputPort_Definitions");
            entry.setToolProperty(
                "$_TOOL_ENTRIES_GROUP_FAMILY_$", "Port Definitions");
            entry.setToolProperty(
                "$_TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY_$", Boolean.TRUE);
              
            drawer.add((PaletteEntry) entry);
            paletteContainers.add(drawer);

            drawer = new FloatingPaletteToolbar("Port Definitions2");
            entry = new MFCreationToolEntry(
            "com.cyderex.ide.ui.commands.AddSuccessPortDefinitionCommand", 
            "Success Port Definition", "Success Port Definition", 
            new DefinitionsEditorToolCommandCreationFactory() {
                       				@Override
                               			public Object getNewObject() {
                                      	SelectionCommand cmd = new AddSuccessPortDefinitionCommand(DefinitionsEditor.this.getModelId());
                                       	cmd.setEditor(DefinitionsEditor.this);
      
                   
                                       	return cmd;
                                		}
                       				@Override
                               			public Object getObjectType() {
                                      	return AddSuccessPortDefinitionCommand.class;
                                		} 
                              		}, 
                WebMLImages.SUCCESS_PORT_DEFINITION.getDescriptor(), 
                WebMLImages.TOOL_LARGE_SUCCESS_PORT_DEFINITION.getDescriptor()) {
              public Tool createTool() {
                MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
         		tool.setProperties(getToolProperties());
        		tool.setUnloadWhenFinished(true);
                return tool;
              }
            };
            entry.setToolProperty(
                "$_TOOL_ENTRIES_GROUP_PROPERTY_$", "OutputPort_Definitions");
            entry.setToolProperty(
                "$_TOOL_ENTRIES_GROUP_FAMILY_$", "Port Definitions2");
            entry.setToolProperty(
                "$_TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY_$", Boolean.TRUE);
              
            drawer.add((PaletteEntry) entry);
            
            paletteContainers.add(drawer);
        
            drawer = new FloatingPaletteToolbar("View Containers");
            entry = new MFCreationToolEntry(
            "com.cyderex.ide.ui.commands.AddPageCommand", 
            "Page", "Page", 
            new DefinitionsEditorToolCommandCreationFactory() {
                       				@Override
                               			public Object getNewObject() {
                                      	SelectionCommand cmd = new AddPageCommand(DefinitionsEditor.this.getModelId());
                                       	cmd.setEditor(DefinitionsEditor.this);
      
                   
                                       	return cmd;
                                		}
                       				@Override
                               			public Object getObjectType() {
                                      	return AddPageCommand.class;
                                		} 
                              		}, 
                WebMLImages.PAGE.getDescriptor(), 
                WebMLImages.TOOL_LARGE_PAGE.getDescriptor()) {
              public Tool createTool() {
                MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
         		tool.setProperties(getToolProperties());
        		tool.setUnloadWhenFinished(true);
                return tool;
              }
            };
            entry.setToolProperty(
                "$_TOOL_ENTRIES_GROUP_PROPERTY_$", "Containers_1");
            entry.setToolProperty(
                "$_TOOL_ENTRIES_GROUP_FAMILY_$", "View Containers");
            entry.setToolProperty(
                "$_TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY_$", Boolean.TRUE);
              
            drawer.add((PaletteEntry) entry);
            entry = new MFCreationToolEntry(
            "com.cyderex.ide.ui.commands.AddAlternativeCommand", 
            "XOR Page", "XOR Page", 
            new DefinitionsEditorToolCommandCreationFactory() {
                       				@Override
                               			public Object getNewObject() {
                                      	SelectionCommand cmd = new AddAlternativeCommand(DefinitionsEditor.this.getModelId());
                                       	cmd.setEditor(DefinitionsEditor.this);
      
                   
                                       	return cmd;
                                		}
                       				@Override
                               			public Object getObjectType() {
                                      	return AddAlternativeCommand.class;
                                		} 
                              		}, 
                WebMLImages.ALTERNATIVE.getDescriptor(), 
                WebMLImages.TOOL_LARGE_ALTERNATIVE.getDescriptor()) {
              public Tool createTool() {
                MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
         		tool.setProperties(getToolProperties());
        		tool.setUnloadWhenFinished(true);
                return tool;
              }
            };
            entry.setToolProperty(
                "$_TOOL_ENTRIES_GROUP_PROPERTY_$", "Containers_1");
            entry.setToolProperty(
                "$_TOOL_ENTRIES_GROUP_FAMILY_$", "View Containers");
            entry.setToolProperty(
                "$_TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY_$", Boolean.TRUE);
              
            drawer.add((PaletteEntry) entry);
            entry = new MFCreationToolEntry(
            "com.cyderex.ide.ui.commands.AddMasterContainerCommand", 
            "Master Container", "Master Container", 
            new DefinitionsEditorToolCommandCreationFactory() {
                       				@Override
                               			public Object getNewObject() {
                                      	SelectionCommand cmd = new AddMasterContainerCommand(DefinitionsEditor.this.getModelId());
                                       	cmd.setEditor(DefinitionsEditor.this);
      
                   
                                       	return cmd;
                                		}
                       				@Override
                               			public Object getObjectType() {
                                      	return AddMasterContainerCommand.class;
                                		} 
                              		}, 
                WebMLImages.MASTER_CONTAINER.getDescriptor(), 
                WebMLImages.TOOL_LARGE_MASTER_CONTAINER.getDescriptor()) {
              public Tool createTool() {
                MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
         		tool.setProperties(getToolProperties());
        		tool.setUnloadWhenFinished(true);
                return tool;
              }
            };
            entry.setToolProperty(
                "$_TOOL_ENTRIES_GROUP_PROPERTY_$", "Containers_2");
            entry.setToolProperty(
                "$_TOOL_ENTRIES_GROUP_FAMILY_$", "View Containers");
            entry.setToolProperty(
                "$_TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY_$", Boolean.TRUE);
              
            drawer.add((PaletteEntry) entry);
            entry = new MFCreationToolEntry(
            "com.cyderex.ide.ui.commands.AddAreaCommand", 
            "Area", "Area", 
            new DefinitionsEditorToolCommandCreationFactory() {
                       				@Override
                               			public Object getNewObject() {
                                      	SelectionCommand cmd = new AddAreaCommand(DefinitionsEditor.this.getModelId());
                                       	cmd.setEditor(DefinitionsEditor.this);
      
                   
                                       	return cmd;
                                		}
                       				@Override
                               			public Object getObjectType() {
                                      	return AddAreaCommand.class;
                                		} 
                              		}, 
                WebMLImages.AREA.getDescriptor(), 
                WebMLImages.TOOL_LARGE_AREA.getDescriptor()) {
              public Tool createTool() {
                MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
         		tool.setProperties(getToolProperties());
        		tool.setUnloadWhenFinished(true);
                return tool;
              }
            };
            entry.setToolProperty(
                "$_TOOL_ENTRIES_GROUP_PROPERTY_$", "Containers_2");
            entry.setToolProperty(
                "$_TOOL_ENTRIES_GROUP_FAMILY_$", "View Containers");
            entry.setToolProperty(
                "$_TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY_$", Boolean.TRUE);
              
            drawer.add((PaletteEntry) entry);
            
            paletteContainers.add(drawer);
        
            drawer = new FloatingPaletteToolbar("Module");
            entry = new MFCreationToolEntry(
            "com.cyderex.ide.ui.commands.AddModuleCommand", 
            "Module", "Module", 
            new DefinitionsEditorToolCommandCreationFactory() {
                       				@Override
                               			public Object getNewObject() {
                                      	SelectionCommand cmd = new AddModuleCommand(DefinitionsEditor.this.getModelId());
                                       	cmd.setEditor(DefinitionsEditor.this);
      
                   
                                       	return cmd;
                                		}
                       				@Override
                               			public Object getObjectType() {
                                      	return AddModuleCommand.class;
                                		} 
                              		}, 
                WebMLImages.MODULE.getDescriptor(), 
                WebMLImages.TOOL_LARGE_MODULE.getDescriptor()) {
              public Tool createTool() {
                MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
         		tool.setProperties(getToolProperties());
        		tool.setUnloadWhenFinished(true);
                return tool;
              }
            };
            entry.setToolProperty(
                "$_TOOL_ENTRIES_GROUP_PROPERTY_$", "Module");
              
            drawer.add((PaletteEntry) entry);
            
            paletteContainers.add(drawer);
        
            drawer = new FloatingPaletteToolbar("Action");
            entry = new MFCreationToolEntry(
            "com.cyderex.ide.ui.commands.AddActionCommand", 
            "Action", "Action", 
            new DefinitionsEditorToolCommandCreationFactory() {
                       				@Override
                               			public Object getNewObject() {
                                      	SelectionCommand cmd = new AddActionCommand(DefinitionsEditor.this.getModelId());
                                       	cmd.setEditor(DefinitionsEditor.this);
      
                   
                                       	return cmd;
                                		}
                       				@Override
                               			public Object getObjectType() {
                                      	return AddActionCommand.class;
                                		} 
                              		}, 
                WebMLImages.ACTION.getDescriptor(), 
                WebMLImages.TOOL_LARGE_ACTION.getDescriptor()) {
              public Tool createTool() {
                MFCreationTool tool = new MFCreationTool("Press ESC to cancel");
         		tool.setProperties(getToolProperties());
        		tool.setUnloadWhenFinished(true);
                return tool;
              }
            };
            entry.setToolProperty(
                "$_TOOL_ENTRIES_GROUP_PROPERTY_$", "Action");
              
            drawer.add((PaletteEntry) entry);
            
            paletteContainers.add(drawer);
        
            drawer = new FloatingPaletteToolbar("Flows");
            entry = new MFConnectionCreationToolEntry(
            "com.cyderex.ide.ui.commands.AddNavigationFlowCommand", 
            "Navigation Flow", "Navigation Flow", 
            new DefinitionsEditorToolCommandCreationFactory() {
                       				@Override
                               			public Object getNewObject() {
                                      	ConnectionCommand cmd = new AddNavigationFlowCommand(DefinitionsEditor.this.getModelId());
                                       	cmd.setEditor(DefinitionsEditor.this);
      
                   
                                       	return cmd;
                                		}
                       				@Override
                               			public Object getObjectType() {
                                      	return AddNavigationFlowCommand.class;
                                		} 
                              		}, 
                WebMLImages.NAVIGATION_FLOW.getDescriptor(), 
                WebMLImages.TOOL_LARGE_NAVIGATION_FLOW.getDescriptor()) {
              public Tool createTool() {
                MFConnectionCreationTool tool = new MFConnectionCreationTool("Click on the source element - Press ESC to cancel", "Click on the target element - Press ESC to cancel");
         		tool.setProperties(getToolProperties());
        		tool.setUnloadWhenFinished(true);
	   	    	return tool;
              }
            };
            entry.setToolProperty(
                "$_TOOL_ENTRIES_GROUP_FAMILY_$", "Flows");
            entry.setToolProperty(
                "$_TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY_$", Boolean.TRUE);
              
            drawer.add((PaletteEntry) entry);
            entry = new MFConnectionCreationToolEntry(
            "com.cyderex.ide.ui.commands.AddSuccessFlowCommand", 
            "Success Flow", "Success Flow", 
            new DefinitionsEditorToolCommandCreationFactory() {
                       				@Override
                               			public Object getNewObject() {
                                      	ConnectionCommand cmd = new AddSuccessFlowCommand(DefinitionsEditor.this.getModelId());
                                       	cmd.setEditor(DefinitionsEditor.this);
      
                   
                                       	return cmd;
                                		}
                       				@Override
                               			public Object getObjectType() {
                                      	return AddSuccessFlowCommand.class;
                                		} 
                              		}, 
                WebMLImages.SUCCESS_FLOW.getDescriptor(), 
                WebMLImages.TOOL_LARGE_SUCCESS_FLOW.getDescriptor()) {
              public Tool createTool() {
                MFConnectionCreationTool tool = new MFConnectionCreationTool("Click on the source element - Press ESC to cancel", "Click on the target element - Press ESC to cancel");
         		tool.setProperties(getToolProperties());
        		tool.setUnloadWhenFinished(true);
	   	    	return tool;
              }
            };
            entry.setToolProperty(
                "$_TOOL_ENTRIES_GROUP_FAMILY_$", "Flows");
            entry.setToolProperty(
                "$_TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY_$", Boolean.TRUE);
              
            drawer.add((PaletteEntry) entry);
            entry = new MFConnectionCreationToolEntry(
            "com.cyderex.ide.ui.commands.AddErrorFlowCommand", 
            "Error Flow", "Error Flow", 
            new DefinitionsEditorToolCommandCreationFactory() {
                       				@Override
                               			public Object getNewObject() {
                                      	ConnectionCommand cmd = new AddErrorFlowCommand(DefinitionsEditor.this.getModelId());
                                       	cmd.setEditor(DefinitionsEditor.this);
      
                   
                                       	return cmd;
                                		}
                       				@Override
                               			public Object getObjectType() {
                                      	return AddErrorFlowCommand.class;
                                		} 
                              		}, 
                WebMLImages.ERROR_FLOW.getDescriptor(), 
                WebMLImages.TOOL_LARGE_ERROR_FLOW.getDescriptor()) {
              public Tool createTool() {
                MFConnectionCreationTool tool = new MFConnectionCreationTool("Click on the source element - Press ESC to cancel", "Click on the target element - Press ESC to cancel");
         		tool.setProperties(getToolProperties());
        		tool.setUnloadWhenFinished(true);
	   	    	return tool;
              }
            };
            entry.setToolProperty(
                "$_TOOL_ENTRIES_GROUP_FAMILY_$", "Flows");
            entry.setToolProperty(
                "$_TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY_$", Boolean.TRUE);
              
            drawer.add((PaletteEntry) entry);
            entry = new MFConnectionCreationToolEntry(
            "com.cyderex.ide.ui.commands.AddDataFlowCommand", 
            "Data Flow", "Data Flow", 
            new DefinitionsEditorToolCommandCreationFactory() {
                       				@Override
                               			public Object getNewObject() {
                                      	ConnectionCommand cmd = new AddDataFlowCommand(DefinitionsEditor.this.getModelId());
                                       	cmd.setEditor(DefinitionsEditor.this);
      
                   
                                       	return cmd;
                                		}
                       				@Override
                               			public Object getObjectType() {
                                      	return AddDataFlowCommand.class;
                                		} 
                              		}, 
                WebMLImages.DATA_FLOW.getDescriptor(), 
                WebMLImages.TOOL_LARGE_DATA_FLOW.getDescriptor()) {
              public Tool createTool() {
                MFConnectionCreationTool tool = new MFConnectionCreationTool("Click on the source element - Press ESC to cancel", "Click on the target element - Press ESC to cancel");
         		tool.setProperties(getToolProperties());
        		tool.setUnloadWhenFinished(true);
	   	    	return tool;
              }
            };
            entry.setToolProperty(
                "$_TOOL_ENTRIES_GROUP_FAMILY_$", "Flows");
            entry.setToolProperty(
                "$_TOOL_ENTRIES_GROUP_SHOW_LABEL_FAMILY_ANYWAY_$", Boolean.TRUE);
              
            drawer.add((PaletteEntry) entry);
            
            paletteContainers.add(drawer);
        
      setDynamicPaletteHandler(paletteContainers, new DefinitionsEditorPaletteHandler(DefinitionsEditor.this));
      return paletteContainers;
    } catch(Throwable e) {
      Logs.logError(e, MFUIPlugin.getDefault().getBundle());
    }
    return null;
  }

  @Override
  protected final void fillReadOnlyPalette(PaletteRoot palette) {}

  @Override
  protected final void fillPalette(PaletteRoot palette) {}

  @Override
  public final List<MFContextMenuActionInfo> createSelectionActions() {
    List<MFContextMenuActionInfo> actions = new ArrayList<MFContextMenuActionInfo>();

    Action action = null;

          final ExpandAllAction expandAllAction = new ExpandAllAction(this);
          actions.add(new MFContextMenuActionInfo(expandAllAction,
              "com.cyderex.mf.ui.group.expand", false, true, null,
              0));

          final CollapseAllAction collapseAllAction = new CollapseAllAction(
              this);
          actions.add(new MFContextMenuActionInfo(collapseAllAction,
              "com.cyderex.mf.ui.group.expand", false, true,
              null, 0));

          action = new AddPageAction(this);
          action.setId("com.cyderex.ide.ui.actions.AddPageAction");
          action.setText("Add Page");
          action.setDescription("Add Page");
          action.setImageDescriptor(WebMLImages.PAGE
              .getDescriptor());
          actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));

          action = new AddActionDefinitionAction(this);
          action.setId("com.cyderex.ide.ui.actions.AddActionDefinitionAction");
          action.setText("Add Action Definition");
          action.setDescription("Add Action Definition");
          action.setImageDescriptor(WebMLImages.ACTION_DEFINITION
              .getDescriptor());
          actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));

          action = new AddContentModuleDefinitionAction(this);
          action.setId("com.cyderex.ide.ui.actions.AddContentModuleDefinitionAction");
          action.setText("Add Content Module Definition");
          action.setDescription("Add Content Module Definition");
          action.setImageDescriptor(WebMLImages.CONTENT_MODULE_DEFINITION
              .getDescriptor());
          actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));

          action = new AddHybridModuleDefinitionAction(this);
          action.setId("com.cyderex.ide.ui.actions.AddHybridModuleDefinitionAction");
          action.setText("Add Hybrid Module Definition");
          action.setDescription("Add Hybrid Module Definition");
          action.setImageDescriptor(WebMLImages.HYBRID_MODULE_DEFINITION
              .getDescriptor());
          actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));

          action = new AddModuleViewAsPackageAction(this);
          action.setId("com.cyderex.ide.ui.actions.AddModuleViewAsPackageAction");
          action.setText("Add Package");
          action.setDescription("Add Package");
          action.setImageDescriptor(WebMLImages.MODULE_PACKAGE
              .getDescriptor());
          actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));

          action = new AddModulePackageAction(this);
          action.setId("com.cyderex.ide.ui.actions.AddModulePackageAction");
          action.setText("Add Package");
          action.setDescription("Add Package");
          action.setImageDescriptor(WebMLImages.MODULE_PACKAGE
              .getDescriptor());
          actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));

          action = new AddModuleAction(this);
          action.setId("com.cyderex.ide.ui.actions.AddModuleAction");
          action.setText("Add Module");
          action.setDescription("Add Module");
          action.setImageDescriptor(WebMLImages.MODULE
              .getDescriptor());
          actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));

          action = new AddActionAction(this);
          action.setId("com.cyderex.ide.ui.actions.AddActionAction");
          actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));

          action = new AddInputPortDefinitionAction(this);
          action.setId("com.cyderex.ide.ui.actions.AddInputPortDefinitionAction");
          action.setText("Add Input Port Definition");
          action.setDescription("Add Input Port Definition");
          action.setImageDescriptor(WebMLImages.INPUT_PORT_DEFINITION
              .getDescriptor());
          actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));

          action = new AddOutputPortDefinitionAction(this);
          action.setId("com.cyderex.ide.ui.actions.AddOutputPortDefinitionAction");
          action.setText("Add Output Port Definition");
          action.setDescription("Add Output Port Definition");
          action.setImageDescriptor(WebMLImages.OUTPUT_PORT_DEFINITION
              .getDescriptor());
          actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));

          action = new AddSuccessPortDefinitionAction(this);
          action.setId("com.cyderex.ide.ui.actions.AddSuccessPortDefinitionAction");
          action.setText("Add Success Port Definition");
          action.setDescription("Add Success Port Definition");
          action.setImageDescriptor(WebMLImages.SUCCESS_PORT_DEFINITION
              .getDescriptor());
          actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));

          action = new AddErrorPortDefinitionAction(this);
          action.setId("com.cyderex.ide.ui.actions.AddErrorPortDefinitionAction");
          action.setText("Add Error Port Definition");
          action.setDescription("Add Error Port Definition");
          action.setImageDescriptor(WebMLImages.ERROR_PORT_DEFINITION
              .getDescriptor());
          actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));

          action = new AddPortDefinitionParameterAction(this);
          action.setId("com.cyderex.ide.ui.actions.AddPortDefinitionParameterAction");
          action.setText("Add Port Definition Parameter");
          action.setDescription("Add Port Definition Parameter");
          action.setImageDescriptor(WebMLImages.ADD_PORT_DEFINITION_PARAMETER
              .getDescriptor());
          actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));

          action = new AddNavigationFlowAction(this);
          action.setId("com.cyderex.ide.ui.actions.AddNavigationFlowAction");
          actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, KeyStroke.getPressed('\u000C', 108, SWT.MOD1), 262220));

          action = new AddSuccessFlowAction(this);
          action.setId("com.cyderex.ide.ui.actions.AddSuccessFlowAction");
          actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));

          action = new AddErrorFlowAction(this);
          action.setId("com.cyderex.ide.ui.actions.AddErrorFlowAction");
          actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));

          action = new AddDataFlowAction(this);
          action.setId("com.cyderex.ide.ui.actions.AddDataFlowAction");
          actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));

          action = new AddPowerLinkAction(this);
          action.setId("com.cyderex.ide.ui.actions.AddPowerLinkAction");
          actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));

          action = new JoinWithNavigationFlowAction(this);
          action.setId("com.cyderex.ide.ui.actions.JoinWithNavigationFlowAction");
          actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));

          action = new JoinWithSuccessFlowAction(this);
          action.setId("com.cyderex.ide.ui.actions.JoinWithSuccessFlowAction");
          actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));

          action = new JoinWithErrorFlowAction(this);
          action.setId("com.cyderex.ide.ui.actions.JoinWithErrorFlowAction");
          actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));

          action = new JoinWithDataFlowAction(this);
          action.setId("com.cyderex.ide.ui.actions.JoinWithDataFlowAction");
          actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));

          action = new ConvertToNavigationFlowAction(this);
          action.setId("com.cyderex.ide.ui.actions.ConvertToNavigationFlowAction");
          action.setText("Convert to Navigation Flow");
          action.setDescription("Convert to Navigation Flow");
          action.setImageDescriptor(WebMLImages.NAVIGATION_FLOW
              .getDescriptor());
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.refactor", true, true,
              null, 0));

          action = new ConvertToSuccessFlowAction(this);
          action.setId("com.cyderex.ide.ui.actions.ConvertToSuccessFlowAction");
          action.setText("Convert to Success Flow");
          action.setDescription("Convert to Success Flow");
          action.setImageDescriptor(WebMLImages.SUCCESS_FLOW
              .getDescriptor());
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.refactor", true, true,
              null, 0));

          action = new ConvertToErrorFlowAction(this);
          action.setId("com.cyderex.ide.ui.actions.ConvertToErrorFlowAction");
          action.setText("Convert to Error Flow");
          action.setDescription("Convert to Error Flow");
          action.setImageDescriptor(WebMLImages.ERROR_FLOW
              .getDescriptor());
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.refactor", true, true,
              null, 0));

          action = new ConvertToDataFlowAction(this);
          action.setId("com.cyderex.ide.ui.actions.ConvertToDataFlowAction");
          action.setText("Convert to Data Flow");
          action.setDescription("Convert to Data Flow");
          action.setImageDescriptor(WebMLImages.DATA_FLOW
              .getDescriptor());
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.refactor", true, true,
              null, 0));

          action = new ConvertToAnotherComponentAction(this);
          action.setId("com.cyderex.ide.ui.actions.ConvertToAnotherComponentAction");
          action.setText("Convert To...");
          action.setDescription("Convert to another component");
          action.setImageDescriptor(WebMLImages.CONVERT_TO_ANOTHER_UNIT
              .getDescriptor());
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.refactor", true, true,
              null, 0));

          action = new ConvertToAnotherSubUnitAction(this);
          action.setId("com.cyderex.ide.ui.actions.ConvertToAnotherSubUnitAction");
          action.setText("Convert To...");
          action.setDescription("Convert to another sub component");
          action.setImageDescriptor(WebMLImages.CONVERT_TO_ANOTHER_SUB_UNIT
              .getDescriptor());
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.refactor", true, true,
              null, 0));

          action = new ConvertToJumpEventAction(this);
          action.setId("com.cyderex.ide.ui.actions.ConvertToJumpEventAction");
          action.setText("Convert to Jump Event");
          action.setDescription("Convert to Jump Event");
          action.setImageDescriptor(WebMLImages.JUMP_EVENT
              .getDescriptor());
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.refactor", true, true,
              null, 0));

          action = new ConvertToLandingEventAction(this);
          action.setId("com.cyderex.ide.ui.actions.ConvertToLandingEventAction");
          action.setText("Convert to Landing Event");
          action.setDescription("Convert to Landing Event");
          action.setImageDescriptor(WebMLImages.LANDING_EVENT
              .getDescriptor());
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.refactor", true, true,
              null, 0));

          action = new ConvertToOnSelectEventAction(this);
          action.setId("com.cyderex.ide.ui.actions.ConvertToOnSelectEventAction");
          action.setText("Convert to On Select Event");
          action.setDescription("Convert to On Select Event");
          action.setImageDescriptor(WebMLImages.ON_SELECT_EVENT
              .getDescriptor());
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.refactor", true, true,
              null, 0));

          action = new ConvertToOnLoadEventAction(this);
          action.setId("com.cyderex.ide.ui.actions.ConvertToOnLoadEventAction");
          action.setText("Convert to On Load Event");
          action.setDescription("Convert to On Load Event");
          action.setImageDescriptor(WebMLImages.ON_LOAD_EVENT
              .getDescriptor());
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.refactor", true, true,
              null, 0));

          action = new ConvertToOnSubmitEventAction(this);
          action.setId("com.cyderex.ide.ui.actions.ConvertToOnSubmitEventAction");
          action.setText("Convert to On Submit Event");
          action.setDescription("Convert to On Submit Event");
          action.setImageDescriptor(WebMLImages.ON_SUBMIT_EVENT
              .getDescriptor());
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.refactor", true, true,
              null, 0));

          action = new ConvertToSetContextEventAction(this);
          action.setId("com.cyderex.ide.ui.actions.ConvertToSetContextEventAction");
          action.setText("Convert to Set Context Event");
          action.setDescription("Convert to Set Context Event");
          action.setImageDescriptor(WebMLImages.SET_CONTEXT_EVENT
              .getDescriptor());
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.refactor", true, true,
              null, 0));

          action = new FindModelProblemsAction(this);
          action.setId("com.cyderex.ide.ui.actions.FindModelProblemsAction");
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.problem", true, true,
              null, 0));

          action = new SearchRecursiveReferencesAction(this);
          action.setId("com.cyderex.ide.ui.actions.SearchRecursiveReferencesAction");
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.search", true, true,
              null, 0));

          action = new SearchReferencedEntitiesAction(this);
          action.setId("com.cyderex.ide.ui.actions.SearchReferencedEntitiesAction");
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.search", true, true,
              null, 0));

          action = new GotoMasterDomainClassAction(this);
          action.setId("com.cyderex.ide.ui.actions.GotoMasterDomainClassAction");
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.goto", true, true,
              null, 0));

          action = new GoToGenericModuleDefinitionAction(this);
          action.setId("com.cyderex.ide.ui.actions.GoToGenericModuleDefinitionAction");
          action.setText("Go to Module Definition");
          action.setDescription("Go to Module Definition");
          action.setImageDescriptor(WebMLImages.MODULE
              .getDescriptor());
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.goto", true, true,
              null, 0));

          action = new GoToGenericModuleDefinitionAction(this);
          action.setId("com.cyderex.ide.ui.actions.GoToGenericModuleDefinitionAction");
          action.setText("Go to Action Definition");
          action.setDescription("Go to Action Definition");
          action.setImageDescriptor(WebMLImages.ACTION
              .getDescriptor());
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.goto", true, true,
              null, 0));

          action = new GotoAssociationRoleAction(this);
          action.setId("com.cyderex.ide.ui.actions.GotoAssociationRoleAction");
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.goto", true, true,
              null, 0));

          action = new GoToJobAction(this);
          action.setId("com.cyderex.ide.ui.actions.GoToJobAction");
          action.setText("Go to Job");
          action.setDescription("Go to Job");
          action.setImageDescriptor(WebMLImages.JOB
              .getDescriptor());
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.goto", true, true,
              null, 0));

          action = new GoToGenericModuleDefinitionAction(this);
          action.setId("com.cyderex.ide.ui.actions.GoToGenericModuleDefinitionAction");
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.goto", true, true,
              null, 0));

          action = new GoToLayoutViewAction(this);
          action.setId("com.cyderex.ide.ui.actions.GoToLayoutViewAction");
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.goto", true, true,
              null, 0));

          action = new StraightenConnectionsAction(this);
          action.setId("com.cyderex.ide.ui.actions.StraightenConnectionsAction");
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.refactor", true, true,
              null, 0));

          action = new SeparateOverlappingConnectionsAction(this);
          action.setId("com.cyderex.ide.ui.actions.SeparateOverlappingConnectionsAction");
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.refactor", true, true,
              null, 0));

          action = new GoToSourceAction(this);
          action.setId("com.cyderex.ide.ui.actions.GoToSourceAction");
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.goto", true, true,
              null, 0));

          action = new GoToTargetAction(this);
          action.setId("com.cyderex.ide.ui.actions.GoToTargetAction");
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.goto", true, true,
              null, 0));

          action = new LocalizeAction(this);
          action.setId("com.cyderex.ide.ui.i18n.actions.LocalizeAction");
          actions.add(new MFContextMenuActionInfo(action,
              "org.eclipse.gef.group.rest", true, true,
              KeyStroke.getPressed('\r', 109, SWT.MOD1 | SWT.MOD2), SWT.CTRL | SWT.SHIFT | 'M'));

          action = new AddVariableAction(this);
          action.setId("com.cyderex.ide.ui.actions.AddVariableAction");
          actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));

          action = new AddConditionExpressionAction(this);
          action.setId("com.cyderex.ide.ui.actions.AddConditionExpressionAction");
          action.setText("Add Activation Expression");
          action.setDescription("Add Activation Expression");
          action.setImageDescriptor(WebMLImages.ADD_CONDITION_EXPRESSION
              .getDescriptor());
          actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));

          action = new AddPropertyAction(this);
          action.setId("com.cyderex.ide.ui.actions.AddPropertyAction");
          actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));

          action = new AddParameterDeclarationAction(this);
          action.setId("com.cyderex.ide.ui.actions.AddParameterDeclarationAction");
          actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));

          action = new AddVRuleAction(this);
          action.setId("com.cyderex.ide.ui.actions.AddVRuleAction");
          actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));

          action = new PasteWithoutExternalFlowsAction(this);
          action.setId("com.cyderex.ide.ui.actions.PasteWithoutExternalFlowsAction");
          actions.add(new MFContextMenuActionInfo(action, "org.eclipse.gef.group.copy", true, true, null, 0));

          action = new PasteSpecialAction(this);
          action.setId("com.cyderex.ide.ui.actions.PasteSpecialAction");
          action.setText("Paste Special...");
          action.setDescription("Paste Special...");
          action.setImageDescriptor(WebMLImages.PASTE
              .getDescriptor());
          actions.add(new MFContextMenuActionInfo(action, "org.eclipse.gef.group.copy", true, true, null, 0));

          action = new SurroundWithAreaAction(this);
          action.setId("com.cyderex.ide.ui.actions.SurroundWithAreaAction");
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.refactor", true, true,
              null, 0));

          action = new SurroundWithModulePackageAction(this);
          action.setId("com.cyderex.ide.ui.actions.SurroundWithModulePackageAction");
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.refactor", true, true,
              null, 0));

          action = new SurroundTopLevelDefinitionsAction(this);
          action.setId("com.cyderex.ide.ui.actions.SurroundTopLevelDefinitionsAction");
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.refactor", true, true,
              null, 0));

          action = new MoveElementsAction(this);
          action.setId("com.cyderex.ide.ui.actions.MoveElementsAction");
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.refactor", true, true,
              null, 0));

          action = new PinElementsAction(this);
          action.setId("com.cyderex.ide.ui.actions.PinElementsAction");
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.refactor", true, true,
              null, 0));

          action = new UnpinElementsAction(this);
          action.setId("com.cyderex.ide.ui.actions.UnpinElementsAction");
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.refactor", true, true,
              null, 0));

          action = new ParametersCouplingAction(this);
          action.setId("com.cyderex.ide.ui.actions.ParametersCouplingAction");
          actions.add(new MFContextMenuActionInfo(action,
              "org.eclipse.gef.group.rest", true, true,
              KeyStroke.getPressed(16777233, 0), 16777233));

          action = new ExportWebMLDiagramImageAction(this);
          action.setId("com.cyderex.ide.ui.actions.ExportWebMLDiagramImageAction");
          action.setText("Export Diagram Image...");
          action.setDescription("Export Diagram Image...");
          action.setImageDescriptor(WebMLImages.EXPORT_DIAGRAM_IMAGE
              .getDescriptor());
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.externalOps", true, true,
              null, 0));

          action = new GoToValidationRuleAction(this);
          action.setId("com.cyderex.ide.ui.actions.GoToValidationRuleAction");
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.help", true, true,
              null, 0));

          action = new GoToComponentDescriptorAction(this);
          action.setId("com.cyderex.ide.ui.actions.GoToComponentDescriptorAction");
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.help", true, true,
              null, 0));

          action = new GoToEventDescriptorAction(this);
          action.setId("com.cyderex.ide.ui.actions.GoToEventDescriptorAction");
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.help", true, true,
              null, 0));

          action = new ComponentReferenceAction(this);
          action.setId("com.cyderex.ide.ui.actions.ComponentReferenceAction");
          action.setText("Component Reference");
          action.setDescription("Component Reference");
          action.setImageDescriptor(WebMLImages.COMPONENT_REFERENCE
              .getDescriptor());
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.help", true, true,
              null, 0));

          action = new EventReferenceAction(this);
          action.setId("com.cyderex.ide.ui.actions.EventReferenceAction");
          action.setText("Event Reference");
          action.setDescription("Event Reference");
          action.setImageDescriptor(WebMLImages.EVENT_REFERENCE
              .getDescriptor());
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.help", true, true,
              null, 0));

          action = new ContextualHelpAction(this);
          action.setId("com.cyderex.ide.ui.actions.ContextualHelpAction");
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.help", true, true,
              null, 0));

          action = new AddMasterContainerAction(this);
          action.setId("com.cyderex.ide.ui.actions.AddMasterContainerAction");
          actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));

          action = new AddAreaAction(this);
          action.setId("com.cyderex.ide.ui.actions.AddAreaAction");
          actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));

          action = new PromoteToEnterpriseProjectAction(this);
          action.setId("com.cyderex.ide.ui.actions.PromoteToEnterpriseProjectAction");
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.refactor", true, true,
              null, 0));

          action = new DemoteFromEnterpriseProjectAction(this);
          action.setId("com.cyderex.ide.ui.actions.DemoteFromEnterpriseProjectAction");
          actions.add(new MFContextMenuActionInfo(action,
              "com.cyderex.mf.ui.group.refactor", true, true,
              null, 0));

          action = new AddLandingEventParameterAction(this);
          action.setId("com.cyderex.ide.ui.actions.AddLandingEventParameterAction");
          actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));

          action = new AddJumpBackEventParameterAction(this);
          action.setId("com.cyderex.ide.ui.actions.AddJumpBackEventParameterAction");
          actions.add(new MFContextMenuActionInfo(action, "group.add", true, true, null, 0));

      for (SelectionAction selAction : new SubPluginElementActionFactory().createActions(this)) {
        actions.add(new MFContextMenuActionInfo(selAction, "group.add", true, true, null));
      }

      for (SelectionAction selAction : new VRuleActionFactory().createActions(this)) {
        actions.add(new MFContextMenuActionInfo(selAction, "group.add", true, true, null));
      }


    for(PluginSelectionAction pluginAction : MFUIPlugin.getDefault()
            .createPluginActions(this)) {
      insertPluginAction(pluginAction, actions);
    }
    return actions;
  }

  @Override
  protected final IMFContextMenuContributor createContextMenuContributor(@Nonnull MFGraphEditor graphEditor) {
    Preconditions.checkNotNull(graphEditor);
    return new DefinitionsEditorContextMenuContributor(graphEditor);
  }

  @Override
  protected final IMFOutlineRefreshStrategy getOutlineRefreshStrategy() {
    return new DefinitionsOutlineRefreshStrategy();
  }

  @Override
  protected TreeListener getMultiContentOutlineTreeListener() {
    return new ContentOutlineTreeListener();
  }

  @Override
  protected Set<Class<? extends IMFElement>> getRootPublicTypes() {
    Set<Class<? extends IMFElement>> rootPublicTypes = new HashSet<Class<? extends IMFElement>>();

    rootPublicTypes.add(IActionDefinitionsBag.class);
    rootPublicTypes.add(IModuleDefinitionsBag.class);
    rootPublicTypes.add(IModuleView.class);
    rootPublicTypes.add(IModulePackage.class);
    rootPublicTypes.add(IModuleDefinitionContainer.class);
    rootPublicTypes.add(IActionDefinition.class);
    rootPublicTypes.add(IContentModuleDefinition.class);
    rootPublicTypes.add(IHybridModuleDefinition.class);
    return rootPublicTypes;
  }

  @Override
  protected MFGraphEditorEditPartFactory createMFGraphEditorEditPartFactory(
      Set<Class<? extends IMFElement>> rootPublicTypes,
      Map<Class<? extends IMFElement>, IMFGraphNodeConfig> nodeConfigs,
      Map<Class<? extends IMFElement>, IMFGraphConnectionConfig> connConfigs) {
    return new DefinitionsGraphEditorEditPartFactory(rootPublicTypes,
        nodeConfigs, connConfigs);
  }

  @Override
  protected int getInitialPaletteColumns() {
    return 3;
  }

  @Override
  protected boolean enableSnapToHelper() {
    return true;
  }

  @Override
  protected boolean isEnableTopToolBarShadow() {
    return false;
  }

  @Override
  protected String getAerialViewLayer() {
    return "Primary Layer";
  }

	@Override
	protected ITopToolBarContributor createTopToolBarContributor() {
		return new WebViewTopToolBarContributor(this);
	}

	@Override
	protected AlignmentMenuAction.ICustomAlignmentButtonContributor createCustomAlignmentButtonContributor() {
		return new WebMLAlignmentButtonContributor(this);
	}
}
