/*
 * Wraps a resources page part in an Eclipse Forms section that may have a title bar text and a
 * twistie, and leaves its body to subclasses through fillContentPanel. createControlPanel builds
 * an outer panel, then the section, then an inner content panel that it hands to fillContentPanel,
 * and finally applies the starting expansion state. The constructor fixes the title and expansion
 * options, and setExpanded works only once createControlPanel has assigned the section.
 */
package com.cyderex.ide.styles.internal.editors;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

abstract class AbstractResourcesSectionPart extends AbstractResourcesPagePart {

    private final String fTitle;
    private final boolean fHasTitle;
    private final boolean fCanBeExpanded;
    private final boolean fStartExpanded;

    private Section section;


    AbstractResourcesSectionPart(ResourcesPage resourcesPage, String title, boolean canBeExpanded,
            boolean startExpanded) {
        super(resourcesPage);
        // A null title becomes the empty string, so fHasTitle is false for both null and "" and
        // the section is then built with NO_TITLE.
        this.fTitle = Strings.nullToEmpty(title);
        this.fHasTitle = !Strings.isNullOrEmpty(fTitle);
        this.fCanBeExpanded = canBeExpanded;
        this.fStartExpanded = startExpanded;
        // a section that starts collapsed must be expandable
        if (!fStartExpanded) {
            // Throws IllegalArgumentException for startExpanded false with canBeExpanded false,
            // because a collapsed section without a twistie could never be opened.
            Preconditions.checkArgument(fCanBeExpanded);
        }
    }

    @Override
    protected Composite createControlPanel(Composite parent, FormToolkit toolkit) {
        Composite controlPanel = new Composite(parent, SWT.NONE);
        controlPanel.setFont(controlPanel.getParent().getFont());
        controlPanel.setBackground(controlPanel.getParent().getBackground());
        GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(controlPanel);
        {
            // TITLE_BAR is always set; for example, title "Files" with canBeExpanded false gives
            // TITLE_BAR alone, while a null title with canBeExpanded true gives TITLE_BAR |
            // NO_TITLE | TWISTIE | EXPANDED.
            section = toolkit.createSection(controlPanel, Section.TITLE_BAR
                    | (fHasTitle ? 0 : Section.NO_TITLE) | (fCanBeExpanded ? (Section.TWISTIE | Section.EXPANDED) : 0));
            GridDataFactory.fillDefaults().grab(true, true).applyTo(section);
            GridLayoutFactory.fillDefaults().applyTo(section);
            section.setText(fTitle);
            Composite contentPanel = toolkit.createComposite(section);
            section.setClient(contentPanel);
            toolkit.paintBordersFor(contentPanel);
            GridDataFactory.fillDefaults().grab(true, true).applyTo(contentPanel);
            GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(contentPanel);
            // The content is filled in before setExpanded runs, so a part that starts collapsed is
            // collapsed with its client already populated.
            fillContentPanel(contentPanel, toolkit);
            section.setExpanded(fStartExpanded);
        }
        return controlPanel;
    }

    abstract void fillContentPanel(Composite contentPanel, FormToolkit toolkit);


    /**
     * Requires createControlPanel to have run first; before that, section is null and this call
     * fails.
     */
    final void setExpanded(boolean expanded) {
        section.setExpanded(expanded);
    }

}
