/*
 * Loads database metadata that an external step has written to .Temp~/DB.xml in the project and
 * rebuilds the matching model subtree under an IDatabase, running in the UI thread. The instance
 * method reads and parses the file with dom4j, then hands the root element to the static
 * appendMetaData. That method turns each XML element into a model element through create,
 * add-child, set-attribute and delete operations on the "webml" model. Any failure along the way
 * is recorded as an IDBError child holding the stack trace. Afterwards the operation session is
 * ended and a selected database node in the outline is selected again.
 */
package com.cyderex.ide.ui.jobs;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.CreateMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.operations.SetTextMFOperation;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphContentOutlinePage;
import com.cyderex.ide.model.IColumn;
import com.cyderex.ide.model.IDBError;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IForeignKey;
import com.cyderex.ide.model.IIndex;
import com.cyderex.ide.model.ISQLDefinition;
import com.cyderex.ide.model.ISchema;
import com.cyderex.ide.model.ISequence;
import com.cyderex.ide.model.IStoredProcedure;
import com.cyderex.ide.model.ITable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.progress.UIJob;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

public class AppendDatabaseMetaDataJob extends UIJob {
	private IDatabase db;
	private IProject project;
	/**
	 * When true, the existing DBMetaData node is kept and updated in place; when false, it is
	 * deleted and built again from the XML.
	 */
	private boolean mergeMetadata;
	/**
	 * Orders elements by "schema" and then "name", both ignoring case; a missing attribute counts
	 * as "", so an element with no schema sorts before one with schema "APP".
	 */
	private static final Comparator<Element> ELEMENT_COMPARATOR = new Comparator<Element>() {
		public int compare(Element elem1, Element elem2) {
			int compareSchema = elem1.attributeValue("schema", "").compareToIgnoreCase(elem2.attributeValue("schema", ""));
			if (compareSchema != 0)
				return compareSchema;
			return elem1.attributeValue("name", "").compareToIgnoreCase(elem2.attributeValue("name", ""));
		}
	};

	public AppendDatabaseMetaDataJob(IProject project, IDatabase db, boolean mergeMetadata) {
		super("Updating the project model");
		this.db = db;
		this.mergeMetadata = mergeMetadata;
		this.project = project;
	}

		/**
		 * The monitor is checked only after appendMetaData returns, so cancelling turns the status
		 * into CANCEL but does not stop the model changes already made.
		 */
		public IStatus runInUIThread(IProgressMonitor monitor) {
			appendMetaData(monitor);
		if (monitor.isCanceled()) {
			return new Status(IStatus.CANCEL, "com.cyderex.ide.ui",
					0, "", null);
		}
		return new Status(IStatus.OK, "com.cyderex.ide.ui", 0, "", null);
	}
	
	public void appendMetaData(IProgressMonitor monitor) {
		// With no root element there is no model to pass to the operations, so nothing is read and
		// no error node is added.
		if (db.getRootElement() == null) {
			return;
		}
		IMFRootElement webProject = db.getRootElement();
		SAXReader saxReader = new SAXReader();
		InputStream inStream = null;
		try {
			// The path is relative to the project; findMember returns null when the file is
			// missing, which is turned into an IOException so that it reaches the catch block
			// below.
			IFile dbFile = (IFile) project.findMember(".Temp~/DB.xml");
			if (dbFile == null) {
				throw new IOException("Database metadata file not found: " + project.getName() + "/.Temp~/DB.xml");
			}
			inStream = dbFile.getContents();
			Document outputDoc = saxReader.read(inStream);
			Element metaDataElement = outputDoc.getRootElement();
			// The root decides the branch taken later: <DBMetaData> rebuilds the metadata and
			// <DBError> stores the error text.
			if (metaDataElement == null) {
				throw new DocumentException("Expected either <DBMetaData> or <DBError> in file: "
						+ project.getName() + "/.Temp~/DB.xml");
			}
			appendMetaData(db, metaDataElement, mergeMetadata, monitor);
		} catch (Throwable e) {
			// Catches every Throwable, including parse errors and failures inside the operations,
			// and records the full stack trace as an IDBError child of the database so the problem
			// shows up in the model.
			MFElement dbError = (MFElement) new CreateMFOperation(IDBError.class,
					"webml").execute();
			dbError.setText(ExceptionUtils.getFullStackTrace(e));
			new AddChildMFOperation(dbError, db, null, webProject).execute();
		}finally {
			IOUtils.closeQuietly(inStream);
		}
		
		// Runs after both the success path and the error path, so the operations executed above,
		// including the error node, are closed in one session.
		MFRegistry.getOperationManager("webml").endSession();
		// Reselect the db node in the outline
		try{
			MFGraphContentOutlinePage outlinePage = (MFGraphContentOutlinePage) MFUIPlugin.getActiveGraphEditor().getAdapter(IContentOutlinePage.class);
			StructuredSelection selection = (StructuredSelection) outlinePage.getSelection();
			// Only a single selected edit part whose model is an IDatabase is handled; any failure
			// here, such as no active editor or a different outline type, is ignored.
			if(selection!=null && selection.size()==1){
				EditPart editPart = (EditPart) selection.getFirstElement();
				if(editPart.getModel() instanceof IDatabase){
					// Clearing the selection first makes setSelection with the same selection an
					// actual change, so listeners are notified again and see the rebuilt children.
					outlinePage.setSelection(StructuredSelection.EMPTY);
					outlinePage.setSelection(selection);
				}
			}
		}catch (Throwable e) {
			// ignore
		}

	}
	
