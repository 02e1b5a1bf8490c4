/*
 * Output port definition figure fixed at construction to the error port image.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.ide.model.IErrorPortDefinition;
import com.cyderex.ide.ui.WebMLImages;

public final class ErrorPortDefinitionFigure extends
    AbstractOutputPortDefinitionFigure<IErrorPortDefinition> {

  public ErrorPortDefinitionFigure() {
    super(WebMLImages.GRAPH_ERROR_PORT_DEFINITION.get());
  }
}
