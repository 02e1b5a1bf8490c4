package com.cyderex.stubs.debugruntime;

import com.cyderex.debug.IDebugMessage;
import com.cyderex.debug.ModelURI;
import com.cyderex.debug.profile.ThreadChangeReason;
import com.cyderex.debug.protocol.BornThreadMessage;
import com.cyderex.debug.protocol.BreakpointPart;
import com.cyderex.debug.protocol.ChangedThreadMessage;
import com.cyderex.debug.protocol.ChangedVariablePart;
import com.cyderex.debug.protocol.DiedThreadMessage;
import com.cyderex.debug.protocol.DiedVariablePart;
import com.cyderex.debug.protocol.ErrorMessage;
import com.cyderex.debug.protocol.FramePart;
import com.cyderex.debug.protocol.LocationPart;
import com.cyderex.debug.protocol.VariablePart;
import com.cyderex.debug.protocol.VariablesDeltaMessage;
import com.cyderex.debug.protocol.VariablesMessage;
import com.cyderex.rtx.debug.LocationStep;
import com.cyderex.rtx.debug.LocationType;
import com.cyderex.rtx.debug.ThreadType;
import com.cyderex.rtx.debug.VariableType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Part of the debug run time STAND-IN: one HTTP request executing a page. Its steps are model
 * locations (page: propagate, compute, render; each view component: propagate, execute, result),
 * each with the stack of activations it runs in. At every step it stops when the connected IDE
 * asked it to (suspend, step) or a breakpoint matches the location.
 */
final class RequestThread {

	enum Mode {
		NONE, RESUME, INTO, OVER, OUT, DETACHED
	}

	/** A model element being executed, with its variables; its frame id changes at every stop. */
	private static final class Activation {
		final LocationType type;
		final String item;
		final String name;
		final Map<String, Var> vars = new LinkedHashMap<String, Var>();
		String frameId;
		Map<String, String> sentValues;

		Activation(LocationType type, String item, String name) {
			this.type = type;
			this.item = item;
			this.name = name;
		}
	}

	private static final class Var {
		final String localId;
		VariableType type;
		String value;
		final boolean editable;
		final Map<String, Var> children;

		Var(String localId, String value, boolean editable, Map<String, Var> children) {
			this.localId = localId;
			this.type = children != null ? VariableType.OBJECT : typeOf(value);
			this.value = value;
			this.editable = editable;
			this.children = children;
		}

		String shown() {
			return children != null ? children.size() + " items" : value;
		}

		VariablePart part() {
			return new VariablePart(localId, localId, type, shown(), children != null ? children.values().toString() : value, editable,
					children != null, new ModelURI("var", localId));
		}

		@Override
		public String toString() {
			return localId + "=" + shown();
		}
	}

	private static final class Step {
		final LocationStep step;
		final List<Activation> stack;
		final Runnable effect;

		Step(LocationStep step, List<Activation> stack, Runnable effect) {
			this.step = step;
			this.stack = stack;
			this.effect = effect;
		}
	}

	final String id;
	final String name;
	final ThreadType type = ThreadType.REQUEST;
	final ModelURI model;
	private final DebugRuntime runtime;
	private final List<Step> steps = new ArrayList<Step>();
	private final Activation page;
	private final StringBuilder output = new StringBuilder();
	private final LinkedBlockingQueue<Object[]> commands = new LinkedBlockingQueue<Object[]>();
	private volatile boolean suspendRequested;
	private volatile Step current;
	private volatile boolean suspended;
	private Mode mode = Mode.NONE;
	private int modeDepth;
	private boolean born;

	RequestThread(DebugRuntime runtime, String name, String pageId, String[] units, Map<String, String> parameters) {
		this.runtime = runtime;
		this.id = runtime.nextId("t");
		this.name = name;
		this.model = new ModelURI("id", pageId);
		page = new Activation(LocationType.PAGE, pageId, "Page " + pageId);
		final Map<String, Var> params = new LinkedHashMap<String, Var>();
		for (Map.Entry<String, String> p : parameters.entrySet()) {
			params.put(p.getKey(), new Var(p.getKey(), p.getValue(), true, null));
		}
		page.vars.put("page", new Var("page", pageId, false, null));
		page.vars.put("parameters", new Var("parameters", null, false, params));
		steps.add(new Step(LocationStep.PROPAGATE, stack(page), null));
		steps.add(new Step(LocationStep.PAGE_COMPUTE, stack(page), null));
		final List<Activation> components = new ArrayList<Activation>();
		for (final String unit : units) {
			final Activation component = new Activation(LocationType.VIEW_COMPONENT, unit, "Component " + unit);
			components.add(component);
			steps.add(new Step(LocationStep.PROPAGATE, stack(component, page), () -> {
				// the component's input is the page's parameters as they are now
				Map<String, Var> input = new LinkedHashMap<String, Var>();
				for (Var p : params.values()) {
					input.put(p.localId, new Var(p.localId, p.value, true, null));
				}
				component.vars.put("input", new Var("input", null, false, input));
			}));
			steps.add(new Step(LocationStep.EXECUTE, stack(component, page), null));
			steps.add(new Step(LocationStep.RESULT, stack(component, page), () -> {
				StringBuilder result = new StringBuilder(unit).append('(');
				String sep = "";
				for (Var in : component.vars.get("input").children.values()) {
					result.append(sep).append(in.localId).append('=').append(in.value);
					sep = ", ";
				}
				component.vars.put("result", new Var("result", result.append(')').toString(), false, null));
			}));
		}
		steps.add(new Step(LocationStep.PAGE_RENDER, stack(page), () -> {
			output.append("<html><body><h1>").append(DebugRuntime.escape(pageId)).append("</h1>\n");
			for (Activation component : components) {
				output.append("<p>").append(DebugRuntime.escape(component.vars.get("result").value)).append("</p>\n");
			}
			output.append("</body></html>\n");
			page.vars.put("rendered", new Var("rendered", String.valueOf(components.size()), false, null));
		}));
	}

