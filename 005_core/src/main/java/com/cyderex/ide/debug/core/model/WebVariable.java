/*
 * Represents one variable in a web debug session: it holds identity (local id, thread, frame,
 * dotted path), display data (name, type, details, editable and structured flags) and a current
 * WebVariableValue built from an expression string by its WebVariableValueProvider. Every setter
 * passes the live status its caller expects to checkStatus before writing, so construction runs
 * its setters under INITIALIZING and later updates run under INITIALIZED. A variable can be
 * captured in a WebVariableDescriptor and rebuilt for another frame id; the rebuilt copy gets a
 * value only when buildWebVariable calls setExpression. A sticky changed flag records value
 * changes and is reported through hasValueChanged.
 */
package com.cyderex.ide.debug.core.model;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.debug.core.debug.WebDebugCoreDebug;

import java.util.Collections;
import java.util.LinkedHashMap;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;

public final class WebVariable extends WebDebugElement implements IVariable {

  /**
   * Immutable copy of a variable's fields, used to rebuild an equal variable bound to a different
   * frame.
   */
  static final class WebVariableDescriptor {

    private final String fLocalId;

    private final String fThreadId;

    private final String fPathId;

    private final boolean fEditable;

    private final String fName;

    private final String fModelLocation;

    private final String fType;

    private final Boolean fStructured;

    private final String fDetails;

    private final String fExpression;

    /**
     * The expression is read through the variable's current value, so the source variable must
     * already hold a value.
     */
    private WebVariableDescriptor(WebVariable webVariable) throws DebugException {
      this.fLocalId = webVariable.fLocalId;
      this.fThreadId = webVariable.fThreadId;
      this.fPathId = webVariable.fPathId;
      this.fEditable = webVariable.fEditable;
      this.fName = webVariable.fName;
      this.fModelLocation = webVariable.fModelLocation;
      this.fType = webVariable.fType;
      this.fStructured = webVariable.fStructured;
      this.fDetails = webVariable.fDetails;
      this.fExpression = webVariable.getExpression();
    }

    WebVariable buildWebVariable(WebDebugTarget webDebugTarget,
        LinkedHashMap<String, WebVariable> variableMap, String newFrameId) throws DebugException {
      Preconditions.checkNotNull(webDebugTarget);
      Preconditions.checkNotNull(variableMap);
      final WebVariable webVariable = new WebVariable(webDebugTarget, this, newFrameId);
      // A variable already stored under the same local id is replaced, and the entry keeps its
      // original position in the LinkedHashMap's order.
      variableMap.put(webVariable.getLocalId(), webVariable);
      // The descriptor constructor leaves the variable INITIALIZING with no value; moving to
      // INITIALIZED here matches the status that setExpression is told to expect.
      webVariable.setLiveStatus(LiveStatus.INITIALIZED);
      webVariable.setExpression(fExpression, LiveStatus.INITIALIZED);
      return webVariable;
    }

  }

  private final String fLocalId;

  private final String fThreadId;

  private final String fFrameId;

  private final String fPathId;

  private final WebVariableValueProvider fValueProvider;

  private WebVariableValue fValue;

  private boolean fEditable;

  private final String fName;

  private String fType;

  private boolean fChanged;

  private Boolean fStructured;

  private String fDetails;

  private final String fModelLocation;

  WebVariable(WebDebugTarget webDebugTarget, String name, String threadId, String frameId,
      String parentVarPath, String localId, String initialExpression, String initialDetails,
      String type, boolean editable, boolean structured, String modelLocation)
      throws DebugException {
    super(webDebugTarget);
    // An empty or null name falls back to the local id; for example, name "" with local id "x"
    // gives the name "x".
    this.fName = Strings.isNullOrEmpty(name) ? localId : name;
    this.fModelLocation = Strings.nullToEmpty(modelLocation);
    this.fLocalId = localId;
    this.fThreadId = threadId;
    this.fFrameId = frameId;
    // Path ids chain parent paths with dots: parent "obj.a" and local id "b" give "obj.a.b", and
    // with no parent the path is just "b".
    this.fPathId = (Strings.isNullOrEmpty(parentVarPath) ? "" : parentVarPath + '.') + localId; //$NON-NLS-1$ //$NON-NLS-2$
    // Fields start at neutral values here and receive the real arguments through the setters
    // below, which also log and check status.
    this.fEditable = false;
    this.fType = null;
    this.fChanged = false;
    // This must be assigned before setExpression runs, because setExpression verifies and builds
    // the value through this provider.
    this.fValueProvider = WebVariableValueProvider.getProvider(this);
    Preconditions.checkArgument(!Strings.isNullOrEmpty(this.fName));
    Preconditions.checkArgument(!Strings.isNullOrEmpty(this.fLocalId));
    Preconditions.checkArgument(!Strings.isNullOrEmpty(this.fThreadId));
    Preconditions.checkArgument(!Strings.isNullOrEmpty(this.fFrameId));
    this.setLiveStatus(LiveStatus.INITIALIZING);
    this.setExpression(initialExpression, LiveStatus.INITIALIZING);
    this.setDetails(initialDetails, LiveStatus.INITIALIZING);
    this.setType(type, LiveStatus.INITIALIZING);
    this.setEditable(editable, LiveStatus.INITIALIZING);
    this.setStructured(structured, LiveStatus.INITIALIZING);
  }

