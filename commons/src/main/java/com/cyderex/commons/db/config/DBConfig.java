/*
 * Parses a DBConfig document once with dom4j and indexes its DBType elements by their name
 * attribute. Each type keeps its element and reads the attribute anew on every getter call: empty
 * attributes count as missing, numbers parse to ints with defaults, and flags become booleans.
 * Nothing is checked at parse time beyond well-formed XML, so a bad number only fails when its
 * getter runs.
 */
package com.cyderex.commons.db.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

/**
 * The database types of a DBConfig file: a root "DBConfig" with one "DBType" element per type,
 * whose attributes carry the values under the names of the getters (name, driverFileNames,
 * driverClass, sampleURL, sqlDialectClass, metaDataProviderClass, nameMaxLength,
 * constraintNameMaxLength, inClauseMaxCardinality, upperCaseStyle, forceAutoCommitOnSQLScripts,
 * generateIndexOnForeignKey, systemColumnNames (comma-separated), formatNumberFunction,
 * formatDateFunction, formatTimeFunction, formatTimestampFunction, intervalToSecondsFunction,
 * extractTimeFunction, blobReaderClass, blobPersisterClass, clobPersisterClass,
 * quartzDelegateClass, quartzSQLFileName, dataServicesSQLFileName).
 */
public final class DBConfig implements IDBConfig {

	/**
	 * Insertion order keeps getDBTypes in file order; a later DBType with the same name replaces
	 * the value but keeps the first one's position, and a type without a name attribute is stored
	 * under the null key.
	 */
	private final Map<String, IDBType> types = new LinkedHashMap<String, IDBType>();

	public DBConfig(InputStream in) throws IOException {
		Document document;
		try {
			document = new SAXReader().read(in);
		} catch (DocumentException e) {
			// dom4j parse errors become IOException so callers handle one failure type; closing
			// the stream is left to the caller.
			throw new IOException("Invalid database configuration: " + e.getMessage(), e);
		}
		// Only direct children of the root named "DBType" count; other elements are ignored.
		for (Object o : document.getRootElement().elements("DBType")) {
			DBType type = new DBType((Element) o);
			types.put(type.getName(), type);
		}
	}

	@Override
	public List<IDBType> getDBTypes() {
		return Collections.unmodifiableList(new ArrayList<IDBType>(types.values()));
	}

	@Override
	public IDBType getDBTypeByName(String name) {
		// A null name returns null here even when a nameless type sits under the null key.
		return name == null ? null : types.get(name);
	}

	private static final class DBType implements IDBType {

		/**
		 * Values are not copied out of the element; every getter reads its attribute again.
		 */
		private final Element element;

		DBType(Element element) {
			this.element = element;
		}

		private String text(String name) {
			String value = element.attributeValue(name);
			// An empty attribute reads as missing, so callers test for null only.
			return Strings.isNullOrEmpty(value) ? null : value;
		}

		private int number(String name, int defaultValue) {
			String value = text(name);
			// Trimming lets " 64 " parse as 64; a non-numeric value throws NumberFormatException
			// from the getter. A missing attribute yields the default, e.g. 30 for nameMaxLength.
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		}

		private boolean flag(String name) {
			// Only the exact lowercase "true" sets a flag; "TRUE" or "yes" read as false, as does
			// a missing attribute.
			return "true".equals(text(name));
		}

		@Override
		public String getName() {
			return text("name");
		}

		@Override
		public String getDriverFileNames() {
			// Never null: a missing attribute gives "".
			return Strings.nullToEmpty(text("driverFileNames"));
		}

		@Override
		public String getDriverClass() {
			return text("driverClass");
		}

		@Override
		public String getSampleURL() {
			// Never null: a missing attribute gives "".
			return Strings.nullToEmpty(text("sampleURL"));
		}

		@Override
		public String getSQLDialectClass() {
			return text("sqlDialectClass");
		}

		@Override
		public String getMetaDataProviderClass() {
			return text("metaDataProviderClass");
		}

		@Override
		public int getNameMaxLength() {
			return number("nameMaxLength", 30);
		}

		@Override
		public int getConstraintNameMaxLength() {
			// Falls back to the name limit: nameMaxLength="64" with no constraintNameMaxLength
			// gives 64, and neither set gives 30.
			return number("constraintNameMaxLength", getNameMaxLength());
		}

		@Override
		public int getInClauseMaxCardinality() {
			return number("inClauseMaxCardinality", 1000);
		}

		@Override
		public boolean isUpperCaseStyle() {
			return flag("upperCaseStyle");
		}

		@Override
		public boolean forceAutoCommitOnSQLScripts() {
			return flag("forceAutoCommitOnSQLScripts");
		}

		@Override
		public boolean generateIndexOnForeignKey() {
			return flag("generateIndexOnForeignKey");
		}

		@Override
		public List<String> getSystemColumnNames() {
			String value = text("systemColumnNames");
			// "ID, VERSION,,ROW" yields [ID, VERSION, ROW]; a missing attribute yields an empty
			// list, never null.
			return value == null ? Collections.<String>emptyList()
					: Splitter.on(',').trimResults().omitEmptyStrings().splitToList(value);
		}

		@Override
		public String getFormatNumberFunction() {
			return text("formatNumberFunction");
		}

		@Override
		public String getFormatDateFunction() {
			return text("formatDateFunction");
		}

		@Override
		public String getFormatTimeFunction() {
			return text("formatTimeFunction");
		}

		@Override
		public String getFormatTimestampFunction() {
			return text("formatTimestampFunction");
		}

		@Override
		public String getIntervalToSecondsFunction() {
			return text("intervalToSecondsFunction");
		}

		@Override
		public String getExtractTimeFunction() {
			return text("extractTimeFunction");
		}

		@Override
		public String getBlobReaderClass() {
			return text("blobReaderClass");
		}

		@Override
		public String getBlobPersisterClass() {
			return text("blobPersisterClass");
		}

		@Override
		public String getClobPersisterClass() {
			return text("clobPersisterClass");
		}

		@Override
		public String getQuartzDelegateClass() {
			return text("quartzDelegateClass");
		}

		@Override
		public String getQuartzSQLFileName() {
			return text("quartzSQLFileName");
		}

		@Override
		public String getDataServicesSQLFileName() {
			return text("dataServicesSQLFileName");
		}

		@Override
		public String toString() {
			// Null when the element has no name attribute.
			return getName();
		}
	}

}