	private static List<Activation> stack(Activation... activations) {
		List<Activation> list = new ArrayList<Activation>();
		Collections.addAll(list, activations);
		return list;
	}

	static VariableType typeOf(String value) {
		if ("true".equals(value) || "false".equals(value)) {
			return VariableType.BOOLEAN;
		}
		if (value != null && value.matches("-?\\d+(\\.\\d+)?")) {
			return VariableType.NUMBER;
		}
		return VariableType.DEFAULT;
	}

	String output() {
		return output.toString();
	}

	// ---- execution (the HTTP worker thread) ----

	void run() throws InterruptedException {
		DebugRuntime.Session session = runtime.getSyncedSession();
		if (session != null) {
			born = true;
			session.send(new BornThreadMessage(id, name, type, model));
		}
		for (Step step : steps) {
			current = step;
			if (step.effect != null) {
				step.effect.run();
			}
			session = runtime.getSyncedSession();
			if (session != null) {
				born = true;
				ThreadChangeReason reason = null;
				String breakpointId = null;
				if (suspendRequested) {
					reason = ThreadChangeReason.SUSPENDED;
				} else if ((breakpointId = matchingBreakpoint(step)) != null) {
					reason = ThreadChangeReason.BREAKPOINT_HIT;
				} else if (mode == Mode.INTO || (mode == Mode.OVER && step.stack.size() <= modeDepth)
						|| (mode == Mode.OUT && step.stack.size() < modeDepth)) {
					reason = ThreadChangeReason.STEP_COMPLETED;
				}
				if (reason != null) {
					suspendRequested = false;
					mode = Mode.NONE;
					stop(session, step, reason, breakpointId);
				}
			}
			if (runtime.stepDelayMillis > 0) {
				Thread.sleep(runtime.stepDelayMillis);
			}
		}
		session = runtime.getSyncedSession();
		if (session != null && born) {
			session.send(new DiedThreadMessage(id));
		}
	}

	private String matchingBreakpoint(Step step) {
		Activation top = step.stack.get(0);
		for (BreakpointPart breakpoint : runtime.breakpoints()) {
			if (breakpoint.getLocation() != null && top.type.equals(breakpoint.getLocation().getType())
					&& top.item.equals(breakpoint.getLocation().getItem()) && breakpoint.getLocation().getGroup() != null
					&& breakpoint.getLocation().getGroup().getSteps().contains(step.step)) {
				return breakpoint.getId();
			}
		}
		return null;
	}

	/** Sends the stack (new frame ids, each naming the one its activation had) and waits for a command. */
	private void stop(DebugRuntime.Session session, Step step, ThreadChangeReason reason, String breakpointId)
			throws InterruptedException {
		List<FramePart> frames = new ArrayList<FramePart>();
		List<IDebugMessage> deltas = new ArrayList<IDebugMessage>();
		synchronized (this) {
			for (int i = 0; i < step.stack.size(); i++) {
				Activation activation = step.stack.get(i);
				String previousId = activation.frameId;
				activation.frameId = runtime.nextId("f");
				LocationStep location = i == 0 ? step.step : LocationStep.PAGE_COMPUTE;
				frames.add(new FramePart(activation.frameId, previousId, activation.name + " [" + location.getDescription() + "]",
						new LocationPart(activation.type, location, activation.item)));
				if (previousId != null && activation.sentValues != null) {
					deltas.add(delta(activation));
				}
			}
			commands.clear();
			suspended = true;
		}
		session.send(new ChangedThreadMessage(id, reason, breakpointId, frames));
		for (IDebugMessage delta : deltas) {
			session.send(delta);
		}
		while (true) {
			Object[] command = commands.take();
			Mode next = (Mode) command[0];
			if (next == Mode.DETACHED) {
				break;
			}
			if (next == Mode.RESUME) {
				session.send(new ChangedThreadMessage(id, ThreadChangeReason.RESUMED, null, Collections.<FramePart> emptyList()));
				break;
			}
			int depth = depthOf(step, (String) command[1]);
			if (depth > 0) {
				mode = next;
				modeDepth = depth;
				break;
			}
			session.send(new ErrorMessage("No frame " + command[1] + " in thread " + id, true, false));
		}
		suspended = false;
	}