  WebVariable(WebDebugTarget webDebugTarget,
      WebVariableDescriptor webVariableDescriptor, String newFrameId) throws DebugException {
    super(webDebugTarget);
    this.fName = webVariableDescriptor.fName;
    this.fModelLocation = webVariableDescriptor.fModelLocation;
    this.fLocalId = webVariableDescriptor.fLocalId;
    this.fThreadId = webVariableDescriptor.fThreadId;
    // The frame id is the only identity field taken from the caller rather than the descriptor;
    // checkState rejects an empty one with IllegalStateException.
    this.fFrameId = newFrameId;
    Preconditions.checkState(!Strings.isNullOrEmpty(this.fFrameId));
    this.fPathId = webVariableDescriptor.fPathId;
    this.fEditable = webVariableDescriptor.fEditable;
    this.fType = webVariableDescriptor.fType;
    this.fChanged = false;
    this.fValueProvider = WebVariableValueProvider.getProvider(this);
    Preconditions.checkArgument(!Strings.isNullOrEmpty(this.fName));
    Preconditions.checkArgument(!Strings.isNullOrEmpty(this.fLocalId));
    Preconditions.checkArgument(!Strings.isNullOrEmpty(this.fThreadId));
    Preconditions.checkArgument(!Strings.isNullOrEmpty(this.fFrameId));
    // No expression is set here, so fValue stays null until buildWebVariable calls setExpression.
    this.setLiveStatus(LiveStatus.INITIALIZING);
    this.setDetails(webVariableDescriptor.fDetails, LiveStatus.INITIALIZING);
    this.setType(webVariableDescriptor.fType, LiveStatus.INITIALIZING);
    this.setEditable(webVariableDescriptor.fEditable, LiveStatus.INITIALIZING);
    this.setStructured(webVariableDescriptor.fStructured, LiveStatus.INITIALIZING);
  }

  String getLocalId() {
    return this.fLocalId;
  }

  String getThreadId() {
    return this.fThreadId;
  }

  String getFrameId() {
    return this.fFrameId;
  }

  String getPathId() {
    return this.fPathId;
  }

  WebVariableDescriptor createDescriptor() throws DebugException {
    return new WebVariableDescriptor(this);
  }

  @Override
  public String getName() throws DebugException {
    return this.fName;
  }

  public String getModelLocation() {
    return fModelLocation;
  }

  /**
   * Each setter returns whether the stored value changed; this comparison is null-safe, so setting
   * null over null reports false.
   */
  boolean setType(String type, LiveStatus aspectedLiveStatus) {
    final String old = this.fType;
    WebDebugCoreDebug.BASE.debug("%s.setType (%s) : %s", this, getLiveStatus(), type);
    checkStatus(aspectedLiveStatus);
    this.fType = type;
    return !Objects.equal(old, this.fType);
  }

  @Override
  public String getReferenceTypeName() throws DebugException {
    // A type that was never set, or was set to null, is reported as an empty string.
    return Strings.nullToEmpty(fType);
  }

  boolean setEditable(boolean editable, LiveStatus aspectedLiveStatus) {
    final boolean old = this.fEditable;
    WebDebugCoreDebug.BASE.debug("%s.setEditable (%s) : %s", this, getLiveStatus(), editable);
    checkStatus(aspectedLiveStatus);
    this.fEditable = editable;
    // XOR of the old and new flags is true exactly when the flag changed.
    return old ^ this.fEditable;
  }

  @Override
  public boolean supportsValueModification() {
    // Values are never modified through the standard IVariable API, and both setValue overloads
    // reject the call.
    return false;
  }

  public boolean isEditable() {
    WebDebugCoreDebug.BASE.debug("%s.isEditable (%s) : %s", this, getLiveStatus(), this.fEditable);
    // Reading the flag requires the INITIALIZED status, unlike the setters, which accept whatever
    // status the caller expects.
    checkStatus(LiveStatus.INITIALIZED);
    return this.fEditable;
  }

  boolean setStructured(Boolean structured, LiveStatus aspectedLiveStatus) {
    final Boolean old = this.fStructured;
    WebDebugCoreDebug.BASE.debug("%s.setStructured (%s) : %s", this, getLiveStatus(), structured);
    checkStatus(aspectedLiveStatus);
    this.fStructured = structured;
    return !Objects.equal(old, this.fStructured);
  }

