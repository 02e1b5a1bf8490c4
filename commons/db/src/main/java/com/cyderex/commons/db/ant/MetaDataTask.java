/*
 * Turns a JDBC connection's DatabaseMetaData into one XML document. The document is built entirely
 * in a StringBuilder and written to outputPath only after the connection is closed, so a failure
 * at any step replaces the partial text with a DBError document instead of leaving half a file.
 * The Ant setters fill the configuration fields before execute runs. execute collects the schema
 * set and the refresh set, then uses list for tables and sequences, appendTable for each table
 * read in full, and matches for both regex filters.
 */
package com.cyderex.commons.db.ant;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The task of MetaData.xml (the metaDataProviderClass of every database type): reads the
 * database's metadata through JDBC and writes it to outputPath as a root "DBMetaData" with
 * Schema, Sequence, Table (Column, Index/IndexColumn, ForeignKey) and StoredProcedure elements,
 * or a root "DBError" holding the error message and stack trace when the database cannot be read. schemaRegex and tableRegex filter the
 * schemas and tables; with partialRefresh only the tables of tablesToRefresh ("schema.table" or
 * "table", separated by '|') are read in full (refreshed="true"), the others are listed by name
 * when retrieveAllNames is set. Each table read is announced on the event socket eventSocketPort.
 */
public class MetaDataTask extends ExecuteSQLTask {

	/**
	 * The three include flags decide which TABLE_TYPE values list keeps; with all three false no
	 * table, view or synonym is listed.
	 */
	private boolean includeTables = true;
	private boolean includeViews = true;
	private boolean includeSynonyms;
	private boolean includePrimaryKeys = true;
	private boolean includeForeignKeys;
	private String schemaRegex;
	private String tableRegex;
	private boolean readIndexes;
	private boolean readProcedures;
	private String tablesToRefresh;
	private boolean partialRefresh;
	private boolean retrieveAllNames;
	/**
	 * Kept here as well as passed to the superclass because execute writes this path itself, on
	 * success and on error.
	 */
	private String outputPath;

	public void setIncludeTables(boolean includeTables) {
		this.includeTables = includeTables;
	}

	public void setIncludeViews(boolean includeViews) {
		this.includeViews = includeViews;
	}

	public void setIncludeSynonyms(boolean includeSynonyms) {
		this.includeSynonyms = includeSynonyms;
	}

	public void setIncludePrimaryKeys(boolean includePrimaryKeys) {
		this.includePrimaryKeys = includePrimaryKeys;
	}

	public void setIncludeForeignKeys(boolean includeForeignKeys) {
		this.includeForeignKeys = includeForeignKeys;
	}

	public void setSchemaRegex(String schemaRegex) {
		this.schemaRegex = schemaRegex;
	}

	public void setTableRegex(String tableRegex) {
		this.tableRegex = tableRegex;
	}

	/**
	 * Only the exact lowercase "true" turns index reading on; "TRUE", "yes" or null leave it off,
	 * and the same holds for readProcedures.
	 */
	public void setReadIndexes(String readIndexes) {
		this.readIndexes = "true".equals(readIndexes);
	}

	public void setReadProcedures(String readProcedures) {
		this.readProcedures = "true".equals(readProcedures);
	}

	public void setTablesToRefresh(String tablesToRefresh) {
		this.tablesToRefresh = tablesToRefresh;
	}

	public void setPartialRefresh(boolean partialRefresh) {
		this.partialRefresh = partialRefresh;
	}

	public void setRetrieveAllNames(boolean retrieveAllNames) {
		this.retrieveAllNames = retrieveAllNames;
	}

	@Override
	public void setOutputPath(String outputPath) {
		super.setOutputPath(outputPath);
		this.outputPath = outputPath;
	}