	/** The frame's depth counted from the bottom of the stack (1 = bottom); 0 when not in the stack. */
	private static int depthOf(Step step, String frameId) {
		for (int i = 0; i < step.stack.size(); i++) {
			if (step.stack.get(i).frameId.equals(frameId)) {
				return step.stack.size() - i;
			}
		}
		return 0;
	}

	/** What changed in the activation's top-level variables since the IDE last saw them. */
	private VariablesDeltaMessage delta(Activation activation) {
		List<DiedVariablePart> died = new ArrayList<DiedVariablePart>();
		List<ChangedVariablePart> changed = new ArrayList<ChangedVariablePart>();
		List<VariablePart> bornVars = new ArrayList<VariablePart>();
		for (String localId : activation.sentValues.keySet()) {
			if (!activation.vars.containsKey(localId)) {
				died.add(new DiedVariablePart(localId));
			}
		}
		for (Var var : activation.vars.values()) {
			String sent = activation.sentValues.get(var.localId);
			if (sent == null && !activation.sentValues.containsKey(var.localId)) {
				bornVars.add(var.part());
			} else if (!String.valueOf(sent).equals(String.valueOf(var.shown()))) {
				changed.add(new ChangedVariablePart(var.localId, var.shown(), var.shown(), var.type, null, null, null, null, null));
			}
		}
		remember(activation);
		return new VariablesDeltaMessage(id, activation.frameId, null, died, changed, bornVars);
	}

	private static void remember(Activation activation) {
		activation.sentValues = new LinkedHashMap<String, String>();
		for (Var var : activation.vars.values()) {
			activation.sentValues.put(var.localId, var.shown());
		}
	}

	// ---- commands from the IDE (the session thread) ----

	void requestSuspend() {
		if (!suspended) {
			suspendRequested = true;
		}
	}

	void command(Mode mode, String frameId) {
		if (suspended) {
			commands.add(new Object[] { mode, frameId });
		}
	}

	/** The IDE went away: a suspended request runs on, and nothing stops it any more. */
	void detached() {
		suspendRequested = false;
		commands.add(new Object[] { Mode.DETACHED, null });
	}

	synchronized IDebugMessage variables(String frameId, String path) {
		Activation activation = activation(frameId);
		if (activation == null) {
			return new ErrorMessage("No frame " + frameId + " in thread " + id, true, false);
		}
		Map<String, Var> vars = children(activation, path);
		if (vars == null) {
			return new ErrorMessage("No structured variable " + path + " in frame " + frameId, true, false);
		}
		List<VariablePart> parts = new ArrayList<VariablePart>();
		for (Var var : vars.values()) {
			parts.add(var.part());
		}
		if (path == null || path.isEmpty()) {
			remember(activation);
		}
		return new VariablesMessage(id, frameId, path, parts);
	}

	/** Changes a variable; a value outside the type's valid values, or a read-only variable, is refused. */
	synchronized IDebugMessage setVariable(String frameId, String path, String value) {
		Activation activation = activation(frameId);
		if (activation == null || path == null) {
			return new ErrorMessage("No frame " + frameId + " in thread " + id, true, false);
		}
		int dot = path.lastIndexOf('.');
		String parentPath = dot < 0 ? null : path.substring(0, dot);
		Map<String, Var> siblings = children(activation, parentPath);
		Var var = siblings == null ? null : siblings.get(path.substring(dot + 1));
		if (var == null || !var.editable || var.children != null) {
			return new ErrorMessage("Variable " + path + " cannot be changed", true, true);
		}
		if (var.type.getValidValues() != null && !var.type.getValidValues().contains(value)) {
			return new ErrorMessage("Invalid value " + value + " for " + path + ": expected one of " + var.type.getValidValues(), true,
					true);
		}
		if (var.type == VariableType.NUMBER && !typeOf(value).equals(VariableType.NUMBER)) {
			return new ErrorMessage("Invalid number " + value + " for " + path, true, true);
		}
		var.value = value;
		if ((parentPath == null || parentPath.isEmpty()) && activation.sentValues != null) {
			activation.sentValues.put(var.localId, var.shown());
		}
		return new VariablesDeltaMessage(id, frameId, parentPath, Collections.<DiedVariablePart> emptyList(),
				Collections.singletonList(new ChangedVariablePart(var.localId, value, value, null, null, null, null, null, null)),
				Collections.<VariablePart> emptyList());
	}

	private Activation activation(String frameId) {
		Step step = current;
		if (!suspended || step == null) {
			return null;
		}
		for (Activation activation : step.stack) {
			if (activation.frameId != null && activation.frameId.equals(frameId)) {
				return activation;
			}
		}
		return null;
	}

	private static Map<String, Var> children(Activation activation, String path) {
		Map<String, Var> vars = activation.vars;
		if (path != null && !path.isEmpty()) {
			for (String segment : path.split("\\.")) {
				Var var = vars.get(segment);
				if (var == null || var.children == null) {
					return null;
				}
				vars = var.children;
			}
		}
		return vars;
	}
}