  boolean isStructured() {
    // The stored Boolean is auto-unboxed, so a null structured flag would throw
    // NullPointerException.
    return this.fStructured;
  }

  boolean setDetails(String details, LiveStatus aspectedLiveStatus) {
    final String old = this.fDetails;
    WebDebugCoreDebug.BASE.debug("%s.setDetails (%s) : %s", this, getLiveStatus(), details);
    checkStatus(aspectedLiveStatus);
    this.fDetails = details;
    return !Objects.equal(old, this.fDetails);
  }

  String getDetails() {
    WebDebugCoreDebug.BASE.debug("%s.getDetails (%s) : %s", this, getLiveStatus(), this.fDetails);
    checkStatus(LiveStatus.INITIALIZED);
    return this.fDetails;
  }

  public String getExpression() {
    // This delegates to the current value, so it fails while no value is set, as in a rebuilt
    // variable before setExpression.
    return this.fValue.getExpression();
  }

  @Override
  public boolean verifyValue(String expression) throws DebugException {
    // The provider returns null for an acceptable expression and an error message otherwise.
    if (fValueProvider.verify(expression) == null) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  @Deprecated
  public void setValue(String expression) throws DebugException {
    notSupportedMethod();
  }

  @Override
  @Deprecated
  public void setValue(IValue value) throws DebugException {
    notSupportedMethod();
  }

  boolean setExpression(String expression, LiveStatus aspectedLiveStatus) throws DebugException {
    WebDebugCoreDebug.BASE.debug("%s.setExpression (%s) : %s", this, getLiveStatus(), expression);
    checkStatus(aspectedLiveStatus);
    // A validation message is only logged as a warning; the expression is still built into a
    // value.
    final String invalidErrorMessage = this.fValueProvider.verify(expression);
    if (invalidErrorMessage != null) {
      Logs.logWarning(null, invalidErrorMessage, null);
    }
    // When the expression text is unchanged, no new value is built and the method returns false. A
    // null expression throws NullPointerException, either here or in the WebVariableValue
    // constructor.
    if (this.fValue != null && expression.equals(this.fValue.getExpression())) {
      return false;
    }
    final WebVariableValue value = this.fValueProvider.build(expression);
    return this.doSetValue(value, aspectedLiveStatus);
  }

  private boolean doSetValue(IValue value, LiveStatus aspectedLiveStatus) throws DebugException {
    WebDebugCoreDebug.BASE.debug("%s.setValue (%s) : %s", this, getLiveStatus(), value);
    checkStatus(aspectedLiveStatus);
    // Only WebVariableValue instances pass verifyValue(IValue), so the cast below cannot fail.
    Preconditions.checkArgument(verifyValue(value));
    final WebVariableValue newValue = (WebVariableValue) value;
    // A value whose child variables are already initialized is rejected; a freshly built value has
    // no variables manager and passes.
    Preconditions.checkArgument(!newValue.isInitVariables());
    // The first value is always taken. A later value replaces fValue only when its value string
    // (the details, or else the expression) differs from the current value's toString().
    final boolean changing = this.fValue == null || !newValue.getValueString().equals(this.fValue
        .toString());
    if (changing) {
      this.fValue = newValue;
    }
    WebDebugCoreDebug.BASE.debug("%s.setValue.changed (%s) : %s", this, getLiveStatus(), changing);
    return changing;
  }

  @Override
  public boolean verifyValue(IValue value) throws DebugException {
    return value instanceof WebVariableValue;
  }

  @Override
  public IValue getValue() throws DebugException {
    return this.fValue;
  }

  @Override
  Iterable<? extends WebDebugElement> getWebDebugChildren() {
    checkStatus(LiveStatus.INITIALIZED);
    // The only child is the current value, which is locked while it is wrapped in a single-element
    // set.
    synchronized (fValue) {
      return Collections.singleton(fValue);
    }
  }

  void setChanged() {
    // Once set, the flag stays true, and repeat calls return early without logging or checking
    // status.
    if (fChanged) {
      return;
    }
    WebDebugCoreDebug.BASE.debug("%s.setChanged (%s)", this, getLiveStatus());
    checkStatus(LiveStatus.INITIALIZED);
    this.fChanged = true;
  }

  @Override
  public boolean hasValueChanged() throws DebugException {
    WebDebugCoreDebug.BASE.debug("%s.hasValueChanged (%s) : %s", this, getLiveStatus(),
        fChanged);
    // A variable that is no longer alive always reports no change, whatever the flag holds.
    if (!isAlive()) {
      return false;
    }
    return fChanged;
  }

}
