/*
 * Chooses a template type from the name of the directory three levels above the edited template
 * file. "ValidationRules" gives "vrule", "Events" gives "event", and any other name, including
 * "Components" or no name at all, gives "comp". Both UnitTemplateEditorInput files on disk and
 * workspace FileEditorInputs are handled, runtime tags are enabled, and the configuration prefix
 * is left to subclasses.
 */
package com.cyderex.ide.units.editors;

import com.cyderex.commons.mf.ui.editors.script.DefaultTemplateEditorConfiguration;

import java.io.File;

import javax.annotation.Nullable;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.part.FileEditorInput;

abstract class AbstractTemplateEditorConfiguration extends DefaultTemplateEditorConfiguration<String> {

    @Override
    public String getTemplateType(IEditorInput input) {
          String definitionsDirName = getDefinitionsDirName(input);
          if ("ValidationRules".equals(definitionsDirName)) {
                // vrule condition
                return "vrule";
          } else if ("Events".equals(definitionsDirName)) {
                // event condition
                return "event";  
          } else if ("Components".equals(definitionsDirName)) {
                // component condition
                return "comp";
          }
          // default is component condition
          return "comp";
    }
    
    @Nullable
    private String getDefinitionsDirName(IEditorInput input) {
          if (input instanceof UnitTemplateEditorInput) {
                File file = ((UnitTemplateEditorInput)input).getFile();
                // For a/Events/b/c/t.xml, the three getParentFile calls reach Events, so the type
                // is "event".
                return file.getParentFile().getParentFile().getParentFile().getName();
          } else if (input instanceof FileEditorInput) {
                IFile file = ((FileEditorInput)input).getFile();
                return file.getParent().getParent().getParent().getName();
          }
          return null;
    }

    protected abstract String getConfigurationPrefix();
    
    @Override
    public boolean supportRuntimeTags() {
          return true;
    }

}
