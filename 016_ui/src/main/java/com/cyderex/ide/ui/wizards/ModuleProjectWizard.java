/*
 * Creates a module project and passes template parameters describing the module views to create in
 * it. The public constructor opens the editor and asks for one predefined view. The
 * package-private constructor lets callers choose both settings.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.ide.ui.WebMLImages;

import java.util.List;
import java.util.Map;

public class ModuleProjectWizard extends AbstractEnterpriseSubProjectWizard {

   /**
    * Zero or a negative value gives an empty views list.
    */
   private final int predefinedViewCount;
   
   public ModuleProjectWizard() {
      this(true, 1);
   }
   
   ModuleProjectWizard(boolean openEditor, int predefinedViewCount) {
      super("com.cyderex.ide.ModuleNature", "Module Project", true, WebMLImages.ADD_MODULE_PROJECT_WIZBAN.getDescriptor(), openEditor);
      this.predefinedViewCount = predefinedViewCount;
   }

   @Override
   protected Map<String, Object> computeParams(String projectId) {
      Map<String, Object> params = Maps.newHashMap();
      List<Map<String, String>> viewsInfo = Lists.newArrayList();
      // Runs i from 1 to the count. For projectId "p" and a count of 2, the ids are "p#mov1" and
      // "p#mov2" and the names are "Module Definitions 1" and "Module Definitions 2"; a null
      // projectId becomes "null".
      for (int i = 1; i < 1 + predefinedViewCount; i++) {
         Map<String, String> m = Maps.newHashMap();
         viewsInfo.add(m);
         m.put("tag", "ModuleView");
         m.put("id", new StringBuilder(String.valueOf(projectId)).append('#').append("mov")
            .append(i).toString());
         m.put("name", new StringBuilder("Module Definitions ").append(i)
            .toString());
      }
      params.put("viewsInfo", viewsInfo);
      return params;
   }
}
