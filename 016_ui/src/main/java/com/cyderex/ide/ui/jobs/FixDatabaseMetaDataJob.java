package com.cyderex.ide.ui.jobs;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IColumn;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IJoinColumn;
import com.cyderex.ide.model.ISchema;
import com.cyderex.ide.model.ISequence;
import com.cyderex.ide.model.ITable;
import com.cyderex.ide.model.IWebProject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.progress.UIJob;

public class FixDatabaseMetaDataJob extends UIJob {

	private IDatabase db;

	/**
	 * Schemas from the metadata, searched by fixSchema.
	 */
	private List<ISchema> schemas;

	/**
	 * Upper-cased schema name mapped to the table names as spelled in the metadata.
	 */
	private Map<String, Set<String>> tableMap;

	/**
	 * Upper-cased "SCHEMA.TABLE" key mapped to that table's column names as spelled in the
	 * metadata.
	 */
	private Map<String, Set<String>> columnMap;

	/**
	 * Upper-cased schema name mapped to its sequence names as spelled in the metadata.
	 */
	private Map<String, Set<String>> sequences;
	
	/**
	 * Stays null until runInUIThread sets it; while it is null, the fix methods write values
	 * directly through setAttributeValue.
	 */
	private UpdateDomainModelCommand updateCommand;

	public FixDatabaseMetaDataJob(IDatabase db) {
		super("Fixing the project model");
		this.db = db;
	}

	@Override
	public IStatus runInUIThread(IProgressMonitor monitor) {
		try {
			// Created before the walk, so every change is recorded for undo while it is applied.
			updateCommand = new UpdateDomainModelCommand(db.getRootElement());
			fixMetaData(monitor);
			// An empty command is not pushed, so a run that changes nothing leaves no undo entry.
			if (!updateCommand.isEmpty()) {
				MFEditDomain editDomain = MFUIPlugin.getDefault().getEditDomain(db);
				// Without an edit domain, the changes remain applied to the model but are not
				// placed on any command stack.
				if (editDomain != null) {
					editDomain.getCommandStack().execute(updateCommand);
				}
			}
		} catch (final Exception e) {
			final Shell s = Workbenches.getActiveShell();
	        Display display = s.getDisplay();
	        if (!display.isDisposed()) {
	             display.syncExec(new Runnable() {
	                    public void run() {
	                        ExceptionDialog.openException(s, "Fix Database Metadata Problems", "An exception occurred fixing database metadata", e);
	                    }});
	        }
		}
		// The returned status reflects only whether the monitor was canceled.
		if (monitor.isCanceled()) {
			return new Status(IStatus.CANCEL, "com.cyderex.ide.ui", 0, "", null);
		}
		return new Status(IStatus.OK, "com.cyderex.ide.ui", 0, "", null);
	}

	public void fixMetaData(IProgressMonitor monitor) {
		// With no root element or no metadata the method returns before building any map.
		if (db.getRootElement() == null) {
			return;
		}
		IDBMetaData dbMetaData = db.getDBMetaData();
		if (dbMetaData == null) {
			return;
		}
		schemas = dbMetaData.getSchemaList();
		tableMap = new HashMap<String, Set<String>>();
		columnMap = new HashMap<String, Set<String>>();
		for (ITable table : db.getDBMetaData().getTableList()) {
			String schema = table.valueOf("@schema");
			String tableName = table.valueOf("@name");
			// Upper-casing makes the schema key case-insensitive; for example, tables under "App"
			// and under "APP" are gathered into one set keyed "APP".
			Set<String> tables = tableMap.get(schema.toUpperCase());
			if (tables == null) {
				tables = new HashSet<String>();
			}
			tables.add(tableName);
			tableMap.put(schema.toUpperCase(), tables);
			// Each table gets a fresh column set, which replaces any earlier set stored under the
			// same key.
			Set<String> columns = new HashSet<String>();
			for (IColumn column : table.getColumnList()) {
				String columnName = column.valueOf("@name");
				columns.add(columnName);
			}
			// For example, schema "app" and table "Orders" give the key "APP.ORDERS".
			String key = new StringBuilder(schema).append(".").append(tableName).toString();
			columnMap.put(key.toUpperCase(), columns);
		}
		sequences = new HashMap<String, Set<String>>();
		for (ISequence seq : db.getDBMetaData().getSequenceList()) {
			String schema = seq.valueOf("@schema");
			String seqName = seq.valueOf("@name");
			Set<String> schemaSequences = sequences.get(schema.toUpperCase());
			if (schemaSequences == null) {
				schemaSequences = new HashSet<String>();
			}
			schemaSequences.add(seqName);
			sequences.put(schema.toUpperCase(), schemaSequences);
		}
		fixSchema(db);
		fixSchema(db.getWebProject());
		for (IDomainClass entity : DomainModelHelper.getEntities(db)) {
			fixSchema(entity);
			fixTable(entity);
			IGeneralization gen = entity.getGeneralization();
			if (gen != null) {
				for (IJoinColumn jc : gen.getJoinColumnList()) {
					fixJoinColumn(jc);
				}
			}
			for (IAttribute attribute : entity.getAttributeList()) {
				fixTable(attribute);
				fixColumn(attribute);
				for (IJoinColumn jc : attribute.getJoinColumnList()) {
					fixJoinColumn(jc);
				}
				// Sequence names are checked only on attributes whose @key is "true".
				if ("true".equals(attribute.valueOf("@key"))) {
					fixSequence(attribute);
				}
			}
		}
		for (IAssociation rel : DomainModelHelper.getRelationship(db)) {
			fixSchema(rel);
			fixTable(rel);
			IAssociationRole role1 = rel.getAssociationRole1();
			IAssociationRole role2 = rel.getAssociationRole2();
			for (IJoinColumn jc : role1.getJoinColumnList()) {
				fixJoinColumn(jc);
			}
			for (IJoinColumn jc : role2.getJoinColumnList()) {
				fixJoinColumn(jc);
			}
		}
	}

