/*
 * Hands each saved model, with its project, to WRLoadProcessor.processCRC with false as the flag,
 * under the "webml" model key passed to the superclass.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.model.AbstractMFSaveProcessor;
import com.cyderex.ide.core.WRCorePlugin;

import org.eclipse.core.resources.IProject;

public class WRSaveProcessor extends AbstractMFSaveProcessor {
  public WRSaveProcessor() {
    super("webml");
  }

  @Override
  public void process(IMFRootElement rootElem, IProject project) {
    try {
      WRLoadProcessor.processCRC(rootElem, false, project);
    } catch (MFException err) {
      // A failed CRC step is logged against the core plugin bundle and swallowed, so the save
      // itself is not aborted.
      Logs.logError(err, WRCorePlugin.getDefault().getBundle());
    }
  }

}
