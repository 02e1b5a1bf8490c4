package com.cyderex.stubs.debugruntime;

import com.cyderex.debug.DebugConnections;
import com.cyderex.debug.IDebugConnection;
import com.cyderex.debug.IDebugMessage;
import com.cyderex.debug.profile.DisconnectReason;
import com.cyderex.debug.protocol.AddBreakpointMessage;
import com.cyderex.debug.protocol.ApplicationPropertiesMessage;
import com.cyderex.debug.protocol.BornThreadMessage;
import com.cyderex.debug.protocol.BreakpointPart;
import com.cyderex.debug.protocol.DebugProtocol;
import com.cyderex.debug.protocol.DiedThreadMessage;
import com.cyderex.debug.protocol.DisconnectMessage;
import com.cyderex.debug.protocol.ErrorMessage;
import com.cyderex.debug.protocol.GetPropertiesMessage;
import com.cyderex.debug.protocol.GetVariablesMessage;
import com.cyderex.debug.protocol.PropertyPart;
import com.cyderex.debug.protocol.RemoveBreakpointMessage;
import com.cyderex.debug.protocol.ResumeThreadMessage;
import com.cyderex.debug.protocol.SetVariableMessage;
import com.cyderex.debug.protocol.StartMessage;
import com.cyderex.debug.protocol.StepInMessage;
import com.cyderex.debug.protocol.StepOutMessage;
import com.cyderex.debug.protocol.StepOverMessage;
import com.cyderex.debug.protocol.SuspendThreadMessage;
import com.cyderex.debug.protocol.SynchronizeDoneMessage;
import com.cyderex.debug.protocol.SynchronizeMessage;
import com.cyderex.rtx.debug.WebDebugProperty;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for the debug run time of a generated web application: the maker's run time, which
 * runs inside the web container, cannot be had. This server plays the container with its debug
 * run time, on this machine only:
 * <ul>
 * <li><code>GET /&lt;app&gt;/_debug.jsp?op=start[&amp;port=N]</code> (header
 * <code>com.cyderex.rtx.debug: true</code>) opens the debug port (N when free) and answers the
 * <code>RuntimeDebug</code> XML the IDE reads (Result, SocketPortNumber, DeploymentPath);</li>
 * <li><code>GET /&lt;app&gt;/&lt;page&gt;.do?units=u1,u2&amp;name=value…</code> runs one request: a
 * thread that computes the page, runs its view components (parameters propagated from the
 * request, each result computed from its input) and renders the page; the reply lists the
 * results;</li>
 * <li>the debug socket speaks the com.cyderex.debug protocol: breakpoints on (type, item, step
 * group), suspend/resume, step into/over/return over the stack of model locations, variables read
 * and changed, application properties, and the disconnect a container shutdown sends.</li>
 * </ul>
 * Start: <code>java -cp &lt;this jar&gt;:&lt;commons jar&gt; com.cyderex.stubs.debugruntime.DebugRuntime
 * HTTPPORT APP=DEPLOYMENTPATH…</code>.
 */
public final class DebugRuntime {

