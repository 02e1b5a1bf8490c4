/*
 * Records model edits made during synchronization so they can be undone and redone as one command.
 * Each edit runs immediately and, unless it touches an element this command created, is paired
 * with a redo operation and an inverse undo operation. Undo and redo replay those lists and then
 * end the operation session; execute only ends the session.
 */
package com.cyderex.ide.ui.dbsync.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.CreateMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class UpdateProjectCommand extends AbstractMFCommand {

    /**
     * Inverse operations kept newest first, so replaying them in order undoes the latest edit
     * first.
     */
    private List<IMFOperation> undoOperations = new ArrayList<IMFOperation>();
    private List<IMFOperation> redoOperations = new ArrayList<IMFOperation>();
    /**
     * Elements created by this command; edits inside them are not recorded, since undo deletes and
     * redo re-adds the created element itself.
     */
    private Set<IMFElement>    newElements    = new HashSet<IMFElement>();

    public UpdateProjectCommand( IMFElement rootElem ) {
        super( rootElem );
        setLabel( "Synchronize Model-Database" );
    }

    public void execute() {
        endOperationSession();
    }

    @Override
    final public void redo() {
        for( IMFOperation op : redoOperations ) {
            op.execute();
        }
        endOperationSession();
    }

    @Override
    final public void undo() {
        for( IMFOperation op : undoOperations ) {
            op.execute();
        }
        endOperationSession();
    }

    public void setElementAttribute( IMFElement element, String attr, String value ) {
        String oldValue = element.valueOf( "@" + attr );
        // A null value is compared as the empty string, so setting null on an attribute whose
        // value reads as "" records nothing.
        if( !ObjectUtils.equals( oldValue, StringUtils.defaultString( value ) ) ) {
            if( newElements.contains( element ) )
                new SetAttributeMFOperation( element, attr, value, rootElem ).execute();
            else {
                SetAttributeMFOperation redoSetAttr = new SetAttributeMFOperation( element, attr, value, rootElem );
                SetAttributeMFOperation undoSetAttr = new SetAttributeMFOperation( element, attr, oldValue, rootElem );
                redoOperations.add( redoSetAttr );
                undoOperations.add( 0, undoSetAttr );
                redoSetAttr.execute();
            }
        }
    }

    public IMFElement addElement( Class<? extends IMFElement> clazz, IMFElement parent ) {
        IMFElement element = null;
        if( newElements.contains( parent ) ) {
            element = new CreateMFOperation( clazz, "webml" ).execute();
            new AddChildMFOperation( element, parent, null, rootElem ).execute();
        } else {
            element = new CreateMFOperation( clazz, "webml" ).execute();
            AddChildMFOperation addChild = new AddChildMFOperation( element, parent, null, rootElem );
            DeleteMFOperation deleteChild = new DeleteMFOperation( element, rootElem );
            redoOperations.add( addChild );
            undoOperations.add( 0, deleteChild );
            addChild.execute();
        }
        // Every created element is tracked, including ones nested in other new elements.
        newElements.add( element );
        return element;
    }

    public boolean isEmpty() {
        // True when nothing was recorded: no attribute changed on an existing element and no
        // element was added to an existing parent.
        return redoOperations.isEmpty();
    }

    public Set<IMFElement> getNewElements() {
        return Collections.unmodifiableSet( newElements );
    }

    /**
     * Returns the live list, unlike getNewElements which wraps its set as unmodifiable.
     */
    public List<IMFOperation> getUndoOperations() {
        return undoOperations;
    }
}
