package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IStoredProcedure;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Combo of the stored procedures of a database, read from the database's imported metadata. The
 * database is the one whose id databaseIdExpr (e.g. "@db") gives on the edited element; the
 * attribute stores the id of the chosen procedure.
 */
public class StoreProcedurePropertyItem extends ComboPropertyItem {

	private final String databaseIdExpr;

	public StoreProcedurePropertyItem(String attrName, String databaseIdExpr, String labelText,
			int externalEditorsCount, boolean acceptEmptyCurrentValue) {
		super(attrName, labelText, externalEditorsCount, acceptEmptyCurrentValue);
		this.databaseIdExpr = databaseIdExpr;
	}

	/**
	 * The procedures to choose from: none when the expression names no database or the database
	 * has no metadata.
	 */
	protected List<IStoredProcedure> computeItems(IMFElement element) {
		if (element == null || StringUtils.isBlank(databaseIdExpr)) {
			return Collections.emptyList();
		}
		String dbId = element.valueOf(databaseIdExpr);
		IMFElement db = StringUtils.isBlank(dbId) ? null : element.getElementById(dbId);
		IDBMetaData metaData = db instanceof IDatabase ? ((IDatabase) db).getDBMetaData() : null;
		if (metaData == null) {
			return Collections.emptyList();
		}
		return metaData.getStoredProcedureList();
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
		List<IStoredProcedure> procedures = computeItems(model);
		String[] values = new String[procedures.size() + 1];
		String[] labels = new String[values.length];
		values[0] = labels[0] = "";
		for (int i = 0; i < procedures.size(); i++) {
			values[i + 1] = procedures.get(i).valueOf("@id");
			labels[i + 1] = StringUtils.defaultIfEmpty(procedures.get(i).valueOf("@name"), values[i + 1]);
		}
		setItems(values, labels, model != null ? model.valueOf("@" + id) : "", "", "");
		setEnabled(model != null);
	}
}
