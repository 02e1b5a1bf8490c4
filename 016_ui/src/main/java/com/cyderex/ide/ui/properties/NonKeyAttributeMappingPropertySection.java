/*
 * Builds and refreshes the database mapping editors for a non-key attribute. createControls stacks
 * eleven property items in one grid, and refresh fills them from the selected model element and
 * decides which ones are enabled. Enablement combines the attribute's @type, whether it is
 * simple-derived, whether its parent sits on a volatile database, any custom @db:hibernateType and
 * whether a derivation query is set. The item fields are assigned only in createControls, so
 * refresh must not run before it. When the project is not editable, refresh ends by locking most
 * of the items.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.properties.items.DBElementPropertyItem;
import com.cyderex.ide.ui.properties.items.JoinColumnPropertyItem;
import com.cyderex.ide.ui.properties.items.PasswordCryptAlgorithmPropertyItem;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Composite;

/**
 * This property section shows the database mapping information associated with
 * a non-key Attribute.
 */
public class NonKeyAttributeMappingPropertySection extends
        AbstractMappingPropertySection {

    /**
     * Each item is bound to the attribute key given in its constructor, such as db:schema, and is
     * reused on every refresh rather than rebuilt.
     */
    private ComboPropertyItem schemaItem;
    private DBElementPropertyItem tableItem;
    private DBElementPropertyItem columnItem;
    private JoinColumnPropertyItem joinColumnsItem;
    private PasswordCryptAlgorithmPropertyItem cryptAlgorithm;
    private TextFieldPropertyItem trueValueItem;
    private TextFieldPropertyItem falseValueItem;
    private TextFieldPropertyItem charLengthItem;
    private TextFieldPropertyItem hibernateTypeItem;
    private NewBooleanPropertyItem clobItem;
    private TextFieldPropertyItem sizeItem;

    @Override
    public void createControls(final Composite parent,
            TabbedPropertySheetPage aTabbedPropertySheetPage) {
        super.createControls(parent, aTabbedPropertySheetPage);
        Composite gridComposite = this.getWidgetHelper()
                .createMainGridComposite(parent);
        // The same value 1 is passed to every item constructed below.
        int externalEditorsCount = 1;

        this.schemaItem = new ComboPropertyItem("db:schema", "Schema",
                externalEditorsCount);
        this.schemaItem.createControls(gridComposite, this);

        // Registers two messages, a direct one and an inherited one; the column item below passes
        // an empty string for the second.
        this.registerDefaultErrorIcons(this.schemaItem,
                "Schema not found", "Inherited schema not found");

        // The anonymous subclass overrides accectErrorStatusIfNotEditable to return true, so the
        // base item's check for that case always gets true for the table; the column item repeats
        // the same override.
        this.tableItem = new DBElementPropertyItem("db:table", "Table",
                externalEditorsCount) {
            protected boolean accectErrorStatusIfNotEditable() {
                return true;
            }
        };
        this.tableItem.createControls(gridComposite, this);
        this
                .registerDefaultErrorIcons(this.tableItem, "Table not found",
                        "Inherited table not found");

        this.columnItem = new DBElementPropertyItem("db:column", "Column",
                externalEditorsCount) {
            protected boolean accectErrorStatusIfNotEditable() {
                return true;
            }
        };
        this.columnItem.createControls(gridComposite, this);
        this.registerDefaultErrorIcons(this.columnItem, "Column not found", "");

        // Unlike the other items, the join criteria item takes no db: attribute key, only a label
        // and the editor count.
        this.joinColumnsItem = new JoinColumnPropertyItem(
                "Join Criteria", externalEditorsCount);
        this.joinColumnsItem.createControls(gridComposite, this);

        this.cryptAlgorithm = new PasswordCryptAlgorithmPropertyItem(
                "db:cryptAlgorithm", "Encryption Algorithm",
                externalEditorsCount);
        this.cryptAlgorithm.createControls(gridComposite, this);

        // The false argument is passed the same way to all five text items in this method.
        this.trueValueItem = new TextFieldPropertyItem("db:trueValue",
                "True Value", false, externalEditorsCount);
        this.trueValueItem.createControls(gridComposite, this);

        this.falseValueItem = new TextFieldPropertyItem("db:falseValue",
                "False Value", false, externalEditorsCount);
        this.falseValueItem.createControls(gridComposite, this);

        this.charLengthItem = new TextFieldPropertyItem("db:charLength",
                "Fixed Char Length", false, externalEditorsCount);
        this.charLengthItem.createControls(gridComposite, this);

        this.hibernateTypeItem = new TextFieldPropertyItem("db:hibernateType",
                "Hibernate Type", false, externalEditorsCount);
        this.hibernateTypeItem.createControls(gridComposite, this);

        this.clobItem = new NewBooleanPropertyItem("db:clob", "CLOB",
                externalEditorsCount);
        this.clobItem.createControls(gridComposite, this);

        this.sizeItem = new TextFieldPropertyItem("db:columnSize",
                "Column Size", false, externalEditorsCount);
        this.sizeItem.createControls(gridComposite, this);
    }

    protected void refresh(List<IMFElement> models, IMFElement model,
            final IMFElement commonParent, final boolean isEditableProject,
            IMFRootElement rootElement, IProject[] referencedProjects) {
        // The attribute counts as volatile only when its parent is volatile and also sits on a
        // volatile database; if either check fails, the editors are enabled by type as usual.
        boolean isVolatileDatabase = DomainModelHelper.isVolatile(model
                .getParentElement())
                && DomainModelHelper.isVolatileDatabase(model.getParentElement());
        boolean simpleDerived = DomainModelHelper.isSimpleDerived(model);
        String currentSchema = DomainModelHelper.getCurrentSchema(model);
        IDatabase db = DomainModelHelper.getMappingDatabase(model);

        // Schema and table are refreshed before the column, and currentTable is read only after
        // the table refresh; it then drives both the column refresh and the column's enabled
        // state.
        this.refreshSchemaItem(model, db, "@db:schema", this.schemaItem, isEditableProject);
        this.refreshTableItem(model, currentSchema, db, this.tableItem,
                isEditableProject);
        String currentTable = DomainModelHelper.getCurrentTable(model);
        // For a simple-derived attribute the column item is refreshed with null in place of the
        // model, instead of going through refreshColumnItem with table and schema.
        if (simpleDerived) {
            this.columnItem.refresh(models, null, commonParent, null);
        } else {
            this.refreshColumnItem(model, currentTable, currentSchema, db,
                    this.columnItem, isEditableProject);
        }
        boolean dbRefreshed = DomainModelHelper.isDBRefreshed(db);
        // Example: with a refreshed, non-volatile database, an empty @derivationQuery and a
        // current table "T", the column is enabled; a non-empty derivation query or an empty
        // current table disables it.
        this.columnItem.setEnabled(!isVolatileDatabase && dbRefreshed
                && model.valueOf("@derivationQuery").equals("")
                && !currentTable.equals(""));
        this.joinColumnsItem.refresh(models, model, commonParent, null);
        // Join criteria check the raw @db:table value rather than currentTable and do not require
        // the database to be refreshed.
        this.joinColumnsItem.setEnabled(!isVolatileDatabase
                && model.valueOf("@derivationQuery").equals("")
                && !model.valueOf("@db:table").equals(""));

        // The algorithm list is rebuilt from preferences on every refresh, but only for password
        // attributes outside a volatile database; in every other case the item is just disabled.
        String webmlType = model.valueOf("@type");
        if (!isVolatileDatabase
                && webmlType.equals(DomainModelHelper.AttributeType.PASSWORD.getName())) {
            IPreferenceStore prefStore = WRUIPlugin.getDefault()
                    .getPreferenceStore();
            // preference value is a "|"-separated list of "label=value" pairs
            String[] stringValues = StringUtils.split(prefStore
                    .getString("RUNTIME_CRYPTALGORITHMS"),
                    "|");
            // Both arrays are one longer than the entry count so slot 0 holds an empty choice.
            // Example: "A=x|B=y" gives labels {"", "A", "B"} and values {"", "x", "y"}; an empty
            // preference yields only the empty choice.
            String[] values = new String[stringValues.length + 1];
            String[] labels = new String[stringValues.length + 1];
            values[0] = "";
            labels[0] = "";
            for (int i = 0; i < stringValues.length; i++) {
                String[] entry = stringValues[i].split("=");
                labels[i + 1] = entry[0];
                values[i + 1] = entry[1];
            }

            // The attribute's current @db:cryptAlgorithm value is passed as the selection
            // alongside the values and labels built above.
            this.cryptAlgorithm.setItems(values, labels, model
                    .valueOf("@db:cryptAlgorithm"), "", "");
            this.cryptAlgorithm.setEnabled(true);
        } else {
            this.cryptAlgorithm.setEnabled(false);
        }

        // Each flag is an exact string match of @type against an AttributeType name.
        boolean isBoolean = model.valueOf("@type").equals(
                DomainModelHelper.AttributeType.BOOLEAN.getName());
        boolean isString = model.valueOf("@type").equals(
                DomainModelHelper.AttributeType.STRING.getName());
        boolean isPassword = model.valueOf("@type").equals(
                DomainModelHelper.AttributeType.PASSWORD.getName());
        boolean isURL = model.valueOf("@type").equals(
                DomainModelHelper.AttributeType.URL.getName());
        boolean isBLOB = model.valueOf("@type").equals(
                DomainModelHelper.AttributeType.BLOB.getName());
        boolean hasCustomType = !model.valueOf("@db:hibernateType").equals("");

        // Only the text fields relevant to the type get new text; for other types their text is
        // left as it was, and the enable rules below disable them.
        if (isBoolean) {
            this.trueValueItem.setText(model.valueOf("@db:trueValue"));
            this.falseValueItem.setText(model.valueOf("@db:falseValue"));
        } else if (isString || isPassword || isURL || isBLOB) {
            this.charLengthItem.setText(model.valueOf("@db:charLength"));
        }
        this.hibernateTypeItem.setText(model.valueOf("@db:hibernateType"));
        this.hibernateTypeItem.setEnabled(!simpleDerived && !isVolatileDatabase);
        // A non-empty @db:hibernateType disables the true, false and char length fields, while the
        // hibernate type field itself stays enabled unless the attribute is simple-derived or on a
        // volatile database.
        this.trueValueItem.setEnabled(!hasCustomType && isBoolean
                && !isVolatileDatabase);
        this.falseValueItem.setEnabled(!hasCustomType && isBoolean
                && !isVolatileDatabase);
        this.charLengthItem.setEnabled(!simpleDerived
                && !isVolatileDatabase
                && !hasCustomType
                && (isString || isPassword || isURL || isBLOB));

        // CLOB can be toggled only for TEXT attributes that are neither simple-derived nor on a
        // volatile database, yet the item is refreshed for every type.
        this.clobItem.setEnabled(!simpleDerived
                && !isVolatileDatabase
                && model.valueOf("@type").equals(
                        DomainModelHelper.AttributeType.TEXT.getName()));
        this.clobItem.refresh(models, model, commonParent, null);

        this.sizeItem.refresh(models, model, commonParent, null);
        // Column size is enabled for every attribute, regardless of type or volatility.
        this.sizeItem.setEnabled(true);

        // Only these items are locked here; the schema, table and column items receive
        // isEditableProject through their refresh helpers instead.
        if (!isEditableProject) {
            this.joinColumnsItem.setEditable(false);
            this.cryptAlgorithm.setEditable(false);
            this.trueValueItem.setReadOnly(true);
            this.falseValueItem.setReadOnly(true);
            this.charLengthItem.setReadOnly(true);
            this.hibernateTypeItem.setReadOnly(true);
            this.clobItem.setEditable(false);
            this.sizeItem.setReadOnly(true);
        }

    }

}
