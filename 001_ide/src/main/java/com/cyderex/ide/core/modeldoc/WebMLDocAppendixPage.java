/*
 * Appendix page base for web models that replaces the generic appendix container with a
 * web-specific one. The private container sends item, div, path-element and card creation to
 * WebMLContainerUtils, passing itself so the shared helpers act on this container. It decides
 * whether a node may carry a reference with the same rule the web doc sheets use. Subclasses
 * provide only the appendix kind and context.
 */
package com.cyderex.ide.core.modeldoc;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.AppendixInfoKind;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.model.AbstractAppendixPage;
import com.cyderex.commons.mf.modeldoc.model.Card;
import com.cyderex.commons.mf.modeldoc.model.Div;
import com.cyderex.commons.mf.modeldoc.model.Item;
import com.cyderex.ide.core.modeldoc.model.WebMLContainerUtils;
import com.cyderex.ide.core.modeldoc.sheets.AbstractWebMLDocSheet;

import java.util.List;
import java.util.Set;

public abstract class WebMLDocAppendixPage extends AbstractAppendixPage {

    protected WebMLDocAppendixPage(AppendixInfoKind appendixInfoKind, IModelDocContext modelDocContext) {

        super(appendixInfoKind, modelDocContext);
    }

    @Override
    protected final AppendixContainer createAppendixContainer(final IModelDocContext modelDocContext) {

        return new WebMLAppendixContainer(modelDocContext);
    }

    private static class WebMLAppendixContainer extends AppendixContainer {

        protected WebMLAppendixContainer(final IModelDocContext modelDocContext) {
            super(modelDocContext);
        }

        @Override
        protected final Item createItem(final String label, final IMFElement elementToRef, final String tag, final boolean isElementName,
                final String img, List<Item.ItemCommentData> comments, final DocSheetKind sheetKind, final IModelDocContext modelDocContext) {

            // Every argument is forwarded unchanged, so items in the appendix are built the same
            // way as in the web doc sheets.
            return WebMLContainerUtils.createItem(label, elementToRef, tag, isElementName, img, comments, sheetKind, modelDocContext);
        }

        @Override
        protected final Div addDiv(final String className, final boolean addAnyway) {
            // The container is passed in so the shared helper works on this container rather than
            // a new one.
            return WebMLContainerUtils.doAddDiv(className, addAnyway, this);
        }

        @Override
        protected final void addPathElements(final IMFElement element, final Set<IMFElement> containerModels, final Set<IMFElement> endingModelSet, final boolean alwaysEnableHRef) {
            // Path building is also delegated, with the container passed in as for divs and cards.
            WebMLContainerUtils.doAddPathElements(element, containerModels, endingModelSet, alwaysEnableHRef, this);
        }

        @Override
        protected final Card createCard(final String name, final String className) {
            return WebMLContainerUtils.createCard(name, className, this);
        }

        @Override
        protected final boolean canHaveReference(final IMFElement node) {
            // Uses the sheet-level reference rule with a null second argument.
            return AbstractWebMLDocSheet.canHaveReference(node, null);
        }
    }
}
