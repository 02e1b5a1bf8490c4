/*
 * Single shared factory serving the web, webclient and mobile fix factory interfaces; each method
 * just builds one fix object from its arguments. Methods marked with MixinMethod are also exposed
 * under the create... names given in that annotation.
 */
package com.cyderex.ide.ui.validation;

import com.cyderex.commons.mf.ui.validation.AbstractMFFixFactory;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.commons.transform.groovy.mixin.MixinMethod;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.validation.mobile.IMobileFixFactory;
import com.cyderex.ide.model.validation.web.IWebFixFactory;

import java.util.Collection;

@SuppressWarnings("restriction")
public final class WRFixFactory extends AbstractMFFixFactory implements
		IWebFixFactory, com.cyderex.ide.model.validation.webclient.IWebFixFactory, IMobileFixFactory {

	/**
	 * The constructor is private, so this field holds the only instance.
	 */
	public static WRFixFactory INSTANCE = new WRFixFactory();

	private WRFixFactory() {
		// do nothing.
	}

	@MixinMethod(documented = true, name = "createRemoveElementFix")
	public IFix<IWebMLElement> removeElement(String description) {
		return new RemoveElement(description);
	}

	@MixinMethod(documented = true, name = "createChangeAttributeFix")
	public IFix<IWebMLElement> changeAttribute(String description, String attribute, String value) {
		return new ChangeAttributeFix(description, attribute, value);
	}

	@MixinMethod(documented = true, name = "createRemoveAttributeFix")
	public IFix<IWebMLElement> removeAttribute(String description, String attribute) {
		// There is no separate fix class for this; it is changeAttribute with a null value.
		return changeAttribute(description, attribute, null);
	}

	/**
	 * Declared by one of the implemented factory interfaces; the tokens collection is passed
	 * straight to the fix.
	 */
	@Override
	public IFix<IWebMLElement> removeAttributeTokens(String description, String attribute,
			Collection<String> tokens) {
		return new RemoveAttributeTokensFix(description, attribute, tokens);
	}

	/**
     * Returns a fix which removes the tokens referencing not existing elements from the specified attribute value.
     * 
     * @param description
     *        The fix description.
     * @param attribute
     *        The attribute name to check.
     * @return A not <code>null</code> object.
     */
	@MixinMethod(documented = true, name = "createRemoveInvalidReferenceTokens")
	public IFix<?> removeInvalidReferenceTokens(String description, String attribute) {
	    return new RemoveInvalidReferenceTokens(description, attribute);
	}
	  
	/**
	 * Unlike most methods here, it takes no description; the select string is the first argument.
	 */
	public IFix<IWebMLElement> changeReferencedProjects(String select, String requiredProjects) {
		return new ReferencedProjectsFix(select, requiredProjects);
	}

	public IFix<IWebMLElement> changeToSimpleImportedAttribute(String description, String attribute, String value) {
		return new ChangeToSimpleImportedAttributeFix(description, attribute, value);
	}

	public IFix<IWebMLElement> fixClassName(String description, String entityIds) {
		return new ClassNameFix(description, entityIds);
	}

	public IFix<IWebMLElement> fixFieldName(String description) {
		return new FieldNameFix(description);
	}

	/**
	 * Deprecated, yet it still builds and returns an InvalidNameFix.
	 */
	@Deprecated
	public IFix<IWebMLElement> fixInvalidName(String description) {
		return new InvalidNameFix(description);
	}

	/**
	 * Takes no arguments at all, like refreshDatabase and launchMobileSynchronize below.
	 */
	public IFix<IWebMLElement> fixLayoutSystem() {
		return new LayoutSystemFix();
	}

	public IFix<IWebMLElement> fixWrongAssociationId(String description) {
		return new WrongAssociationIdFix(description);
	}

	@MixinMethod(documented = true, name = "createMoveScriptSubElementsFix")
	public IFix<IWebMLElement> moveScriptSubElements(String description, String select, boolean isInputFlag) {
		return new MoveScriptSubElementsFix(description, select, isInputFlag);
	}

	public IFix<IWebMLElement> postUpdateElement(String description) {
		return new PostUpdateElementFix(description);
	}
	
	public IFix<IWebMLElement> refreshDatabase() {
		return new RefreshDatabaseFix();
	}
	
	public IFix<IWebMLElement> launchMobileSynchronize() {
		return new LaunchMobileSynchronizeFix();
	}
	
	
	/**
	 * Unlike removeJoinColumn, it takes no role id.
	 */
	public IFix<IWebMLElement> removeGeneralizationJoinColumn(String description, String columnName, String attributeId) {
		return new RemoveGeneralizationJoinColumnFix(description, columnName, attributeId);
	}
	
	/**
	 * Takes no arguments; the fix sets its own label, "Change ids", and works on the whole root
	 * element.
	 */
	public IFix<IWebMLElement> removeIdsDuplication() {
		return new RemoveIdsDuplicationFix();
	}

	public IFix<IWebMLElement> removeInvalidGrids(String description) {
		return new RemoveInvalidGridsFix(description);
	}
	
	/**
	 * roleId may be null or empty, in which case the join column is looked up on the checked
	 * element itself.
	 */
	public IFix<IWebMLElement> removeJoinColumn(String description, String columnName, String attributeId, String roleId) {
		return new RemoveJoinColumnFix(description, columnName, attributeId, roleId);
	}

}
