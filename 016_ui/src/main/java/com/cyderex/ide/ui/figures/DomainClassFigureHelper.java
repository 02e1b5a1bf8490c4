/*
 * Fills the comment areas of a domain-class figure. The extra title area gets the Java class or
 * field name made from the element's @name. The content area gets a capped list of the entity's
 * attributes. DomainClassFigure calls the entity overloads, and each method that adds labels first
 * replaces the target figure's layout with a vertical ToolbarLayout.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.figures.DefaultCommentToolTipFigure;
import com.cyderex.commons.startup.commons.FontHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.jdt.ui.JavaUI;

final class DomainClassFigureHelper {
	
	/**
	 * Gates both extra-title methods; when it is false they leave the figure untouched.
	 */
	private static final boolean SHOW_JAVA_NAMES = "".equals("");

	private DomainClassFigureHelper() {
		
	}
	

	
	static void fillExtraTitleCommentContent(IFigure extraTitleFigure,
			IAttribute attribute) {
		if (!SHOW_JAVA_NAMES)
			return;

		extraTitleFigure.setLayoutManager(new ToolbarLayout());
		Label javaNameLabel = new Label();

		javaNameLabel.setFont(DefaultCommentToolTipFigure.BASE_COMMENT_FONT);
		javaNameLabel.setTextPlacement(PositionConstants.EAST);
		javaNameLabel.setLabelAlignment(PositionConstants.LEFT);
		javaNameLabel.setForegroundColor(ColorConstants.darkBlue);
		javaNameLabel.setIcon(JavaUI.getSharedImages().getImage("org.eclipse.jdt.ui.field_public_obj.gif"));
		javaNameLabel.setText(ClassHelper.toValidFieldName(attribute.valueOf("@name")));

		extraTitleFigure.add(javaNameLabel);

	}

	/**
	 * Same as the attribute version, but it uses the class icon and a valid class name.
	 */
	static void fillExtraTitleCommentContent(IFigure extraTitleFigure,
			IDomainClass entity) {
		if (!SHOW_JAVA_NAMES)
			return;

		extraTitleFigure.setLayoutManager(new ToolbarLayout());
		
	
		Label javaNameLabel = new Label();

		javaNameLabel.setFont(DefaultCommentToolTipFigure.BASE_COMMENT_FONT);
		javaNameLabel.setTextPlacement(PositionConstants.EAST);
		javaNameLabel.setLabelAlignment(PositionConstants.LEFT);
		javaNameLabel.setForegroundColor(ColorConstants.darkBlue);
		javaNameLabel.setIcon(JavaUI.getSharedImages().getImage("org.eclipse.jdt.ui.class_obj.gif"));
		javaNameLabel.setText(ClassHelper.toValidClassName(entity.valueOf("@name")));

		extraTitleFigure.add(javaNameLabel);
	}	
	
	static void fillCustomCommentContent(IFigure contentFigure, IDomainClass entity) {
		// Attributes are listed only when the entity hides them in the diagram, that is, when
		// @gr:hideAttributes is "true".
		if (!entity.valueOf("@gr:hideAttributes").equals("true")) {
			return;
		}
		contentFigure.setLayoutManager(new ToolbarLayout());
		List<IAttribute> attributes = new ArrayList<IAttribute>();
		// Attributes named by @attributeOrder come first, in that order, followed by any remaining
		// Attribute children. The contains check keeps each attribute once, and each element found
		// by id is cast to IAttribute.
		List<IMFElement> elems = ((MFElement)entity.getRootElement()).getElementsById(entity.valueOf("@attributeOrder"));		
		for (IMFElement elem : elems) {
			attributes.add((IAttribute)elem);
		}
		for (IMFElement elem : entity.selectElements("Attribute")) {
			if (!attributes.contains(elem)) {
				attributes.add((IAttribute)elem);
			}
		}
		int cnt = attributes.size();
		// At 22 or more attributes, only the first 20 are shown plus a summary line. So 21
		// attributes show all 21, while 25 show 20 and then "... and other 5 attributes".
		boolean exced = cnt>=22;
		if (exced) {
			cnt = 20;
		}
		for (int i=0; i<cnt; i++) {
			IMFElement attr = attributes.get(i);
			Label attrLabel = new Label();
			attrLabel.setFont(DefaultCommentToolTipFigure.BASE_COMMENT_FONT);
			attrLabel.setTextPlacement(PositionConstants.EAST);
			attrLabel.setLabelAlignment(PositionConstants.LEFT);
			attrLabel.setForegroundColor(ColorConstants.darkBlue);		
			attrLabel.setIcon(WebMLElementLabelProvider.INSTANCE
					.getImage(attr));
			attrLabel.setText(WebMLElementLabelProvider.INSTANCE
					.getText(attr));
			// Italic marks a derived attribute, or any attribute of a view entity, and replaces
			// the comment font set above.
			if (attr.valueOf("@derivationQuery").equals("")
					&& !entity.valueOf("@db:isView")
							.equals("true")) {
				attrLabel.setFont(FontHelper.BASE_FONT);
			} else {
				attrLabel.setFont(FontHelper.ITALIC_FONT);
			}
			contentFigure.add(attrLabel);
		}
		if (exced) {
			Label  attrLabel = new Label();
			attrLabel.setFont(DefaultCommentToolTipFigure.BASE_COMMENT_FONT);
			attrLabel.setTextPlacement(PositionConstants.EAST);
			attrLabel.setLabelAlignment(PositionConstants.LEFT);
			attrLabel.setForegroundColor(ColorConstants.darkBlue);
			attrLabel.setText("... and other "+(attributes.size()-cnt)+" attributes");
			contentFigure.add(attrLabel);
			
		}
	}
}
