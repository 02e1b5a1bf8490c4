/*
 * Turns a marker's resolution attributes into quick fixes. Each attribute named "wrresolution."
 * plus an integer holds a base64 string that is deserialized into an IFix, adapted to
 * IWebMLElement and wrapped in a WRSingleMarkerResolution. A bad key or an undecodable fix is
 * logged and skipped; any other failure is logged and yields no resolutions.
 */
package com.cyderex.ide.ui.validation;

import com.google.common.collect.Lists;
import com.google.common.io.BaseEncoding;
import com.cyderex.commons.base.io.Closeables2;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WRUIPlugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.IMarkerResolutionGenerator;

/**
 * This class implements a IMarkerResolutionGenerator
 */
public final class WRMarkerResolutionGenerator implements
		IMarkerResolutionGenerator {

	/** An empty array */
	private static final IMarkerResolution[] NONE = {};

	public IMarkerResolution[] getResolutions(IMarker marker) {
		try {
			List<IMarkerResolution> resolutions = Lists.newArrayList();
			for (Map.Entry<String, Object> entry : marker.getAttributes().entrySet()) {
				String key = entry.getKey();
				if (!key.startsWith("wrresolution.")) {
					continue;
				}
				
				try {
					// The parsed number is discarded, so this only checks the suffix:
					// "wrresolution.0" passes, while "wrresolution.x" is logged and skipped.
					Integer.parseInt(key.substring("wrresolution.".length()));
				} catch (Exception e1) {
					Logs.logError(e1, WRUIPlugin.getDefault().getBundle());
					continue;
				}
				
				// This cast sits outside the inner try, so a non-String value falls to the outer
				// catch and no resolutions are returned at all.
				String serializedFix = (String) entry.getValue();
				IFix<IWebMLElement> fix = null;
				try {
					fix = buildFix(serializedFix);
				} catch (Exception e) {
					Logs.logError(e, WRUIPlugin.getDefault().getBundle());
					continue;
				}

				resolutions.add(new WRSingleMarkerResolution(fix));
			}
			return resolutions.toArray(NONE);
		} catch (Exception e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
		}
		return NONE;
	}

	private static IFix<IWebMLElement> buildFix(String serializedFix) throws IOException, ClassNotFoundException {
		ByteArrayInputStream byteArrayInputStream = null;
		ObjectInputStream objectInputStream = null;
	    try {
            byteArrayInputStream = new ByteArrayInputStream(BaseEncoding.base64().decode(serializedFix));
            objectInputStream = new ObjectInputStream(byteArrayInputStream);
            return ((IFix<?>) objectInputStream.readObject()).getAdaptedFix(IWebMLElement.class);
        } finally {
            Closeables2.closeQuietly(objectInputStream);
            Closeables2.closeQuietly(byteArrayInputStream);
        }
    }

}