	@Override
	public void execute() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		// The event writer and the connection are both closed before the catch and finally blocks
		// run, so closeDriverLoader comes after them.
		try (Connection connection = connect(); Writer events = openEvents()) {
			DatabaseMetaData md = connection.getMetaData();
			xml.append("<DBMetaData productName=\"").append(escape(md.getDatabaseProductName())).append("\" productVersion=\"")
					.append(escape(md.getDatabaseProductVersion())).append("\">\n");
			// LinkedHashSet keeps the driver's schema order and drops repeated names; an empty
			// set, whether no schema matched or the driver lists none, turns the schema filter
			// below off.
			Set<String> schemas = new LinkedHashSet<String>();
			try (ResultSet rs = md.getSchemas()) {
				while (rs.next()) {
					if (matches(schemaRegex, rs.getString("TABLE_SCHEM"))) {
						schemas.add(rs.getString("TABLE_SCHEM"));
					}
				}
			}
			for (String schema : schemas) {
				xml.append("<Schema name=\"").append(escape(schema)).append("\"/>\n");
			}
			Set<String> wanted = new LinkedHashSet<String>();
			if (tablesToRefresh != null) {
				// Example: "public.item| orders |" gives {PUBLIC.ITEM, ORDERS}, with blank pieces
				// dropped; Locale.ENGLISH keeps the upper-casing independent of the default
				// locale.
				for (String name : tablesToRefresh.split("\\|")) {
					if (!name.trim().isEmpty()) {
						wanted.add(name.trim().toUpperCase(Locale.ENGLISH));
					}
				}
			}
			List<String> types = new ArrayList<String>();
			if (includeTables) {
				types.add("TABLE");
			}
			if (includeViews) {
				types.add("VIEW");
			}
			if (includeSynonyms) {
				types.add("SYNONYM");
			}
			List<String[]> tables = list(md, types.toArray(new String[0]));
			for (String[] table : tables) {
				// A table is kept when its schema is null, in the schema set, or the set is empty,
				// and its name fully matches tableRegex (&& binds before ||).
				if (!schemas.isEmpty() && table[0] != null && !schemas.contains(table[0]) || !matches(tableRegex, table[1])) {
					continue;
				}
				// Either form of the name counts: for PUBLIC.ITEM, "ITEM" or "PUBLIC.ITEM" in
				// tablesToRefresh marks it refreshed; without partialRefresh every kept table is
				// refreshed.
				boolean refreshed = !partialRefresh || wanted.contains(table[1].toUpperCase(Locale.ENGLISH))
						|| wanted.contains((table[0] + "." + table[1]).toUpperCase(Locale.ENGLISH));
				// With retrieveAllNames an unrefreshed table still gets an empty Table element
				// with refreshed="false".
				if (!refreshed && !retrieveAllNames) {
					continue;
				}
				xml.append("<Table schema=\"").append(escape(table[0])).append("\" name=\"").append(escape(table[1]))
						.append("\" type=\"").append(escape(table[2])).append("\" refreshed=\"").append(refreshed).append("\">\n");
				if (refreshed) {
					event(events, "Reading " + table[1]);
					appendTable(md, table, xml);
				}
				xml.append("</Table>\n");
			}
			// Sequences pass through the schema filter only; tableRegex does not apply to them.
			for (String[] sequence : list(md, new String[] { "SEQUENCE" })) {
				if (schemas.isEmpty() || sequence[0] == null || schemas.contains(sequence[0])) {
					xml.append("<Sequence schema=\"").append(escape(sequence[0])).append("\" name=\"").append(escape(sequence[1]))
							.append("\"/>\n");
				}
			}
			if (readProcedures) {
				// Null catalog and schema ask for the procedures of every schema; with a non-empty
				// schema set, a procedure whose schema is null is left out.
				try (ResultSet rs = md.getProcedures(null, null, "%")) {
					while (rs.next()) {
						if (schemas.isEmpty() || schemas.contains(rs.getString("PROCEDURE_SCHEM"))) {
							xml.append("<StoredProcedure schema=\"").append(escape(rs.getString("PROCEDURE_SCHEM"))).append("\" name=\"")
									.append(escape(rs.getString("PROCEDURE_NAME"))).append("\"/>\n");
						}
					}
				}
			}
			xml.append("</DBMetaData>\n");
		} catch (Exception e) {
			// Drops whatever was appended before the failure, so the file always holds a single
			// root element; any exception lands here, including an invalid regex from matches.
			xml.setLength(0);
			// the readers (AppendDatabaseMetaDataJob, DatabasesHandler) take the error from the text of DBError
			xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DBError>").append(escape(e.getMessage() + "\n" + stackTrace(e)))
					.append("</DBError>\n");
		} finally {
			closeDriverLoader();
		}
		// Runs after both paths, so outputPath receives either DBMetaData or DBError.
		try {
			File output = new File(outputPath);
			// getAbsoluteFile makes sure a bare file name still has a parent directory to create.
			output.getAbsoluteFile().getParentFile().mkdirs();
			Files.write(output.toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// Only a failure to write the result fails the Ant build; database errors are reported
			// inside the file.
			throw new org.apache.tools.ant.BuildException("Cannot write " + outputPath, e);
		}
	}