	private final HttpServer http;
	private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "debug-runtime-request");
		thread.setDaemon(true);
		return thread;
	});
	private final Map<String, String> apps = new ConcurrentHashMap<String, String>();
	private final Map<String, BreakpointPart> breakpoints = new ConcurrentHashMap<String, BreakpointPart>();
	private final Map<String, RequestThread> threads = new ConcurrentHashMap<String, RequestThread>();
	private final AtomicInteger counter = new AtomicInteger();
	private final AtomicInteger requestsServed = new AtomicInteger();
	final long stepDelayMillis;
	private ServerSocket debugServer;
	private volatile Session session;

	/** httpPort 0 takes a free port; each step of a request lasts stepDelayMillis. */
	public DebugRuntime(int httpPort, long stepDelayMillis) throws IOException {
		this.stepDelayMillis = stepDelayMillis;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
		http.setExecutor(workers);
		http.createContext("/", this::handle);
	}

	/** Serves an application under its name (e.g. "shop", or "shop/admin" for a module). */
	public DebugRuntime deploy(String appName, String deploymentPath) {
		apps.put(appName, deploymentPath);
		return this;
	}

	public DebugRuntime start() {
		http.start();
		return this;
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	/** The breakpoints the connected IDE has set, by their server ids. */
	public Map<String, BreakpointPart> getBreakpoints() {
		return new TreeMap<String, BreakpointPart>(breakpoints);
	}

	/** True while an IDE is connected and synchronized. */
	public boolean isDebugging() {
		Session s = session;
		return s != null && s.synced;
	}

	/** The container shuts down: the IDE is told so, then the debug port closes. */
	public synchronized void shutdownContainer() {
		Session s = session;
		if (s != null) {
			s.send(new DisconnectMessage(DisconnectReason.CONTAINER_SHUTDOWN));
			s.close();
		}
		closeDebugServer();
	}

	public synchronized void stop() {
		Session s = session;
		if (s != null) {
			s.close();
		}
		closeDebugServer();
		http.stop(0);
		workers.shutdownNow();
	}

	String nextId(String prefix) {
		return prefix + counter.incrementAndGet();
	}

	Session getSyncedSession() {
		Session s = session;
		return s != null && s.synced ? s : null;
	}

	Collection<BreakpointPart> breakpoints() {
		return breakpoints.values();
	}

	// ---- HTTP ----

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			int slash = path.lastIndexOf('/');
			String app = slash > 0 ? path.substring(1, slash) : "";
			String resource = path.substring(slash + 1);
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			if (!apps.containsKey(app)) {
				reply(exchange, 404, "text/plain", "No application " + app);
			} else if ("_debug.jsp".equals(resource)) {
				if (!"true".equals(exchange.getRequestHeaders().getFirst("com.cyderex.rtx.debug"))) {
					reply(exchange, 403, "text/plain", "Not a debugger request");
				} else if (!"start".equals(query.get("op"))) {
					reply(exchange, 200, "text/xml", debugReply(null, "Unknown operation " + query.get("op"), null));
				} else {
					try {
						int port = openDebugServer(query.get("port"));
						reply(exchange, 200, "text/xml", debugReply(port, null, apps.get(app)));
					} catch (IOException e) {
						reply(exchange, 200, "text/xml", debugReply(null, "Cannot open the debug port", e.toString()));
					}
				}
			} else if (resource.endsWith(".do")) {
				String page = resource.substring(0, resource.length() - 3);
				String units = query.remove("units");
				RequestThread request = new RequestThread(this, "GET " + path, page,
						units == null || units.isEmpty() ? new String[0] : units.split(","), query);
				threads.put(request.id, request);
				try {
					request.run();
				} finally {
					threads.remove(request.id);
					requestsServed.incrementAndGet();
				}
				reply(exchange, 200, "text/html", request.output());
			} else {
				reply(exchange, 404, "text/plain", "No resource " + resource);
			}
		} catch (Throwable e) {
			reply(exchange, 500, "text/plain", e.toString());
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new LinkedHashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	private static String debugReply(Integer port, String error, String deploymentPathOrException) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<RuntimeDebug>");
		if (error == null) {
			sb.append("<Result>success</Result><SocketPortNumber>").append(port).append("</SocketPortNumber>");
			sb.append("<DeploymentPath>").append(escape(deploymentPathOrException)).append("</DeploymentPath>");
		} else {
			sb.append("<Result>failure</Result><Error>").append(escape(error)).append("</Error>");
			sb.append("<Exception>").append(escape(deploymentPathOrException)).append("</Exception>");
		}
		return sb.append("</RuntimeDebug>\n").toString();
	}

	static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	// ---- debug socket ----

	/** Opens the debug port once (the preferred one when given and free) and accepts IDE sessions on it. */
	private synchronized int openDebugServer(String preferredPort) throws IOException {
		if (debugServer == null || debugServer.isClosed()) {
			ServerSocket server = null;
			if (preferredPort != null && !preferredPort.isEmpty()) {
				try {
					server = new ServerSocket(Integer.parseInt(preferredPort), 5, InetAddress.getLoopbackAddress());
				} catch (IOException | NumberFormatException e) {
					server = null;
				}
			}
			if (server == null) {
				server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
			}
			final ServerSocket accepting = server;
			debugServer = server;
			Thread acceptor = new Thread(() -> {
				while (!accepting.isClosed()) {
					try {
						Socket socket = accepting.accept();
						Session previous = session;
						if (previous != null) {
							previous.send(new DisconnectMessage(DisconnectReason.REPLACED));
							previous.close();
						}
						Session s = new Session(DebugConnections.newServerConnection(socket));
						session = s;
						s.start();
					} catch (IOException e) {
						// closed
					}
				}
			}, "debug-runtime-accept");
			acceptor.setDaemon(true);
			acceptor.start();
		}
		return debugServer.getLocalPort();
	}

	private synchronized void closeDebugServer() {
		try {
			if (debugServer != null) {
				debugServer.close();
			}
		} catch (IOException e) {
			// already closed
		}
		debugServer = null;
	}

	/** One connected IDE. */
	final class Session extends Thread {

		private final IDebugConnection connection;
		volatile boolean synced;
		private volatile boolean closed;

		Session(IDebugConnection connection) {
			super("debug-runtime-session");
			setDaemon(true);
			this.connection = connection;
		}

		void send(IDebugMessage message) {
			try {
				connection.send(message);
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			closed = true;
			try {
				connection.close();
			} catch (IOException e) {
				// already closed
			}
		}

		@Override
		public void run() {
			try {
				IDebugMessage message;
				while (!closed && (message = connection.receive()) != null) {
					dispatch(message);
				}
			} catch (IOException e) {
				// connection lost
			} finally {
				closed = true;
				synced = false;
				if (session == this) {
					session = null;
					breakpoints.clear();
				}
				for (RequestThread thread : threads.values()) {
					thread.detached();
				}
			}
		}

		private void dispatch(IDebugMessage message) {
			if (message instanceof StartMessage) {
				send(new SynchronizeMessage(DebugProtocol.getVersion()));
			} else if (message instanceof AddBreakpointMessage) {
				BreakpointPart part = ((AddBreakpointMessage) message).getBreakpoint();
				breakpoints.put(part.getId(), part);
			} else if (message instanceof RemoveBreakpointMessage) {
				breakpoints.remove(((RemoveBreakpointMessage) message).getBreakpointId());
			} else if (message instanceof SynchronizeDoneMessage) {
				synced = true;
				for (RequestThread thread : threads.values()) {
					send(new BornThreadMessage(thread.id, thread.name, thread.type, thread.model));
				}
			} else if (message instanceof GetPropertiesMessage) {
				send(new ApplicationPropertiesMessage(properties()));
			} else if (message instanceof SuspendThreadMessage) {
				thread(((SuspendThreadMessage) message).getThreadId()).requestSuspend();
			} else if (message instanceof ResumeThreadMessage) {
				thread(((ResumeThreadMessage) message).getThreadId()).command(RequestThread.Mode.RESUME, null);
			} else if (message instanceof StepInMessage) {
				StepInMessage m = (StepInMessage) message;
				thread(m.getThreadId()).command(RequestThread.Mode.INTO, m.getFrameId());
			} else if (message instanceof StepOverMessage) {
				StepOverMessage m = (StepOverMessage) message;
				thread(m.getThreadId()).command(RequestThread.Mode.OVER, m.getFrameId());
			} else if (message instanceof StepOutMessage) {
				StepOutMessage m = (StepOutMessage) message;
				thread(m.getThreadId()).command(RequestThread.Mode.OUT, m.getFrameId());
			} else if (message instanceof GetVariablesMessage) {
				GetVariablesMessage m = (GetVariablesMessage) message;
				send(thread(m.getThreadId()).variables(m.getFrameId(), m.getVariableId()));
			} else if (message instanceof SetVariableMessage) {
				SetVariableMessage m = (SetVariableMessage) message;
				send(thread(m.getThreadId()).setVariable(m.getFrameId(), m.getVariableId(), m.getValue()));
			}
			// PingMessage: only keeps the connection alive
		}

		private RequestThread thread(String id) {
			RequestThread thread = threads.get(id);
			if (thread == null) {
				throw new IllegalStateException("No thread " + id);
			}
			return thread;
		}
	}

	private List<PropertyPart> properties() {
		List<PropertyPart> parts = new ArrayList<PropertyPart>();
		Package pkg = DebugRuntime.class.getPackage();
		String version = pkg != null && pkg.getImplementationVersion() != null ? pkg.getImplementationVersion() : "1.0.0";
		parts.add(new PropertyPart(WebDebugProperty.CYDEREX_VERSION.getKey(), version + " (debug run time stand-in)"));
		parts.add(new PropertyPart(WebDebugProperty.CYDEREX_BUILDID.getKey(), "protocol " + DebugProtocol.getVersion()));
		parts.add(new PropertyPart(WebDebugProperty.SERVICE_ELEMENTS_COUNT.getKey(), String.valueOf(requestsServed.get())));
		StringBuilder rtx = new StringBuilder();
		rtx.append("http.port=").append(getHttpPort()).append('\n');
		rtx.append("step.delay=").append(stepDelayMillis).append('\n');
		for (Map.Entry<String, String> app : new TreeMap<String, String>(apps).entrySet()) {
			rtx.append("application.").append(app.getKey()).append('=').append(app.getValue()).append('\n');
		}
		parts.add(new PropertyPart(WebDebugProperty.RTX_PROPERTIES.getKey(), rtx.toString()));
		StringBuilder sys = new StringBuilder();
		for (String key : new String[] { "java.version", "java.vendor", "os.name", "os.arch", "user.timezone", "file.encoding" }) {
			sys.append(key).append('=').append(System.getProperty(key, "")).append('\n');
		}
		parts.add(new PropertyPart(WebDebugProperty.SYSTEM_PROPERTIES.getKey(), sys.toString()));
		return parts;
	}

	/** Arguments: HTTPPORT APP=DEPLOYMENTPATH… [-stepDelay=MILLIS]. */
	public static void main(String[] args) throws Exception {
		long delay = 500;
		List<String> deployments = new ArrayList<String>();
		for (int i = 1; i < args.length; i++) {
			if (args[i].startsWith("-stepDelay=")) {
				delay = Long.parseLong(args[i].substring("-stepDelay=".length()));
			} else {
				deployments.add(args[i]);
			}
		}
		DebugRuntime runtime = new DebugRuntime(args.length > 0 ? Integer.parseInt(args[0]) : 8080, delay);
		for (String deployment : deployments) {
			int eq = deployment.indexOf('=');
			runtime.deploy(deployment.substring(0, eq), deployment.substring(eq + 1));
		}
		runtime.start();
		System.out.println("Debug run time stand-in on http://localhost:" + runtime.getHttpPort() + "/ serving " + deployments);
	}
}
