/*
 * Property sheet section that edits the database mapping of a key attribute: schema, table,
 * column, boolean true/false values, fixed char length, Hibernate type, ID generator and sequence
 * name. refresh first derives shared state through DomainModelHelper: whether the parent is a
 * volatile database, the current schema and table, and the mapping database. It then refreshes
 * schema, table and column in that order, since the table needs the schema and the column needs
 * both. Enabling then depends on the attribute type, whether the key is composite, whether a
 * custom Hibernate type is set, and whether the database has been refreshed. Later steps override
 * earlier enabling, so their order matters.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.ui.properties.items.DBElementPropertyItem;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class KeyAttributeMappingPropertySection extends AbstractMappingPropertySection {
    private ComboPropertyItem schemaItem;

    private DBElementPropertyItem tableItem;

    private DBElementPropertyItem columnItem;

    private TextFieldPropertyItem trueValueItem;

    private TextFieldPropertyItem falseValueItem;

    private TextFieldPropertyItem charLengthItem;

    private TextFieldPropertyItem hibernateTypeItem;

    private ComboPropertyItem idGeneratorItem;

    private ComboPropertyItem sequenceItem;

    @Override
    public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
        super.createControls(parent, tabbedPropertySheetPage);

        final Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);

        // Every item in this section is built with a count of 1.
        int externalEditorsCount = 1;
        schemaItem = new ComboPropertyItem("db:schema", "Schema", externalEditorsCount);
        schemaItem.createControls(gridComposite, this);
        // Each DB item gets a message for a missing value of its own and one for a missing
        // inherited value; the column passes an empty inherited message.
        registerDefaultErrorIcons(schemaItem, "Schema not found", "Inherited schema not found");

        tableItem = new DBElementPropertyItem("db:table",
                "Table",
                externalEditorsCount) {
            // This anonymous subclass overrides accectErrorStatusIfNotEditable to return true; the
            // column item below does the same.
            protected boolean accectErrorStatusIfNotEditable() {
                return true;
            }
        };
        tableItem.createControls(gridComposite, this);
        registerDefaultErrorIcons(tableItem, "Table not found", "Inherited table not found");

        columnItem = new DBElementPropertyItem("db:column",
                "Column",
                externalEditorsCount) {
            protected boolean accectErrorStatusIfNotEditable() {
                return true;
            }
        };
        columnItem.createControls(gridComposite, this);
        registerDefaultErrorIcons(columnItem, "Column not found", "");

        trueValueItem = new TextFieldPropertyItem("db:trueValue", "True Value", false, externalEditorsCount);
        trueValueItem.createControls(gridComposite, this);

        falseValueItem = new TextFieldPropertyItem("db:falseValue", "False Value", false, externalEditorsCount);
        falseValueItem.createControls(gridComposite, this);

        charLengthItem = new TextFieldPropertyItem("db:charLength", "Fixed Char Length", false, externalEditorsCount);
        charLengthItem.createControls(gridComposite, this);

        hibernateTypeItem = new TextFieldPropertyItem("db:hibernateType", "Hibernate Type", false, externalEditorsCount);
        hibernateTypeItem.createControls(gridComposite, this);

        idGeneratorItem = new ComboPropertyItem("db:idGenerator", "ID Generator", externalEditorsCount);
        idGeneratorItem.createControls(gridComposite, this);

        sequenceItem = new ComboPropertyItem("db:sequenceName", "Sequence Name", externalEditorsCount);
        sequenceItem.createControls(gridComposite, this);
    }

    protected void refresh(List<IMFElement> models,
							  IMFElement model,
							  IMFElement commonParent,
							  boolean isEditableProject,
							  IMFRootElement rootElement, IProject[] referencedProjects) {
        // Counts as volatile only when the parent element passes both the isVolatile and
        // isVolatileDatabase checks.
        boolean isVolatileDatabase = DomainModelHelper
                .isVolatile(model.getParentElement()) && DomainModelHelper
                .isVolatileDatabase(model.getParentElement());
        String currentSchema = DomainModelHelper.getCurrentSchema(model);

        IDatabase database = DomainModelHelper
                .getRefreshedMappingDatabase(model.getParentElement());

        // Schema, table and column are refreshed in sequence; the current table is read only after
        // the table item has been refreshed and is then handed to the column refresh.
        refreshSchemaItem(model, database, "@db:schema", schemaItem, isEditableProject);
        refreshTableItem(model, currentSchema, database, tableItem, isEditableProject);
        String currentTable = DomainModelHelper.getCurrentTable(model);
        refreshColumnItem(model, currentTable, currentSchema, database, columnItem, isEditableProject);
        // The column is enabled only if the database is not volatile, a mapping database was
        // found, there is no derivation query, and a table is set. For example, any non-empty
        // @derivationQuery disables it.
        columnItem.setEnabled(!isVolatileDatabase && database != null && model.valueOf(
                "@derivationQuery").equals("") && !currentTable.equals(""));

        boolean dbRefreshed = DomainModelHelper.isDBRefreshed(database);
        // The key is composite when the parent has more than one Attribute with key='true'. With
        // two key attributes, only ASSIGNED is offered below.
        boolean compositeKey = model.getParentElement().selectElements(
                "Attribute[@key = 'true']").size() > 1;
        // isBlank treats a whitespace-only column the same as no column.
        boolean isMapped = !StringUtils.isBlank(model.valueOf("@db:column"));
        boolean isBoolean = model.valueOf("@type").equals(
                DomainModelHelper.AttributeType.BOOLEAN.getName());
        boolean isString = model.valueOf("@type").equals(
                DomainModelHelper.AttributeType.STRING.getName());
        boolean isPassword = model.valueOf("@type").equals(
                DomainModelHelper.AttributeType.PASSWORD.getName());
        boolean isBLOB = model.valueOf("@type").equals(
                DomainModelHelper.AttributeType.BLOB.getName());
        boolean isURL = model.valueOf("@type").equals(
                DomainModelHelper.AttributeType.URL.getName());
        boolean hasCustomType = !model.valueOf("@db:hibernateType").equals("");
        // Text is loaded only into the items that match the type; items for other types are not
        // cleared here.
        if (isBoolean) {
            trueValueItem.setText(model.valueOf("@db:trueValue"));
            falseValueItem.setText(model.valueOf("@db:falseValue"));
        } else if (isString || isPassword || isURL || isBLOB) {
            charLengthItem.setText(model.valueOf("@db:charLength"));
        }

        hibernateTypeItem.setText(model.valueOf("@db:hibernateType"));

        // A non-empty Hibernate type disables the true/false and char-length fields, because the
        // custom type takes their place.
        trueValueItem.setEnabled(!hasCustomType && isBoolean);

        falseValueItem.setEnabled(!hasCustomType && isBoolean);

        charLengthItem.setEnabled(!isVolatileDatabase
                && !hasCustomType && (isString || isPassword || isURL || isBLOB));

        hibernateTypeItem.setEnabled(!isVolatileDatabase);

        String currentGenerator = model.valueOf("@db:idGenerator");
        String currentSequence = model.valueOf("@db:sequenceName");
        // The default generator is INCREMENT only for a single INTEGER key. A composite key, or a
        // single key of any other type such as STRING, falls back to ASSIGNED.
        String defaultIDGen = DomainModelHelper.IDGenerator.INCREMENT.value;
        if (compositeKey || !model.valueOf("@type").equals(
                DomainModelHelper.AttributeType.INTEGER.getName())) {
            defaultIDGen = DomainModelHelper.IDGenerator.ASSIGNED.value;
        }

        if (!compositeKey) {
            IAttribute attribute = (IAttribute) model;
            DomainModelHelper.IDGenerator[] generators = DomainModelHelper.getIDGenerators(attribute);

            // An empty entry sits at index 0 and the generators move up by one, so three
            // generators give four entries, with generator i at i+1.
            String[] labels = new String[generators.length + 1];
            String[] values = new String[generators.length + 1];
            labels[0] = "";
            values[0] = "";

            for (int i = 0; i < generators.length; i++) {
                labels[i + 1] = generators[i].label;
                values[i + 1] = generators[i].value;
            }

            // Arguments are values, labels, the current value and the default shown when none is
            // chosen.
            idGeneratorItem.setItems(values, labels, currentGenerator, defaultIDGen, "");
            idGeneratorItem.setEnabled(true);

            // The sequence combo is filled and enabled only if the database has been refreshed and
            // the current generator is SEQUENCE. The list is the schema's sequences with an empty
            // entry added at the front.
            if (dbRefreshed) {
                boolean isSequence = currentGenerator.equals(DomainModelHelper.IDGenerator.SEQUENCE.value);
                String[] sequences = DomainModelHelper.getSequences(database, currentSchema);
                if (isSequence) {
                    sequenceItem.setEnabled(true);
                    sequenceItem.setItems((String[]) ArrayUtils.add(sequences, 0, ""), currentSequence, "", "");
                }
                sequenceItem.setEnabled(isSequence);
            } else {
                sequenceItem.setEnabled(false);
            }
            // The current sequence name is shown whether or not the combo is enabled.
            sequenceItem.setText(currentSequence);
        } else {
            // A composite key is limited to a single ASSIGNED option, which is both selected and
            // the default, and the combo is disabled.
            String[] labels = { DomainModelHelper.IDGenerator.ASSIGNED.label };
            String[] values = { DomainModelHelper.IDGenerator.ASSIGNED.value };
            idGeneratorItem.setItems(values, labels, values[0], values[0], "");
            idGeneratorItem.setEnabled(false);        	
        }

        // A mapped column on a database that has not been refreshed disables the generator,
        // overriding the enable above.
        if (isMapped && !dbRefreshed) {
            idGeneratorItem.setEnabled(false);
        }

        // Runs near the end so a volatile database disables these items whatever the earlier steps
        // decided.
        if (isVolatileDatabase) {
            schemaItem.setEnabled(false);
            tableItem.setEnabled(false);
            sequenceItem.setEnabled(false);
        }        

        // Text items are locked with setReadOnly, while the combos use setEditable with the
        // opposite sense of the flag.
        trueValueItem.setReadOnly(!isEditableProject);
        falseValueItem.setReadOnly(!isEditableProject);
        charLengthItem.setReadOnly(!isEditableProject);
        hibernateTypeItem.setReadOnly(!isEditableProject);
        idGeneratorItem.setEditable(isEditableProject);
        sequenceItem.setEditable(isEditableProject);
    }
}
