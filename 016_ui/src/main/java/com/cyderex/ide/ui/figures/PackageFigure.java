/*
 * Package node figure whose background follows per-package colours. Each update fetches the
 * package's custom colours, then uses the manager's default middle colour when
 * @gr:colorOnlyOnEntity is "true", otherwise the package's own middle colour.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.figures.FigureCustomColorsManager;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.ui.WRUIPlugin;

import org.eclipse.gef.GraphicalViewer;
import org.eclipse.swt.graphics.Color;

/**
 * Represents {@link IPackage}.
 */
public final class PackageFigure extends AbstractWebMLNodeGridableFigure2<IPackage> implements ISurroundingFigure {

	private FigureCustomColorsManager.FigureCustomColors customColors;

	public PackageFigure() {
		// No background colour is passed here; doUpdateFigure sets it from the package colours.
		super(null);
	}

    @Override
    protected int getTitleLeftIconsCount() {
        return 0;
    }
	
    private final Color getMiddleColor() {
        // Any Throwable, such as one from customColors being null, is logged, and null is
        // returned.
        try {
            return customColors.middleColor;
        } catch (Throwable e) {
            Logs.logError(e, WRUIPlugin.getDefault().getBundle());
        }
        return null;
    }
	
    @Override
    protected void doUpdateFigure(IPackage model,
            GraphicalViewer editPartViewer) {

        customColors = PackageColorsManager.getDefault().getCustomColors(model);
        
        if ("true".equalsIgnoreCase(model.valueOf("@gr:colorOnlyOnEntity"))) {
            setBackgroundColor(PackageColorsManager.getDefault()
                    .getDefaultMiddleColor());
        }
        else {
            setBackgroundColor(getMiddleColor());
        }
    }
    
}
