/*
 * Browser control action, exposed as one shared instance under its ID, that answers with a product
 * description. The description holds the version, the workspace root location with its parent part
 * abbreviated, and the build ID after a pipe.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.mf.ui.browsercontrol.BrowserControlActionResultHelper;
import com.cyderex.commons.startup.ProductUtils;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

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
        // Only the part before the last separator is shortened.
        int indexRootfolder = path.lastIndexOf(File.separator);
        // Example: for a workspace at /home/dev/projects/ws, the parent /home/dev/projects is
        // shortened to 14 characters as /home/dev/p..., and ws is kept whole.
        String leftPart = path.substring(0, indexRootfolder);
        String rightPart = path.substring(indexRootfolder + 1);
        leftPart = StringUtils.abbreviate(leftPart, 14);
        path = leftPart + File.separator + rightPart;
        // The params map is not read; the result depends only on the workspace location and
        // product constants.
        String data = "CydeRex " + ProductUtils.VERSION + " running on " + path + "|" + ProductUtils.BUILD_ID;
        
        return BrowserControlActionResultHelper.getBrowserControlActionResult(data, true);
    }
}
