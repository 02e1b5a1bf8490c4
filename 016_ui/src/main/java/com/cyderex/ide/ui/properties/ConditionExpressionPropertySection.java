/*
 * Builds the property section for a condition expression: id, name, an inline expression editor
 * and a workspace script file chooser. The expression item and the file item are both created with
 * the attribute name "scriptFile". refresh reads the file item's attribute to decide whether the
 * inline expression can be edited, so setting a script file disables inline editing.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.ui.properties.items.ConditionExpressionPropertyItem;
import com.cyderex.ide.ui.properties.items.WorkspaceFilePropertyItem;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class ConditionExpressionPropertySection extends AbstractWebMLPropertySection {

    private IdPropertyItem idItem;
    private TextFieldPropertyItem nameItem;
    private ConditionExpressionPropertyItem textAreaItem;
    private WorkspaceFilePropertyItem filePropertyItem;

    @Override
    public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
        super.createControls(parent, aTabbedPropertySheetPage);
        Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
        int externalEditorsCount = 3;

        idItem = new IdPropertyItem(externalEditorsCount);
        idItem.createControls(gridComposite, this);

        nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
        nameItem.createControls(gridComposite, this);

        // Expression
        textAreaItem = new ConditionExpressionPropertyItem("Expression", "Edit expression", "Expression:", "scriptFile", externalEditorsCount);
        textAreaItem.createControls(gridComposite, this);
        
        // External File
        filePropertyItem = new WorkspaceFilePropertyItem("Script File", "scriptFile", null, externalEditorsCount);
        filePropertyItem.createControls(gridComposite, this);
    }

    protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement,
            IProject[] referencedProjects) {
        idItem.refresh(models, model, commonParent, null);
        nameItem.refresh(models, model, commonParent, null);
        filePropertyItem.refresh(models, model, commonParent, null);
        textAreaItem.refresh(models, model, commonParent, null);
        // the expression is editable only when no script file is set
        textAreaItem.setEnabled(StringUtils.isBlank(model.valueOf('@' + filePropertyItem.getAttributeName())));
        // In a non-editable project the name becomes read-only and the expression and file items
        // non-editable; the id item gets no such call here.
        if (!isEditableProject) {
            nameItem.setReadOnly(true);
            textAreaItem.setEditable(false);
            filePropertyItem.setEditable(false);
        }
    }
}
