package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * A reference to a single element chosen among those an XPath (evaluated on the selected
 * element) selects; without an XPath, among all elements like {@link IdRefsPropertyItem}.
 */
public class IdRefByXPathPropertyItem extends IdRefsPropertyItem {

	private String xpath;

	/** The XPath of the candidates, evaluated on the selected element. */
	public void setXPath(String xpath) {
		this.xpath = xpath;
	}

	public String getXPath() {
		return xpath;
	}

	@Override
	protected List<?> getAvailableElements(IMFElement elem, boolean multiple) {
		if (xpath == null || xpath.isEmpty() || elem == null) {
			return super.getAvailableElements(elem, multiple);
		}
		return elem.selectElements(xpath);
	}

	public IdRefByXPathPropertyItem(String attrName, String labelText, String descriptionDialog, boolean enableClearLink,
			int externalEditorsCount) {
		super(attrName, labelText, descriptionDialog, enableClearLink, externalEditorsCount);
	}

	public IdRefByXPathPropertyItem(String attrName, String labelText, String descriptionDialog, int clearLinkIndex,
			int externalEditorsCount, String jumperBtnToolTip, Image jumperBtnImg, Image jumperBtnDisImg) {
		super(attrName, labelText, descriptionDialog, clearLinkIndex, externalEditorsCount, jumperBtnToolTip,
				jumperBtnImg, jumperBtnDisImg);
	}
}