	/** Schema, name and type of the objects of these types. */
	private static List<String[]> list(DatabaseMetaData md, String[] types) throws SQLException {
		List<String[]> result = new ArrayList<String[]>();
		// With no wanted type, the driver is not queried at all.
		if (types.length == 0) {
			return result;
		}
		// All types are fetched and filtered here, so each driver's spelling of a type can be
		// normalised before the comparison.
		try (ResultSet rs = md.getTables(null, null, "%", null)) {
			while (rs.next()) {
				// "BASE TABLE" is the standard name some drivers (H2 2) give to tables
				String type = String.valueOf(rs.getString("TABLE_TYPE")).toUpperCase(Locale.ENGLISH).replace("BASE TABLE", "TABLE");
				if (Arrays.asList(types).contains(type)) {
					result.add(new String[] { rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME"), type });
				}
			}
		}
		return result;
	}

	private void appendTable(DatabaseMetaData md, String[] table, StringBuilder xml) throws SQLException {
		// Primary key column names; left empty when primary keys are off, so every column then
		// reports primaryKey="false".
		Set<String> keys = new LinkedHashSet<String>();
		if (includePrimaryKeys) {
			try (ResultSet rs = md.getPrimaryKeys(null, table[0], table[1])) {
				while (rs.next()) {
					keys.add(rs.getString("COLUMN_NAME"));
				}
			}
		}
		try (ResultSet rs = md.getColumns(null, table[0], table[1], "%")) {
			while (rs.next()) {
				// getColumns treats the table name as a pattern where '_' matches any character,
				// so A_B also returns the columns of AXB; rows of another table or schema are
				// skipped here.
				if (!table[1].equals(rs.getString("TABLE_NAME")) || table[0] != null && !table[0].equals(rs.getString("TABLE_SCHEM"))) {
					continue;
				}
				String name = rs.getString("COLUMN_NAME");
				// nullable is true for both columnNullable and columnNullableUnknown;
				// autoIncrement is true only for the exact "YES".
				xml.append("<Column name=\"").append(escape(name)).append("\" type=\"").append(escape(rs.getString("TYPE_NAME")))
						.append("\" sqlTypeId=\"").append(rs.getInt("DATA_TYPE")).append("\" size=\"").append(rs.getInt("COLUMN_SIZE"))
						.append("\" decimalDigits=\"").append(rs.getInt("DECIMAL_DIGITS")).append("\" nullable=\"")
						.append(rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls).append("\" primaryKey=\"")
						.append(keys.contains(name)).append("\" autoIncrement=\"").append("YES".equals(rs.getString("IS_AUTOINCREMENT")))
						.append("\"/>\n");
			}
		}
		// Indexes and foreign keys are read for plain tables only, not for views or synonyms.
		if (readIndexes && "TABLE".equals(table[2])) {
			String current = null;
			// unique=false asks for every index, and the rows come ordered by index name and
			// column position, so each index's columns arrive together and only one Index element
			// is open at a time.
			try (ResultSet rs = md.getIndexInfo(null, table[0], table[1], false, true)) {
				while (rs.next()) {
					String index = rs.getString("INDEX_NAME");
					// Rows with a null index name are table statistics, not index columns.
					if (index == null || rs.getString("COLUMN_NAME") == null) {
						continue;
					}
					if (!index.equals(current)) {
						xml.append(current == null ? "" : "</Index>\n").append("<Index name=\"").append(escape(index)).append("\" unique=\"")
								.append(!rs.getBoolean("NON_UNIQUE")).append("\">\n");
						current = index;
					}
					xml.append("<IndexColumn name=\"").append(escape(rs.getString("COLUMN_NAME"))).append("\"/>\n");
				}
			}
			// Closes the last index, if one was opened.
			xml.append(current == null ? "" : "</Index>\n");
		}
		if (includeForeignKeys && "TABLE".equals(table[2])) {
			// One ForeignKey element per imported column, so a two-column key gives two elements
			// with the same name.
			try (ResultSet rs = md.getImportedKeys(null, table[0], table[1])) {
				while (rs.next()) {
					xml.append("<ForeignKey name=\"").append(escape(rs.getString("FK_NAME"))).append("\" localColumnName=\"")
							.append(escape(rs.getString("FKCOLUMN_NAME"))).append("\" foreignSchemaName=\"")
							.append(escape(rs.getString("PKTABLE_SCHEM"))).append("\" foreignTableName=\"")
							.append(escape(rs.getString("PKTABLE_NAME"))).append("\" foreignColumnName=\"")
							.append(escape(rs.getString("PKCOLUMN_NAME"))).append("\"/>\n");
				}
			}
		}
	}

	private static boolean matches(String regex, String value) {
		// A null or blank regex accepts everything, null values included; otherwise the whole
		// value must match, so "PUB" rejects "PUBLIC"; a bad pattern throws and turns the output
		// into DBError.
		return regex == null || regex.trim().isEmpty() || value != null && Pattern.compile(regex).matcher(value).matches();
	}
}
