/*
 * Builds and maintains a vertical stack of sub-figures for a plugin component figure, one per
 * displayable property or sub-type of the component's type. The first update call builds the
 * sub-figure list and two hide-sets from the type's properties and sub-types, sorted by display
 * order; later calls reuse that list. Each update then decides for each sub-figure whether to show
 * it, using a preference, the unit's showAllParts value, the figure's enabled state and its
 * computed text. It then inserts or detaches the sub-figure at the position given by how many
 * visible figures precede it, and refreshes each one that is shown.
 */
package com.cyderex.ide.ui.figures;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.figures.IGridableFigure;
import com.cyderex.commons.mf.ui.figures.IMFFigure;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IConditionalExpression;
import com.cyderex.ide.units.core.IPluginModelElement;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.ide.units.core.ISubPluginTypeReference;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;

final class ViewComponentPartFigureTemp extends Figure
{
    /**
     * Orders model elements by display order, ascending, by subtracting the two orders; elements
     * that are not properties, sub-types or sub-type references count as 0. Example: orders 3 and
     * 1 give 2, so the element with order 1 sorts first.
     */
    private static final Comparator<? super IPluginModelElement> SUB_ELEMENTS_COMPARATOR = new Comparator<IPluginModelElement>()
    {
        @Override
        public int compare(IPluginModelElement elem1, IPluginModelElement elem2)
        {
            return getOrder(elem1) - getOrder(elem2);
        }

        private int getOrder(IPluginModelElement elem)
        {
            if (elem instanceof IPluginProperty)
            {
                return ((IPluginProperty) elem).getFigureDisplayOrder();
            }
            if (elem instanceof ISubPluginType)
            {
                return ((ISubPluginType) elem).getFigureDisplayOrder();
            }
            if (elem instanceof ISubPluginTypeReference)
            {
                return ((ISubPluginTypeReference) elem).getFigureDisplayOrder();
            }
            return 0;
        }
    };

    /**
     * Lays children out top to bottom, aligned top-left, stretched to the full width, with 2
     * pixels between them; the minimum size is set to zero width and height.
     */
    @Deprecated
    public ViewComponentPartFigureTemp()
    {
        ToolbarLayout l = new ToolbarLayout(false);
        l.setMinorAlignment(ToolbarLayout.ALIGN_TOPLEFT);
        l.setStretchMinorAxis(true);
        l.setSpacing(2);
        setLayoutManager(l);
        Dimension minimumSize = new Dimension();
        setMinimumSize(minimumSize);
    }

    @Override
    public Dimension getPreferredSize(int wHint, int hHint)
    {
        // The grid helper's return value is ignored, and the same dimension object that was passed
        // to it is returned.
        Dimension dim = super.getPreferredSize(wHint, hHint);
        IGridableFigure.Helper.fitSize(dim, 0, 0, 5, Boolean.valueOf(true));
        return dim;
    }

    /**
     * Sub-figures in display order; null until the first update builds it, and not reassigned
     * afterwards anywhere in this class.
     */
    private List<SubComponentFigureFactory.ISubUnitFigure> subFigures;
    /**
     * Property figures that are hidden whenever their computed text is null or empty.
     */
    private final Set<SubComponentFigureFactory.PropertyFigure> hiddenFiguresWhenEmpty = Sets
            .newHashSet();
    /**
     * Figures for order-0 properties whose type has separator characters; these are shown only
     * when all parts are requested.
     */
    private final Set<IMFFigure> hiddenFigures = Sets.newHashSet();

