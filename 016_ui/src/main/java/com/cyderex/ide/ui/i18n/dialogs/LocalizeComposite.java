/*
 * Builds the body of the Localize dialog in a two-column grid: the locale list sits on the left
 * and a tab folder on the right holds a Messages tab and, only when i18n.supportPatterns is true,
 * a Patterns tab. A selection listener on the locale tree passes the chosen locale to the message
 * editor and to the pattern editor if it exists. After the listener is in place, the constructor
 * selects an initial locale and then, if one was given, the start element.
 */
package com.cyderex.ide.ui.i18n.dialogs;

import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.i18n.model.I18NInfo;
import com.cyderex.ide.ui.i18n.model.LocaleInfo;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;

/**
 * GUI for the Localize dialog.
 *
 */
public class LocalizeComposite extends Composite {
    public LocalizeComposite(Composite parent, final I18NInfo i18n, IWebMLElement startElem) {
        super(parent, SWT.RESIZE);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        setLayoutData(gd);
        GridLayout gridLayout = new GridLayout(2, false);
        // Zero margins let the two columns fill the parent's client area without an extra inset.
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        setLayout(gridLayout);
        final LocaleListComposite localeListComp = new LocaleListComposite(this, i18n);
        CTabFolder tabFolder = new CTabFolder(this, SWT.BORDER | SWT.BOTTOM);
        tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        tabFolder.setUnselectedCloseVisible(false);
        CTabItem msgItem = new CTabItem(tabFolder, SWT.NONE);
        msgItem.setText("Messages");
        msgItem.setImage(WebMLImages.MESSAGE.get());
        final LocaleMessageComposite msgComp = new LocaleMessageComposite(tabFolder, i18n, startElem);
        msgItem.setControl(msgComp);
        // A one-slot array gives the anonymous listener below a final reference whose content can
        // still be null when patterns are not supported.
        final LocalePatternComposite[] patternComp = new LocalePatternComposite[1];
        if (i18n.supportPatterns) {
            CTabItem patternItem = new CTabItem(tabFolder, SWT.NONE);
            patternItem.setText("Patterns");
            patternItem.setImage(WebMLImages.SUB_TYPE.get());
            patternComp[0] = new LocalePatternComposite(tabFolder, i18n);
            patternItem.setControl(patternComp[0]);
        } else {
            patternComp[0] = null;
        }
        tabFolder.setSelection(0);
        localeListComp.getTreeViewer().addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                LocaleInfo locale = localeListComp.getSelectedLocale();
                // The expanded state is saved when a locale is already being shown, or when the
                // selection has become empty, before the editor switches to the new locale.
                if (msgComp.getCurrentLocale() != null || locale == null) {
                    msgComp.saveExpandedState();
                }
                msgComp.setCurrentLocale(locale);
                // The null check covers projects without pattern support, where no Patterns tab or
                // composite was made.
                if (patternComp[0] != null) {
                    patternComp[0].setCurrentLocale(locale);
                }
            }
        });
        // Select the first element
        TreeItem[] items = localeListComp.getTreeViewer().getTree().getItems();
        // The target is the first child of the first top-level tree item, not the top item itself.
        // If either level is empty, nothing is selected and the editors get no locale.
        if (items.length > 0) {
            items = items[0].getItems();
            if (items.length > 0) {
                // Setting the selection runs the listener above, so msgComp has its current locale
                // before selectModelElement runs.
                localeListComp.getTreeViewer().setSelection(new StructuredSelection(items[0].getData()));
                if (startElem != null) {
                    msgComp.selectModelElement(startElem);
                }
            }
        }
    }
}
