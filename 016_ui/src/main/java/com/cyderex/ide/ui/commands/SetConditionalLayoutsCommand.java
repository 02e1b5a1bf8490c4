/*
 * Replaces the conditional layout children of one element with new ones built from dialog entries,
 * as one undoable command. The layout type chooses both the child element kind and the attribute
 * that stores each entry's name. Execute deletes the current children and creates one child per
 * entry holding the entry's name and script; undo and redo swap the same two sets of element
 * objects back and forth.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.model.IConditionalAttributeLayout;
import com.cyderex.ide.model.IConditionalEventLayout;
import com.cyderex.ide.model.IConditionalFieldLayout;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.ui.dialogs.ConditionalLayoutInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class SetConditionalLayoutsCommand extends AbstractMFCommand {


    private final IMFElement elem;
    private final IElementLayout.Type layoutType;
    /**
     * Element interface created for each new child, chosen from the layout type; any other type
     * leaves it null.
     */
    private final Class<? extends IMFElement> publicType;
    private final List<ConditionalLayoutInfo> newInfos;
    private List<IMFElement> oldSubElems;
    private List<IMFElement> newSubElems;


    public SetConditionalLayoutsCommand(IMFElement elem, List<ConditionalLayoutInfo> newInfos, IElementLayout.Type layoutType) {
        super(elem);
        this.elem = elem;
        this.newInfos = newInfos;
        this.layoutType = layoutType;
        // The capitalised attribute name, followed by "s", forms the label, matching the child
        // element name used in execute.
        this.setLabel("Change Conditional " + StringUtils.capitalize(layoutType.attributeName)+"s");
        switch (layoutType) {
            case ATTRIBUTE: {
                this.publicType = IConditionalAttributeLayout.class;
                break;
            }
            case FIELD: {
                this.publicType = IConditionalFieldLayout.class;
                break;
            }
            case EVENT: {
                this.publicType = IConditionalEventLayout.class;
                break;
            }
            default: {
                this.publicType = null;
            }
        }
    }
    
    public final boolean canExecute() {
        return true;
    }

    public final void execute() {
        // Old children are collected before deletion so undo can re-add the same objects.
        this.oldSubElems = this.elem.selectElements("layout:Conditional" + StringUtils.capitalize(layoutType.attributeName));
        for (IMFElement oldSubElem : this.oldSubElems) {
            delete(oldSubElem);
        }
        this.newSubElems = new ArrayList<>();
        // Each entry becomes one child whose layout-type attribute holds the entry's name and
        // whose text holds its script.
        for (ConditionalLayoutInfo info : this.newInfos) {
            IMFElement newSubElem = createElement(publicType, getModelId());
            this.newSubElems.add(newSubElem);
            setAttribute(newSubElem, this.layoutType.attributeName, info.getName());
            setText(newSubElem, info.getScript());
            addChild(newSubElem, this.elem, null);
        }
        // Closes the deletions and additions as one operation session.
        endOperationSession();
    }

    public final void undo() {
        // New children are removed before the old ones are re-added, restoring the set that
        // existed before execute.
        for (IMFElement newSubElem : this.newSubElems) {
            delete(newSubElem);
        }
        for (IMFElement oldSubElem : this.oldSubElems) {
            addChild(oldSubElem, this.elem, null);
        }
        endOperationSession();
    }

    /**
     * Re-adds the element objects created by execute instead of creating new ones, so the lists
     * kept by undo stay valid.
     */
    public final void redo() {
        for (IMFElement oldSubElem : this.oldSubElems) {
            delete(oldSubElem);
        }
        for (IMFElement newSubElem : this.newSubElems) {
            addChild(newSubElem, this.elem, null);
        }
        endOperationSession();
    }
    
    
}