    /**
     * The figure's unit type must be an ITopPluginType or the cast fails, and its model is used
     * later without a null check.
     */
    void update(@Nonnull IPluginComponentFigure viewComponentFigure)
    {
        Preconditions.checkNotNull(viewComponentFigure);

        final ITopPluginType<?, ?, ?> unitType = (ITopPluginType<?, ?, ?>) viewComponentFigure
                .getUnitType();
        final IPluginComponent<?> unit = viewComponentFigure.getModel();
        final MFScrollingGraphicalViewer viewer = viewComponentFigure
                .getViewer();

        // Building happens once: the null list marks the first call, and the sets are cleared so
        // they match the list about to be built.
        if (subFigures == null)
        {
            hiddenFiguresWhenEmpty.clear();
            hiddenFigures.clear();

            final List<IPluginModelElement> subElements = Lists
                    .newArrayList();
            final List<IPluginModelElement> hiddenSubElements = Lists
                    .newArrayList();
            if (unitType != null)
            {
                for (IPluginProperty prop : unitType.getProperties())
                {
                    // Properties with a nonzero display order go into the visible stack; order-0
                    // properties are kept only as hidden elements, and only when their type has
                    // separator characters.
                    if (prop.getFigureDisplayOrder() != 0)
                    {
                        subElements.add(prop);
                    }
                    else
                    {
                        IPluginProperty.IPropertyType type = prop.getPropertyType();
                        if (type != null
                                && !Strings.isNullOrEmpty(type
                                        .getSeparatorChars()))
                        {
                            hiddenSubElements.add(prop);
                        }
                    }
                }
                for (ISubPluginType subUnitType : unitType.getSubPluginTypes())
                {
                    if (subUnitType.getFigureDisplayOrder() != 0)
                    {
                        subElements.add(subUnitType);
                    }
                }
            }

            subFigures = Lists.newArrayList();

            if (!subElements.isEmpty())
            {
                // Collections.sort is stable, so elements with equal order keep their insertion
                // order, with properties ahead of sub-types.
                Collections.sort(subElements, SUB_ELEMENTS_COMPARATOR);
                final List<IMFFigure> selectorFigures = Lists.newArrayList();
                SubComponentFigureFactory.PropertyFigure rootFigure = null;
                final List<SubComponentFigureFactory.ISubUnitFigure> rootFigureChildren = Lists
                        .newArrayList();
                for (IPluginModelElement unitModelElem : subElements)
                {
                    SubComponentFigureFactory.ISubUnitFigure subFigure = SubComponentFigureFactory
                            .create(unitModelElem);
                    // The factory may return null for an element, which is then skipped without a
                    // figure.
                    if (subFigure == null)
                    {
                        continue;
                    }

                    if (unitModelElem instanceof IPluginProperty)
                    {
                        IPluginProperty.IPropertyType propType = ((IPluginProperty) unitModelElem)
                                .getPropertyType();
                        // The first domain-class or association-role property is wrapped into the
                        // root figure that takes the place of its figure in the stack. Later
                        // properties of those kinds become the root's children instead of stack
                        // entries.
                        if (IComponentProperty.Type.DOMAIN_CLASS == propType
                                || IComponentProperty.Type.ASSOCIATION_ROLE == propType
                                || IComponentProperty.Type.ASSOCIATION_ROLE_CHAIN == propType)
                        {

                            // todo: potrebbe anche succedere (in teoria) che nello stesso componente ho piu'
                            // figli del genere e probabilmente non si nascondono in modo corretto
                            if (rootFigure == null)
                            {
                                rootFigure = SubComponentFigureFactory
                                        .createViewComponentSubFigure(
                                                subFigure, unitModelElem);
                                subFigures.add(rootFigure);
                                hiddenFiguresWhenEmpty.add(rootFigure);
                                continue;
                            }
                            else
                            {
                                rootFigureChildren.add(subFigure);
                                continue;
                            }
                        }
                    }

                    // Conditional expressions are recorded as selectors and root children, but are
                    // still added to the stack below; they leave it only if a root figure exists.
                    if (unitModelElem instanceof IConditionalExpression)
                    {
                        selectorFigures.add(subFigure);
                        rootFigureChildren.add(subFigure);
                    }
                    // todo: aggiungere come figli del parent
                    subFigures.add(subFigure);
                    if (subFigure instanceof SubComponentFigureFactory.PropertyFigure)
                    {
                        hiddenFiguresWhenEmpty
                                .add((SubComponentFigureFactory.PropertyFigure) subFigure);
                    }
                }
                // With a root, selector figures leave the top-level stack and hide-set and join
                // the later root-type properties as children of the root. Each child is centered
                // and grabs extra space both ways. Without a root the collected children are
                // discarded and selectors stay top-level.
                if (rootFigure != null)
                {
                    subFigures.removeAll(selectorFigures);
                    hiddenFiguresWhenEmpty.removeAll(selectorFigures);
                    for (IMFFigure figure : rootFigureChildren)
                    {
                        rootFigure.add(figure, new GridData(GridData.CENTER,
                                GridData.CENTER, true, true));
                    }
                }
            }

            // Hidden elements are appended after all sorted figures, in property order, and marked
            // as hidden.
            if (!hiddenSubElements.isEmpty())
            {
                for (IPluginModelElement unitModelElem : hiddenSubElements)
                {
                    SubComponentFigureFactory.ISubUnitFigure subFigure = SubComponentFigureFactory
                            .create(unitModelElem);

                    if (subFigure == null)
                    {
                        continue;
                    }
                    subFigures.add(subFigure);
                    hiddenFigures.add(subFigure);
                    if (subFigure instanceof SubComponentFigureFactory.PropertyFigure)
                    {
                        hiddenFiguresWhenEmpty
                                .add((SubComponentFigureFactory.PropertyFigure) subFigure);
                    }
                }
            }
        }

        // Parts are all shown when the preference is on or the unit's value is exactly the string
        // true, case-sensitive.
        boolean showParts = WRUIPlugin
                .getDefault()
                .getPreferenceStore()
                .getBoolean("MODELING_SHOW_COMPONENTS_PARTS")
                || unit.valueOf("@gr:showAllParts").equals("true");

        // Counts the visible figures handled so far, which is the child slot where the next
        // visible one belongs.
        int index = 0;
        for (SubComponentFigureFactory.ISubUnitFigure subFigure : subFigures)
        {
            boolean showUnitContent = true;
            // When parts are not forced on, a property figure shows only if it reports itself
            // enabled for the unit.
            if (!showParts
                    && subFigure instanceof SubComponentFigureFactory.PropertyFigure)
            {
                showUnitContent = ((SubComponentFigureFactory.PropertyFigure) subFigure)
                        .isEnabled(unit);
            }
            if (showUnitContent && hiddenFiguresWhenEmpty.contains(subFigure))
            {
                // The cast holds because the hide-when-empty set holds only property figures.
                final String txt = ((SubComponentFigureFactory.PropertyFigure) subFigure)
                        .computeText(unit, viewer);
                if (Strings.isNullOrEmpty(txt))
                {
                    showUnitContent = false;
                }
            }

            if (!showParts && hiddenFigures.contains(subFigure))
            {
                showUnitContent = false;
            }

            final IFigure parentFigure = subFigure.getParent();
            // Example: for figures A, B and C with B hidden, A goes to slot 0 and C to slot 1. A
            // slot past the current child count is logged and clamped to the end.
            if (showUnitContent && parentFigure == null)
            {
                int p = index;
                int maxP = getContentPane().getChildren().size();
                if (p > maxP)
                {
                    Logs.logError(
                            null,
                            "Invalid sub component figure position: "
                                    + p
                                    + ">"
                                    + maxP
                                    + " for component "
                                    + unit.getQName().getQualifiedName()
                                    + " having subfigure "
                                    + subFigure,
                            WRUIPlugin.getDefault().getBundle());
                    p = maxP;
                }
                getContentPane().add(subFigure, p);
            }
            else if (!showUnitContent && parentFigure != null)
            {
                // Detaches a hidden figure from its current parent so it no longer takes layout
                // space.
                parentFigure.remove(subFigure);
            }

            // Only visible figures are refreshed and advance the slot; hidden ones are not
            // updated.
            if (showUnitContent)
            {
                subFigure.update(unit, viewer);
                ++index;
            }
        }
    }

    @Override
    public void paint(Graphics graphics)
    {
        // Debug mode fills the bounds blue before children paint.
        if (IGridableFigure.DEBUG)
        {
            graphics.pushState();
            try
            {
                graphics.setBackgroundColor(ColorConstants.blue);
                Rectangle r = getBounds().getCopy();
                graphics.fillRectangle(r);
            }
            finally
            {
                graphics.restoreState();
                graphics.popState();
            }
        }
        super.paint(graphics);
        if (IGridableFigure.DEBUG
                || "".equals("x"))
        {
            graphics.pushState();
            try
            {
                Rectangle r = getBounds().getCopy();
                graphics.setForegroundColor(ColorConstants.yellow);
                // Shrinking by one pixel keeps the right and bottom edges of the outline inside
                // the bounds.
                r.width -= 1;
                r.height -= 1;
                graphics.drawRectangle(r);
            }
            finally
            {
                graphics.restoreState();
                graphics.popState();
            }
        }
    }

    /**
     * Children are added directly to this figure.
     */
    private Figure getContentPane()
    {
        return this;
    }

}
