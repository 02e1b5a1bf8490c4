package com.cyderex.commons.db.ant;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * The task of SQL.xml: runs the statements of a script on a database through the JDBC driver of
 * its type (the jars driverFiles of driverDir) and writes the outcome to outputPath: a root
 * "DBResult" when every statement ran, else a root "DBError" with the first failure's
 * ErrorMessage, StackTrace and statementIndex (the 0-based index of the failed statement, that
 * is how many ran before it) and one "Failure" child per failed statement. onError "abort"
 * rolls the transaction back and stops, "stop" stops and keeps what ran, "continue" goes on.
 * Each statement is announced on the event socket eventSocketPort ("INFO message" lines). Without
 * sqlScript only the connection is made. The driver may also come from the jars listed in
 * classpathFile (cyderex.classpath.file: the project's own jars).
 */
public class ExecuteSQLTask extends Task {

	private String driverDir;
	private String driverFiles;
	private String driverClass;
	private String url;
	private String username;
	private String password;
	private String sqlScript;
	private String encoding;
	private String statementSeparator;
	private boolean autoCommit;
	private boolean executeInTransaction;
	private String onError;
	private String outputPath;
	private String eventSocketPort;
	private String classpathFile;
	private URLClassLoader driverLoader;

	public void setDriverDir(String driverDir) {
		this.driverDir = driverDir;
	}

	public void setDriverFiles(String driverFiles) {
		this.driverFiles = driverFiles;
	}

	public void setDriverClass(String driverClass) {
		this.driverClass = driverClass;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setSqlScript(String sqlScript) {
		this.sqlScript = sqlScript;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setStatementSeparator(String statementSeparator) {
		this.statementSeparator = statementSeparator;
	}

	public void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
	}

	public void setExecuteInTransaction(boolean executeInTransaction) {
		this.executeInTransaction = executeInTransaction;
	}

	public void setOnError(String onError) {
		this.onError = onError;
	}

	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}

	public void setEventSocketPort(String eventSocketPort) {
		this.eventSocketPort = eventSocketPort;
	}

	/** A file listing jars of the project, one a line, that may hold the driver too. */
	public void setClasspathFile(String classpathFile) {
		this.classpathFile = classpathFile;
	}

	@Override
	public void execute() throws BuildException {
		if (outputPath == null || outputPath.isEmpty()) {
			throw new BuildException("No outputPath");
		}
		List<String[]> failures = new ArrayList<String[]>();
		try (Writer events = openEvents()) {
			// without a script only the connection is tried (the test of a new database)
			List<String> statements = isBlank(sqlScript) ? new ArrayList<String>() : split(
					new String(Files.readAllBytes(new File(sqlScript).toPath()), charset()), isBlank(statementSeparator) ? ";" : statementSeparator);
			try (Connection connection = connect()) {
				boolean transaction = executeInTransaction && !autoCommit;
				connection.setAutoCommit(!transaction);
				for (int i = 0; i < statements.size(); i++) {
					event(events, "Executing statement " + (i + 1) + " of " + statements.size());
					try (Statement statement = connection.createStatement()) {
						statement.execute(statements.get(i));
					} catch (SQLException e) {
						failures.add(new String[] { Integer.toString(i), e.getMessage(), stackTrace(e), statements.get(i) });
						log("Statement " + i + " failed: " + e.getMessage());
						if ("continue".equals(onError)) {
							continue;
						}
						if (transaction && !"stop".equals(onError)) {
							connection.rollback();
						}
						break;
					}
				}
				if (transaction && (failures.isEmpty() || "stop".equals(onError) || "continue".equals(onError))) {
					connection.commit();
				}
			}
		} catch (Exception e) {
			failures.add(new String[] { "-1", String.valueOf(e.getMessage()), stackTrace(e), null });
		} finally {
			closeDriverLoader();
		}
		writeResult(failures);
	}

	/** Closes the class loader of the driver jars that {@link #connect} opened, once its connection is closed. */
	void closeDriverLoader() {
		if (driverLoader != null) {
			try {
				driverLoader.close();
			} catch (IOException e) {
				log("Cannot close the driver class loader: " + e.getMessage());
			}
			driverLoader = null;
		}
	}

	private Charset charset() {
		return isBlank(encoding) ? StandardCharsets.UTF_8 : Charset.forName(encoding);
	}

	Connection connect() throws Exception {
		List<URL> jars = new ArrayList<URL>();
		for (String name : driverFiles == null ? new String[0] : driverFiles.split(",")) {
			File jar = new File(driverDir, name.trim());
			if (!name.trim().isEmpty() && jar.isFile()) {
				jars.add(jar.toURI().toURL());
			}
		}
		if (!isBlank(classpathFile) && new File(classpathFile).isFile()) {
			for (String jar : Files.readAllLines(new File(classpathFile).toPath(), StandardCharsets.UTF_8)) {
				if (!jar.trim().isEmpty()) {
					jars.add(new File(jar.trim()).toURI().toURL());
				}
			}
		}
		URLClassLoader loader = new URLClassLoader(jars.toArray(new URL[0]), getClass().getClassLoader());
		driverLoader = loader;
		Driver driver = (Driver) Class.forName(driverClass, true, loader).getDeclaredConstructor().newInstance();
		Properties info = new Properties();
		if (username != null) {
			info.setProperty("user", username);
		}
		if (password != null) {
			info.setProperty("password", password);
		}
		Connection connection = driver.connect(url, info);
		if (connection == null) {
			throw new SQLException("The driver " + driverClass + " does not accept the URL " + url);
		}
		return connection;
	}

	Writer openEvents() {
		if (isBlank(eventSocketPort) || !eventSocketPort.matches("\\d+")) {
			return null;
		}
		try {
			Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(eventSocketPort));
			return new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8) {
				@Override
				public void close() throws IOException {
					super.close();
					socket.close();
				}
			};
		} catch (IOException e) {
			log("No event socket on port " + eventSocketPort + ": " + e.getMessage());
			return null;
		}
	}

	static void event(Writer events, String message) throws IOException {
		if (events != null) {
			events.write("INFO " + message + "\n");
			events.flush();
		}
	}

	/**
	 * The statements of the script, cut at each separator outside quotes and comments; comment
	 * lines are dropped and blank statements skipped.
	 */
	static List<String> split(String script, String separator) {
		List<String> statements = new ArrayList<String>();
		StringBuilder current = new StringBuilder();
		int i = 0;
		while (i < script.length()) {
			char c = script.charAt(i);
			if (script.startsWith("--", i)) {
				int end = script.indexOf('\n', i);
				i = end < 0 ? script.length() : end + 1;
			} else if (script.startsWith("/*", i)) {
				int end = script.indexOf("*/", i + 2);
				i = end < 0 ? script.length() : end + 2;
			} else if (c == '\'' || c == '"') {
				int end = i + 1;
				while (end < script.length() && script.charAt(end) != c) {
					end++;
				}
				current.append(script, i, Math.min(end + 1, script.length()));
				i = end + 1;
			} else if (script.startsWith(separator, i)) {
				add(statements, current);
				i += separator.length();
			} else {
				current.append(c);
				i++;
			}
		}
		add(statements, current);
		return statements;
	}

	private static void add(List<String> statements, StringBuilder current) {
		String statement = current.toString().trim();
		if (!statement.isEmpty()) {
			statements.add(statement);
		}
		current.setLength(0);
	}

	private void writeResult(List<String[]> failures) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		if (failures.isEmpty()) {
			xml.append("<DBResult/>\n");
		} else {
			String[] first = failures.get(0);
			xml.append("<DBError statementIndex=\"").append(first[0]).append("\">\n");
			xml.append("<ErrorMessage>").append(escape(first[1])).append("</ErrorMessage>\n");
			xml.append("<StackTrace>").append(escape(first[2])).append("</StackTrace>\n");
			for (String[] failure : failures) {
				xml.append("<Failure statementIndex=\"").append(failure[0]).append("\">");
				xml.append("<ErrorMessage>").append(escape(failure[1])).append("</ErrorMessage>");
				xml.append("<Statement>").append(escape(failure[3])).append("</Statement></Failure>\n");
			}
			xml.append("</DBError>\n");
		}
		try {
			File output = new File(outputPath);
			output.getAbsoluteFile().getParentFile().mkdirs();
			Files.write(output.toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new BuildException("Cannot write " + outputPath, e);
		}
	}

	static String stackTrace(Throwable t) {
		StringWriter out = new StringWriter();
		t.printStackTrace(new PrintWriter(out));
		return out.toString();
	}

	static String escape(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder out = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '<') {
				out.append("&lt;");
			} else if (c == '>') {
				out.append("&gt;");
			} else if (c == '&') {
				out.append("&amp;");
			} else if (c == '"') {
				out.append("&quot;");
			} else if (c >= 0x20 || c == '\n' || c == '\r' || c == '\t') {
				out.append(c);
			}
		}
		return out.toString();
	}

	private static boolean isBlank(String text) {
		return text == null || text.trim().isEmpty();
	}
}
