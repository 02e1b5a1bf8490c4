package com.cyderex.ide.ui.viewers;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.viewers.AbstractMFElementLabelProvider;
import com.cyderex.ide.core.DomainClassHelper;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.IWebMLElementLabelProvider;
import com.cyderex.ide.core.grid.managers.GridSystem;
import com.cyderex.ide.core.grid.managers.ILayoutSystem;
import com.cyderex.ide.core.grid.managers.LayoutSystemManager;
import com.cyderex.ide.core.operations.VisibilityConditionTypes;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IConditionalAttributeLayout;
import com.cyderex.ide.model.IConditionalEventLayout;
import com.cyderex.ide.model.IConditionalFieldLayout;
import com.cyderex.ide.model.IConditionalLayout;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IErrorEvent;
import com.cyderex.ide.model.IErrorFlow;
import com.cyderex.ide.model.IJoinColumn;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.ISourceNavigationFlowElement;
import com.cyderex.ide.model.ISuccessEvent;
import com.cyderex.ide.model.ISuccessFlow;
import com.cyderex.ide.model.ITargetParameterFlowElement;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.graphics.Image;

@SuppressWarnings("javadoc")
public final class WebMLElementLabelProvider extends AbstractMFElementLabelProvider
		implements IWebMLElementLabelProvider {

	/**
	 * The public singleton.
	 */
	public static final WebMLElementLabelProvider INSTANCE = new WebMLElementLabelProvider();

	/**
	 * Every method returns null, so a subclass overrides only the text or image it customizes.
	 */
	private static abstract class AbstractCustomLabelProvider implements ICustomLabelProvider {

		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			return null;
		}

		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			return null;
		}

		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			return null;
		}
	}

	private static final class AssociationLabelProvider extends AbstractCustomLabelProvider {
		private AssociationLabelProvider() {
		}

		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			IAssociation association = (IAssociation) element;
			IDomainClass sourceEntity = association.getSourceDomainClass();
			IDomainClass targetEntity = association.getTargetDomainClass();
			// Volatile only when both ends exist and both are volatile. One missing end makes the
			// association non-volatile here, while the mapped check below treats it as mapped.
			boolean isVolatile = sourceEntity != null && targetEntity != null //
					&& DomainModelHelper.isVolatile(sourceEntity) && DomainModelHelper.isVolatile(targetEntity);
			boolean isDer = association.hasDerivationQuery()
					|| "true".equals(association.valueOf("@db:isView"));
			// The BPM nature is read only from an accessible file. With no file, isBPM and
			// isSystemModelPart are both false.
			IFile file = MFPlugin.getDefault().getFile(association.getRootElement());
			boolean isBPM = //
					(file != null && file.isAccessible() && ProjectNatures.hasNature(file.getProject(),
							"com.cyderex.bpm.businessmodelingnature")); //
			boolean isSystemModelPart = isBPM && DomainModelHelper.isSystemModelPart(association);
			// Volatile is tested before mapping, so a volatile association never gets an unmapped
			// icon.
			if (isVolatile) {
				if (isDer) {
					return WebMLImages.get(WebMLImages.Key.VOLATILE_DERIVED_ASSOCIATION);
				}
				return WebMLImages.get(WebMLImages.Key.VOLATILE_ASSOCIATION);
			}
			boolean isMapped = isMapped(association, project);
			if (isDer) {
				return WebMLImages.get(isMapped
						? WebMLImages.Key.DERIVED_ASSOCIATION
						: WebMLImages.Key.DERIVED_ASSOCIATION_UNMAPPED);
			}
			// Being part of the system model in a project with the BPM nature avoids the unmapped
			// icon only for non-derived associations. Derived ones still depend on mapping alone.
			return WebMLImages.get(isMapped || isSystemModelPart
					? WebMLImages.Key.ASSOCIATION
					: WebMLImages.Key.ASSOCIATION_UNMAPPED);
		}

		/**
		 * Rules for the mapped state. A mobile-nature project, or a missing or volatile end,
		 * counts as mapped. An empty database or table counts as unmapped. Otherwise every key
		 * attribute of the source must be named by a join column of role 1, and every key
		 * attribute of the target by a join column of role 2.
		 */
		private boolean isMapped(IAssociation rel, IProject project) {
			if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
				return true;
			}
			IDomainClass sourceEntity = rel.getSourceDomainClass();
			if (sourceEntity == null || DomainModelHelper.isVolatile(sourceEntity)) {
				return true;
			}
			IDomainClass targetEntity = rel.getTargetDomainClass();
			if (targetEntity == null || DomainModelHelper.isVolatile(targetEntity)) {
				return true;
			}
			if (rel.valueOf("@db:database").equals("")) {
				return false;
			}
			if (rel.valueOf("@db:table").equals("")) {
				return false;
			}
			// Only membership matters here. Extra join columns, or duplicates, do not make the
			// association unmapped.
			Set<String> ids = new HashSet<>();
			for (IJoinColumn joinCol : rel.getAssociationRole1().getJoinColumnList()) {
				ids.add(joinCol.valueOf("@attribute"));
			}
			for (IAttribute attr : DomainClassHelper.getKeyAttributes(sourceEntity)) {
				if (!ids.contains(attr.valueOf("@id"))) {
					return false;
				}
			}
			ids = new HashSet<>();
			for (IJoinColumn joinCol : rel.getAssociationRole2().getJoinColumnList()) {
				ids.add(joinCol.valueOf("@attribute"));
			}
			for (IAttribute attr : DomainClassHelper.getKeyAttributes(targetEntity)) {
				if (!ids.contains(attr.valueOf("@id"))) {
					return false;
				}
			}
			return true;
		}
	}

	private static final class AssociationRoleLabelProvider extends AbstractCustomLabelProvider {
		private AssociationRoleLabelProvider() {
		}

		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			// Roles reuse the association icons but have no unmapped or volatile-derived variants.
			// A role with no parent association gets no image.
			IAssociationRole role = (IAssociationRole) element;
			IAssociation rel = role.getParentAssociation();
			if (rel == null) {
				return null;
			}
			IDomainClass sourceEntity = rel.getSourceDomainClass();
			IDomainClass targetEntity = rel.getTargetDomainClass();
			boolean isVolatile = sourceEntity != null && targetEntity != null //
					&& DomainModelHelper.isVolatile(sourceEntity) && DomainModelHelper.isVolatile(targetEntity);
			if (isVolatile) {
				return WebMLImages.get(WebMLImages.Key.VOLATILE_ASSOCIATION);
			}
			boolean isDer = rel.hasDerivationQuery()
					|| "true".equals(rel.valueOf("@db:isView"));
			if (isDer) {
				return WebMLImages.get(WebMLImages.Key.DERIVED_ASSOCIATION);
			}
			return WebMLImages.get(WebMLImages.Key.ASSOCIATION);
		}
	}

	private static abstract class AbstractConditionalLayoutLabelProvider extends AbstractCustomLabelProvider {

		private final String baseText;
		private final String attributeName;

		AbstractConditionalLayoutLabelProvider(Class<? extends IConditionalLayout> publicType,
				String attributeName) {
			// The base text is the part of the qualified name after the first colon, so "x:Foo"
			// gives "Foo". A name without a colon yields an empty string, and the check below then
			// throws IllegalArgumentException when the provider is constructed.
			baseText = StringUtils.substringAfter(MFElementHelper.readQualifiedName(publicType),
					":");
			this.attributeName = attributeName;
			Preconditions.checkArgument(!Strings.isNullOrEmpty(this.baseText));
			Preconditions.checkArgument(!Strings.isNullOrEmpty(this.attributeName));
		}

		@Override
		public final String getWebMLElementText(IWebMLElement element, IProject project) {
			// Gives e.g. "Foo [value]", where value is the layout attribute named in the
			// constructor.
			return baseText + " [" + element.valueOf("@" + attributeName) + "]";
		}

		@Override
		public final String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			// In team labels a missing attribute shows as "?", e.g. "Foo [?]".
			return baseText + " [" + teamLabelInfo.modelRootElement.attributeValue(attributeName, "?")
					+ "]";
		}

		@Override
		public final Image getWebMLElementImage(IWebMLElement element, IProject project) {
			return WebMLImages.CONDITIONAL.get();
		}
	}

	private static final class ConditionalAttributeLayoutLabelProvider extends AbstractConditionalLayoutLabelProvider {
		public ConditionalAttributeLayoutLabelProvider() {
			super(IConditionalAttributeLayout.class, "attributeLayout");
		}
	}

	private static final class ConditionalFieldLayoutLabelProvider extends AbstractConditionalLayoutLabelProvider {
		public ConditionalFieldLayoutLabelProvider() {
			super(IConditionalFieldLayout.class, "fieldLayout");
		}
	}

	private static final class ConditionalEventLayoutLabelProvider extends AbstractConditionalLayoutLabelProvider {
		public ConditionalEventLayoutLabelProvider() {
			super(IConditionalEventLayout.class, "eventLayout");
		}
	}

	private static final class ConditionalVisibilityLabelProvider extends AbstractCustomLabelProvider {
		private ConditionalVisibilityLabelProvider() {
		}

		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			IMFElement elem = element;
			return elem.getQName().getName() + " [" + getIdRefsAttributeAsStaticText(elem, "condition") + "]";
		}

		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			Element element = teamLabelInfo.modelRootElement;
			String value = element.valueOf("@condition");
			return element.getQualifiedName() + " [" + getIdRefsValueAsText(null, value, teamLabelInfo.project) + "]";
		}

		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			return WebMLImages.get(WebMLImages.Key.CONDITIONAL);
		}

	}

	private static final class CellLabelProvider extends AbstractCustomLabelProvider {
		private CellLabelProvider() {
		}

		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			WebMLImages.Key baseKey = WebMLImages.Key.CELL;
			ICell cell = (ICell) element;
			ILayoutSystem layoutSystem = LayoutSystemManager.INSTANCE
					.getCurrentLayoutSystem(cell);
			boolean isGrid = layoutSystem instanceof GridSystem;
			boolean hasVisCond = VisibilityConditionTypes.hasDefinedVisibilityConditions(element);
			// overlay keys by position; only the last one is used
			WebMLImages.Key[] keys = new WebMLImages.Key[4];
			keys[3] = hasVisCond ? WebMLImages.Key.VIS_COND_OVR : null;
			return WebMLImages.get(baseKey, keys);
		}

		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			ICell cell = (ICell) element;
			String label = cell.valueOf("@label");
			// A non-empty explicit label always wins. Outside a grid layout, an unlabeled cell has
			// no custom text.
			if (!Strings.isNullOrEmpty(label)) {
				return label;
			}
			ILayoutSystem layoutSystem = LayoutSystemManager.INSTANCE
					.getCurrentLayoutSystem(cell);
			if (layoutSystem instanceof GridSystem && cell.getRootElement() != null) {
				// Fall back to the text of the enclosing custom location, or of the
				// single component laid out in the cell.
				IMFElement ancestor = cell.getParentElement().getParentElement().getParentElement();
				if (ancestor instanceof ICustomLocation) {
					return INSTANCE.getWebMLElementText((ICustomLocation) ancestor, project);
				}
				String commonUnitId = computeCommonUnitId(cell);
				IMFElement layoutUnit = commonUnitId != null ? element.getElementById(commonUnitId) : null;
				if (layoutUnit != null) {
					return INSTANCE.getText(layoutUnit);
				}
				// Used when the cell's descendants have no componentId, or carry more than one
				// distinct componentId.
				return "Cell";
			}
			return null;
		}

		/**
		 * Returns the {@code componentId} shared by all descendants of {@code cell} that have one, or {@code null}
		 * if these ids differ.
		 */
		private static final String computeCommonUnitId(ICell cell) {
			// Null comes back both when no descendant has a componentId and when two of them
			// differ. For ids "a", "a", "" the result is "a"; for "a", "b" it is null.
			String commonUnitId = null;
			for (IMFElement child : cell.selectElements(".//*")) { //$NON-NLS-1$
				String componentId = child.valueOf("@componentId"); //$NON-NLS-1$
				if (Strings.isNullOrEmpty(componentId)) {
					// Descendants without a component are not considered.
					continue;
				} else if (commonUnitId == null) {
					// We found the first unit: consider its id for the common id.
					commonUnitId = componentId;
				} else if (!commonUnitId.equals(componentId)) {
					// This unit has a different id than the common one: go null.
					return null;
				}
			}
			return commonUnitId;
		}
	}

	private static final class ColumnLabelProvider extends AbstractCustomLabelProvider {
		private ColumnLabelProvider() {
		}

		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			return element.valueOf("@name");
		}

		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			return teamLabelInfo.modelRootElement.attributeValue("name", "");
		}

		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			// Only the exact value "true" marks a primary key column.
			if (element.valueOf("@primaryKey").equals("true")) {
				return WebMLImages.get(WebMLImages.Key.PK_COLUMN);
			} else {
				return WebMLImages.get(WebMLImages.Key.COLUMN);
			}
		}
	}

	private static final class DatabaseLabelProvider extends AbstractCustomLabelProvider {
		private DatabaseLabelProvider() {
		}

		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			IDatabase db = (IDatabase) element;
			// The order matters: available metadata shows the connected icon even if an error is
			// also recorded.
			if (db.getDBMetaData() != null) {
				return WebMLImages.get(WebMLImages.Key.CONNECTED_DB);
			} else if (db.getDBError() != null) {
				return WebMLImages.get(WebMLImages.Key.ERROR_DB);
			} else {
				return WebMLImages.get(WebMLImages.Key.DB);
			}
		}
	}

	private static final class DomainModelLabelProvider extends AbstractCustomLabelProvider {
		private DomainModelLabelProvider() {
		}

		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			IDomainModel domainModel = (IDomainModel) element;
			// A domain model with an owner project id is shown with the subproject image for the
			// data model nature, not the plain data model icon.
			if (!Strings.isNullOrEmpty(domainModel.valueOf("@ownerProjectId"))) {
				return SubProjectLabelProvider.getWebMLElementImage("com.cyderex.ide.DataModelNature", false);
			}
			return WebMLImages.get(WebMLImages.Key.DATA_MODEL);
		}
	}

	private static final class TableLabelProvider extends AbstractCustomLabelProvider {
		private TableLabelProvider() {
		}

		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			// Only an exactly empty schema is omitted. Schema "s" with name "T" gives "s.T".
			String schema = element.valueOf("@schema");
			String name = element.valueOf("@name");
			if (schema.equals("")) {
				return name;
			}
			return schema + '.' + name;
		}

		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			String schema = teamLabelInfo.modelRootElement.attributeValue("schema", "");
			String name = teamLabelInfo.modelRootElement.attributeValue("name", "");
			if (schema.equals("")) {
				return name;
			}
			return schema + '.' + name;
		}

		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			// Only the exact type "VIEW" gets the view icon. Every other type is shown as a table.
			if (element.valueOf("@type").equals("VIEW")) {
				return WebMLImages.get(WebMLImages.Key.VIEW);
			}
			return WebMLImages.get(WebMLImages.Key.TABLE);
		}
	}

	private static final class StoredProcedureLabelProvider extends AbstractCustomLabelProvider {
		private StoredProcedureLabelProvider() {
		}

		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			String schema = element.valueOf("@schema");
			String name = element.valueOf("@name");
			// The element text drops a blank schema, including whitespace-only. The team label
			// below drops only an empty one.
			if (!StringUtils.isBlank(schema)) {
				return schema + '.' + name;
			} else {
				return name;
			}
		}

		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			String schema = teamLabelInfo.modelRootElement.attributeValue("schema", "");
			String name = teamLabelInfo.modelRootElement.attributeValue("name", "");
			if (schema.equals("")) {
				return name;
			}
			return schema + '.' + name;
		}

		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			return WebMLImages.get(WebMLImages.Key.STORED_PROC);
		}
	}

	private static final class IndexLabelProvider extends AbstractCustomLabelProvider {
		private IndexLabelProvider() {
		}

		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			return element.valueOf("@name");
		}

		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			return teamLabelInfo.modelRootElement.attributeValue("name", "");
		}

		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			return WebMLImages.get(WebMLImages.Key.INDEX);
		}
	}

	private static class ParameterFlowLabelProvider extends AbstractCustomLabelProvider {
		private ParameterFlowLabelProvider() {
		}

		@Override
		public final String getWebMLElementText(IWebMLElement element, IProject project) {
			// Text fallback order: explicit name, then text of the resolved target, then the team
			// label found for the "to" id, then the raw id wrapped in question marks, e.g.
			// "?abc?".
			IParameterFlow flow = (IParameterFlow) element;
			String name = flow.valueOf("@name");
			if (!name.equals("")) {
				return name;
			}
			ITargetParameterFlowElement target = flow.getTargetElement();
			if (target != null) {
				return getGenericText(element.getPublicType()) + " to " + INSTANCE.getText(target);
			}
			String to = flow.valueOf("@to");
			ITeamLabelManager.TeamLabel teamLabel = WRUIPlugin.getTeamLabelManager().getTeamLabel(to, project);
			if (teamLabel != null) {
				return teamLabel.label;
			}
			return "?" + to + "?";
		}

		@Override
		public final String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			String name = teamLabelInfo.modelElement.attributeValue("name", "");
			if (!name.equals("")) {
				return name;
			}
			// With no "to" id there is nothing to look up, so the label is just "?".
			String to = teamLabelInfo.modelElement.attributeValue("to");
			if (Strings.isNullOrEmpty(to)) {
				return "?";
			}
			final ITeamLabelManager.TeamLabel teamLabel = WRUIPlugin.getTeamLabelManager().getTeamLabel(to,
					teamLabelInfo.project);
			if (teamLabel != null) {
				return teamLabel.label;
			}
			return "?" + to + "?";
		}

		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			// Navigation flows leaving a success or error event borrow the success-flow or
			// error-flow image. Every other flow gets the base default of null.
			if (element instanceof INavigationFlow) {
				ISourceNavigationFlowElement src = ((INavigationFlow) element).getSourceElement();
				if (src instanceof ISuccessEvent) {
					return INSTANCE.getGenericImage(ISuccessFlow.class);
				}
				if (src instanceof IErrorEvent) {
					return INSTANCE.getGenericImage(IErrorFlow.class);
				}
			}
			return super.getWebMLElementImage(element, project);
		}
	}
}
