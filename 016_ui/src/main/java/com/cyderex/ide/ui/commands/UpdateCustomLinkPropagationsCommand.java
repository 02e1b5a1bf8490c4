package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.model.ICustomLinkPropagations;
import com.cyderex.ide.model.IGenericPage;

import org.apache.commons.lang.StringUtils;

/**
 * Adds, removes or changes the CustomLinkPropagations element that ties a navigated link on a page
 * to a flow sequence. Which of these it does is fixed in the constructor.
 */
public class UpdateCustomLinkPropagationsCommand extends AbstractMFCommand {
	
    private static final int NO_CHANGE = 0;
    private static final int ADD_ELEMENT = 1;
    private static final int REMOVE_ELEMENT = 2;
    private static final int UPDATE_ATTRIBUTE = 3;

    private String seqId;
    private IGenericPage page;
    private IMFElement propagations;
    private String oldSeqId;

    /**
     * Set once in the constructor; execute and undo both switch on it.
     */
    public int change = NO_CHANGE;
	

	/**
	 * A null seqId is treated as empty, which means removing the association. An empty seqId with
	 * no existing element leaves NO_CHANGE.
	 */
	public UpdateCustomLinkPropagationsCommand(String linkId, String seqId, IGenericPage page) {
		super(page);
		
		setLabel("Associate Flow Sequence");
        this.seqId = StringUtils.defaultString(seqId);
        this.page = page;
        
        // check if there's already an element we need to update
        IMFElement oldPropagations = page
            .selectSingleElement("CustomLinkPropagations[@navigatedLink = '" + linkId + "']");
        // the sequence id is not empty => we want to associate a new sequence
        if (!this.seqId.equals("")) {
            // if there's no propagations element for the link create a new one
            if (oldPropagations == null) {
                // we need to add a new element in the model
                this.propagations = this.createElement(ICustomLinkPropagations.class, this.getModelId());
                // set its needed attributes
                this.setAttribute(this.propagations, "id", page.getRootElement()
                    .getIdProvider().getFirstFreeId(page.valueOf("@id"), ICustomLinkPropagations.class, null, true)
                    .idValue);
                // The new element is only built here; execute attaches it to the page, and undo
                // and redo reuse the same instance.
                this.setAttribute(this.propagations, "navigatedLink", linkId);
                this.setAttribute(this.propagations, "linkSequence", seqId);
                
                // change value
                change = ADD_ELEMENT;
            } else {
                // we need to update the element
                this.propagations = oldPropagations;
                // The old value is kept so undo can restore it.
                oldSeqId = this.propagations.valueOf("@" + "linkSequence");
                // and set the changed attribute only if needed
                if (!oldSeqId.equals(seqId)) {
                    // An unchanged sequence id leaves NO_CHANGE, so the command cannot execute.
                    change = UPDATE_ATTRIBUTE;
                }
            }
        } else if (oldPropagations != null) {
            // we just have to remove the element
            this.propagations = oldPropagations;
            change = REMOVE_ELEMENT;
        }
	}

    public final boolean canExecute() {
        
        // Only a pending change makes the command executable.
        if (change != NO_CHANGE) {
            return true;
        } else {
            return false;
        }
        
    }

    public final void execute() {
        switch (change) {
        case ADD_ELEMENT:
            this.addChild(propagations, page, null);
            break;
        case REMOVE_ELEMENT:
            this.delete(propagations);
            break;
        case UPDATE_ATTRIBUTE:
            this.setAttribute(propagations, "linkSequence", seqId);
            break;
        default:
            break;
        }
        // Every branch ends the operation session, including NO_CHANGE.
        endOperationSession();
    }

    /**
     * Each case reverses the matching case of execute.
     */
    public final void undo() {
        switch (change) {
        case ADD_ELEMENT:
            this.delete(propagations);
            break;
        case REMOVE_ELEMENT:
            this.addChild(propagations, page, null);
            break;
        case UPDATE_ATTRIBUTE:
            this.setAttribute(propagations, "linkSequence", oldSeqId);
            break;
        default:
            break;
        }
        endOperationSession();
    }

    public final void redo() {
        execute();
    }

}