	private void fixSchema(IMFElement element) {
		String attrName = null;
		// The schema attribute depends on the element type: "schema" for the database,
		// "db:jobSchema" for the web project, and "db:schema" for anything else.
		if (element instanceof IDatabase) {
			attrName = "schema";
		} else if (element instanceof IWebProject) {
			attrName = "db:jobSchema";
		} else {
			attrName = "db:schema";
		}
		String schemaName = element.valueOf("@" + attrName);
		// A name with no case-insensitive match in the metadata is left as it is.
		String newSchemaName = schemaName;		
		for (ISchema schema : schemas) {
			// The first schema that matches case-insensitively supplies the spelling.
			if (schemaName.equalsIgnoreCase(schema.valueOf("@name"))) {
				newSchemaName = schema.valueOf("@name");
				break;
			}
		}
		if (!schemaName.equals(newSchemaName)) {
			if(updateCommand == null){
				setAttributeValue(element, attrName, newSchemaName);
			}else{
				updateCommand.setAttributeValue(element, attrName, newSchemaName);
			}			
		}		
	}

	private void fixTable(IMFElement element) {
		String tableName = element.valueOf("@db:table");
		if (StringUtils.isBlank(tableName)) {
			return;
		}
		String schema = DomainModelHelper.getCurrentSchema(element);
		String newTableName = tableName;
		// Tables are looked up only within the element's current schema; an unknown schema or a
		// schema with no tables leaves the value unchanged.
		Set<String> tables = tableMap.get(schema.toUpperCase());
		if (tables == null || tables.isEmpty()) {
			return;
		}
		for (String t : tables) {
			if (tableName.equalsIgnoreCase(t)) {
				newTableName = t;
				break;
			}
		}
		if (!tableName.equals(newTableName)) {
			if(updateCommand == null){
				setAttributeValue(element, "db:table", newTableName);
			}else{
				updateCommand.setAttributeValue(element, "db:table", newTableName);
			}			
		}
	}

	private void fixColumn(IAttribute attribute) {
		String columnName = attribute.valueOf("@db:column");
		if (StringUtils.isBlank(columnName)) {
			return;
		}
		// String.valueOf turns a null schema or table into "null", so the key just fails to match
		// instead of throwing.
		String key = new StringBuilder(String.valueOf(DomainModelHelper.getCurrentSchema(attribute))).append(".")
				.append(DomainModelHelper.getCurrentTable(attribute)).toString();
		String newColumnName = columnName;
		Set<String> columns = columnMap.get(key.toUpperCase());
		if (columns == null || columns.isEmpty()) {
			return;
		}
		for (String c : columns) {
			if (columnName.equalsIgnoreCase(c)) {
				newColumnName = c;
				break;
			}
		}
		if (!newColumnName.equals(columnName)) {
			if(updateCommand == null){
				setAttributeValue(attribute, "db:column", newColumnName);
			}else{
				updateCommand.setAttributeValue(attribute, "db:column", newColumnName);				
			}			
		}
	}

