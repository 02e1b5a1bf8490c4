/*
 * Undoable change of one bean property on a sync tree node. The constructor resolves a dotted path
 * to the owning node, captures the current value and converts the requested value to the
 * property's type. Execute, undo and redo write the new or old value through reflection and
 * refresh the tree, with undo and redo also selecting the node.
 */
package com.cyderex.ide.ui.dbsync.commands;

import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.ui.dbsync.model.Entity;
import com.cyderex.ide.ui.dbsync.model.SyncNode;
import com.cyderex.ide.ui.dbsync.wizards.SynchronizationPage;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;

public class ChangeAttributeCommand implements ICommand {

	private SynchronizationPage page;
	private SyncNode node;
	private String property;
	private Object oldValue;
	private Object newValue;
	
	public ChangeAttributeCommand( SynchronizationPage page, SyncNode node, String property, Object newValue ) {
		// For "a.b.c" the node becomes the value at path "a.b" and the property becomes "c"; a
		// leading dot is not treated as a path.
		if( property.indexOf( "." ) > 0 ) {
			node = (SyncNode) getValue( node, StringUtils.substringBeforeLast( property, "." ) );
			property = StringUtils.substringAfterLast( property, "." ); 
		}
		this.page = page;
		this.node = node;
        this.property = property;
        this.oldValue = getValue( node, property );
        if (newValue != null) {
			Class<?> clazz = null;
			try {
				clazz = PropertyUtils.getPropertyDescriptor( node, property )
						.getPropertyType();
				if (clazz.isAssignableFrom(DomainModelHelper.IDGenerator.class)) {
					this.newValue = DomainModelHelper.IDGenerator.valueOf(newValue.toString()
							.toUpperCase());
				} else {
					this.newValue = ConvertUtils.convert(newValue.toString(),
							clazz);
				}
			} catch (Exception e) {
			}
			// A failed lookup or conversion leaves newValue null; for Integer or int properties
			// that null becomes -1, while a null argument stays null.
			if ((Integer.class.equals(clazz) || int.class.equals(clazz))
					&& this.newValue == null) {
				this.newValue = -1;
			}
		}
	}

	@Override
	public void dispose() {
		this.node = null;
	}

	@Override
	public void execute() {
		setValue( node, property, newValue );
		updateTreeNode();
	}

	@Override
	public void redo() {
		setValue( node, property, newValue );
		this.page.getDBSyncTree().selectAndReveal( node );
		updateTreeNode();
	}

	@Override
	public void undo() {
		setValue( node, property, oldValue );
		this.page.getDBSyncTree().selectAndReveal( node );
		updateTreeNode();
	}

	private void updateTreeNode() {
		// Refreshes the parent entity when the node sits directly under one, otherwise just the
		// node.
		if( this.node.getParent() instanceof Entity ) {
			this.page.getDBSyncTree().refresh( this.node.getParent(), true );
		} else {
			this.page.getDBSyncTree().refresh( this.node, true );
		}
	}

	/**
	 * Prints the stack trace and returns null when the property cannot be read.
	 */
	private Object getValue( SyncNode bean, String property ) {
        try {
            return PropertyUtils.getProperty( bean, property );
        } catch( Exception e ) {
            e.printStackTrace();
            return null;
        }
    }

    private void setValue( SyncNode bean, String property, Object value ) {
        try {
            PropertyUtils.setProperty( bean, property, value );
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }
}
