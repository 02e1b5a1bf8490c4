/*
 * Undoable move of one entity into another package of the sync model. Both package paths are kept
 * as name arrays: the old one taken from the entity's ancestors at construction, the new one split
 * from a dotted name. Each direction resolves its path to a package, moves the entity and
 * refreshes the tree around the old parent and the target.
 */
package com.cyderex.ide.ui.dbsync.commands;

import com.cyderex.ide.ui.dbsync.model.DBSyncModel;
import com.cyderex.ide.ui.dbsync.model.Entity;
import com.cyderex.ide.ui.dbsync.model.EntityPackage;
import com.cyderex.ide.ui.dbsync.model.SyncNode;
import com.cyderex.ide.ui.dbsync.wizards.SynchronizationPage;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class ChangePackageCommand implements ICommand {

	private SynchronizationPage page;
	private Entity entity;
	private String oldPackageName[];
	private String newPackageName[];
	
	public ChangePackageCommand( SynchronizationPage page, Entity entity, String newPackageName ) {
		this.page = page;
		this.entity = entity;
		SyncNode parent = entity.getParent();
		if( parent instanceof EntityPackage ) {
			List<String> tmp = new ArrayList<String>();
			// Walks up to the sync model, prepending names, so an entity in package b inside a
			// gives {"a", "b"}; when the parent is not a package the old path stays null.
			for( ; parent != null && parent != entity.getSyncModel(); ) {
				tmp.add( 0, parent.getModelName() );
				parent = parent.getParent();
			}
			this.oldPackageName = tmp.toArray( ArrayUtils.EMPTY_STRING_ARRAY );
		}
		// A blank name gives null, which getEntityPackage resolves to no package; "com.acme" gives
		// {"com", "acme"}.
		this.newPackageName = !StringUtils.isBlank( newPackageName ) ? 
				StringUtils.split( newPackageName, "." ) : null; 
	}

	@Override
	public void dispose() {
		this.entity = null;
	}

	@Override
	public void execute() {
		moveToPackage( getEntityPackage( newPackageName ) );
	}

	@Override
	public void redo() {
		execute();
	}

	@Override
	public void undo() {
		moveToPackage( getEntityPackage( oldPackageName ) );
	}

	public void moveToPackage( EntityPackage pkg ) {
		// The parent is read before the move so the tree row the entity leaves can be updated.
		SyncNode parent = entity.getParent();
		entity.getSyncModel().moveEntity( entity, pkg );
		finalUpdate( parent, pkg );
	}

	protected void finalUpdate( SyncNode parent, EntityPackage pkg ) {
		page.getDBSyncTree().update( parent, null );
		if( pkg != null )
			page.getDBSyncTree().update( pkg, null ); 
		this.page.getDBSyncTree().refresh();
		if( pkg != null ) {
			this.page.getDBSyncTree().expandToLevel( pkg, 1 );
		}
		this.page.getDBSyncTree().selectAndReveal( entity );
	}

	private EntityPackage getEntityPackage( String packagePath[] ) {
		if( ArrayUtils.isEmpty( packagePath ) )
			return null;
		DBSyncModel syncModel = entity.getSyncModel();
		EntityPackage pkg = syncModel.locatePackage( packagePath[ 0 ] );
		if( packagePath.length > 1 ) {
			for (int i = 1; i < packagePath.length; i++) {
				pkg = pkg.locatePackage( packagePath[ i ] );
			}
		}
		return pkg;
	}
}
