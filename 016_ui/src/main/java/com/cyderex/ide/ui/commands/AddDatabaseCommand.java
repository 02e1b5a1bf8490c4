/*
 * Undoable command that adds a database to a domain model, then starts a direct edit. The database
 * gets the first free id and the name "Database" plus the id index. The newDBAdded and
 * newDBRemoved hooks are empty here. Each is called after the add or delete and before
 * endOperationSession, so subclass work in them happens inside the same session.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public class AddDatabaseCommand extends AbstractMFCommand {

	private IDomainModel dataModel;
	private IDatabase newDb;

	public AddDatabaseCommand(IDomainModel dataModel) {
		super(dataModel);
		this.dataModel = dataModel;
	}
	
	@Override
	public final void execute() {
		newDb = createElement(IDatabase.class, getModelId());
		String parentId=MFElementHelper.getParentId(dataModel);
		
		IMFIdProvider.FirstFreeId freeId=dataModel.getRootElement().getIdProvider().getFirstFreeId(parentId, IDatabase.class, null, true);
		setAttribute(newDb, "id", freeId.idValue);
		setAttribute(newDb, "name", "Database"+freeId.idIndex);
		addChild(newDb, dataModel, null);
		newDBAdded(newDb);
		endOperationSession();
		setLabel("Add "+WebMLElementLabelProvider.INSTANCE.getText(newDb));
		directEdit(newDb);
	}

	@Override
	public final void undo() {
		delete(newDb);
		newDBRemoved(newDb);
		endOperationSession();
		// Undo moves the selection back to the domain model; redo selects the re-added database.
		select(dataModel);
	}

	@Override
	public final void redo() {
		addChild(newDb, dataModel, null);
		newDBAdded(newDb);
		endOperationSession();
		select(newDb);
	}
	
	protected void newDBAdded(IDatabase newDb) {
		
	}
	
	protected void newDBRemoved(IDatabase newDb) {
		
	}

}
