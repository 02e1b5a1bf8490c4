/*
 * Collects the forward and rollback SQL for one sync node as two ordered lists. Callers either
 * append single strings or merge in another statement's lists, then read the forward list back as
 * a single script. The node's error state also affects the output: getError returns the node's
 * error, and getUpdate leaves out the semicolons while that error is set.
 */
package com.cyderex.ide.ui.dbsync;

import com.cyderex.ide.ui.dbsync.model.SyncNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This class contains the SQL commands for updating the data model and for
 * rolling back the changes performed. The <tt>SyncNode</tt> that requires the
 * SQL statements can also be obtained.
 */
public class SQLStatement {

	private final List<String> updateStatements;
	private final List<String> rollbackStatements;
	private final SyncNode node;
	private Throwable exception;
	/**
	 * When true, the last update statement gets no semicolon and no newline.
	 */
	public boolean omitFinalStatementSeparator = false;

	public SQLStatement(SyncNode node) {
		this.node = node;
		updateStatements = new ArrayList<>();
		rollbackStatements = new ArrayList<>();
	}

	public void addUpdate(String sql) {
		this.updateStatements.add(sql);
	}

	public void addRollback(String sql) {
		this.rollbackStatements.add(sql);
	}
	
	/**
	 * Copies only the other statement's updates; its rollbacks need a separate addRollbacks call.
	 */
	public void addUpdates(SQLStatement stmt) {
		this.updateStatements.addAll(stmt.updateStatements);
	}

	public void addRollbacks(SQLStatement stmt) {
		this.rollbackStatements.addAll(stmt.rollbackStatements);
	}
	
	public Throwable getException() {
		return exception;
	}
	
	public String getError() {
		return getSyncNode().getError();
	}	

	public void setException(Throwable t) {
		this.exception = t;
	}

	public SyncNode getSyncNode() {
		return node;
	}

	/**
	 * For ["A","B"] with no node error this gives "A;\nB;\n". With the flag set it gives "A;\nB",
	 * and with a node error it gives "A\nB\n".
	 */
	public String getUpdate() {
		StringBuffer buf = new StringBuffer();
		Iterator<String> i = updateStatements.iterator();
		while(i.hasNext()) {
			buf.append(i.next());
			if(!i.hasNext() && omitFinalStatementSeparator)
				break;
			if(node.getError()==null)
				buf.append(";");
			buf.append('\n');
		}
		return buf.toString();
	}

	public List<String> getRollbacks() {
		return Collections.unmodifiableList(rollbackStatements);
	}

	public int getUpdateSize() {
		return updateStatements.size();
	}

	public int getRollbackSize() {
		return rollbackStatements.size();
	}

	@Override
	public String toString() {
		// Joins the statements without separators, for reading rather than execution.
		StringBuffer buf = new StringBuffer();
		buf.append("UPDATE:\n");
		for (String sql: updateStatements)
			buf.append(sql);
		buf.append("\nROLLBACK:\n");
		for (String sql: rollbackStatements)
			buf.append(sql);
		return buf.toString();
	}

}