	/**
	 * Also called directly, outside the job. Old metadata is deleted unless merging, and an old
	 * DBError is always deleted before the root element is handled. Each new element is created,
	 * given its XML attributes and added under its parent, so a child is attached only after its
	 * own attributes are set.
	 */
	public static void appendMetaData(IDatabase db, Element metaData, boolean mergeMetadata, IProgressMonitor monitor){
		IMFRootElement webProject = db.getRootElement();
		if(!mergeMetadata && db.getDBMetaData() != null){
			new DeleteMFOperation(db.getDBMetaData(), webProject)
			.execute();
		}
		if (db.getDBError() != null) {
			new DeleteMFOperation(db.getDBError(), webProject).execute();
		}
		if (metaData.getName().equals("DBMetaData")) {
			MFElement dbMetaData = (MFElement) db.getDBMetaData();
			// A new DBMetaData is created when not merging, or when merging finds no existing one;
			// otherwise the existing node keeps its own attributes and is reused.
			if(!mergeMetadata || dbMetaData==null){
				dbMetaData = (MFElement) new CreateMFOperation(IDBMetaData.class,
						"webml").execute();
				copyAttributes(metaData, dbMetaData, webProject);

				new AddChildMFOperation(dbMetaData, db, null, webProject).execute();
				
			}
			if(mergeMetadata){
				// Set partial refresh flag
				new SetAttributeMFOperation(dbMetaData, "partialRefresh", "true", webProject).execute();
			}
			// Copies into a new list so that sorting does not reorder the elements inside the
			// dom4j document.
			List<Element> schemaElems = new ArrayList<Element>(metaData.elements("Schema"));
			Collections.sort(schemaElems, ELEMENT_COMPARATOR);
			// When merging, schemas and sequences are not matched one by one: all existing ones
			// are deleted and the full sorted list from the XML is added again.
			if(mergeMetadata){
				// Delete the old schemas
				for(ISchema schema : db.getDBMetaData().getSchemaList()){
					new DeleteMFOperation(schema, webProject).execute();
				}
			}
			for (Iterator<?> schemaIterator = schemaElems
					.iterator(); schemaIterator.hasNext();) {
				Element schemaElem = (Element) schemaIterator.next();
				MFElement schema = (MFElement) new CreateMFOperation(ISchema.class,
						"webml").execute();
				copyAttributes(schemaElem, schema, webProject);
				new AddChildMFOperation(schema, dbMetaData, null, webProject)
				.execute();
			}
			List<Element> seqElems = new ArrayList<Element>(metaData.elements("Sequence"));
			Collections.sort(seqElems, ELEMENT_COMPARATOR);
			if(mergeMetadata){
				// Delete the old sequences
				for(ISequence sequence : db.getDBMetaData().getSequenceList()){
					new DeleteMFOperation(sequence, webProject).execute();
				}
			}
			for (Iterator<?> seqIterator = seqElems
					.iterator(); seqIterator.hasNext();) {
				Element seqElem = (Element) seqIterator.next();
				MFElement sequence = (MFElement) new CreateMFOperation(ISequence.class,
						"webml").execute();
				copyAttributes(seqElem, sequence, webProject);
				new AddChildMFOperation(sequence, dbMetaData, null, webProject)
				.execute();
			}
			List<Element> tableElems = new ArrayList<Element>(metaData.elements("Table"));
			Collections.sort(tableElems, ELEMENT_COMPARATOR);
			for (Iterator<?> tableIterator = tableElems.iterator(); tableIterator
					.hasNext();) {
				Element tableElem = (Element) tableIterator.next();
				MFElement table = null;
				// Only the exact value "true" counts as refreshed; a missing attribute reads as ""
				// and leaves an existing table in place.
				boolean isRefreshed = "true".equals(tableElem.valueOf("@refreshed"));
				if(mergeMetadata){
					String schema = tableElem.valueOf("@schema");
					String tableName = tableElem.valueOf("@name");
					// The name and the schema are passed as the parameters p0 and p1; when the
					// schema is blank the schema predicate is left out, so the table is matched by
					// name only.
					String xPath = "temp:Table[string(@name) = $p0]";
					if(!StringUtils.isBlank(schema))
						xPath+="[string(@schema) = $p1]";		
					table = (MFElement) dbMetaData.selectSingleElement2(xPath, tableName, schema);
					// An existing table is replaced only when the XML marks it refreshed;
					// otherwise it is kept with its columns, indexes and SQL definition.
					if(table!=null && isRefreshed){
						new DeleteMFOperation(table, webProject).execute();
						table = null;
					}
				}
				// Records whether the table is new, because the SQL definition below is added only
				// to tables created in this pass.
				boolean created = table==null;
				if(table==null){
					table = (MFElement) new CreateMFOperation(ITable.class,
							"webml").execute();
					copyAttributes(tableElem, table, webProject);
					new AddChildMFOperation(table, dbMetaData, null, webProject)
					.execute();
					for (Iterator<?> colIterator = tableElem
							.elementIterator("Column"); colIterator.hasNext();) {
						Element colElem = (Element) colIterator.next();
						MFElement col = (MFElement) new CreateMFOperation(IColumn.class,
								"webml").execute();
						copyAttributes(colElem, col, webProject);
						new AddChildMFOperation(col, table, null, webProject)
						.execute();
					}
					for (Iterator<?> indexIterator = tableElem
							.elementIterator("Index"); indexIterator.hasNext();) {
						Element indexElem = (Element) indexIterator.next();
						MFElement index = (MFElement) new CreateMFOperation(IIndex.class,
								"webml").execute();
						copyAttributes(indexElem, index, webProject);
						// The IndexColumn names are joined in document order into one "columns"
						// attribute; for example, ID and NAME become "ID,NAME", and a missing name
						// adds an empty entry.
						List<String> colNames = new ArrayList<String>();
						for (Iterator<?> indexColIterator = indexElem
								.elementIterator("IndexColumn"); indexColIterator
								.hasNext();) {
							Element indexColElem = (Element) indexColIterator.next();
							colNames.add(indexColElem.attributeValue("name", ""));
						}
						new SetAttributeMFOperation(index, "columns",
								StringUtils.join(colNames, ','), webProject)
						.execute();
						new AddChildMFOperation(index, table, null, webProject)
						.execute();
					}
				}
				// Delete old foreign keys
				if(mergeMetadata){
					for(IForeignKey fk : ((ITable)table).getForeignKeyList()){
						new DeleteMFOperation(fk, webProject).execute();
					}
				}
				List<Element> fks = new ArrayList<Element>(tableElem.elements("ForeignKey"));
				for (Iterator<?> fkelemIterator = fks.iterator(); fkelemIterator
						.hasNext();) {
					Element fkElem = (Element) fkelemIterator.next();
					MFElement fk = (MFElement) new CreateMFOperation(IForeignKey.class,
							"webml").execute();
					copyAttributes(fkElem, fk, webProject);
					new AddChildMFOperation(fk, table, null, webProject)
					.execute();
				}
				Element definitionElement = (Element) tableElem
						.selectSingleNode("SQLDefinition");
				// The definition element's text and attributes are copied only when the table was
				// created here, so a kept table keeps its previous definition.
				if (definitionElement != null && created) {
					MFElement def = (MFElement) new CreateMFOperation(
							ISQLDefinition.class, "webml")
					.execute();
					new AddChildMFOperation(def, table, null, webProject)
					.execute();
					new SetTextMFOperation(def, definitionElement.getText(), webProject)
					.execute();
					for (Iterator<?> iterator = definitionElement
							.attributeIterator(); iterator.hasNext();) {
						Attribute attr = (Attribute) iterator.next();
						new SetAttributeMFOperation(def, attr.getName(), attr
								.getValue(), webProject).execute();
					}
				}
			}
			List<Element> procElems = new ArrayList<Element>(metaData.elements("StoredProcedure"));
			Collections.sort(procElems, ELEMENT_COMPARATOR);
			// Old stored procedures are deleted only when the database's readProcedures attribute
			// is exactly "true"; in other merges the parsed procedures are added next to the
			// existing ones.
			if(mergeMetadata && "true".equals(db.valueOf("@readProcedures"))){
				// Delete the old stored procedures
				for(IStoredProcedure storedProc : db.getDBMetaData().getStoredProcedureList()){
					new DeleteMFOperation(storedProc, webProject).execute();
				}
			}
			for (Iterator<?> procIterator = procElems
					.iterator(); procIterator.hasNext();) {
				Element procElem = (Element) procIterator.next();
				MFElement proc = (MFElement) new CreateMFOperation(IStoredProcedure.class,
						"webml").execute();
				copyAttributes(procElem, proc, webProject);
				new AddChildMFOperation(proc, dbMetaData, null, webProject)
				.execute();
			}
		} else if (metaData.getName().equals("DBError")) {
			MFElement dbError = (MFElement) new CreateMFOperation(IDBError.class,
					"webml").execute();
			dbError.setText(metaData.getText());
			new AddChildMFOperation(dbError, db, null, webProject).execute();
		}
	}
	
	/**
	 * Sets each XML attribute on the target through its own operation, under the same name and
	 * with the same string value.
	 */
	private static void copyAttributes (Element source, MFElement target, IMFRootElement webProject){
		for (Iterator<?> attrIterator = source
				.attributeIterator(); attrIterator.hasNext();) {
			Attribute attr = (Attribute) attrIterator.next();
			new SetAttributeMFOperation(target, attr.getName(), attr
					.getValue(), webProject).execute();
		}
	}

	/**
	 * Lets job-manager calls that take a family find every instance of this job by passing the
	 * class object.
	 */
	public boolean belongsTo(Object family) {
		return this.getClass().equals(family);
	}
}
