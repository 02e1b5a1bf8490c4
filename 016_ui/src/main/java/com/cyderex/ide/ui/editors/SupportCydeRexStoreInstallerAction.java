package com.cyderex.ide.ui.editors;

import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.mf.ui.browsercontrol.BrowserControlActionResultHelper;
import com.cyderex.commons.startup.ProductUtils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Browser action that reports the product version, a shortened workspace path and the build id.
 */
public final class SupportCydeRexStoreInstallerAction extends
        BrowserControlActionResultHelper.AbstractBrowserControlAction {
    public static final String ID = "SupportCydeRexStoreInstaller"; //$NON-NLS-1$

    public static final BrowserControlActionResultHelper.IBrowserControlAction INSTANCE = new SupportCydeRexStoreInstallerAction();
    
    private SupportCydeRexStoreInstallerAction() {
        super(ID);
    }

    @Override
    public BrowserControlActionResultHelper.IBrowserControlActionResult execute(Map<String, String> params) {
        String path = Workspaces.getRoot().getLocation().toFile()
                .getAbsolutePath();
        // Expects a backslash-separated path; only the part before the last backslash is
        // shortened.
        int indexRootfolder = path.lastIndexOf("\\");
        String leftPart = path.substring(0, indexRootfolder);
        String rightPart = path.substring(indexRootfolder + 1);
        // Shortens to at most 14 characters, e.g. "C:\Users\someone" (16) becomes
        // "C:\Users\so...". Shorter parts stay unchanged.
        leftPart = StringUtils.abbreviate(leftPart, 14);
        path = leftPart + "\\" + rightPart;
        // The build id follows a "|" separator.
        String data = "CydeRex " + ProductUtils.VERSION + " running on " + path + "|" + ProductUtils.BUILD_ID;
        
        return BrowserControlActionResultHelper.getBrowserControlActionResult(data, true);
    }
}
