package com.cyderex.commons.mf.ui.editors;

import org.eclipse.gef.EditPart;

public class MFRefreshHandler<M, P extends EditPart> {
}
