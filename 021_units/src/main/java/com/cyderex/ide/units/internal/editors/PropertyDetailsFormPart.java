/*
 * Builds the details pages of a master/details form: each page shows labeled inputs bound to the
 * attributes of one selected XML element, with a different layout for each kind of element.
 * newPage looks up a page class by element name in PAGE_CLASSES_BY_TYPE, creates it by reflection
 * and injects the editor page and tree viewer; names with no entry get the unknown-element page.
 * When the form builds the page, createContents adds a titled section and calls the subclass's
 * createTypeContents, which registers each control in a map keyed by attribute name.
 * selectionChanged stores the chosen element in propElem and calls adjustValues, which copies
 * attribute values into those controls. Edits go the other way: key and selection listeners write
 * through PluginTypeHelper, mark the editor dirty and run adjustValues again, so the editor page
 * must be set before contents are created and an element must be selected before any listener
 * fires.
 */
package com.cyderex.ide.units.internal.editors;

import com.google.common.collect.Maps;
import com.cyderex.commons.mf.ui.core.resources.NodeSlot;
import com.cyderex.commons.mf.ui.editors.script.assistant.IScriptProposalProvider;
import com.cyderex.commons.mf.ui.editors.script.assistant.VariableProposal;
import com.cyderex.commons.mf.ui.editors.script.helpers.ScriptKind;
import com.cyderex.commons.mf.ui.editors.script.ScriptProposalProvider;
import com.cyderex.commons.mf.ui.viewers.ScriptViewer;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IEventType;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.internal.core.PluginTypeHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.forms.AbstractFormPart;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Shared base of every details page. It holds the selected element and the maps of controls keyed
 * by attribute name. A subclass wires a field by calling a create method in createTypeContents and
 * the matching update method, with the same key, in adjustValues. updateStringField and
 * updateCheckBoxField skip keys that have no control, but updateNormalizedLabel and
 * updateComboBoxField look the control up without a null check, so their keys must have been
 * created.
 */
