package com.cyderex.ide.model.validation;

import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.commons.mf.ui.validation.IMFFixFactory;

/**
 * IFML-specific fixes. IfmlCheckContext.getFixFactory casts the wrapped context's factory to this
 * type, and AbstractIfmlCheck.check calls it on every run. Any factory used with IFML checks must
 * therefore implement this interface, or the cast throws ClassCastException.
 */
public interface IIfmlFixFactory extends IMFFixFactory {

	/**
	 * Returns a fix that changes the referenced projects.
	 * 
	 * @param projectRefsName
	 *            the fully qualified name of the wrong project references
	 * @param newProjectRefsName
	 *            the new fully qualified name of the project references to
	 *            replace the wrong one
	 * @return the fix
	 */
	IFix<?> changeReferencedProjects(String projectRefsName,
			String newProjectRefsName);

	/**
	 * Returns a fix that changes the given layout attribute to
	 * simple-imported type.
	 * 
	 * @param internalName
	 *            internal name of the layout as internally stored in the model
	 * @param containerName
	 *            the target container where the parameter will be associated
	 * @param importedName
	 *            name of the layout as imported into the model
	 * @return the fix
	 */
	IFix<?> changeToSimpleImportedAttribute(String internalName,
			String containerName, String importedName);

	/**
	 * Returns a fix that fixes the prefix of the given class.
	 * 
	 * @param prefix
	 *            invalid prefix
	 * @param newPrefix
	 *            new prefix
	 * @return the fix
	 */
	IFix<?> fixClassName(String prefix, String newPrefix);

	/**
	 * Returns a fix for invalid field names.
	 * 
	 * @param fieldId
	 *            the id of the modified attribute element
	 * @return the fix
	 */
	IFix<?> fixFieldName(String fieldId);

	/**
	 * Returns a fix that fixes invalid names.
	 * 
	 * @param oldName
	 *            the old invalid name
	 * @return the fix
	 * @deprecated
	 */
	@Deprecated
	IFix<?> fixInvalidName(String oldName);
	
	IFix<?> fixLayoutSystem();

	/**
	 * Returns a fix that moves Compiler scripts sub-tags of a specific Element.
	 * 
	 * @param srcElementId
	 *            the id of the source element
	 * @param destElementId
	 *            the id of the destination element
	 * @param removeAutoTransform
	 *            whether Auto-Transform scripts must be removed when moving
	 * @return the fix
	 */
	IFix<?> moveScriptSubElements(String srcElementId, String destElementId,
			boolean removeAutoTransform);

	/**
	 * Returns a fix that launches the mobile synchronization.
	 * 
	 * @return the fix
	 */
	IFix<?> launchMobileSynchronize();

	/**
	 * Returns a fix that removes a generalization join column.
	 * 
	 * @param elementId
	 *            the id of the modified element
	 * @param commaSeparatedPropIds
	 *            IDs of the DerivedProperty related to the incorrect columns,
	 *            comma separated
	 * @param incorrectColNames
	 *            comma separated incorrect column names
	 * @return the fix
	 */
	IFix<?> removeGeneralizationJoinColumn(String elementId,
			String commaSeparatedPropIds, String incorrectColNames);

	/**
	 * Returns a fix for removing duplicated ids.
	 * 
	 * @return the fix
	 */
	IFix<?> removeIdsDuplication();

	/**
	 * Returns a fix for removing invalid grids
	 * 
	 * @param pageElementId
	 *            the id of the page element where grid is contained
	 * @return the fix
	 */
	IFix<?> removeInvalidGrids(String pageElementId);

	/**
	 * Returns a fix that removes a join column.
	 * 
	 * @param elementId
	 *            the id of the modified element
	 * @param members
	 *            the referenced ER columns paths
	 * @param validJoinId
	 *            the id of the valid join
	 * @param validJoinName
	 *            the valid join name
	 * @return the fix
	 */
	IFix<?> removeJoinColumn(String elementId, String members,
			String validJoinId, String validJoinName);

	IFix<?> postUpdateElement(String id);
	
	IFix<?> refreshDatabase();

}