	private void fixJoinColumn(IJoinColumn jc) {
		String columnName = jc.valueOf("@name");
		if (StringUtils.isBlank(columnName)) {
			return;
		}
		// The table for a join column comes from its parent, or from the grandparent when the
		// parent is a generalization or an association role, so the owning entity or association
		// supplies @db:table.
		IMFElement tableHolder = jc.getParentElement();
		if (tableHolder instanceof IGeneralization) {
			tableHolder = tableHolder.getParentElement();
		} else if (tableHolder instanceof IAssociationRole) {
			tableHolder = tableHolder.getParentElement();
		}
		if (tableHolder == null) {
			return;
		}
		String key = new StringBuilder(String.valueOf(DomainModelHelper.getCurrentSchema(tableHolder))).append(".")
				.append(tableHolder.valueOf("@db:table")).toString();
		String newColumnName = columnName;
		Set<String> columns = columnMap.get(key.toUpperCase());
		if (columns == null || columns.isEmpty()) {
			return;
		}
		for (String c : columns) {
			if (columnName.equalsIgnoreCase(c)) {
				newColumnName = c;
				break;
			}
		}
		if (!newColumnName.equals(columnName)) {
			if(updateCommand == null){
				setAttributeValue(jc, "name", newColumnName);
			}else{
				updateCommand.setAttributeValue(jc, "name", newColumnName);
			}			
		}
	}

	private void fixSequence(IAttribute attribute) {
		String sequenceName = attribute.valueOf("@db:sequenceName");
		if (StringUtils.isBlank(sequenceName)) {
			return;
		}
		String schema = DomainModelHelper.getCurrentSchema(attribute);
		Set<String> schemaSequences = sequences.get(schema.toUpperCase());
		if (schemaSequences == null || schemaSequences.isEmpty()) {
			return;
		}
		for (String s : schemaSequences) {
			if (s.equalsIgnoreCase(sequenceName)) {
				// After the first case-insensitive match the loop stops, whether or not the
				// spelling differed.
				if (!s.equals(sequenceName)) {
					if(updateCommand == null){
						setAttributeValue(attribute, "db:sequenceName", s);
					}else{
						updateCommand.setAttributeValue(attribute, "db:sequenceName", s);
					}					
				}
				break;
			}
		}
	}
	
	// not undoable
	private void setAttributeValue(IMFElement element, String attr, String value) {
		new SetAttributeMFOperation(element, attr, value, element.getRootElement()).execute();
	}  	
	
    /**
     * Command whose changes are applied as they are recorded; execute only closes the operation
     * session, while undo and redo replay the recorded operations.
     */
    private class UpdateDomainModelCommand extends AbstractMFCommand {
    
    	private List<IMFOperation> undoOperations = new ArrayList<IMFOperation>();
    	
    	private List<IMFOperation> redoOperations = new ArrayList<IMFOperation>();
    
    	public UpdateDomainModelCommand(IMFElement rootElem){
    		super(rootElem);
    		setLabel("Fix Database Mapping");
		}
    
    	@Override
    	public void execute() {
    		// The changes were already applied by setAttributeValue, so they are not applied a
    		// second time here.
    		endOperationSession();
    	}
    
    	@Override
    	public final void redo() {
    		// Redo replays the operations in the order they were recorded.
    		for (IMFOperation op : redoOperations) {
    			op.execute();
    		}
    		endOperationSession();
    	}
    
    	@Override
    	public final void undo() {
    		// Undo replays reverse operations newest-first, because each one is inserted at the
    		// front of the list.
    		for (IMFOperation op : undoOperations) {
    			op.execute();
    		}
    		endOperationSession();
    	}
    	
    	public void setAttributeValue(IMFElement element, String attr, String value){    		
    		// The old value is read before the change is applied, so the undo operation can
    		// restore it.
    		String oldValue = element.valueOf("@" + attr);
    		SetAttributeMFOperation redoSetAttr = new SetAttributeMFOperation(element, attr, value, getRootElement());
    		SetAttributeMFOperation undoSetAttr = new SetAttributeMFOperation(element, attr, oldValue, getRootElement());
    		redoOperations.add(redoSetAttr);
    		// Inserting at the front reverses the order; for example, if a value goes A→B and then
    		// B→C, undo first sets B and then A.
    		undoOperations.add(0, undoSetAttr);
    		redoSetAttr.execute();    		
    	}
    	
    	public boolean isEmpty(){
    		if(undoOperations.isEmpty() && redoOperations.isEmpty()){
    			return true;
    		}
    		return false;
    	}
    }

	/**
	 * The job's family is its own class object, so job-manager queries such as find or join with
	 * FixDatabaseMetaDataJob.class match it.
	 */
	public boolean belongsTo(Object family) {
		return getClass().equals(family);
	}

}
