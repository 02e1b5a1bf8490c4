/*
 * Verifies that each special style page configured for a WebModel, SiteView or Page exists on
 * disk, and offers to remove the attribute that points to it when it does not. For every
 * StylePageType, doCheck reads the element's style attribute in the layout namespace and goes on
 * only if explorer lists that style as configured. It then asks the layout model for the page file
 * of that type and reports FILE_MISSING when the path is not a regular file.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.WebMLPropertyGroup;
import com.cyderex.ide.model.validation.LayoutProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.model.Constants;
import com.cyderex.model.layout.StylePageType;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Checks if style configured special pages exist, otherwise fix removing
 * properties
 *
 *
 *
 */
public class SpecialPageCheck extends AbstractWebCheck {
    private static final Set<QName> QNAMES = Collections
            .unmodifiableSet(toQNames("WebModel", "SiteView", "Page"));

    /**
     * Constructor
     */
    public SpecialPageCheck() {
        super(QNAMES);
    }

    @Override
    protected void doCheck(final Element checkElem) {
        for (StylePageType type : StylePageType.values()) {
            String style = checkElem.attributeValue(QName.get("style",
                    Constants.LAYOUT_NS));
            // An element whose style is not among the configured ones gets no file checks at all,
            // for any page type.
            boolean isStyleValid = explorer.styles().getConfigured()
                    .contains(style);
            if (isStyleValid) {
                File file = explorer.layoutModel()
                        .getStylePageFile(checkElem, type);
                // isFile is false both for a path that does not exist and for a directory.
                if (!file.isFile()) {
                    // The label comes from the enum constant name, lower-cased and then passed
                    // through Strings2.capitalize, and is followed by ' style page'.
                    String propLabel = type.name().toLowerCase();
                    propLabel = Strings2.capitalize(propLabel) + " style page";
                    // The fix removes the attribute named by this page type's qualified name, and
                    // the problem opens on the layout property tab.
                    IFix<?> fix = fixFactory
                            .removeAttribute(type
                                    .getAttributeQName()
                                    .getQualifiedName());
                    createProblem(LayoutProblem.FILE_MISSING,
                            propLabel + " '" + file + "' not found", new Object[0])
                            .propertyTabId(WebMLPropertyGroup.LAYOUT
                                    .getId())
                            .withFix(fix).add();
                }

            }
        }
    }
}
