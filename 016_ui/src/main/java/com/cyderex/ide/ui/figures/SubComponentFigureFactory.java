/*
 * Builds the draw2d figures that show a plugin component's properties and sub-components inside a
 * diagram. create picks a figure class from a property's type or from the sub-component kind,
 * falls back to a class named in the model and built by reflection, and returns null when nothing
 * fits; createViewComponentSubFigure wraps an existing PropertyFigure instead. Most property
 * figures extend PropertyFigure, whose final update sets the label text from computeText and then
 * runs the postUpdate hook, while paint first draws a white box with a gray outline through
 * drawComponentPartBox. SubUnitFigure and ConditionalExpressionFigure rebuild their child labels
 * from the component's sub-units on every update. Most text figures show an empty value as
 * "?label?" unless the property sets hideFigureWhenEmpty to "true".
 */
package com.cyderex.ide.ui.figures;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.figures.IMFFigure;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;
import com.cyderex.commons.startup.commons.FontHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.ConditionalExpressionStaticInfo;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.NavigationHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.dialogs.SelectionExpressionToken;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IConditionalExpression;
import com.cyderex.ide.units.core.IEnumItem;
import com.cyderex.ide.units.core.IEnumPluginProperty;
import com.cyderex.ide.units.core.IPluginModelElement;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.ISubComponentType;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.ide.units.core.ISubPluginTypeReference;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public final class SubComponentFigureFactory {

	/**
	 * Gray outline color used by drawComponentPartBox; one static SWT color shared by every figure
	 * built here.
	 */
	private static final Color ATTRIBUTE_BORDER_COLOR = new Color(null, 120, 120, 120);

	/**
	 * Returns a wrapper only when elem is a property and setMainFigure accepts mainFigure, which
	 * requires a non-null PropertyFigure; in every other case the result is null, so callers must
	 * check it.
	 */
	static final PropertyFigure createViewComponentSubFigure(IMFFigure mainFigure, IPluginModelElement elem) {
		if (!(elem instanceof IPluginProperty)) {
			return null;
		}
		IPluginProperty unitProp = (IPluginProperty) elem;
		ViewComponentSubFigure figure = new ViewComponentSubFigure(unitProp);
		if (figure.setMainFigure(mainFigure)) {
			return figure;
		}
		return null;
	}

	/**
	 * The property type is cast to IComponentProperty.Type, so properties must carry values of
	 * that enum. Types with no case go to the reflective fallback, and anything that is neither a
	 * property nor a handled sub-component kind yields null.
	 */
	static final ISubUnitFigure create(IPluginModelElement elem) {
		if (elem instanceof IPluginProperty) {
			IPluginProperty unitProp = (IPluginProperty) elem;
			IComponentProperty.Type type = (IComponentProperty.Type) unitProp.getPropertyType();
			switch (type) {
				case ATTRIBUTE:
					// The second argument is the missing label: an empty ATTRIBUTE reference
					// displays as "?Attribute?" unless hideFigureWhenEmpty is "true".
					return new VolatileNavigatedIdRefsSubUnitFigure(unitProp, "Attribute");
				case ATTRIBUTES:
					return new VolatileNavigatedIdRefsSubUnitFigure(unitProp, "Attributes");
				case BOOLEAN:
					// An empty missing label makes ConstantSubUnitFigure show an empty value as
					// blank text rather than "??".
					return new ConstantSubUnitFigure(unitProp, "");
				case CONTEXT_PARAMETERS:
					return new NavigatedIdRefsSubUnitFigure(unitProp, "Context Parameter");
				case DB:
					return new NavigatedIdRefsSubUnitFigure(unitProp, "Database");
				case DOMAIN_CLASS:
					return new VolatileNavigatedIdRefsSubUnitFigure(unitProp, "Class");
				case ENUM:
					return new EnumSubUnitFigure(unitProp, "Enum");
				case FILE:
					return new FileSubUnitFigure(unitProp, "File");
				case FLOAT:
					return new ConstantSubUnitFigure(unitProp, "");
				case INTEGER:
					return new ConstantSubUnitFigure(unitProp, "");
				case JOB:
					return new NavigatedIdRefsSubUnitFigure(unitProp, "Job");
				case LIST:
					return new ListSubUnitFigure(unitProp, "List");
				// ACTION and MODULE share one figure that shows the referenced module's icon next
				// to its label.
				case ACTION:
				case MODULE:
					return new GenericModuleDefinitionReferenceSubUnitFigure(unitProp, "");
				case ASSOCIATION_ROLE_CHAIN:
					return new VolatileNavigatedIdRefsSubUnitFigure(unitProp, "Association");
				case ASSOCIATION_ROLE:
					return new VolatileNavigatedIdRefsSubUnitFigure(unitProp, "Association");
				case ROLES:
					return new NavigatedIdRefsSubUnitFigure(unitProp, "Roles");
				case SITE_VIEW:
					return new NavigatedIdRefsSubUnitFigure(unitProp, "Site View");
				case SMTP_SERVER:
					return new NavigatedIdRefsSubUnitFigure(unitProp, "SMTP Server");
				case SORT_ATTRIBUTES:
					return new SortAttributesSubUnitFigure(unitProp, "Sort Attributes");
				case STORE_PROCEDURE:
					return new ConstantSubUnitFigure(unitProp, "");
				case STRING:
					return new ConstantSubUnitFigure(unitProp, "");
				case TEXT:
					return new TextSubUnitFigure(unitProp);
				case WEB_SERVICE_PROVIDER:
					return new NavigatedIdRefsSubUnitFigure(unitProp, "Web Service Provider");
				case WEB_SERVICE_OPERATION:
					return new WebServiceOperationSubUnitFigure(unitProp, "Web Service Operation");
				case XSD_ELEMENT_PROPERTY:
					return new ConstantSubUnitFigure(unitProp, "");
				case XSD_TYPE:
					return new XSDTypeSubUnitFigure(unitProp, "XSD Type");
				default: {
					// other property types may declare their own figure class
					String customComponentPartFigureClass = unitProp.get("customComponentPartFigureClass");
					if (!Strings.isNullOrEmpty(customComponentPartFigureClass)) {
						try {
							Class<? extends ISubUnitFigure> clazz = (Class<? extends ISubUnitFigure>) Class.forName(customComponentPartFigureClass);
							Constructor<? extends ISubUnitFigure> ctor = clazz.getConstructor(IPluginProperty.class);
							return ctor.newInstance(unitProp);
						} catch (Throwable exception) {
							Logs.logError(exception, null, WRUIPlugin.getDefault().getBundle());
						}
					}
					break;
				}
			}
		} else {
			// Conditional expressions are tested before sub-component types, so they always get
			// their own figure.
			if (elem instanceof IConditionalExpression) {
				return new ConditionalExpressionFigure((IConditionalExpression) elem);
			}
			// Type references are excluded and get null; a plain sub-component type gets the
			// default SubUnitFigure unless it names a custom class.
			if (!(elem instanceof ISubPluginTypeReference) && elem instanceof ISubComponentType) {
				ISubComponentType subComponentType = (ISubComponentType) elem;
				String customComponentPartFigureClass = subComponentType.getCustomPluginPartFigureClass();
				if (Strings.isNullOrEmpty(customComponentPartFigureClass)) {
					return new SubUnitFigure((ISubPluginType) subComponentType);
				}
				try {
					Class<? extends ISubUnitFigure> clazz = (Class<? extends ISubUnitFigure>) Class.forName(customComponentPartFigureClass);
					// Unlike the property fallback, a custom sub-component figure needs a
					// constructor taking ISubPluginType. Here a failure is logged and null is
					// returned directly.
					Constructor<? extends ISubUnitFigure> ctor = clazz.getConstructor(ISubPluginType.class);
					return ctor.newInstance(subComponentType);
				} catch (Throwable exception) {
					Logs.logError(exception, null, WRUIPlugin.getDefault().getBundle());
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * A property figure with no property: its text is null, so update shows just the two padding
	 * spaces, and isEnabled reports false because unitProp is null.
	 */
	private final static class BlankFigure extends PropertyFigure {
		public BlankFigure() {
			super(null);
		}
		
		@Override
		public String computeText(IMFElement model, EditPartViewer editPartViewer) {
			return null;
		}
	}

	/**
	 * Stacks one centered label per condition found in the first sub-unit of the component whose
	 * resolved type is the same object as selector.
	 */
	private static class ConditionalExpressionFigure extends Figure implements ISubUnitFigure {

		private static final Color VOLATILE_SUB_UNIT_FG_COLOR_IMPLIED = ColorConstants.black;

		public static final Color SUB_UNIT_FG_COLOR_IMPLIED = ColorConstants.black;

		private final IConditionalExpression selector;

		/**
		 * Cached from the first condition whose static info could be read; cleared at the start of
		 * each update and shared by all of that update's labels.
		 */
		private IDomainClass refDomainClass;

		private String keyAttrLabel;

		public ConditionalExpressionFigure(IConditionalExpression selector) {
			this.selector = selector;
			ToolbarLayout layout = new ToolbarLayout(false);
			layout.setMinorAlignment(ToolbarLayout.ALIGN_CENTER);
			layout.setSpacing(4);
			setLayoutManager(layout);
			setOpaque(false);
		}

		public IFigure getContentPane() {
			return this;
		}

		@Override
		public final void paint(Graphics graphics) {
			// The copy is shrunk by one pixel for the outline. When the bounds are two pixels high
			// or less, the shrunk height is under 2 and only the children are painted, with no
			// box.
			Rectangle rect = getBounds().getCopy();
			rect.width--;
			rect.height--;
			if (rect.height < 2) {
				super.paint(graphics);
			} else {
				drawComponentPartBox(graphics, this, true);
				super.paint(graphics);
			}
		}

		public void update(IMFElement model, GraphicalViewer editPartViewer) {

			// The model must be an IPluginComponent and the viewer an MFScrollingGraphicalViewer;
			// both are cast without checks.
			IPluginComponent<?> pluginComponent = (IPluginComponent<?>) model; 
			// Old labels and cached info are dropped first so each update rebuilds the figure from
			// the current model only.
			removeAll();

			resetInfos();

			ComponentsProjectType componentsProjectType = UnitFigureHelper.getComponentsProjectTypeFromViewer( (MFScrollingGraphicalViewer) editPartViewer);

			// looking for the first conditionalExpression sub-component for this selector
			for (ISubUnit subUnit : pluginComponent.getSubUnitList()) {
				ISubPluginType subUnitType = (ISubPluginType) 
					UnitHelper.getSubComponentType(subUnit, componentsProjectType); 

				// Types are compared by identity, so the lookup must return the same instance the
				// figure was created with.
				if (subUnitType != selector) {
					continue;
				}
				String subUnitQName = subUnit.getQName().getName();
				// The prefix is the part of the sub-unit name before the last
				// "ConditionalExpression". For "orderConditionalExpression" the index is 5, giving
				// "order" and then "ORDER: ". A name starting with that word (index 0) or lacking
				// it (-1) gives no prefix.
				int lastSelIndex = subUnitQName.lastIndexOf("ConditionalExpression");
				String prefixConditionalExpressionName = lastSelIndex > 0 ? 
					subUnitQName.substring(0,lastSelIndex) : "";

				if (!prefixConditionalExpressionName.equals("")) {
					prefixConditionalExpressionName = prefixConditionalExpressionName.toUpperCase()+ ": ";
				}

				// for each selection calculate the expanded expression
				for (IMFElement condition  : subUnit.selectElements("*")) {
					retrieveInfos(condition);
					// The width budget is reduced by the prefix length so the bracketed text stays
					// near ABBREVIATE_WIDTH; with "ORDER: " (7 characters) the expression gets 33.
					String msg = SelectionExpressionToken.getExpandedCondition(condition, keyAttrLabel, PropertyFigure.ABBREVIATE_WIDTH - prefixConditionalExpressionName.length())
					;
					if (msg == null) {
						continue;
					}
					boolean isVolatile = false;
					// Any failure while checking volatility, including a class that was never
					// resolved, leaves the condition treated as non-volatile.
					try {
						isVolatile = DomainModelHelper.isVolatile(refDomainClass);	
					} catch(Throwable e) {
						//ignore
					}

					// The implied flag is read per condition, so labels in one figure may differ
					// in color.
					boolean isImplied = "true".equalsIgnoreCase(condition.valueOf("@implied"));
					msg = "[" + prefixConditionalExpressionName + msg +"]";
					// The result looks like " [ORDER: a = b] ", with one space of padding on each
					// side.
					Label label = new Label(" "+ msg+" ");
					label.setForegroundColor(computeForegroundColor(isVolatile, isImplied));

					// The font is set on the container; labels without their own font take their
					// parent's in draw2d.
					setFont(FontHelper.CONTENT_FIGURE_FONT);
					add(label);
				}
				// Only the first matching sub-unit is shown; later sub-units of the same type are
				// ignored.
				break;
			}
		}

		/**
		 * Chooses among four constants by volatility and implied state; all four are currently
		 * black, so the choice is visible only if one of them changes.
		 */
		private static Color computeForegroundColor(boolean isVolatile, boolean isImplied) {
			if (isVolatile) {
				if (isImplied) {
					return VOLATILE_SUB_UNIT_FG_COLOR_IMPLIED;
				} else {
					return VolatileNavigatedIdRefsSubUnitFigure.VOLATILE_SUB_UNIT_FG_COLOR;
				}
			} else {
				if (isImplied) {
					return SUB_UNIT_FG_COLOR_IMPLIED;
				} else {
					return PropertyFigure.SUB_UNIT_FG_COLOR;
				}
			}
		}

		public boolean relocateDirectEditCellEditor(CellEditor cellEditor) {
			return false;
		}

		public void dispose() {}

		public final IFigure getFigureForBorder() {
			return this;
		}

		private void resetInfos() {
			refDomainClass = null;
			keyAttrLabel = null;
		}

		/**
		 * Fills the cache at most once per update. If reading fails or yields nothing, the next
		 * condition tries again, so keyAttrLabel and refDomainClass always come from the same
		 * successful read.
		 */
		private void retrieveInfos(IMFElement condition) {

			if (refDomainClass != null) {
				return;
			}

			ConditionalExpressionStaticInfo p = null;
			try {
				p = ConditionalExpressionStaticInfo.retrieveStaticInfos(condition, WebMLElementLabelProvider.INSTANCE);
			} catch (Exception e) {
				//ignore
			}

			if (p == null) {
				return;
			}  

			refDomainClass = p.refDomainClass;
			keyAttrLabel = p.keyAttrLabel;
		}
	}

	/**
	 * Shows the raw attribute value, shortened to ABBREVIATE_WIDTH.
	 */
	private final static class ConstantSubUnitFigure extends PropertyFigure {

		private String attributeName;

		private String missingLabel;

		public ConstantSubUnitFigure(IPluginProperty unitProp, String missingLabel) {
			super(unitProp);
			attributeName = unitProp.get("attributeName");
			this.missingLabel  = (StringUtils.defaultIfEmpty(missingLabel, "")).trim();
		}

		@Override
		public String computeText(IMFElement model, EditPartViewer editPartViewer) {
			// With missing label "X" an empty value becomes "?X?"; with an empty missing label it
			// stays empty, since abbreviating "" returns "".
			String value = model.valueOf("@" + attributeName);
			if (value.equals("") && ( !missingLabel.equals("") )) {
				value = "?" + missingLabel + "?";
			} else {
				value = StringUtils.abbreviate(value, ABBREVIATE_WIDTH);
			}
			return value;
		}
	}

	private final static class EnumSubUnitFigure extends PropertyFigure {

		private String attributeName;

		/**
		 * values and labels are parallel arrays filled in enum item order, so one index maps a
		 * stored value to its label.
		 */
		private String[] values;

		private String[] labels;

		private String missingLabel;

		private boolean hideFigureWhenEmpty;

		public EnumSubUnitFigure(IPluginProperty unitProp, String missingLabel) {
			super(unitProp);
			attributeName = unitProp.get("attributeName");
			List<IEnumItem> enumItems = ((IEnumPluginProperty) unitProp).getItems();
			int count = enumItems.size();
			values = new String[count];
			labels = new String[count];
			for (int i = 0; i < count; ++i) {
				values[i] = enumItems.get(i).getValue();
				labels[i] = enumItems.get(i).getLabel();
			}
			this.missingLabel  = (StringUtils.defaultIfEmpty(missingLabel, "")).trim();
			// Only the exact, case-sensitive string "true" enables hiding.
			this.hideFigureWhenEmpty = "true".equals(unitProp.get("hideFigureWhenEmpty"));
		}

		@Override
		public String computeText(IMFElement model, EditPartViewer editPartViewer) {
			String value = model.valueOf("@" + attributeName);
			if (value.equals("")) {
				if (!hideFigureWhenEmpty) {
					return "?" + missingLabel + "?";
				} else {
					return "";
				}
			}
			String msg = null;
			// ArrayUtils.indexOf returns the first match, so with duplicate values the first
			// item's label wins; an unknown value shows as empty text.
			int index = ArrayUtils.indexOf(values, value);
			if (index >= 0) {
				msg = labels[index];
			} else {
				msg = "";
			}
			return StringUtils.abbreviate(msg, ABBREVIATE_WIDTH);
		}

		/**
		 * The icon name is the raw stored enum value, or null when the attribute is empty.
		 */
		@Override
		public String getIconName(IMFElement unit) {
			return StringUtils.defaultIfEmpty(unit.valueOf("@"
					+ attributeName), null);
		}
	}

	private final static class FileSubUnitFigure extends PropertyFigure {

		private String attributeName;

		private String missingLabel;

		public FileSubUnitFigure(IPluginProperty unitProp, String missingLabel) {
			super(unitProp);
			attributeName = unitProp.get("attributeName");
			this.missingLabel  = (StringUtils.defaultIfEmpty(missingLabel, "")).trim();
		}

		@Override
		public String computeText(IMFElement model, EditPartViewer editPartViewer) {
			String value = model.valueOf("@" + attributeName);
			if (value.equals("")) {
				return "?" + missingLabel + "?";
			}
			// Keeps only the last path segment: "a/b/c.txt" shows "c.txt"; with no slash,
			// lastIndexOf gives -1 and the whole value is kept.
			value = value.substring(value.lastIndexOf('/') + 1);
			return StringUtils.abbreviate(value, ABBREVIATE_WIDTH);
		}
	}
	
	/**
	 * A three-column row: the referenced module's icon, the component's label text, and a blank
	 * icon on the right.
	 */
	private static class GenericModuleDefinitionReferenceSubUnitFigure extends Figure implements ISubUnitFigure {
		
		protected final String attributeName;
		protected final String missingLabel;
		protected final boolean hideFigureWhenEmpty;
		
		protected final Label leftIconLabel;
		protected final Label textLabel;
		protected final Label rightIconLabel;
			
		public GenericModuleDefinitionReferenceSubUnitFigure(IPluginProperty unitProp,String missingLabel) {
			attributeName = unitProp.get("attributeName");
			this.missingLabel = Strings.nullToEmpty(missingLabel).trim();
			this.hideFigureWhenEmpty =  "true".equals(unitProp.get("hideFigureWhenEmpty"));
			
			// setup figure grid
			GridLayout layout = new GridLayout(3, false);
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			setLayoutManager(layout);
			
			setFont(FontHelper.CONTENT_FIGURE_FONT);

			setOpaque(false);
			setForegroundColor(ColorConstants.black);
			// This later call replaces CONTENT_FIGURE_FONT, so the row is drawn in BASE_FONT.
			setFont(FontHelper.BASE_FONT);
			setOpaque(false);
			
			// add images
			leftIconLabel = new Label();
			textLabel = new Label();
			rightIconLabel = new Label();
			
			// add to owner
			add(leftIconLabel);
			add(textLabel);
			add(rightIconLabel);
		}
		
		@Override
		public Dimension getPreferredSize(int wHint, int hHint) {
			// The width comes from the grid layout, but the height is fixed at 20 pixels whatever
			// the content.
			Dimension dim = super.getPreferredSize(wHint, hHint);
			dim.height = 20;
			return dim;
		}
	
	    public String computeText(IMFElement model, EditPartViewer editPartViewer) {
	    	// The text is the label provider's text for the whole model, not the attribute value.
	    	// When it is empty and hiding is off, an empty missing label gives "?".
	    	String idRef = WebMLElementLabelProvider.INSTANCE.getText(model);
			if (idRef.equals("")) {
				if (!hideFigureWhenEmpty) {
					if (!Strings.isNullOrEmpty(missingLabel))
						return "?" + missingLabel + "?";
					else
						return "?";
				} else {
					return "";
				}
			}
			return StringUtils.abbreviate(idRef, IMFElementLabelProvider.DEFAULT_ABBREVIATE_WIDTH);
	    }
	    
	    @Nonnull
	    public Image computeImage(IMFElement model) {
	    	
	    	// Falls back to the blank image when the attribute is empty, no element has that id,
	    	// the element has no gr:icon attribute, or the provider returns no image, so the
	    	// result is never null.
	    	String moduleId = model.valueOf("@" + attributeName);
	    	IMFElement module = !Strings.isNullOrEmpty(moduleId) ? model.getElementById(moduleId) : null;
			if (module == null) {
	    		return MFImages.get(MFImages.Key.BLANK);
	    	}
			
			if (Strings.isNullOrEmpty(module.valueOf("@gr:icon"))) {
				return MFImages.get(MFImages.Key.BLANK);
			}
	    		    	
	    	Image img = WebMLElementLabelProvider.INSTANCE.getImage(module);
	    	if (img == null) {
	    		return MFImages.get(MFImages.Key.BLANK);
	    	}
	    	
	    	return img;
	    }

		public IFigure getContentPane() {
			return this;
		}
	
		public void update(IMFElement model, GraphicalViewer editPartViewer) {
			// update images
			leftIconLabel.setIcon(computeImage(model));
			textLabel.setText(Strings.nullToEmpty(computeText(model, editPartViewer)));
			rightIconLabel.setIcon(MFImages.get(MFImages.Key.BLANK));
		}
	
		public void dispose() {}
	
		public boolean relocateDirectEditCellEditor(CellEditor cellEditor) {
			return false;
		}
	
		public IFigure getFigureForBorder() {
			return this;
		}
	}	
	
	/**
	 * Common type returned by create; it adds nothing to IMFFigure.
	 */
	interface ISubUnitFigure extends IMFFigure {
	}

	private final static class ListSubUnitFigure extends PropertyFigure {

		private String elementName;

		private String attributeName;

		private String missingLabel;

		public ListSubUnitFigure(IPluginProperty unitProp, String missingLabel) {
			super(unitProp);
			elementName = unitProp.get("elementName");
			attributeName = unitProp.get("attributeName");
			this.missingLabel  = (StringUtils.defaultIfEmpty(missingLabel, "")).trim();
		}

		@Override
		public String computeText(IMFElement model, EditPartViewer editPartViewer) {
			// Joins one attribute from each child element with '|': children valued "a" and "b"
			// give "a|b". With no children, or one child whose value is empty, the joined text is
			// empty and "?List?" is shown.
			List<IWebMLElement> subElems = model.selectElements(elementName);
			List<String> atts = new ArrayList<String>(subElems.size());
			for (IWebMLElement subElem : subElems) {
				String value = subElem.valueOf("@" + attributeName);
				atts.add(value);
			}
			String msg = StringUtils.join(atts.iterator(), '|');
			if (msg.equals("")) {
				return "?" + missingLabel + "?";
			}
			// The joined string, not an element, is passed to the label provider for display text.
			msg = WebMLElementLabelProvider.INSTANCE.getText(msg);
			return  StringUtils.abbreviate(msg, ABBREVIATE_WIDTH);
		}
	}

	private static class NavigatedIdRefsSubUnitFigure extends PropertyFigure {

		protected final String attributeName;

		protected final String missingLabel;
		
		protected final boolean hideFigureWhenEmpty;

		public NavigatedIdRefsSubUnitFigure(IPluginProperty unitProp, String missingLabel) {
			super(unitProp);
			this.unitProp = unitProp;
			attributeName = unitProp.get("attributeName");
			this.missingLabel  = (StringUtils.defaultIfEmpty(missingLabel, "")).trim();
			this.hideFigureWhenEmpty = "true".equals(unitProp.get("hideFigureWhenEmpty"));
		}

		@Override
		public String computeText(IMFElement model, EditPartViewer editPartViewer) {
			String idRef = model.valueOf("@" + attributeName);
			if (idRef.equals("")) {
				if (!hideFigureWhenEmpty) {
					return "?" + missingLabel + "?";
				} else {
					return "";
				}
			}
			// The stored reference text is resolved into display labels against the model's root
			// element.
			idRef = WebMLElementLabelProvider.getIdRefsValueAsText(model.getRootElement(), idRef);
			return StringUtils.abbreviate(idRef, IMFElementLabelProvider.DEFAULT_ABBREVIATE_WIDTH);
		}
	}

	/**
	 * Base for single-label property figures: subclasses supply computeText and may override
	 * postUpdate, while update and paint stay fixed.
	 */
	public abstract static class PropertyFigure extends Label implements ISubUnitFigure {

		/**
		 * Character limit for StringUtils.abbreviate: a 50-character text becomes its first 37
		 * characters followed by "...".
		 */
		public static final int ABBREVIATE_WIDTH = 40;

		public static final Color SUB_UNIT_FG_COLOR = ColorConstants.black;

		protected IPluginProperty unitProp;
		
		/**
		 * True by default; ViewComponentSubFigure switches it on the figure it wraps and on itself
		 * so only one of the two draws a box.
		 */
		protected boolean drawBox;

		public PropertyFigure(IPluginProperty unitProp) {
			this.unitProp = unitProp;			
			this.drawBox = true;
			setForegroundColor(SUB_UNIT_FG_COLOR);
			setFont(FontHelper.CONTENT_FIGURE_FONT);
			setOpaque(false);
		}

		public IFigure getContentPane() {
			return this;
		}

		public boolean relocateDirectEditCellEditor(CellEditor cellEditor) {
			return false;
		}

		public void dispose() {}

		public final IFigure getFigureForBorder() {
			return this;
		}

		/**
		 * Enabled only when both the element and the property exist and the property reports
		 * itself enabled for a set holding just that element.
		 */
		public boolean isEnabled(IMFElement unit) {
			if (unit == null || unitProp == null || !unitProp.isEnabled(Collections
					.singleton(unit))) {
				return false;
			}
			return true;
		}

		public String getIconName(IMFElement unit) {
			return null;
		}

		@Deprecated
		public boolean changeFigureIcon() {
			if(unitProp == null) return false;
			return "true".equals(unitProp.get("changeFigureIcon"));
		}

		public final void update(IMFElement model, GraphicalViewer editPartViewer) {
			// A null text becomes "", and the result is padded with one space on each side before
			// postUpdate runs.
			setText(" "+Strings.nullToEmpty(computeText(model, editPartViewer))+" ");
			postUpdate(model, editPartViewer);
		}

		/**
		 * No-op hook run after the text is set; subclasses use it to recolor or update children.
		 */
		void postUpdate(IMFElement model, GraphicalViewer editPartViewer) {
		}

		public abstract String computeText(IMFElement model, EditPartViewer editPartViewer);

		@Override
		public final void paint(Graphics graphics) {
			if ("".equals("xxx")) {
				graphics.pushState();
				try {
					graphics.setBackgroundColor(ColorConstants.blue);
					Rectangle r = getBounds().getCopy();
					graphics.fillRectangle(r);

					graphics.setForegroundColor(ColorConstants.yellow);
					graphics.setLineWidth(2);
					r.width--;
					r.height--;
					graphics.drawRectangle(r);
				} finally {
					graphics.restoreState();
					graphics.popState();
				}
			}
			// The box is filled before the label paints, so the text appears on top of the white
			// background.
			drawComponentPartBox(graphics, this, drawBox);
			super.paint(graphics);
		}

	}

	/**
	 * Saves the caller's colors and restores them in finally so later painting is unaffected. The
	 * fill covers the full bounds, while the outline is one pixel smaller so its right and bottom
	 * edges fall inside: bounds of 100x20 give a 99x19 rectangle.
	 */
	private static void drawComponentPartBox(Graphics graphics, IMFFigure figure, boolean drawBox) {
		if (drawBox == false) {
			return;
		}
		Color foregroundColor = graphics.getForegroundColor();
		Color backgroundColor = graphics.getBackgroundColor();
		try {
			Rectangle rect = figure.getBounds().getCopy();
			graphics.setForegroundColor(ATTRIBUTE_BORDER_COLOR);
			graphics.setBackgroundColor(ColorConstants.white);
			graphics.fillRectangle(rect);
			rect.width--;
			rect.height--;
			graphics.drawRectangle(rect);
		} finally {
			graphics.setForegroundColor(foregroundColor);
			graphics.setBackgroundColor(backgroundColor);
		}
	}

	private final static class SortAttributesSubUnitFigure extends PropertyFigure {

		private String elementName;

		private String attributeName;

		private String missingLabel;

		public SortAttributesSubUnitFigure(IPluginProperty unitProp, String missingLabel) {
			super(unitProp);
			elementName = unitProp.get("elementName");
			attributeName = unitProp.get("attributeName");
			this.missingLabel  = (StringUtils.defaultIfEmpty(missingLabel, "")).trim();
		}

		@Override
		public String computeText(IMFElement model, EditPartViewer editPartViewer) {
			// Each child holds an attribute id that is resolved to its label; "[desc]" is appended
			// when the child's order is "descending". Ids that do not resolve to an IAttribute
			// show as "?id?". Name ascending and Date descending give "Name|Date[desc]".
			List<IWebMLElement> subElems = model.selectElements(elementName);
			List<String> atts = new ArrayList<String>(subElems.size());
			for (IWebMLElement subElem : subElems) {
				String attrId = subElem.valueOf("@" + attributeName);
				IMFElement attr = subElem.getElementById(attrId);
				if (attr instanceof IAttribute) {
					String attrLabel = WebMLElementLabelProvider.INSTANCE
							.getText(attr);
					if (subElem.valueOf("@order").equals("descending")) {
						atts.add(attrLabel + "[desc]");
					} else {
						atts.add(attrLabel);
					}
				} else {
					atts.add('?' + attrId + '?');
				}
			}
			String msg = StringUtils.join(atts.iterator(), '|');
			if (msg.equals("")) {
				return "?" + missingLabel + "?";
			}
			msg = WebMLElementLabelProvider.INSTANCE.getText(msg);
			return  StringUtils.abbreviate(msg, ABBREVIATE_WIDTH);
		}
	}

	/**
	 * Lists the labels of all sub-units of the component that match the given sub-component type,
	 * sorted alphabetically.
	 */
	static class SubUnitFigure extends Figure implements ISubUnitFigure {

		private final ISubPluginType type;

		public SubUnitFigure(ISubPluginType type) {
			this.type = type;

			ToolbarLayout layout = new ToolbarLayout(false);
			layout.setMinorAlignment(ToolbarLayout.ALIGN_CENTER);
			layout.setSpacing(4);
			setLayoutManager(layout);

			setFont(FontHelper.CONTENT_FIGURE_FONT);
			setOpaque(false);
		}

		public IFigure getContentPane() {
			return this;
		}

		@Override
		public void paint(Graphics graphics) {
			drawComponentPartBox(graphics, this, true);
			super.paint(graphics);
		}

		public void update(IMFElement model, GraphicalViewer editPartViewer) {
			IPluginComponent<?> pluginComponent = (IPluginComponent<?>) model; 
			removeAll();

			List<String> labels = Lists.newArrayList();
			String requiredSubUnitType = type.getElementName();
			ComponentsProjectType componentsProjectType = UnitFigureHelper
					.getComponentsProjectTypeFromViewer( (MFScrollingGraphicalViewer) 
							editPartViewer);
			// Children are first selected by the type's element name, then kept only if they are
			// sub-units whose resolved type is this same instance.
			for (IMFElement child : pluginComponent.selectElements(requiredSubUnitType)) {
				if (!(child instanceof ISubUnit)) {
					continue;
				}
				ISubUnit subUnit = (ISubUnit) child;
				ISubPluginType subUnitType = (ISubPluginType) UnitHelper
						.getSubComponentType(subUnit, componentsProjectType);

				if (subUnitType != type) {
					continue;
				}
				// Concatenating with "" makes every entry non-null (a null text becomes "null"),
				// so the sort below cannot fail.
				labels.add(WebMLElementLabelProvider.INSTANCE.getText(subUnit) + "");
			}
			// Natural String order, so uppercase labels sort before lowercase ones.
			Collections.sort(labels);

			for (String l : labels) {
				Label label = new Label(" "
						+ StringUtils.abbreviate(l, PropertyFigure.ABBREVIATE_WIDTH) + " ") {
					@Override
					public void paint(Graphics graphics) {
						if ("x".equals("")) {
							Rectangle rect = getBounds().getCopy();
							graphics.setForegroundColor(ColorConstants.red);
							graphics.drawRectangle(rect.getCropped(new Insets(0,
									0, 1, 1)));
						}
						super.paint(graphics);
					}
				};
				// Each label is padded, shortened to ABBREVIATE_WIDTH and drawn in the standard
				// sub-unit color.
				label.setForegroundColor(PropertyFigure.SUB_UNIT_FG_COLOR);
				add(label);
			}
		}

		public boolean relocateDirectEditCellEditor(CellEditor cellEditor) {
			return false;
		}

		public void dispose() {}

		public final IFigure getFigureForBorder() {
			return this;
		}
	}

	/**
	 * Shows only the first line of an element's text content.
	 */
	private final static class TextSubUnitFigure extends PropertyFigure {

		private String elemName;

		public TextSubUnitFigure(IPluginProperty unitProp) {
			super(unitProp);
			elemName = unitProp.get("elementName");
		}

		@Override
		public String computeText(IMFElement model, EditPartViewer editPartViewer) {
			// StringUtils.split treats both \r and \n as separators and drops empty tokens:
			// "abc\r\ndef" gives "abc" and "def" and displays "abc [..]". Text with no content
			// returns null, which update shows as two spaces.
			String[] lines = StringUtils.split(model.valueOf("string(" + elemName
					+ ')'), "\r\n");
			if (lines.length > 0) {
				return StringUtils.abbreviate(lines[0], ABBREVIATE_WIDTH)
						+ (lines.length > 1 ? " [..]" : "");
			} else {
				return null;
			}
		}
	}

	/**
	 * Wraps a main PropertyFigure in a one-column grid and updates any IMFFigure children together
	 * with it, moving the box between the wrapper and the main figure.
	 */
	private static class ViewComponentSubFigure extends PropertyFigure {

		private IMFFigure fMainFigure;
		
		public ViewComponentSubFigure(IPluginProperty unitProp) {
			super(unitProp);
			GridLayout layout = new GridLayout(1, false);
			layout.marginWidth = 3;
			layout.marginHeight = 3;
			layout.horizontalSpacing = 2;
			layout.verticalSpacing = 2;
			setLayoutManager(layout);
		}
		
		@Override
		public IFigure getContentPane() {
			return this;
		}
		
		public boolean setMainFigure(IMFFigure mainFigure) {
			if (mainFigure == null || mainFigure instanceof PropertyFigure == false) {
				return false;
			}
			this.fMainFigure = mainFigure;
			
			((PropertyFigure)fMainFigure).drawBox = false;
			add(fMainFigure,new GridData(GridData.CENTER, GridData.CENTER, true, true));
			return true;
		}
		
		@Override
		public void postUpdate(IMFElement model, GraphicalViewer editPartViewer) {
			this.drawBox = false;
			
			for (Object child : getChildren()) {
				if (!(child instanceof IMFFigure)) {
					continue;
				}
				((IMFFigure)child).update(model, editPartViewer);
				if (child instanceof ConditionalExpressionFigure && 
						!((ConditionalExpressionFigure)child).getChildren().isEmpty()) {
					this.drawBox = true;
				}
			}
			
			if (drawBox && ((PropertyFigure)fMainFigure).drawBox) {
				((PropertyFigure)fMainFigure).drawBox = false;
			}
			
			if (!drawBox && !((PropertyFigure)fMainFigure).drawBox) {
				((PropertyFigure)fMainFigure).drawBox = true;
			}
		}
		
		public void dispose() {
		}
		
		@Override
		public boolean relocateDirectEditCellEditor(CellEditor cellEditor) {
			return false;
		}
		
		/**
		 * Returns four spaces when the main figure has text and empty text otherwise. The main
		 * figure's computeText runs here and again when it is updated in postUpdate.
		 */
		@Override
		public String computeText(IMFElement model, EditPartViewer editPartViewer) {
			if (getChildren().isEmpty()) {
				return "";
			}
			
			if (!Strings.isNullOrEmpty(((PropertyFigure)fMainFigure).computeText(model, editPartViewer))) {
				return "    ";
			}

			return "";
		}
		
	}
	
	/**
	 * Same text as its parent, but recolors the label after each update depending on whether any
	 * referenced element is volatile.
	 */
	private final static class VolatileNavigatedIdRefsSubUnitFigure extends NavigatedIdRefsSubUnitFigure {
	   
		private static final Color VOLATILE_SUB_UNIT_FG_COLOR = ColorConstants.black;

		public VolatileNavigatedIdRefsSubUnitFigure(IPluginProperty unitProp, String missingLabel) {
			super(unitProp, missingLabel);
		}

		@Override
		public void postUpdate(IMFElement unit, GraphicalViewer editPartViewer) {
			try {
				// The attribute value is split into ids using "(). " as separators. The first
				// volatile referenced element sets the volatile color and returns; any error is
				// ignored and the standard color is used.
				List<String> idRefList = NavigationHelper.getIdRefList(unit
						.valueOf("@" + attributeName), "(). ", null);
				for (String idRef : idRefList) {
					IMFElement refElem = unit.getElementById(idRef);
					if (DomainModelHelper.isVolatile(refElem)) {
						setForegroundColor(VOLATILE_SUB_UNIT_FG_COLOR);
						return;
					}
				}
			} catch (Throwable e) {
				// ignore
			}

			setForegroundColor(SUB_UNIT_FG_COLOR);			
		}
	}
	
	private final static class WebServiceOperationSubUnitFigure extends PropertyFigure {

		private String attributeName;

		private String missingLabel;

		private boolean hideFigureWhenEmpty;

		public WebServiceOperationSubUnitFigure(IPluginProperty unitProp, String missingLabel) {
			super(unitProp);
			attributeName = unitProp.get("attributeName");
			this.missingLabel = (StringUtils.defaultIfEmpty(missingLabel, "")).trim();
			this.hideFigureWhenEmpty = "true".equals(unitProp.get("hideFigureWhenEmpty"));
		}

		@Override
		public String computeText(IMFElement model, EditPartViewer editPartViewer) {
			String value = model.valueOf("@" + attributeName);
			if (value.equals("")) {
				if (hideFigureWhenEmpty) {
					return "";
				}
				value = "?" + missingLabel + "?";
			} else {
				// The value is split on "/" and only the first segment is shortened to 13
				// characters: "VeryLongServiceName/op" becomes "VeryLongSe.../op" before the
				// overall ABBREVIATE_WIDTH limit applies. StringUtils.split drops empty segments,
				// so repeated slashes collapse.
				String[] tokens = StringUtils.split(value, "/");
				tokens[0] = StringUtils.abbreviate(tokens[0], 13);
				value = StringUtils.abbreviate(StringUtils.join(tokens, "/"), ABBREVIATE_WIDTH);				
			}
			return value;
		}
	}

	private final static class XSDTypeSubUnitFigure extends PropertyFigure {

		private String attributeName;

		private String missingLabel;

		public XSDTypeSubUnitFigure(IPluginProperty unitProp, String missingLabel) {
			super(unitProp);
			attributeName = unitProp.get("attributeName");
			this.missingLabel  = (StringUtils.defaultIfEmpty(missingLabel, "")).trim();
		}

		@Override
		public String computeText(IMFElement model, EditPartViewer editPartViewer) {
			String value = model.valueOf("@" + attributeName);
			// Two spaces are inserted before the first '[' when it is not the first character:
			// "string[0..1]" displays as "string  [0..1]".
			int index = value.indexOf("[");
			if (index > 0) {
				value = value.substring(0, index) + "  "+ value.substring(index);
			}
			if (value.equals("")) {
				value = "?" + missingLabel + "?";
			} else {
				value = StringUtils.abbreviate(value, ABBREVIATE_WIDTH);
			}
			return value;
		}
	}
		
}
