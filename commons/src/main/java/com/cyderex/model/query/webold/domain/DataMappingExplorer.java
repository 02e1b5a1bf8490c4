package com.cyderex.model.query.webold.domain;

import com.cyderex.model.Constants;
import com.cyderex.model.domain.DataType;
import com.cyderex.model.elements.AssociationElements;
import com.cyderex.model.elements.DomainClassElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.RoleElements;
import com.cyderex.model.query.Explorer;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.sql.Types;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Queries over how the domain model maps on the database and on generated classes.
 */
public class DataMappingExplorer {

	private final Explorer explorer;

	public DataMappingExplorer(Explorer explorer) {
		this.explorer = explorer;
	}

	public Explorer getExplorer() {
		return explorer;
	}

	/** The metadata read from a db:Database element, if any were read. */
	public Optional<DatabaseInfo> getDatabaseInfo(Element database) {
		Element metaData = database.element(QName.get("DBMetaData", Constants.TEMP_NS));
		return metaData == null ? Optional.<DatabaseInfo> absent() : Optional.of(new DatabaseInfo(metaData));
	}

	/**
	 * True for classes and associations that are computed rather than stored: derived ones, and
	 * those mapped on a database view.
	 */
	public boolean isDerived(Element element) {
		if ("true".equals(element.attributeValue(QName.get("isView", Constants.MAPPING_NS)))) {
			return true;
		}
		if (AssociationElements.is(element)) {
			return AssociationElements.isDerived(element);
		}
		if (RoleElements.is(element)) {
			return RoleElements.isDerived(element) || isDerived(RoleElements.getAssociation(element));
		}
		return DomainClassElements.isDerived(element);
	}

	public ClassInfo getClassInfo(Element domainClass) {
		return new ClassInfo(domainClass, identifier(MElements.getName(domainClass), true));
	}

	/** The class generated for an association: its name, or its source and target class names joined. */
	public ClassInfo getAssociationClassInfo(Element association) {
		String name = MElements.getName(association);
		if (name.isEmpty()) {
			Element source = AssociationElements.getSource(association);
			Element target = AssociationElements.getTarget(association);
			name = (source == null ? "" : MElements.getName(source)) + " " + (target == null ? "" : MElements.getName(target));
		}
		return new ClassInfo(association, identifier(name, true));
	}

	/** The name of the field generated for an attribute or a role. */
	public String getFieldName(Element attributeOrRole) {
		return identifier(MElements.getName(attributeOrRole), false);
	}

	/** The attribute types whose values a column of that java.sql.Types code can hold. */
	public List<DataType> getCompatibleDataTypes(int sqlType) {
		switch (sqlType) {
		case Types.BIT:
		case Types.BOOLEAN:
			return ImmutableList.of(DataType.BOOLEAN);
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
			return ImmutableList.of(DataType.INTEGER, DataType.BOOLEAN);
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			return ImmutableList.of(DataType.FLOAT, DataType.DECIMAL);
		case Types.NUMERIC:
		case Types.DECIMAL:
			return ImmutableList.of(DataType.DECIMAL, DataType.FLOAT, DataType.INTEGER, DataType.BOOLEAN);
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
			return ImmutableList.of(DataType.STRING, DataType.PASSWORD, DataType.URL, DataType.TEXT, DataType.BLOB);
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			return ImmutableList.of(DataType.TEXT, DataType.STRING, DataType.BLOB);
		case Types.DATE:
			return ImmutableList.of(DataType.DATE);
		case Types.TIME:
			return ImmutableList.of(DataType.TIME);
		case Types.TIMESTAMP:
			return ImmutableList.of(DataType.TIMESTAMP, DataType.DATE, DataType.TIME);
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return ImmutableList.of(DataType.BLOB);
		default:
			return ImmutableList.of();
		}
	}

	/** "order line" gives "OrderLine" (type) or "orderLine" (field); other characters are dropped. */
	static String identifier(String name, boolean type) {
		StringBuilder builder = new StringBuilder();
		boolean upper = type;
		for (char c : name.toCharArray()) {
			if (Character.isLetterOrDigit(c) || c == '_') {
				if (builder.length() == 0 && Character.isDigit(c)) {
					builder.append('_');
				}
				builder.append(upper ? Character.toUpperCase(c) : builder.length() == 0 ? Character.toLowerCase(c) : c);
				upper = false;
			} else {
				upper = builder.length() > 0 || type;
			}
		}
		return builder.toString();
	}
}
