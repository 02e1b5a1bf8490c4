/*
 * Validates an Attribute element against its owning domain class. It reports an unresolved
 * subType, key flags that are not allowed, misuse of the reserved names "id" and "Id", and
 * derivation mismatches with the class. It then examines imported derivation queries, whose
 * optional prefix comes before "::". Complex imported attributes that helper accepts as simple
 * imported get a conversion fix, and simple imported ones must match their target attribute's
 * type. Two early returns skip the imported-query checks once a class-level derivation problem has
 * been reported.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.DomainProblem;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.model.Constants;
import com.cyderex.model.domain.DataType;
import com.cyderex.model.domain.Duration;
import com.cyderex.model.elements.AttributeElements;
import com.cyderex.model.elements.DomainClassElements;
import com.cyderex.model.elements.DomainModelElements;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.QName;

public class AttributeCheck extends AbstractIfmlCheck {

	public AttributeCheck() {
		super("Attribute");
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void doCheck(Element attribute) {
		Element domainClass = AttributeElements.getDomainClass(attribute);
		Duration duration = null;
		// If the duration cannot be read, duration stays null. Null differs from VOLATILE, so the
		// reserved-name check below still runs.
		try {
			duration = DomainClassElements.getDuration(domainClass);
		} catch(Exception e) {
			//do not perform duration based checks
		}
		String attrName = DomainModelElements.getName(attribute);
		String attrSubTypeId = attribute.attributeValue("subType", "");

		// Only a non-empty subType whose id does not resolve is reported; an absent subType is
		// accepted.
		if (!Strings.isNullOrEmpty(attrSubTypeId) && !explorer.getByIdOptional(attrSubTypeId).isPresent()) {
			IFix<?> fix = fixFactory.removeAttribute("Remove the invalid subType attribute", "subType");

			createProblem(StructureProblem.REFERENCE_INVALID, "Invalid sub type %s for the attribute %s", attrSubTypeId, attrName).withFix(fix).add();
		}
		
		Optional<Element> domainClassOpt = explorer.getByIdOptional(domainClass.attributeValue("id"));
		// When the owning class resolves and has a super class, any key attribute is reported,
		// with two alternative fixes: clear the key flag or delete the attribute. Otherwise only a
		// key attribute that is also derived is reported.
		if (domainClassOpt.isPresent()
			&& explorer.domainModel().getSuperDomainClass(domainClassOpt.get()).isPresent()) {
			if (AttributeElements.isKey(attribute)) {
				IFix<?> fix = fixFactory.removeAttribute("Set as non-key attribute", "key");
				IFix<?> fix2 = fixFactory.removeElement("Remove the key attribute");

				createProblem(DomainProblem.INCONSISTENCY, "The attribute %s of the sub-class %s cannot be a key attribute", attrName, domainClass.attributeValue("name"))
						.withFix(fix).withFix(fix2).add();
			}
		} else if (AttributeElements.isDerived(attribute) && AttributeElements.isKey(attribute)) {
			IFix<?> fix = fixFactory.removeAttribute("Set as non-key attribute", "key");

			createProblem(DomainProblem.INCONSISTENCY, "The attribute %s of the class %s cannot be a key attribute", attrName, domainClass.attributeValue("name")).withFix(fix)
					.add();
		}
		
		// Applies to non-volatile classes, classes of unknown duration, and volatile classes
		// stored in the database. Only the exact names "id" and "Id" are matched, so a key "id" of
		// type STRING is reported while "ID" never is.
		if(duration != Duration.VOLATILE || "database".equals(domainClass.attributeValue("volatileStorage", ""))) {
			if(("Id".equals(attrName) || "id".equals(attrName)) && (
					!AttributeElements.isKey(attribute) ||
					AttributeElements.getType(attribute) != DataType.INTEGER )) {
				createProblem(DomainProblem.IMPLEMENTATION, "The name 'id' is reserved for integer key attributes (single-key only), use ID or another name").add();
			}
		}

		// A non-derived attribute in a derived class not marked isView in the mapping namespace
		// must be derived. The exception is a volatile class without database storage. The return
		// skips all later checks.
		if (!AttributeElements.isDerived(attribute) && DomainClassElements.isDerived(domainClass)
				&& !"true".equals(domainClass.attributeValue(QName.get("isView", Constants.MAPPING_NS), ""))) {
			if(!DomainClassElements.getDuration(domainClass).equals(Duration.VOLATILE) || 
					"database".equals(domainClass.attributeValue("volatileStorage", ""))) {
				createProblem(DomainProblem.DERIVATION_INCONSISTENCY, "The attribute %s of the derived class %s must be derived", attrName, domainClass.attributeValue("name")).add();
				return;
			}
		}
		
		// In volatile classes without database storage, a derived attribute may not carry a
		// derivation query; the fix removes that query.
		if (AttributeElements.isDerived(attribute) && 
				DomainClassElements.getDuration(domainClass).equals(Duration.VOLATILE) &&
				!"database".equals(domainClass.attributeValue("volatileStorage", "")) &&
				!Strings.isNullOrEmpty(attribute.attributeValue("derivationQuery", ""))) {
			IFix<?> fix = fixFactory.removeAttribute("Remove the derivation query", "derivationQuery");

			createProblem(DomainProblem.DERIVATION_INCONSISTENCY, "The attribute %s cannot be derived because the parent class %s is volatile (Java Beans)",
				attrName, domainClass.attributeValue("name")).withFix(fix).add();
			return;
		}
		
		// Imported (complex or simple) derived attributes
		if (AttributeElements.isDerived(attribute) && !Strings.isNullOrEmpty(attribute.attributeValue("derivationQuery", ""))) {
			String derivationQuery = attribute.attributeValue("derivationQuery");

			// prefix stays null when the query has no "::". Strings.isNullOrEmpty(null) is true,
			// so an unprefixed query takes the complex-imported branch. A prefix other than the
			// two named ones matches neither branch.
			String prefix = null;
			int index = derivationQuery.indexOf("::");
			if (index != -1) {
				prefix = StringUtils.substringBefore(derivationQuery, "::");
			}

			if ("complexImported".equals(prefix) || Strings.isNullOrEmpty(prefix)) {
				if (helper.isSimpleImported(attribute)) {
					// With a null prefix the concatenation is "null::", so the query is normally
					// passed on unchanged.
					String getTokensPar = derivationQuery.replace(prefix + "::", "");
					List<String> tokens = helper.getDQTokens(getTokensPar);
					// The tokens are joined with dots. For example, tokens [a, b] produce the fix
					// value "simpleImported::a.b".
					String value = Joiner.on(".").join(tokens);
					IFix<?> fix = fixFactory.changeToSimpleImportedAttribute("Transform the complex imported attribute into a simple imported attribute", "derivationQuery",
						"simpleImported::" + value);

					createProblem(DomainProblem.DERIVATION_INCONSISTENCY, "The attribute %s should be converted into a simple imported attribute", attrName).withFix(fix).add();
				}
			} else if ("simpleImported".equals(prefix) || Strings.isNullOrEmpty(prefix)) {
				if (!helper.isSimpleImported(attribute)) {
					createProblem(DomainProblem.DERIVATION_INCONSISTENCY, "The simple imported attribute %s is not valid", attrName).add();
				} else {
					// The text after the last "." is taken as the target attribute's id. For
					// example, "simpleImported::x.y" looks up id "y".
					Optional<Element> targetAttributeOpt = explorer.getByIdOptional(StringUtils.substringAfterLast(derivationQuery, "."));
					if (targetAttributeOpt.isPresent()) {
						if (!AttributeElements.getType(targetAttributeOpt.get()).equals(AttributeElements.getType(attribute))) {
							// The fix sets type to the target type's toString in lower case.
							IFix<?> fix = fixFactory.changeAttribute("Change type", "type", AttributeElements.getType(targetAttributeOpt.get()).toString().toLowerCase());
							createProblem(DomainProblem.DERIVATION_INCONSISTENCY, "The simple imported attribute %s must be of type %s", attrName,
								AttributeElements.getType(targetAttributeOpt.get())).withFix(fix).add();
						}
					} else {
						createProblem(DomainProblem.DERIVATION_INCONSISTENCY, "The simple imported attribute %s is not valid", attrName).add();
					}
				}
			}
		}
	}

}
