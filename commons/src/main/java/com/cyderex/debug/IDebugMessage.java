package com.cyderex.debug;

import java.io.Serializable;

/** A message exchanged between the IDE's web debugger and the debugged application. */
public interface IDebugMessage extends Serializable {
}
