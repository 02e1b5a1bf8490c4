/*
 * Immutable value pairing the domain class a condition refers to with a comma-separated text of
 * that class's key attribute labels. retrieveStaticInfos finds the class by one of three routes,
 * chosen by the kind of the condition's parent element. It then labels the key attributes with the
 * supplied label provider. Instances compare by both fields, so results for the same class and
 * labels are equal.
 */
package com.cyderex.ide.core;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDataServiceRestriction;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubVRulesContainer;
import com.cyderex.ide.units.core.IConditionalExpression;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;

public final class ConditionalExpressionStaticInfo {
	
	/**
	 * Null when no class could be resolved, in which case keyAttrLabel is null too.
	 */
	public final IDomainClass refDomainClass;
	public final String keyAttrLabel;

	private ConditionalExpressionStaticInfo(final IDomainClass refDomainClass, final String keyAttrLabel) {
		this.refDomainClass = refDomainClass;		
		this.keyAttrLabel = keyAttrLabel;
	}

	@Override
	public boolean equals(Object obj) {
		if(this==obj) {
			return true;
		}
		if(obj instanceof ConditionalExpressionStaticInfo) {
			final ConditionalExpressionStaticInfo other = (ConditionalExpressionStaticInfo) obj;
			return Objects.equal(refDomainClass, other.refDomainClass) && Objects.equal(keyAttrLabel, other.keyAttrLabel);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(refDomainClass, keyAttrLabel);
	}

	/**
	 * The condition's root element must belong to a file in a project, or checkNotNull throws. For
	 * sub-units and validation containers, the class id comes from evaluating an expression held
	 * by the component against the condition. A data service restriction supplies its class
	 * directly. Any other parent logs an error and yields the (null, null) result.
	 */
	public static final ConditionalExpressionStaticInfo retrieveStaticInfos(final IMFElement condition, final IMFElementLabelProvider labelProvider) {
		final IProject project = Preconditions.checkNotNull(MFPlugin.getDefault().getFile(condition.getRootElement()).getProject());
		final IMFElement parentElement = condition.getParentElement();
		IDomainClass refDomainClass = null;
		if(parentElement instanceof ISubUnit) {
			final IConditionalExpression selector = (IConditionalExpression) UnitHelper.getSubComponentType((ISubUnit) parentElement,ComponentsProjectType.getSupportedType(project));
			final String classIdExpr = selector.getClassIdExpr();
			if(!Strings.isNullOrEmpty(classIdExpr)) {
				// Evaluating the expression on the condition gives an id. An id that resolves to
				// anything other than a domain class leaves refDomainClass null.
				final IMFElement elem = condition.getElementById(condition.valueOf(classIdExpr));
				if(elem instanceof IDomainClass) {
					refDomainClass = (IDomainClass) elem;
				}
			}
		} else if(parentElement instanceof ISubVRulesContainer) {
			final com.cyderex.ide.components.core.model.validation.IConditionalExpression validationContainer = (com.cyderex.ide.components.core.model.validation.IConditionalExpression) VRuleHelper.getValidationContainer((ISubVRulesContainer) parentElement, project);
			// A parent without a validation container also gives the (null, null) result.
			if(validationContainer!=null) {
				final String classIdExpr = validationContainer.getStringValue(com.cyderex.ide.components.core.model.validation.IConditionalExpression.ClassIdExpr.class);
				if(!Strings.isNullOrEmpty(classIdExpr)) {
					IMFElement elem = condition.getElementById(condition.valueOf(classIdExpr));
					if(elem instanceof IDomainClass) {
						refDomainClass = (IDomainClass) elem;
					}
				}
			}
		} else if(parentElement instanceof IDataServiceRestriction) {
			refDomainClass = ((IDataServiceRestriction) parentElement).getDomainClass();
		} else {
			Logs.logError("Unexpected condition " + condition, WRCorePlugin.getDefault().getBundle());
		}
		if(refDomainClass==null) {
			return new ConditionalExpressionStaticInfo(null,null);
		}
		final List<String> atts = new ArrayList<String>();
		for(final IAttribute attr : DomainClassHelper.getKeyAttributes(refDomainClass)) {
			atts.add(labelProvider.getText(attr));
		}
		// Example: key attributes labelled "id" and "code" give "id,code"; a class with no key
		// attributes gives an empty string, not null.
		final String keyAttrLabel = StringUtils.join(atts,',');
		return new ConditionalExpressionStaticInfo(refDomainClass, keyAttrLabel);
	}

}