public abstract class PropertyDetailsFormPart extends AbstractFormPart implements
        IDetailsPage {

    /**
     * Page for a single-attribute property. It binds attributeName, classIdExpr, includeDerived
     * and label, and adds the normalized-label row and the figure-order field.
     */
    protected static final class AttributePropertyDetailsPage extends
            PropertyDetailsFormPart {

        /**
         * The returned text becomes the section description under the fixed "Properties" title.
         * This page and AttributesPropertyDetailsPage return the same string, so the two look
         * alike apart from their fields.
         */
        @Override
        protected String getDescription() {
            return "Attributes";
        }

        @Override
        protected void createTypeContents(Composite parent) {
            createStringField(parent, "attributeName", "Attribute Name*:");
            createStringField(parent, "classIdExpr", "Class Id Expr*:");
            createCheckBoxField(parent, "includeDerived", "Include Derived:"); //$NON-NLS-1$
            createStringField(parent, "label", "Label:"); //$NON-NLS-1$
            // Keyed on "attributeName", the same key adjustValues passes to updateNormalizedLabel.
            // A key that differs from the one used there would leave the lookup returning null.
            createNormalizedLabel(parent, "attributeName");
            createFigureDisplayOrder(parent);
        }

        /**
         * Runs after every selection change and after every accepted edit. Each update call reads
         * its attribute from propElem and rewrites a control only when the stored value differs
         * from what the control shows.
         */
        @Override
        protected void adjustValues() {
            updateStringField("attributeName");
            updateStringField("classIdExpr");
            updateCheckBoxField("includeDerived"); //$NON-NLS-1$
            updateStringField("label"); //$NON-NLS-1$
            updateNormalizedLabel("attributeName");
            // In event editors createFigureDisplayOrder made no field, so this call finds no Text
            // control and returns at once.
            updateStringField("figureDisplayOrder");
        }

    }

    /**
     * Same layout as AttributePropertyDetailsPage plus the allAttributeName field, which is the
     * only field that separates the two pages.
     */
    protected static final class AttributesPropertyDetailsPage extends
            PropertyDetailsFormPart {

        @Override
        protected String getDescription() {
            return "Attributes";
        }

        @Override
        protected void createTypeContents(Composite parent) {
            createStringField(parent, "attributeName", "Attribute Name*:");
            createStringField(parent, "allAttributeName",
                    "All Attribute Name:");
            createStringField(parent, "classIdExpr", "Class Id Expr*:");
            createCheckBoxField(parent, "includeDerived", "Include Derived:"); //$NON-NLS-1$
            createStringField(parent, "label", "Label:"); //$NON-NLS-1$
            createNormalizedLabel(parent, "attributeName");
            createFigureDisplayOrder(parent);
        }

        @Override
        protected void adjustValues() {
            updateStringField("attributeName");
            updateStringField("allAttributeName");
            updateStringField("classIdExpr");
            updateCheckBoxField("includeDerived"); //$NON-NLS-1$
            updateStringField("label"); //$NON-NLS-1$
            updateNormalizedLabel("attributeName");
            updateStringField("figureDisplayOrder");
        }

    }

    /**
     * Boolean property page. defaultValue is a free-text field rather than a checkbox, so whatever
     * string the user types is stored as is.
     */
    protected static final class BooleanPropertyDetailsPage extends
            PropertyDetailsFormPart {

        @Override
        protected String getDescription() {
            return "Boolean Property";
        }

        @Override
        protected void createTypeContents(Composite parent) {
            createStringField(parent, "attributeName", "Attribute Name*:");
            createStringField(parent, "defaultValue", "Default Value:");
            createStringField(parent, "label", "Label:"); //$NON-NLS-1$
            createNormalizedLabel(parent, "attributeName");
            createFigureDisplayOrder(parent);
        }

        @Override
        protected void adjustValues() {
            // These calls only copy model values into controls, so their order here does not
            // change the result.
            updateStringField("attributeName"); //$NON-NLS-1$
            updateStringField("label"); //$NON-NLS-1$
            updateStringField("defaultValue");
            updateNormalizedLabel("attributeName");
            updateStringField("figureDisplayOrder");
        }

    }

	/**
	 * Content-type property page. It has two attribute-name fields, attributeName and
	 * typeAttributeName, and the normalized label follows attributeName.
	 */
	protected static final class ContentTypePropertyDetailsPage extends PropertyDetailsFormPart {

		@Override
		protected String getDescription() {
			return "Content Type Property";
		}

		@Override
		protected void createTypeContents(Composite parent) {
			createStringField(parent, "attributeName", "Attribute Name*:");
			createStringField(parent, "typeAttributeName", "Type Attribute Name*:");
			createStringField(parent, "label", "Label:"); //$NON-NLS-1$
			createNormalizedLabel(parent, "attributeName");
			createFigureDisplayOrder(parent);
		}

		@Override
		protected void adjustValues() {
			updateStringField("attributeName"); //$NON-NLS-1$
			updateStringField("typeAttributeName"); //$NON-NLS-1$
			updateStringField("label"); //$NON-NLS-1$
			updateNormalizedLabel("attributeName");
			updateStringField("figureDisplayOrder");
		}
	}

    /**
     * Minimal property page with only the attribute name, label, normalized label and figure
     * order. The Job, SMTP server and XSD provider pages use the same set.
     */
    protected static final class DBPropertyDetailsPage extends
            PropertyDetailsFormPart {

        @Override
        protected String getDescription() {
            return "Database Property";
        }

        @Override
        protected void createTypeContents(Composite parent) {
            createStringField(parent, "attributeName", "Attribute Name*:");

            createStringField(parent, "label", "Label:"); //$NON-NLS-1$

            createNormalizedLabel(parent, "attributeName");
            createFigureDisplayOrder(parent);
        }

        @Override
        protected void adjustValues() {
            updateStringField("label"); //$NON-NLS-1$
            updateStringField("attributeName");
            updateNormalizedLabel("attributeName");
            updateStringField("figureDisplayOrder");
        }

    }

    /**
     * Domain-class page. The removable checkbox is created after the normalized-label row, so it
     * appears below it in the two-column grid.
     */
    protected static final class DomainClassPropertyDetailsPage extends
            PropertyDetailsFormPart {

        @Override
        protected String getDescription() {
            return "Class";
        }

        @Override
        protected void createTypeContents(Composite parent) {
            createStringField(parent, "attributeName", "Attribute Name*:");
            createCheckBoxField(parent, "includeDerived", "Include Derived:"); //$NON-NLS-1$
            createStringField(parent, "label", "Label:"); //$NON-NLS-1$
            createNormalizedLabel(parent, "attributeName");
            createCheckBoxField(parent, "removable", "Removable:");
            createFigureDisplayOrder(parent);
        }

        @Override
        protected void adjustValues() {
            updateStringField("attributeName");
            updateCheckBoxField("includeDerived"); //$NON-NLS-1$
            updateStringField("label"); //$NON-NLS-1$
            updateNormalizedLabel("attributeName");
            updateCheckBoxField("removable");
            updateStringField("figureDisplayOrder");
        }

    }

    /**
     * Enumerated property page. It adds defaultValue and emptyInheritedLabel to the usual
     * attribute-name and label fields.
     */
    protected static final class EnumPropertyDetailsPage extends
            PropertyDetailsFormPart {

        @Override
        protected String getDescription() {
            return "Enumerated Property";
        }

        @Override
        protected void createTypeContents(Composite parent) {
            createStringField(parent, "attributeName", "Attribute Name*:");
            createStringField(parent, "defaultValue", "Default Value:");
            createStringField(parent, "emptyInheritedLabel",
                    "Empty Inherited Label:");
            createStringField(parent, "label", "Label:"); //$NON-NLS-1$
            createNormalizedLabel(parent, "attributeName");
            createFigureDisplayOrder(parent);
        }

        @Override
        protected void adjustValues() {
            updateStringField("label"); //$NON-NLS-1$
            updateStringField("attributeName");
            updateStringField("defaultValue");
            updateStringField("emptyInheritedLabel");
            updateNormalizedLabel("attributeName");
            updateStringField("figureDisplayOrder");
        }

    }

    /**
     * Page for one item of an enumeration. Its key attribute is "value" rather than attributeName,
     * and it has no figure-order field, so adjustValues does not update one either.
     */
    protected static final class EnumItemDetailsPage extends
            PropertyDetailsFormPart {

        @Override
        protected String getDescription() {
            return "Enumerated Item";
        }

        @Override
        protected void createTypeContents(Composite parent) {
            createStringField(parent, "value", "Value*:"); //$NON-NLS-1$
            createStringField(parent, "label", "Label:"); //$NON-NLS-1$

            // Keyed on "value", the same key updateNormalizedLabel receives below.
            createNormalizedLabel(parent, "value"); //$NON-NLS-1$
        }

        @Override
        protected void adjustValues() {
            updateStringField("value"); //$NON-NLS-1$
            updateStringField("label");
            updateNormalizedLabel("value"); //$NON-NLS-1$
        }
    }

    /**
     * File property page. It adds an extension field next to the default value.
     */
    protected static final class FilePropertyDetailsPage extends
            PropertyDetailsFormPart {

        @Override
        protected String getDescription() {
            return "File Property";
        }

        @Override
        protected void createTypeContents(Composite parent) {
            createStringField(parent, "attributeName", "Attribute Name*:");
            createStringField(parent, "extension", "Extension:");
            createStringField(parent, "defaultValue", "Default Value:");
            createStringField(parent, "label", "Label:");
            createNormalizedLabel(parent, "attributeName");
            createFigureDisplayOrder(parent);
        }

        @Override
        protected void adjustValues() {
            updateStringField("attributeName");
            updateStringField("extension");
            updateStringField("label"); //$NON-NLS-1$
            updateStringField("defaultValue");
            updateNormalizedLabel("attributeName");
            updateStringField("figureDisplayOrder");
        }

    }

    /**
     * Float property page. defaultValue is plain text, and nothing here checks that it parses as a
     * number.
     */
    protected static final class FloatPropertyDetailsPage extends
            PropertyDetailsFormPart {

        @Override
        protected String getDescription() {
            return "Float Property";
        }

        @Override
        protected void createTypeContents(Composite parent) {
            createStringField(parent, "attributeName", "Attribute Name*:");
            createStringField(parent, "defaultValue", "Default Value:");
            createStringField(parent, "label", "Label:"); //$NON-NLS-1$
            createNormalizedLabel(parent, "attributeName");
            createFigureDisplayOrder(parent);
        }

        @Override
        protected void adjustValues() {
            updateStringField("label"); //$NON-NLS-1$
            updateStringField("attributeName");
            updateStringField("defaultValue");
            updateNormalizedLabel("attributeName");
            updateStringField("figureDisplayOrder");
        }

    }

    /**
     * Context-parameters page with two checkboxes, multiple and writeOnlyParameters. Each is
     * stored as the string "true" or "false".
     */
    protected static final class ContextParametersPropertyDetailsPage extends
            PropertyDetailsFormPart {

        @Override
        protected String getDescription() {
            return "Context Parameters";
        }

        @Override
        protected void createTypeContents(Composite parent) {
            createStringField(parent, "attributeName", "Attribute Name*:");
            createCheckBoxField(parent, "multiple", "Multiple:");
            createStringField(parent, "label", "Label:"); //$NON-NLS-1$
            createNormalizedLabel(parent, "attributeName");
            createCheckBoxField(parent, "writeOnlyParameters", "Write Only Parameters:");
            createFigureDisplayOrder(parent);
        }

        @Override
        protected void adjustValues() {
            updateStringField("attributeName");
            updateCheckBoxField("multiple");
            updateStringField("label"); //$NON-NLS-1$
            updateNormalizedLabel("attributeName");
            updateCheckBoxField("writeOnlyParameters");
            updateStringField("figureDisplayOrder");
        }

    }

    /**
     * Integer property page. getDescription is declared last here, but member order has no effect
     * on how the page behaves.
     */
    protected static final class IntegerPropertyDetailsPage extends
            PropertyDetailsFormPart {

        @Override
        protected void createTypeContents(Composite parent) {
            createStringField(parent, "attributeName", "Attribute Name*:");
            createStringField(parent, "defaultValue", "Default Value:");
            createStringField(parent, "label", "Label:"); //$NON-NLS-1$
            createNormalizedLabel(parent, "attributeName");
            createFigureDisplayOrder(parent);
        }

        @Override
        protected void adjustValues() {
            updateStringField("attributeName"); //$NON-NLS-1$
            updateStringField("label"); //$NON-NLS-1$
            updateStringField("defaultValue");
            updateNormalizedLabel("attributeName");
            updateStringField("figureDisplayOrder");
        }

        @Override
        protected String getDescription() {
            return "Integer Property";
        }

    }

    /**
     * Page that edits the element's text content as a script in a ScriptViewer instead of through
     * attribute fields. It fills none of the control maps, so only its own adjustValues touches
     * the viewer.
     */
    protected static final class IsEnabledDetailsPage extends
            PropertyDetailsFormPart {

        /**
         * Assigned in createTypeContents. adjustValues, selectAndReveal and dispose use it
         * directly, so they require createTypeContents to have run first.
         */
        ScriptViewer scriptText;

        @SuppressWarnings("synthetic-access")
        @Override
        protected void createTypeContents(Composite parent) {
            // Read-only editors get a viewer built with the first constructor flag false and
            // without the custom proposal provider that editable editors get below.
            if (editorPage.isReadOnly()) {
                scriptText = new ScriptViewer(false, true);
            } else {
                // Anonymous subclass that overrides getProposalProvider so script completion can
                // offer an extra "element" variable.
                scriptText = new ScriptViewer(true, true) {
                    @Override
                    protected IScriptProposalProvider getProposalProvider() {
                        IScriptProposalProvider proposalProvider = new ScriptProposalProvider(
                                ScriptKind.GENERIC) {
                            @Override
                            public List<VariableProposal> getVariableProposals() {
                                List<VariableProposal> vars = new ArrayList<VariableProposal>(
                                        super.getVariableProposals());
                                if (propElem != null) {
                                	// fTypeClass is cached by setEditorPage, so the editor's type
                                	// class decides whether the variable is worded for components
                                	// or for events.
                                	if (IComponentType.class == fTypeClass) {
	                                    // The grandparent element's name picks the wording. For
	                                    // example, a grandparent named "Component" gives "The
	                                    // component element" with the COMPONENT image, while any
	                                    // other name such as "SubComponent" gives "The sub
	                                    // component element" with SUB_COMPONENT.
	                                    boolean isComponent = "Component".equals( //$NON-NLS-1$
	                                            propElem.getParent().getParent()
	                                                    .getName());
	                                    Image image = isComponent ? ComponentsImages.COMPONENT
	                                            .get()
	                                            : ComponentsImages.SUB_COMPONENT
	                                                    .get();
	                                    String descr = "The "
	                                            + (isComponent ? "" : "sub ")
	                                            + "component element";
	                                    VariableProposal elementVar = new VariableProposal(
	                                            "element", "Element", descr, image);
	                                    vars.add(elementVar);
                                	} else if (IEventType.class == fTypeClass) {
	                                    // Same rule for event editors: a grandparent named "Event"
	                                    // gives "The event element", and any other name gives "The
	                                    // sub event element".
	                                    boolean isEvent = "Event".equals( //$NON-NLS-1$
	                                            propElem.getParent().getParent()
	                                                    .getName());
	                                    Image image = isEvent ? ComponentsImages.EVENT
	                                            .get()
	                                            : ComponentsImages.SUB_EVENT
	                                                    .get();
	                                    String descr = "The "
	                                            + (isEvent ? "" : "sub ")
	                                            + "event element";
	                                    VariableProposal elementVar = new VariableProposal(
	                                            "element", "Element", descr, image);
	                                    vars.add(elementVar);
                                	} else {
                                		// Any editor type class other than the component and event
                                		// types fails here, when completion is requested rather
                                		// than when the page is built.
                                		throw new RuntimeException("Unexpected type class " + fTypeClass);
                                	}
                                }
                                // Sorting places the added "element" entry among the base
                                // proposals instead of leaving it at the end of the list.
                                Collections.sort(vars);
                                return vars;
                            }
                        };
                        return proposalProvider;
                    }
                };
            }
            scriptText.createControl(parent, SWT.BORDER);
            // Every key release writes the whole script into the element's text through
            // PluginTypeHelper.setText. The editor is marked dirty only when the helper returns
            // true.
            scriptText.addKeyListener(new KeyAdapter() {
                @SuppressWarnings("synthetic-access")
                @Override
                public void keyReleased(KeyEvent e) {
                    if (PluginTypeHelper.setText(propElem, scriptText
                            .getScript())) {
                        editorPage.setDirty();
                    }
                }
            });
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public void selectedElement(Element elem) {
            if (elem != null) {
                IEditorInput editorInput = editorPage.getEditorInput();
                if (editorInput instanceof IFileEditorInput) {
                    IFile file = ((IFileEditorInput) editorInput).getFile();
                    scriptText.setProblemSource(file, new NodeSlot(elem));
                }
            }
        }

        @SuppressWarnings("synthetic-access")
        @Override
        protected void adjustValues() {
            // Sets the script only when it differs from what the viewer holds, so a refresh that
            // follows the user's own keystroke does not replace the script being typed.
            String textValue = PluginTypeHelper.getText(propElem);
            if (!textValue.equals(scriptText.getScript())) {
                scriptText.setScript(textValue);
            }
        }

        @Override
        protected String getDescription() {
            return "Enabled";
        }

        /**
         * Moves the viewer to the given marker's location. A null marker is ignored.
         */
        public void selectAndReveal(IMarker marker) {
            if (marker != null) {
                scriptText.gotoMarker(marker);
            }
        }

        /**
         * Disposes the viewer this page created before the base class disposes the part.
         */
        @Override
        public void dispose() {
            scriptText.dispose();
            super.dispose();
        }
    }

    /**
     * Job property page, with the same fields as DBPropertyDetailsPage.
     */
    protected static final class JobPropertyDetailsPage extends
            PropertyDetailsFormPart {

        @Override
        protected String getDescription() {
            return "Job Property";
        }

        @Override
        protected void createTypeContents(Composite parent) {
            createStringField(parent, "attributeName", "Attribute Name*:");

            createStringField(parent, "label", "Label:"); //$NON-NLS-1$

            createNormalizedLabel(parent, "attributeName");
            createFigureDisplayOrder(parent);
        }

        @Override
        protected void adjustValues() {
            updateStringField("label"); //$NON-NLS-1$
            updateStringField("attributeName");
            updateNormalizedLabel("attributeName");
            updateStringField("figureDisplayOrder");
        }
    }

    /**
     * List property page. elementName, not attributeName, is the key of the normalized label here.
     */
    protected static final class ListPropertyDetailsPage extends
            PropertyDetailsFormPart {

        @Override
        protected String getDescription() {
            return "List Property";
        }

        @Override
        protected void createTypeContents(Composite parent) {
            createStringField(parent, "elementName", "Element Name*:");
            createStringField(parent, "attributeName", "Attribute Name*:");
            createStringField(parent, "label", "Label:"); //$NON-NLS-1$
            createNormalizedLabel(parent, "elementName");
            createFigureDisplayOrder(parent);
        }

        @Override
        protected void adjustValues() {
            updateStringField("elementName"); //$NON-NLS-1$
            updateStringField("attributeName");
            updateStringField("label"); //$NON-NLS-1$
            updateNormalizedLabel("elementName");
            updateStringField("figureDisplayOrder");
        }

    }

    /**
     * Ordering page. It adds elementsExpr to the usual attribute-name and label fields.
     */
    protected static final class OrderingPropertyDetailsPage extends
            PropertyDetailsFormPart {

        @Override
        protected String getDescription() {
            return "Ordering";
        }

        @Override
        protected void createTypeContents(Composite parent) {
            createStringField(parent, "attributeName", "Attribute Name*:");
            createStringField(parent, "elementsExpr", "Elements Expr*:");
            createStringField(parent, "label", "Label:"); //$NON-NLS-1$
            createNormalizedLabel(parent, "attributeName");
            createFigureDisplayOrder(parent);
        }

        @Override
        protected void adjustValues() {
            updateStringField("attributeName");
            updateStringField("elementsExpr");
            updateStringField("label"); //$NON-NLS-1$
            updateNormalizedLabel("attributeName");
            updateStringField("figureDisplayOrder");
        }

    }

    /**
     * Password property page. It creates no figure-order field and its adjustValues updates none.
     */
    protected static final class PasswordPropertyDetailsPage extends
            PropertyDetailsFormPart {

        @Override
        protected String getDescription() {
            return "Password Property";
        }

        @Override
        protected void createTypeContents(Composite parent) {
            createStringField(parent, "attributeName", "Attribute Name*:");
            createStringField(parent, "cryptedAttributeName", "Crypted Attribute Name:");
            createStringField(parent, "label", "Label:"); //$NON-NLS-1$
            createNormalizedLabel(parent, "attributeName");
        }

        @Override
        protected void adjustValues() {
            updateStringField("attributeName");
            updateStringField("cryptedAttributeName");
            updateStringField("label"); //$NON-NLS-1$
            updateNormalizedLabel("attributeName");
        }

    }

    /**
     * Association-role page. Both class-id expression fields carry labels without the asterisk,
     * unlike the chain page below.
     */
    protected static final class AssociationRolePropertyDetailsPage extends
            PropertyDetailsFormPart {

        @Override
        protected String getDescription() {
            return "Association Role Property";
        }

        @Override
        protected void createTypeContents(Composite parent) {
            createStringField(parent, "attributeName", "Attribute Name*:");
            createStringField(parent, "sourceClassIdExpr",
                    "Source Class Id Expr:");
            createStringField(parent, "targetClassIdExpr",
                    "Target Class Id Expr:");
            createCheckBoxField(parent, "includeDerived", "Include Derived:"); //$NON-NLS-1$
            createStringField(parent, "label", "Label:"); //$NON-NLS-1$
            createNormalizedLabel(parent, "attributeName");
            createCheckBoxField(parent, "removable", "Removable:");
            createFigureDisplayOrder(parent);
        }

        @Override
        protected void adjustValues() {
            updateStringField("sourceClassIdExpr");
            updateStringField("targetClassIdExpr");
            updateStringField("attributeName");
            updateCheckBoxField("includeDerived"); //$NON-NLS-1$
            updateStringField("label"); //$NON-NLS-1$
            updateNormalizedLabel("attributeName");
            updateCheckBoxField("removable");
            updateStringField("figureDisplayOrder");
        }
    }

    /**
     * Association-role-chain page. Its fields match the association-role page, but the target
     * class-id expression label carries an asterisk.
     */
    protected static final class AssociationRoleChainPropertyDetailsPage extends
            PropertyDetailsFormPart {

        @Override
        protected String getDescription() {
            return "Association Role Chain Property";
        }

        @Override
        protected void createTypeContents(Composite parent) {
            createStringField(parent, "attributeName", "Attribute Name*:");
            createStringField(parent, "sourceClassIdExpr",
                    "Source Class Id Expr:");
            createStringField(parent, "targetClassIdExpr",
                    "Target Class Id Expr*:");
            createCheckBoxField(parent, "includeDerived", "Include Derived:"); //$NON-NLS-1$
            createStringField(parent, "label", "Label:"); //$NON-NLS-1$
            createNormalizedLabel(parent, "attributeName");
            createCheckBoxField(parent, "removable", "Removable:");
            createFigureDisplayOrder(parent);
        }

        @Override
        protected void adjustValues() {
            updateStringField("sourceClassIdExpr");
            updateStringField("targetClassIdExpr");
            updateStringField("attributeName");
            updateCheckBoxField("includeDerived"); //$NON-NLS-1$
            updateStringField("label"); //$NON-NLS-1$
            updateNormalizedLabel("attributeName");
            updateCheckBoxField("removable");
            updateStringField("figureDisplayOrder");
        }
    }

    /**
     * Conditional-expression page. It adds two checkboxes, defaultPolicy and automatic, and keys
     * the normalized label on elementName.
     */
    protected static final class ConditionalExpressionDetailsPage extends
            PropertyDetailsFormPart {

        @Override
        protected String getDescription() {
            return "Conditional Expression";
        }

        @Override
        protected void createTypeContents(Composite parent) {
            createStringField(parent, "elementName", "Element Name*:");
            createStringField(parent, "classIdExpr", "Class Id Expr*:");
            createCheckBoxField(parent, "defaultPolicy", "Default Policy:");
            createCheckBoxField(parent, "automatic", "Automatic:");
            createStringField(parent, "label", "Label:"); //$NON-NLS-1$
            createNormalizedLabel(parent, "elementName");
            createFigureDisplayOrder(parent);
        }

        @Override
        protected void adjustValues() {
            updateStringField("elementName"); //$NON-NLS-1$
            updateStringField("classIdExpr");
            updateCheckBoxField("defaultPolicy");
            updateCheckBoxField("automatic");
            updateStringField("label"); //$NON-NLS-1$
            updateNormalizedLabel("elementName");
            updateStringField("figureDisplayOrder");
        }

    }

    /**
     * Page for a collection of service/data providers. serviceDataProviderType is laid out after
     * the normalized-label row, and there is no figure-order field.
     */
    protected static final class ServiceDataProvidersPropertyDetailsPage
            extends PropertyDetailsFormPart {

        @Override
        protected String getDescription() {
            return "Service/Data Providers";
        }

        @Override
        protected void createTypeContents(Composite parent) {
        	createStringField(parent, "attributeName", "Attribute Name*:");
            createCheckBoxField(parent, "multiple", "Multiple:");
            createStringField(parent, "label", "Label:"); //$NON-NLS-1$
            createNormalizedLabel(parent, "attributeName");
            createStringField(parent, "serviceDataProviderType", "Type:");
        }

        @Override
        protected void adjustValues() {
            updateStringField("attributeName");
            updateCheckBoxField("multiple");
            updateStringField("label"); //$NON-NLS-1$
            updateNormalizedLabel("attributeName");
            updateStringField("serviceDataProviderType");
        }

    }

    /**
     * Site-view property page with a read-only combo of three fixed choices for "type".
     */
    protected static final class SiteViewPropertyDetailsPage extends
            PropertyDetailsFormPart {


        @Override
        protected String getDescription() {
            return "Site View Property";
        }

        @Override
        protected void createTypeContents(Composite parent) {
            createStringField(parent, "attributeName", "Attribute Name*:");
            createComboBoxField(parent, "type", new String[]{"public", "protected", "all"},"Type");
            createStringField(parent, "label", "Label:"); //$NON-NLS-1$
            createNormalizedLabel(parent, "attributeName");
            createFigureDisplayOrder(parent);
        }

        @Override
        protected void adjustValues() {
        	updateStringField("label"); //$NON-NLS-1$
        	// Uses the one-argument overload, so no fallback value is supplied and the combo is
        	// given the stored attribute value as is.
        	updateComboBoxField("type");
        	updateStringField("attributeName");
            updateNormalizedLabel("attributeName");
            updateStringField("figureDisplayOrder");
        }

    }

    /**
     * SMTP server property page, with the same fields as DBPropertyDetailsPage.
     */
    protected static final class SMTPServerPropertyDetailsPage extends
            PropertyDetailsFormPart {


        @Override
        protected String getDescription() {
            return "SMTP Server Property";
        }

        @Override
        protected void createTypeContents(Composite parent) {
            createStringField(parent, "attributeName", "Attribute Name*:");
            createStringField(parent, "label", "Label:"); //$NON-NLS-1$
            createNormalizedLabel(parent, "attributeName");
            createFigureDisplayOrder(parent);
        }

        @Override
        protected void adjustValues() {
            updateStringField("label"); //$NON-NLS-1$
            updateStringField("attributeName");
            updateNormalizedLabel("attributeName");
            updateStringField("figureDisplayOrder");
        }

    }

    /**
     * Web-service provider page. It has three attribute-name fields for the endpoint, method name
     * and method namespace URI, plus a WSDL/WADL combo.
     */
    protected static final class WebServiceProviderPropertyDetailsPage
            extends PropertyDetailsFormPart {

        @Override
        protected String getDescription() {
            return "Web Service Provider Property";
        }

        @Override
        protected void createTypeContents(Composite parent) {
            createStringField(parent, "attributeName", "Attribute Name*:");
            createStringField(parent, "label", "Label:"); //$NON-NLS-1$
            createNormalizedLabel(parent, "attributeName");
            createStringField(parent, "endpointURLAttribute", "Endpoint URL Attribute:");
            createStringField(parent, "methodNameAttribute", "Method Name Attribute:");
            createStringField(parent, "methodNSURIAttribute", "Method Namespace URI Attribute:");
            createFigureDisplayOrder(parent);
            // Created after the figure-order field, so the combo sits at the bottom of the grid.
            createComboBoxField(parent, "type", new String[]{"WSDL", "WADL"},"Type");
        }

        @Override
        protected void adjustValues() {
            updateStringField("label"); //$NON-NLS-1$
            updateStringField("attributeName");
            updateNormalizedLabel("attributeName");
            updateStringField("endpointURLAttribute");
            updateStringField("methodNameAttribute");
            updateStringField("methodNSURIAttribute");
            updateStringField("figureDisplayOrder");
            // Passes "WSDL" as the defaultIfEmpty argument so that an element without a stored
            // type still shows a choice.
            updateComboBoxField("type", "WSDL");
        }

    }

    /**
     * Web-service operation page. It adds webServiceIdExpr and has no figure-order field.
     */
    protected static final class WebServiceOperationPropertyDetailsPage
            extends PropertyDetailsFormPart {

        @Override
        protected String getDescription() {
            return "Web Service Operation Property";
        }

        @Override
        protected void createTypeContents(Composite parent) {
            createStringField(parent, "attributeName", "Attribute Name*:");
            createStringField(parent, "label", "Label:"); //$NON-NLS-1$
            createNormalizedLabel(parent, "attributeName");
            createStringField(parent, "webServiceIdExpr", "Web Service Provider Id Expr*:");
        }

        @Override
        protected void adjustValues() {
            updateStringField("label"); //$NON-NLS-1$
            updateStringField("attributeName");
            updateNormalizedLabel("attributeName");
            updateStringField("webServiceIdExpr");
        }
    }

    /**
     * Sort-attributes page. It binds elementName, attributeName and classIdExpr, and the
     * normalized label follows elementName.
     */
    protected static final class SortAttributesPropertyDetailsPage extends
            PropertyDetailsFormPart {

        @Override
        protected String getDescription() {
            return "Sort Attributes";
        }

        @Override
        protected void createTypeContents(Composite parent) {
            createStringField(parent, "elementName", "Element Name*:");
            createStringField(parent, "attributeName", "Attribute Name*:");
            createStringField(parent, "classIdExpr", "Class Id Expr*:");
            createStringField(parent, "label", "Label:"); //$NON-NLS-1$
            createNormalizedLabel(parent, "elementName");
            createFigureDisplayOrder(parent);
        }

        @Override
        protected void adjustValues() {
            updateStringField("elementName");
            updateStringField("attributeName");
            updateStringField("classIdExpr");
            updateStringField("label"); //$NON-NLS-1$
            updateNormalizedLabel("elementName");
            updateStringField("figureDisplayOrder");
        }

    }

    /**
     * Store-procedure property page. It adds databaseIdExpr.
     */
    protected static final class StoreProcedurePropertyDetailsPage extends
            PropertyDetailsFormPart {

        @Override
        protected String getDescription() {
            return "Store Procedure Property";
        }

        @Override
        protected void createTypeContents(Composite parent) {
            createStringField(parent, "attributeName", "Attribute Name*:");
            createStringField(parent, "databaseIdExpr", "Database Id Expr*:");
            createStringField(parent, "label", "Label:"); //$NON-NLS-1$
            createNormalizedLabel(parent, "attributeName");
            createFigureDisplayOrder(parent);
        }

        @Override
        protected void adjustValues() {
            updateStringField("label"); //$NON-NLS-1$
            updateStringField("attributeName");
            updateStringField("databaseIdExpr");
            updateNormalizedLabel("attributeName");
            updateStringField("figureDisplayOrder");
        }

    }

    /**
     * String property page, with the same fields as the boolean, float and integer pages.
     */
    protected static final class StringPropertyDetailsPage extends
            PropertyDetailsFormPart {

        @Override
        protected String getDescription() {
            return "String Property";
        }

        @Override
        protected void createTypeContents(Composite parent) {
            createStringField(parent, "attributeName", "Attribute Name*:");
            createStringField(parent, "defaultValue", "Default Value:");
            createStringField(parent, "label", "Label:"); //$NON-NLS-1$
            createNormalizedLabel(parent, "attributeName");
            createFigureDisplayOrder(parent);
        }

        @Override
        protected void adjustValues() {
            updateStringField("attributeName"); //$NON-NLS-1$
            updateStringField("label"); //$NON-NLS-1$
            updateStringField("defaultValue");
            updateNormalizedLabel("attributeName");
            updateStringField("figureDisplayOrder");
        }

    }

    /**
     * Page for a single service/data provider element. It has a type text field and a
     * multipleInstances checkbox, with no label or normalized-label rows.
     */
    protected static final class ServiceDataProviderDetailsPage extends
            PropertyDetailsFormPart {

        @Override
        protected String getDescription() {
            return "Service/Data Provider";
        }

        @Override
        protected void createTypeContents(Composite parent) {
            createStringField(parent, "type", "Type*:");
            createCheckBoxField(parent, "multipleInstances", "Multiple Instances:");
        }

        @Override
        protected void adjustValues() {
        	updateStringField("type");
            updateCheckBoxField("multipleInstances");
            // Refreshes the whole tree on every adjustValues call, which includes plain selection
            // changes as well as edits.
            treeViewer.refresh();
        }

    }

    /**
     * Sub-component page. It has prefix fields, a maxCard combo limited to "1" or "many", and
     * several checkboxes.
     */
    protected static final class SubComponentDetailsPage extends
            PropertyDetailsFormPart {

        @Override
        protected String getDescription() {
            return "Sub-Component";
        }

        @Override
        protected void createTypeContents(Composite parent) {
            createStringField(parent, "elementName", "Element Name*:");
            createStringField(parent, "idPrefix", "Id Prefix:"); //$NON-NLS-1$
            createStringField(parent, "namePrefix", "Name Prefix:"); //$NON-NLS-1$
            createStringField(parent, "label", "Label:"); //$NON-NLS-1$
            createNormalizedLabel(parent, "elementName");
            createComboBoxField(parent, "maxCard", new String[] { "1","many" }, "Max Card.");
            createCheckBoxField(parent, "ignoreI18N", "Ignore Localization:"); //$NON-NLS-1$
            // The three Ajax checkboxes exist only when the editor page reports the WEB_OLD
            // project type.
            if (editorPage.getComponentsProjectType() == ComponentsProjectType.WEB_OLD) {
                createCheckBoxField(parent, "enableAjaxEvents", "Enable Ajax Events:"); //$NON-NLS-1$
                createCheckBoxField(parent, "enableAjaxAutocomplete", "Enable Ajax Auto-complete:"); //$NON-NLS-1$
                createCheckBoxField(parent, "enableAjaxUpload", "Enable Ajax Upload:"); //$NON-NLS-1$
            }
            createCheckBoxField(parent, "enableValidationRules", "Enable Validation Rules:");
            createFigureDisplayOrder(parent);
        }

        @Override
        protected void adjustValues() {
            updateStringField("elementName");
            updateStringField("idPrefix"); //$NON-NLS-1$
            updateStringField("namePrefix"); //$NON-NLS-1$
            updateStringField("label"); //$NON-NLS-1$
            updateNormalizedLabel("elementName");
            // When the stored maxCard is empty, "many" is passed as the value to show.
            updateComboBoxField("maxCard", "many");
            updateCheckBoxField("ignoreI18N"); //$NON-NLS-1$
            // For other project types these boxes were never created, so updateCheckBoxField finds
            // no button and returns without doing anything.
            updateCheckBoxField("enableAjaxEvents"); //$NON-NLS-1$
            updateCheckBoxField("enableAjaxAutocomplete"); //$NON-NLS-1$
            updateCheckBoxField("enableAjaxUpload"); //$NON-NLS-1$
            updateCheckBoxField("enableValidationRules");
            updateStringField("figureDisplayOrder");
        }

    }

    /**
     * Sub-element page for event editors. It matches the sub-component page except that it has no
     * ignoreI18N or enableValidationRules checkbox.
     */
    protected static final class SubEventDetailsPage extends
            PropertyDetailsFormPart {

        @Override
        protected String getDescription() {
            return "Sub-Element";
        }

        @Override
        protected void createTypeContents(Composite parent) {
            createStringField(parent, "elementName", "Element Name*:");
            createStringField(parent, "idPrefix", "Id Prefix:"); //$NON-NLS-1$
            createStringField(parent, "namePrefix", "Name Prefix:"); //$NON-NLS-1$
            createStringField(parent, "label", "Label:"); //$NON-NLS-1$
            createNormalizedLabel(parent, "elementName");
            createComboBoxField(parent, "maxCard", new String[] { "1","many" }, "Max Card.");
            // Same project-type condition as on the sub-component page. The matching update calls
            // below do nothing when the boxes are absent.
            if (editorPage.getComponentsProjectType() == ComponentsProjectType.WEB_OLD) {
                createCheckBoxField(parent, "enableAjaxEvents", "Enable Ajax Events:"); //$NON-NLS-1$
                createCheckBoxField(parent, "enableAjaxAutocomplete", "Enable Ajax Auto-complete:"); //$NON-NLS-1$
                createCheckBoxField(parent, "enableAjaxUpload", "Enable Ajax Upload:"); //$NON-NLS-1$
            }
            createFigureDisplayOrder(parent);
        }

        @Override
        protected void adjustValues() {
            updateStringField("elementName");
            updateStringField("idPrefix"); //$NON-NLS-1$
            updateStringField("namePrefix"); //$NON-NLS-1$
            updateStringField("label"); //$NON-NLS-1$
            updateNormalizedLabel("elementName");
            updateComboBoxField("maxCard", "many");
            updateCheckBoxField("enableAjaxEvents"); //$NON-NLS-1$
            updateCheckBoxField("enableAjaxAutocomplete"); //$NON-NLS-1$
            updateCheckBoxField("enableAjaxUpload"); //$NON-NLS-1$
            updateStringField("figureDisplayOrder");
        }

    }

    /**
     * Page for a reference to a sub-component. It has only the element name and figure order, and
     * it refreshes the tree on each update.
     */
    protected static final class SubComponentRefDetailsPage extends
            PropertyDetailsFormPart {

        @Override
        protected String getDescription() {
            return "Sub-Component Reference";
        }

        @Override
        protected void createTypeContents(Composite parent) {
            createStringField(parent, "elementName", "Element Name*:");
            createFigureDisplayOrder(parent);
        }

        @Override
        protected void adjustValues() {
            updateStringField("elementName");
            updateStringField("figureDisplayOrder");
            treeViewer.refresh();
        }
    }

    /**
     * Event-editor counterpart of the sub-component reference page, with the same two fields and a
     * tree refresh on each update.
     */
    protected static final class SubEventRefDetailsPage extends
            PropertyDetailsFormPart {

        @Override
        protected String getDescription() {
            return "Sub-Element Reference";
        }

        @Override
        protected void createTypeContents(Composite parent) {
            createStringField(parent, "elementName", "Element Name*:");
            createFigureDisplayOrder(parent);
        }

        @Override
        protected void adjustValues() {
            updateStringField("elementName");
            updateStringField("figureDisplayOrder");
            treeViewer.refresh();
        }
    }

    /**
     * Text property page. It is keyed on elementName and adds a contentType combo.
     */
    protected static final class TextPropertyDetailsPage extends
            PropertyDetailsFormPart {

        /**
         * Shared between creating the combo items and choosing the fallback in adjustValues, so
         * the default is always one of the listed choices.
         */
        private static final String[] CONTENT_TYPES = new String[] {"text", "script"}; 
        
        @Override
        protected String getDescription() {
            return "Text Property";
        }

        @Override
        protected void createTypeContents(Composite parent) {
            createStringField(parent, "elementName", "Element Name*:");
            createStringField(parent, "defaultValue", "Default Value:");
            createStringField(parent, "label", "Label:"); //$NON-NLS-1$
            createNormalizedLabel(parent, "elementName");
            createComboBoxField(parent, "contentType", CONTENT_TYPES, "Content Type:");
            createFigureDisplayOrder(parent);
        }

        @Override
        protected void adjustValues() {
            updateStringField("elementName"); //$NON-NLS-1$
            updateStringField("label"); //$NON-NLS-1$
            updateStringField("defaultValue");
            updateNormalizedLabel("elementName");
            // An empty contentType is shown as CONTENT_TYPES[0], "text".
            updateComboBoxField("contentType", CONTENT_TYPES[0]);
            updateStringField("figureDisplayOrder");
        }

    }

    /**
     * Type property page. It has no attributeName field, and typeAttributeName is the key of the
     * normalized label.
     */
    protected static final class TypePropertyDetailsPage extends
            PropertyDetailsFormPart {

        @Override
        protected String getDescription() {
            return "Type Property";
        }

        @Override
        protected void createTypeContents(Composite parent) {
            createStringField(parent, "typeAttributeName",
                    "Type Attribute Name*:");
            createStringField(parent, "subTypeAttributeName",
                    "SubType Attribute Name*:");
            createStringField(parent, "defaultValue", "Default Type:");
            createStringField(parent, "excludedTypes", "Excluded Types:");
            createStringField(parent, "label", "Label:"); //$NON-NLS-1$
            createNormalizedLabel(parent, "typeAttributeName");
        }

        @Override
        protected void adjustValues() {
            updateStringField("typeAttributeName");
            updateStringField("subTypeAttributeName");
            updateStringField("defaultValue");
            updateStringField("excludedTypes");
            updateStringField("label"); //$NON-NLS-1$
            updateNormalizedLabel("typeAttributeName");
        }

    }

    /**
     * Fallback page for element names with no mapping. It shows the element's XML in one
     * multi-line text field.
     */
    protected static final class UnknownPropertyDetailsPage extends
            PropertyDetailsFormPart {

        @Override
        protected String getDescription() {
            return "Unknown";
        }

        @Override
        protected void createTypeContents(Composite parent) {
            createTextField(parent);
            // The field is disabled, so the XML is shown for reading only.
            text.setEnabled(false);
        }

        @Override
        protected void adjustValues() {
            // Replaces the text with a fresh serialization of the selected element on every
            // update.
            text.setText(propElem.asXML());
        }

    }

    /**
     * XSD provider property page, with the same fields as DBPropertyDetailsPage.
     */
    protected static final class XSDProviderPropertyDetailsPage extends
            PropertyDetailsFormPart {

        @Override
        protected String getDescription() {
            return "XSD Provider Property";
        }

        @Override
        protected void createTypeContents(Composite parent) {
            createStringField(parent, "attributeName", "Attribute Name*:");
            createStringField(parent, "label", "Label:"); //$NON-NLS-1$
            createNormalizedLabel(parent, "attributeName");
            createFigureDisplayOrder(parent);
        }

        @Override
        protected void adjustValues() {
            updateStringField("attributeName");
            updateStringField("label"); //$NON-NLS-1$
            updateNormalizedLabel("attributeName");
            updateStringField("figureDisplayOrder");
        }

    }

    /**
     * XSD type page. It adds schemaExpr and three checkboxes that choose which schema kinds are
     * included.
     */
    protected static final class XSDTypePropertyDetailsPage extends
            PropertyDetailsFormPart {

        @Override
        protected String getDescription() {
            return "XSD Type Property";
        }

        @Override
        protected void createTypeContents(Composite parent) {
            createStringField(parent, "attributeName", "Attribute Name*:");
            createStringField(parent, "schemaExpr", "Schema Expr:");
            createStringField(parent, "label", "Label:"); //$NON-NLS-1$
            createNormalizedLabel(parent, "attributeName");
            createCheckBoxField(parent, "includeElements", "Include Elements:");
            createCheckBoxField(parent, "includeComplexTypes", "Include Complex Types:");
            createCheckBoxField(parent, "includeSimpleTypes", "Include Simple Types:");
            createFigureDisplayOrder(parent);
        }

        @Override
        protected void adjustValues() {
            updateStringField("attributeName");
            updateStringField("schemaExpr");
            updateStringField("label"); //$NON-NLS-1$
            updateNormalizedLabel("attributeName");
            updateStringField("figureDisplayOrder");
            updateCheckBoxField("includeElements");
            updateCheckBoxField("includeComplexTypes");
            updateCheckBoxField("includeSimpleTypes");
        }

    }

	/**
	 * Validation-links page with no fields. Selecting such an element shows only the section title
	 * and description.
	 */
	protected static final class ValidationLinksPropertyDetailsPage extends
			PropertyDetailsFormPart {

		@Override
		protected String getDescription() {
			return "Validation Flows";
		}

		@Override
		protected void createTypeContents(Composite parent) {
		}

		@Override
		protected void adjustValues() {
		}

	}

	/**
	 * Maps an element name to the class of its details page. Most keys are the element names of
	 * IComponentProperty.Type constants; a few are literal element names. A name added here needs
	 * a page class with a no-argument constructor.
	 */
	private static final Map<String, Class<? extends PropertyDetailsFormPart>> PAGE_CLASSES_BY_TYPE = Maps.newHashMap();
	static {
		PAGE_CLASSES_BY_TYPE.put(IComponentProperty.Type.ATTRIBUTE.getElementName(), AttributePropertyDetailsPage.class);
		PAGE_CLASSES_BY_TYPE.put(IComponentProperty.Type.ATTRIBUTES.getElementName(), AttributesPropertyDetailsPage.class);
		PAGE_CLASSES_BY_TYPE.put(IComponentProperty.Type.BOOLEAN.getElementName(), BooleanPropertyDetailsPage.class);
		PAGE_CLASSES_BY_TYPE.put(IComponentProperty.Type.CONTENT_TYPE.getElementName(), ContentTypePropertyDetailsPage.class);
		PAGE_CLASSES_BY_TYPE.put(IComponentProperty.Type.DB.getElementName(), DBPropertyDetailsPage.class);
		PAGE_CLASSES_BY_TYPE.put(IComponentProperty.Type.DOMAIN_CLASS.getElementName(), DomainClassPropertyDetailsPage.class);
		PAGE_CLASSES_BY_TYPE.put(IComponentProperty.Type.ENUM.getElementName(), EnumPropertyDetailsPage.class);
		// Literal keys like this one are element names that have no IComponentProperty.Type
		// constant in this table.
		PAGE_CLASSES_BY_TYPE.put("EnumItem", EnumItemDetailsPage.class);
		PAGE_CLASSES_BY_TYPE.put(IComponentProperty.Type.FILE.getElementName(), FilePropertyDetailsPage.class);
		PAGE_CLASSES_BY_TYPE.put(IComponentProperty.Type.FLOAT.getElementName(), FloatPropertyDetailsPage.class);
		PAGE_CLASSES_BY_TYPE.put(IComponentProperty.Type.CONTEXT_PARAMETERS.getElementName(), ContextParametersPropertyDetailsPage.class);
		PAGE_CLASSES_BY_TYPE.put(IComponentProperty.Type.INTEGER.getElementName(), IntegerPropertyDetailsPage.class);
		PAGE_CLASSES_BY_TYPE.put("IsEnabled", IsEnabledDetailsPage.class);
		PAGE_CLASSES_BY_TYPE.put(IComponentProperty.Type.JOB.getElementName(), JobPropertyDetailsPage.class);
		PAGE_CLASSES_BY_TYPE.put(IComponentProperty.Type.LIST.getElementName(), ListPropertyDetailsPage.class);
		PAGE_CLASSES_BY_TYPE.put(IComponentProperty.Type.ORDERING.getElementName(), OrderingPropertyDetailsPage.class);
		PAGE_CLASSES_BY_TYPE.put(IComponentProperty.Type.PASSWORD.getElementName(), PasswordPropertyDetailsPage.class);
		PAGE_CLASSES_BY_TYPE.put(IComponentProperty.Type.TYPE.getElementName(), TypePropertyDetailsPage.class);
		PAGE_CLASSES_BY_TYPE.put(IComponentProperty.Type.ASSOCIATION_ROLE.getElementName(), AssociationRolePropertyDetailsPage.class);
		PAGE_CLASSES_BY_TYPE.put(IComponentProperty.Type.ASSOCIATION_ROLE_CHAIN.getElementName(), AssociationRoleChainPropertyDetailsPage.class);
		PAGE_CLASSES_BY_TYPE.put("ConditionalExpression", ConditionalExpressionDetailsPage.class);
		PAGE_CLASSES_BY_TYPE.put(IComponentProperty.Type.SERVICE_DATA_PROVIDERS.getElementName(), ServiceDataProvidersPropertyDetailsPage.class);
		PAGE_CLASSES_BY_TYPE.put(IComponentProperty.Type.SITE_VIEW.getElementName(), SiteViewPropertyDetailsPage.class);
	    PAGE_CLASSES_BY_TYPE.put(IComponentProperty.Type.SMTP_SERVER.getElementName(), SMTPServerPropertyDetailsPage.class);
	    PAGE_CLASSES_BY_TYPE.put(IComponentProperty.Type.SORT_ATTRIBUTES.getElementName(), SortAttributesPropertyDetailsPage.class);
		PAGE_CLASSES_BY_TYPE.put(IComponentProperty.Type.STORE_PROCEDURE.getElementName(), StoreProcedurePropertyDetailsPage.class);
		PAGE_CLASSES_BY_TYPE.put(IComponentProperty.Type.STRING.getElementName(), StringPropertyDetailsPage.class);
		PAGE_CLASSES_BY_TYPE.put("ServiceDataProvider", ServiceDataProviderDetailsPage.class);
		PAGE_CLASSES_BY_TYPE.put("SubComponent", SubComponentDetailsPage.class);
		PAGE_CLASSES_BY_TYPE.put("SubComponentReference", SubComponentRefDetailsPage.class);
		PAGE_CLASSES_BY_TYPE.put("SubElement", SubEventDetailsPage.class);
		PAGE_CLASSES_BY_TYPE.put("SubElementReference", SubEventRefDetailsPage.class);
		PAGE_CLASSES_BY_TYPE.put(IComponentProperty.Type.TEXT.getElementName(), TextPropertyDetailsPage.class);
		PAGE_CLASSES_BY_TYPE.put(IComponentProperty.Type.UNKNOWN.getElementName(), UnknownPropertyDetailsPage.class);
		PAGE_CLASSES_BY_TYPE.put(IComponentProperty.Type.WEB_SERVICE_PROVIDER.getElementName(), WebServiceProviderPropertyDetailsPage.class);
		PAGE_CLASSES_BY_TYPE.put(IComponentProperty.Type.VALIDATION_LINKS.getElementName(), ValidationLinksPropertyDetailsPage.class);
		PAGE_CLASSES_BY_TYPE.put(IComponentProperty.Type.WEB_SERVICE_OPERATION.getElementName(), WebServiceOperationPropertyDetailsPage.class);
		PAGE_CLASSES_BY_TYPE.put(IComponentProperty.Type.XSD_PROVIDER_PROPERTY.getElementName(), XSDProviderPropertyDetailsPage.class);
		PAGE_CLASSES_BY_TYPE.put(IComponentProperty.Type.XSD_TYPE.getElementName(), XSDTypePropertyDetailsPage.class);
	}
	
    /**
     * Returns a new page for the element name, with the editor page and tree viewer already
     * injected. type must be non-null, because equals is called on it directly.
     */
    public static PropertyDetailsFormPart newPage(String type, AbstractEditorPage editorPage, TreeViewer treeViewer) {
        // Component and Event elements get no details page at all; the caller receives null.
        if (type.equals("Component") || type.equals("Event")) {
            return null;
        }
        Class<? extends PropertyDetailsFormPart> c = PAGE_CLASSES_BY_TYPE.get(type);
        // Unmapped names fall back to the UNKNOWN entry. For example, a name absent from the table
        // gets UnknownPropertyDetailsPage.
        if (c == null) {
            c = PAGE_CLASSES_BY_TYPE.get(IComponentProperty.Type.UNKNOWN.getElementName());
        }
        PropertyDetailsFormPart page;
        try {
            // Reflective creation needs a no-argument constructor. Both reflective failures are
            // rethrown as IllegalArgumentException with the type name in the message.
            page = c.newInstance();
            // setEditorPage also caches fTypeClass, which createFigureDisplayOrder and the script
            // proposals rely on.
            page.setEditorPage(editorPage);
            page.setTreeViewer(treeViewer);
            return page;
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(
                    "Unable to create details page for property type: " + type,
                    e);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(
                    "Unable to create details page for property type: " + type,
                    e);
        }
    }

    private void setTreeViewer(TreeViewer treeViewer) {
        this.treeViewer = treeViewer;
    }

    /**
     * The element currently shown. It is replaced on each selection change, and every update and
     * listener reads or writes through it.
     */
    protected Element propElem;

    /**
     * Filled only by createStringField; updateStringField uses it to enable or disable the label
     * next to a text field.
     */
    protected Map<String, Label> labelControls = new HashMap<String, Label>();

    /**
     * Single-line text fields by attribute name. updateStringField treats a missing key as "field
     * not on this page".
     */
    protected Map<String, Text> stringControls = new HashMap<String, Text>();

    /**
     * Checkbox buttons by attribute name. A missing key makes updateCheckBoxField return early.
     */
    protected Map<String, Button> checkBoxControls = new HashMap<String, Button>();

    /**
     * Combos by attribute name. Both updateComboBoxField overloads dereference the lookup result
     * without a null check.
     */
    protected Map<String, Combo> comboControls = new HashMap<String, Combo>();

    /**
     * Read-only labels showing the normalized value, keyed by the attribute given to
     * createNormalizedLabel.
     */
    protected Map<String, Label> normalizedLabelControls = new HashMap<String, Label>();

    /**
     * Multi-line field set only by createTextField. It stays null on pages that never call that
     * method.
     */
    protected Text text;

    protected AbstractEditorPage editorPage;

    protected TreeViewer treeViewer;

    /**
     * Type class of the owning editor, cached by setEditorPage. It is compared against
     * IComponentType and IEventType to pick the wording of script proposals.
     */
    protected Class< ? extends ITopPluginType<?, ?, ?> > fTypeClass;
    
    /**
     * Reads the editor's type class at once, so the editor page must already be attached to its
     * editor when newPage runs.
     */
    private void setEditorPage(AbstractEditorPage editorPage) {
        this.editorPage = editorPage;
        fTypeClass = editorPage.getEditor().getTypeClass();
    }

    /**
     * Copies the model into the controls. It is called on each selection change and after each
     * edit that the helper accepted.
     */
    protected abstract void adjustValues();

    /**
     * Text placed as the section description under the fixed "Properties" title.
     */
    protected abstract String getDescription();

    /**
     * Builds a margin-free outer layout holding one title-bar section, then hands the section's
     * client composite to createTypeContents.
     */
    @Override
    public void createContents(Composite parent) {
        final FormToolkit toolkit = getManagedForm().getToolkit();
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        parent.setLayout(gridLayout);

        Section section = toolkit.createSection(parent,
                Section.TITLE_BAR);
        section.setText("Properties");
        section.setDescription(getDescription());
        section.setLayoutData(new GridData(GridData.FILL_BOTH));
        section.marginWidth = 3;
        Composite client = toolkit.createComposite(section, SWT.NONE);
        gridLayout = new GridLayout();
        // Two columns, label on the left and control on the right. Each create method adds widgets
        // in pairs so rows stay aligned.
        gridLayout.numColumns = 2;
        client.setLayout(gridLayout);
        section.setClient(client);
        toolkit.paintBordersFor(client);

        createTypeContents(client);
    }

    /**
     * Event editors get no figure-order field. Other editors get a text field keyed
     * "figureDisplayOrder", which updateStringField disables unless the element sits directly
     * under a Component or Event.
     */
    protected void createFigureDisplayOrder(Composite parent) {
        if (IEventType.class == editorPage.getEditor().getTypeClass()) {
            return;
        }
        createStringField(parent, "figureDisplayOrder", "Figure Order:");
	}

    protected abstract void createTypeContents(Composite parent);

    /**
     * Adds a label and a single-line text bound to attrName, and registers both so
     * updateStringField can find them.
     */
    protected void createStringField(Composite parent, final String attrName,String label){
        FormToolkit toolkit = getManagedForm().getToolkit();
        Label labelCtrl = toolkit.createLabel(parent, label);
        labelCtrl.setForeground(toolkit.getColors().getColor(
                IFormColors.TITLE));
        labelControls.put(attrName, labelCtrl);
        // This local variable hides the text field of the class; the listener below captures this
        // local one.
        final Text text = toolkit.createText(parent, "", SWT.SINGLE); //$NON-NLS-1$
        text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        text.addKeyListener(new KeyAdapter() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void keyReleased(KeyEvent e) {
                // Writes on each key release. The dirty flag, refresh and tree update happen only
                // when setAttribute returns true.
                if (PluginTypeHelper.setAttribute(propElem, attrName,
                        text.getText())) {
                    editorPage.setDirty();
                    // Running adjustValues refreshes every control, including the normalized label
                    // that may depend on the edited value.
                    adjustValues();
                    // Edits to the label attribute also refresh the tree viewer.
                    if (attrName.equals("label")) {
                        treeViewer.refresh();
                    }
                }
            }
        });
        // Read-only editors keep the field visible but not editable, so the key listener can still
        // fire without any text having changed.
        text.setEditable(!editorPage.isReadOnly());
        stringControls.put(attrName, text);
    }

    /**
     * Adds an empty left-column label as a placeholder, then a disabled right-column label that
     * updateNormalizedLabel fills in.
     */
    protected void createNormalizedLabel(Composite parent, String attrName) {
        FormToolkit toolkit = getManagedForm().getToolkit();
        toolkit.createLabel(parent, "").setForeground(toolkit.getColors().getColor(IFormColors.TITLE)); //$NON-NLS-1$
        Label label = toolkit.createLabel(parent, ""); //$NON-NLS-1$
        label.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
        label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        label.setEnabled(false);
        normalizedLabelControls.put(attrName, label);
    }

    /**
     * Adds one multi-line text spanning both columns. Each key release writes its content into the
     * element's text through PluginTypeHelper.setText.
     */
    protected void createTextField(Composite parent) {
        FormToolkit toolkit = getManagedForm().getToolkit();
        text = toolkit.createText(parent, "", SWT.MULTI); //$NON-NLS-1$
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.horizontalSpan = 2;
        text.setLayoutData(gd);
        text.addKeyListener(new KeyAdapter() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void keyReleased(KeyEvent e) {
                if (PluginTypeHelper.setText(propElem, text.getText())) {
                    editorPage.setDirty();
                }
            }
        });
        text.setEditable(!editorPage.isReadOnly());
    }

    /**
     * Adds a label and a checkbox bound to attrName. The value is stored as the string "true" or
     * "false".
     */
    protected void createCheckBoxField(Composite parent,String attrName, String label){
        FormToolkit toolkit = getManagedForm().getToolkit();
        toolkit.createLabel(parent, label).setForeground(toolkit
                .getColors().getColor(IFormColors.TITLE));
        Button checkBoxButton = toolkit.createButton(parent, "", SWT.CHECK); //$NON-NLS-1$
        final Button checkBoxButtonFinal = checkBoxButton;
        checkBoxButton.addSelectionListener(new SelectionAdapter() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The checkbox stays clickable in read-only editors, so its state is reset from
                // the model instead of being written.
                if (editorPage.isReadOnly()) {
                    adjustValues();
                    return;
                }

                if (PluginTypeHelper.setAttribute(propElem, attrName,
                        Boolean.toString(checkBoxButtonFinal.getSelection()))) {
                    editorPage.setDirty();
                    adjustValues();
                }
            }

        });
        checkBoxControls.put(attrName, checkBoxButton);
    }

    /**
     * Adds a label and a READ_ONLY combo, which limits choices to the given items. The combo is
     * built directly with its constructor rather than through the toolkit.
     */
    protected void createComboBoxField(Composite parent, String attrName, String[] items, String label) {
        FormToolkit toolkit = getManagedForm().getToolkit();
        toolkit.createLabel(parent, label).setForeground(toolkit
                .getColors().getColor(IFormColors.TITLE));
        final Combo combo = new Combo(parent,SWT.READ_ONLY);
        combo.setItems(items);
        combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        combo.addSelectionListener(new SelectionAdapter() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void widgetSelected(SelectionEvent e) {
                // As with checkboxes, a change made in a read-only editor is undone by reloading
                // the value from the model.
                if (editorPage.isReadOnly()) {
                    adjustValues();
                    return;
                }

                if (PluginTypeHelper.setAttribute(propElem, attrName,
                		combo.getText())) {
                    editorPage.setDirty();
                    adjustValues();
                }
            }

        });
        comboControls.put(attrName, combo);
    }

    /**
     * Refreshes one text field and its label. Keys without a control are ignored, which lets
     * shared update lists run on pages that skipped a field.
     */
    protected void updateStringField(String attrName) {
        Text text = stringControls.get(attrName);
        if(text == null) return;
        Label label = labelControls.get(attrName);
        // propElem must be non-null here; its parent's name decides whether the figure-order field
        // applies.
        String parentName = propElem.getParent().getName();
        // For example, an element whose parent is "SubComponent" gets an empty, disabled
        // figure-order field, while one under "Component" shows its stored value.
        if ( "figureDisplayOrder".equals(attrName) && !"Component".equals(parentName) && !"Event".equals(parentName) ) {
            text.setText("");
            text.setEnabled(false);
            label.setEnabled(false);
        } else {
            // Setting the text only on a difference avoids rewriting the field the user is typing
            // in, since adjustValues runs after every keystroke.
            if (!PluginTypeHelper.getAttribute(propElem, attrName).equals(stringControls.get(attrName).getText())) {
                text.setText(PluginTypeHelper.getAttribute(propElem, attrName));
            }
            text.setEnabled(true);
            label.setEnabled(true);
        }
    }

    /**
     * Asks PluginTypeHelper for the normalized value, built from the "label" attribute and
     * attrName. The tree is refreshed only when the shown value changes.
     */
    protected void updateNormalizedLabel(String attrName) {
        String normalizedValue = PluginTypeHelper.getNormalizedAttribute(propElem, "label", attrName);
        if (!normalizedValue.equals(normalizedLabelControls.get(attrName).getText())) {
            normalizedLabelControls.get(attrName).setText(normalizedValue);
            treeViewer.refresh();
        }
    }

    /**
     * Re-reads the stored string and checks the box only when it is exactly "true". For example,
     * an empty value and a checked box differ, so the box is cleared.
     */
    protected void updateCheckBoxField(String attrName) {
        Button btn = checkBoxControls.get(attrName);
        if (btn==null) return;
        if (!PluginTypeHelper.getAttribute(propElem, attrName).equals(Boolean.toString(btn.getSelection()))) {
            btn.setSelection(PluginTypeHelper.getAttribute(propElem, attrName).equals(
            "true")); //$NON-NLS-1$
        }
    }

    /**
     * Rewrites the combo only when the stored attribute differs from the combo's text. There is no
     * fallback for an empty value.
     */
    protected void updateComboBoxField(String attrName) {
        Combo combo = comboControls.get(attrName);
        if (!PluginTypeHelper.getAttribute(propElem, attrName).equals(combo.getText())) {
        	combo.setText(PluginTypeHelper.getAttribute(propElem, attrName));
        }
    }

    /**
     * Like the one-argument form, but PluginTypeHelper is also given defaultIfEmpty.
     */
    protected void updateComboBoxField(String attrName, String defaultIfEmpty) {
        Combo combo = comboControls.get(attrName);
        if (!PluginTypeHelper.getAttribute(propElem, attrName, defaultIfEmpty).equals(combo.getText())) {
        	combo.setText(PluginTypeHelper.getAttribute(propElem, attrName, defaultIfEmpty));
        }
    }

    /**
     * Copies the element's text content into the multi-line field, writing only when it differs.
     */
    protected void updateText() {
        String textValue = PluginTypeHelper.getText(propElem);
        if (!textValue.equals(text.getText())) {
            text.setText(textValue);
        }
    }

    /**
     * Called by the form when the master selection changes. The selection is cast to
     * IStructuredSelection.
     */
    @Override
    public void selectionChanged(IFormPart part, ISelection selection) {
        IStructuredSelection sel = (IStructuredSelection) selection;
        // Only a single selected element is shown. Empty or multiple selections clear propElem,
        // and adjustValues is still called either way.
        if (sel.size() == 1) {
            propElem = (Element) sel.getFirstElement();
            selectedElement(propElem);
        } else {
            propElem = null;
        }
        adjustValues();
    }

    /**
     * Hook run with each newly selected element before adjustValues. It does nothing here;
     * IsEnabledDetailsPage overrides it to set the script's problem source.
     */
    void selectedElement(Element elem){}
    
    /**
     * Returning false tells the managed form that this part does not take the form input; its
     * content comes only from selectionChanged.
     */
    @Override
    public boolean setFormInput(Object input) {
        return false;
    }
}
