/*
 * Validates a layout component against the view component named by its componentId, checking its
 * attributes, fields and events in turn. The three checks share one pattern. The layout child
 * elements are collected, and any id not in the list the layout model offers for the view
 * component is reported. When the matching manual flag is "true", each id in the space-separated
 * manual order attribute must be available. Otherwise that order attribute must be empty and the
 * child ids must equal the available ids in the same order. Fixes either recompute the layout
 * elements through a distributed fix addressed by an id('…') expression, or remove the invalid
 * tokens from the order attribute.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.WebMLPropertyGroup;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.model.Constants;
import com.cyderex.model.ElementNames;
import com.cyderex.model.elements.ViewComponentElements;
import com.cyderex.model.webold.elements.OldWebElements;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public class LayoutUnitCheck extends AbstractIfmlCheck {
    
    public LayoutUnitCheck() {
        super(ImmutableSet.of(ElementNames.LAYOUT_COMPONENT));
    }

    @Override
    protected void doCheck(Element checkElem) {
        // With no componentId, viewComp stays null, so all three checks below return at once.
        String id = checkElem.attributeValue("componentId");
        String viewCompName = "";
        Element viewComp = null;

        if (!Strings.isNullOrEmpty(id)) {
            viewComp = explorer.getById(id);
            viewCompName = ViewComponentElements.getName(viewComp);
        }

        // The three checks are independent of each other; only the events check takes the view
        // component's name, for its messages.
        checkLayoutAttributes(checkElem,viewComp);

        checkLayoutFields(checkElem,viewComp);

        checkLayoutEvents(checkElem,viewComp,viewCompName);
    }

    private void checkLayoutEvents(Element checkElem,Element viewComp,String viewCompName) {
        // A componentId that getById cannot resolve also leaves viewComp null and ends the check
        // here.
        if (viewComp == null) {
            // no underlying view component, nothing to check
            return;
        }

        // Only Event children in the layout namespace are compared with the view component's
        // events.
        List<Element> layoutEvents = Elements.elements(checkElem, QName.get("Event", Constants.LAYOUT_NS));
        if(!layoutEvents.isEmpty()) {

            // The available ids are used twice: for membership of each event id and for the
            // ordered equality test in automatic mode.
            List<String> validLayoutEventIds = explorer.layoutModel().getAvailableLayoutEventIds(viewComp);
            List<String> layoutEventIds = Lists.newArrayList();

            for ( Element layoutEvent : layoutEvents)
            {
                // A missing event attribute is read as "", which is reported unless "" is itself
                // an available id.
                String eventId = layoutEvent.attributeValue("event", "");
                layoutEventIds.add(eventId);

                if (!validLayoutEventIds.contains(eventId)) {

                    IFix<?> fixLY150 = fixFactory.postUpdateElement("Recompute the layout elements for the component.");
                    // The recompute fix is wrapped with an id('…') expression built from the view
                    // component's id attribute, not the layout element's.
                    fixLY150 = fixFactory.distributed("id('"+viewComp.attributeValue("id")+"')", fixLY150);

                    createProblem(StructureProblem.REFERENCE_INVALID, "The event %s referenced by the layout event is not valid.", eventId)
                    .propertyTabId(WebMLPropertyGroup.LAYOUT.getId())
                    .withFix(fixLY150)
                    .add();
                }
            }

            // Only the exact string "true" turns on manual events; an absent or different value
            // means automatic ordering.
            if (checkElem.attributeValue("manualEvents", "").equals("true")) {
                // manual order: every ordered id must be a valid event
                List<String> invalidOrderIds = Lists.newArrayList();
                // Empty tokens are dropped, so "e1  e2 " yields e1 and e2, and an absent attribute
                // yields no ids.
                for (String id : Splitter.on(' ').omitEmptyStrings().split(checkElem.attributeValue("manualEventOrder","")))
                {
                    if (!validLayoutEventIds.contains(id)) {
                        invalidOrderIds.add(id);
                    }
                }

                if (!invalidOrderIds.isEmpty()) {
                    // One fix covers all the bad tokens; for ids [a, b] the label ends with " a
                    // b", and the fix is told which attribute to edit.
                    IFix<?> fix = fixFactory.removeInvalidReferenceTokens("Remove the invalid references " + getInvalidIds(invalidOrderIds), "manualEventOrder");

                    createProblem(StructureProblem.REFERENCE_INVALID, "Invalid event %s specified in event order for the layout component %s.", getInvalidIds(invalidOrderIds), viewCompName )
                    .propertyTabId(WebMLPropertyGroup.LAYOUT.getId())
                    .withFix(fix)
                    .add();
                }
            } else {
                // In automatic mode any leftover manual order is reported as misalignment, and the
                // stricter comparison in the else branch is then skipped.
                if (!Strings.isNullOrEmpty(checkElem.attributeValue("manualEventOrder",""))) {
                    IFix<?> fixLY152 = fixFactory.postUpdateElement("Recompute the layout events for the component "+ viewCompName);
                    fixLY152 = fixFactory.distributed("id('"+viewComp.attributeValue("id")+"')", fixLY152);

                    createProblem(StructureProblem.INVALID, "The automatic event order flag is selected but the underlying layout model is not aligned for the component %s.", viewCompName )
                     .propertyTabId(WebMLPropertyGroup.LAYOUT.getId())
                     .withFix(fixLY152)
                     .add();
                } else {
                    // List equality checks order and count, so available [e1, e2] against layout
                    // [e2, e1], or [e1, e1, e2], is reported.
                    if (!validLayoutEventIds.equals(layoutEventIds)) {
                        IFix<?> fixLY153 = fixFactory.postUpdateElement("Recompute the layout events for the component.");
                        fixLY153 = fixFactory.distributed("id('"+viewComp.attributeValue("id")+"')", fixLY153);

                        createProblem(StructureProblem.INVALID, "The layout events are not aligned to the display events of the component %s.", viewCompName )
                                .propertyTabId(WebMLPropertyGroup.LAYOUT.getId())
                                .withFix(fixLY153)
                                .add();
                    }
                }
            }
        } else {
            // no layout events: with automatic events there must be no available events
            if (!checkElem.attributeValue("manualEvents","").equals("true"))
            {
                // The available ids are fetched here because validLayoutEventIds exists only in
                // the non-empty branch; with manual events and no children nothing is reported,
                // and this problem carries no property tab id.
                if(!explorer.layoutModel().getAvailableLayoutEventIds(viewComp).isEmpty())
                {
                    IFix<?> fixLY154 = fixFactory.postUpdateElement("Recompute the layout events for the component "+ viewCompName);
                    fixLY154 = fixFactory.distributed("id('"+ viewComp.attributeValue("id")+"')", fixLY154);

                    createProblem(StructureProblem.REFERENCE_INVALID, "The layout events are not aligned to the events of the component %s.", viewCompName)
                    .withFix(fixLY154)
                    .add();
                }
            }
        }
    }

    // checks the layout fields against the fields of the view component
    private void checkLayoutFields(Element checkElem,Element viewComp){
        // Unlike the events check, the available field ids are fetched before testing for children
        // because both branches need them.
        if (viewComp == null) {
            // no underlying view component, nothing to check
            return;
        }

        List<String> validLayoutFieldIds = explorer.layoutModel().getAvailableLayoutFieldIds(viewComp);
        List<Element>  layoutFields = Elements.elements(checkElem, QName.get("Field", Constants.LAYOUT_NS));

        if (layoutFields.isEmpty()) {
            // No Field children are acceptable only when fields are manual or the view component
            // offers no fields.
            if(!checkElem.attributeValue("manualFields","").equals("true") && !validLayoutFieldIds.isEmpty())
            {
                IFix<?> fixLY149 = fixFactory.postUpdateElement("Recompute the layout fields for the component.");
                fixLY149 = fixFactory.distributed("id('"+viewComp.attributeValue("id")+"')", fixLY149);

                // The message uses the name returned by OldWebElements.getName rather than the
                // name passed to the events check.
                createProblem(StructureProblem.REFERENCE_INVALID, "The layout fields are not aligned to the fields of the component '%s'.", OldWebElements.getName(viewComp))
                .propertyTabId(WebMLPropertyGroup.LAYOUT.getId())
                .withFix(fixLY149)
                .add();
            }
        } else {

            List<String> layoutFieldIds = Lists.newArrayList();

            for (Element layoutField : layoutFields)
            {
                // A missing field attribute is read as "" and reported unless "" is available.
                String fieldId = layoutField.attributeValue("field","");

                layoutFieldIds.add(fieldId);

                if(!validLayoutFieldIds.contains(fieldId)) {

                    IFix<?> fixLY145 = fixFactory.postUpdateElement("Recompute the layout elements for the component.");
                    fixLY145 = fixFactory.distributed("id('"+viewComp.attributeValue("id")+"')", fixLY145);

                    createProblem(StructureProblem.REFERENCE_INVALID, "The field %s referenced by the layout field is not valid.", fieldId)
                    .propertyTabId(WebMLPropertyGroup.LAYOUT.getId())
                    .withFix(fixLY145)
                    .add();
                }
            }

            // Manual mode does not require every available field to appear; it only rejects
            // unknown children and unknown order tokens.
            if(checkElem.attributeValue("manualFields","").equals("true"))
            {
                // manual order: every ordered id must be a valid field
                List<String> invalidOrderIds = Lists.newArrayList();
                // Tokenised the same way as the event order: spaces separate ids, and empty tokens
                // are ignored.
                for (String id : Splitter.on(' ').omitEmptyStrings().split(checkElem.attributeValue("manualFieldOrder","")))
                {
                    if (!validLayoutFieldIds.contains(id)) {
                        invalidOrderIds.add(id);
                    }
                }

                if (!invalidOrderIds.isEmpty()) {

                    IFix<?> fix = fixFactory.removeInvalidReferenceTokens("Remove the invalid references " + getInvalidIds(invalidOrderIds), "manualFieldOrder");
                    createProblem(StructureProblem.REFERENCE_INVALID, "Invalid fields %s specified in field order for the layout component.", getInvalidIds(invalidOrderIds))
                    .propertyTabId(WebMLPropertyGroup.LAYOUT.getId())
                    .withFix(fix)
                    .add();
                }
            } else {
                
                // An absent order attribute defaults to "", so only a non-empty leftover order is
                // reported here.
                if (!checkElem.attributeValue("manualFieldOrder","").equals("")) {
                    IFix<?> fixLY147 = fixFactory.postUpdateElement("Recompute the layout fields for the component.");
                    fixLY147 = fixFactory.distributed("id('"+viewComp.attributeValue("id")+"')", fixLY147);

                	createProblem(StructureProblem.INVALID, "The automatic field order flag is selected but the underlying layout model is not aligned for the component.")
                		.propertyTabId(WebMLPropertyGroup.LAYOUT.getId())
                		.withFix(fixLY147)
                		.add();
                } else {
                    // Order matters: the layout fields must list exactly the available ids in
                    // their given sequence.
                    if (!validLayoutFieldIds.equals(layoutFieldIds)) {
                    	IFix<?> fixLY148 = fixFactory.postUpdateElement("Recompute the layout fields for the component.");
                        fixLY148 = fixFactory.distributed("id('"+viewComp.attributeValue("id")+"')", fixLY148);
                    	
                    	createProblem(StructureProblem.INVALID, "The layout fields are not aligned to the display fields of the component '%s'.", OldWebElements.getName(viewComp))
                    		.propertyTabId(WebMLPropertyGroup.LAYOUT.getId())
                    		.withFix(fixLY148)
                    		.add();
                    }
                }
            }
        }
    }

    // checks the layout attributes against the attributes of the view component
    private void checkLayoutAttributes(Element checkElem,Element viewComp) {
        // As in the other checks, an unresolved or missing view component means no attribute
        // check.
        if (viewComp == null) {
            // no underlying view component, nothing to check
            return;
        }

        List<String> validLayoutAttrIds = explorer.layoutModel().getAvailableLayoutAttributeIds(viewComp);
        List<Element>  layoutAttributes = Elements.elements(checkElem, QName.get("Attribute", Constants.LAYOUT_NS));

        if (layoutAttributes.isEmpty()) {
            // Missing Attribute children are reported only in automatic mode and only when the
            // view component actually offers attributes.
            if(!checkElem.attributeValue("manualAttributes","").equals("true")  && !validLayoutAttrIds.isEmpty())
            {
                IFix<?> fixLY144 = fixFactory.postUpdateElement("Recompute the layout attributes for the component.");
                fixLY144 = fixFactory.distributed("id('"+viewComp.attributeValue("id")+"')", fixLY144);

                createProblem(StructureProblem.REFERENCE_INVALID, "The layout attributes are not aligned to the display attributes of the component.")
                .propertyTabId(WebMLPropertyGroup.LAYOUT.getId())
                .withFix(fixLY144)
                .add();
            }

        } else {

            List<String> layoutAttrIds = Lists.newArrayList();

            for (Element lyattr : layoutAttributes)
            {
                // Each layout attribute's id is collected in document order for the ordered
                // comparison below, and checked on its own for membership.
                String attrId = lyattr.attributeValue("attribute", "");

                layoutAttrIds.add(attrId);

                if (!validLayoutAttrIds.contains(attrId)) {
                    IFix<?> fixLY140 = fixFactory.postUpdateElement("Recompute the layout elements for the component.");
                    fixLY140 = fixFactory.distributed("id('"+viewComp.attributeValue("id")+"')", fixLY140);

                    createProblem(StructureProblem.REFERENCE_INVALID, "The attribute %s referenced by the layout attribute is not valid.",attrId)
                    .propertyTabId(WebMLPropertyGroup.LAYOUT.getId())
                    .withFix(fixLY140)
                    .add();
                }
            }

            // In manual mode each token of manualAttributeOrder must be an available attribute id;
            // the fix strips just the bad tokens.
            if (checkElem.attributeValue("manualAttributes","").equals("true")) {
                // manual order: every ordered id must be a valid attribute
                List<String> invalidOrderIds = Lists.newArrayList();
                for (String id : Splitter.on(' ').omitEmptyStrings().split(checkElem.attributeValue("manualAttributeOrder","")))
                {
                    if (!validLayoutAttrIds.contains(id)) {
                        invalidOrderIds.add(id);
                    }
                }

                if (!invalidOrderIds.isEmpty()) {
                    IFix<?> fix = fixFactory.removeInvalidReferenceTokens("Remove the invalid references " + getInvalidIds(invalidOrderIds), "manualAttributeOrder");
                    createProblem(StructureProblem.REFERENCE_INVALID, "Invalid attributes %s specified in attribute order for the layout component", getInvalidIds(invalidOrderIds))
                        .propertyTabId(WebMLPropertyGroup.LAYOUT.getId())
                        .withFix(fix)
                        .add();
                }
            } else {
                // Automatic mode with a non-empty manual order is reported first, and the equality
                // check below is then skipped.
                if ( !checkElem.attributeValue("manualAttributeOrder","").equals("")) {
                    IFix<?> fixLY142 = fixFactory.postUpdateElement("Recompute the layout attributes for the component.");
                    fixLY142 = fixFactory.distributed("id('"+viewComp.attributeValue("id")+"')", fixLY142);

                    createProblem(StructureProblem.INVALID, "The automatic attribute order flag is selected but the underlying layout model is not aligned for the component.")
                    .propertyTabId(WebMLPropertyGroup.LAYOUT.getId())
                    .withFix(fixLY142)
                    .add();
                } else {
                    // For available [x, y] and layout children [x], the lists differ in length and
                    // the mismatch is reported.
                    if (!validLayoutAttrIds.equals(layoutAttrIds)) {
                        IFix<?> fixLY143 = fixFactory.postUpdateElement("Recompute the layout attributes for the component.");
                        fixLY143 = fixFactory.distributed("id('"+viewComp.attributeValue("id")+"')", fixLY143);

                        createProblem(StructureProblem.INVALID, "The layout attributes are not aligned to the display attributes of the component.")
                        .propertyTabId(WebMLPropertyGroup.LAYOUT.getId())
                        .withFix(fixLY143)
                        .add();
                    }
                }
            }
        }
    }
    
    /**
     * Each id is prefixed with a space, so [a, b] gives " a b" and an empty list gives "".
     */
    private static String getInvalidIds(List<String> invalidOrderIds) {
    	String invalidIDs ="";
                for (String invalidID : invalidOrderIds) {
                	invalidIDs += " " + invalidID;
                }
        return invalidIDs;
	}	
}
