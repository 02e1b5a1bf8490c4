import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Starts the platform tests: {@code java RunPlatformTests.java INSTALL TESTS_JAR WORK MINUTES [ARGS...]}.
 * Copies the configuration of the assembled installation INSTALL (product/target/cyderex) into
 * WORK/configuration with the tests bundle TESTS_JAR added, and runs Equinox from INSTALL with a
 * fresh workspace WORK/workspace and the application com.cyderex.ide.tests.application, which runs
 * every *Test class of the bundle inside the workbench. Ends with the application's exit code, or
 * 1 when it runs longer than MINUTES.
 */
public class RunPlatformTests {

	public static void main(String[] args) throws Exception {
		File install = new File(args[0]).getAbsoluteFile();
		File testsJar = new File(args[1]).getAbsoluteFile();
		File work = new File(args[2]).getAbsoluteFile();
		long minutes = Long.parseLong(args[3]);

		File productConfig = new File(install, "configuration/config.ini");
		if (!productConfig.isFile()) {
			throw new IllegalStateException("No installation at " + install + ": product/ must be built first");
		}
		Properties config = new Properties();
		try (InputStream in = new FileInputStream(productConfig)) {
			config.load(in);
		}
		// the product's branding and splash (licence activation) are not started here
		config.remove("eclipse.product");
		config.remove("osgi.splashPath");
		config.setProperty("eclipse.application", "com.cyderex.ide.tests.application");
		config.setProperty("osgi.bundles", config.getProperty("osgi.bundles") + ",reference:" + testsJar.toURI());

		deleteTree(work);
		File configuration = new File(work, "configuration");
		configuration.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(configuration, "config.ini"))) {
			config.store(out, "Made by tests/RunPlatformTests.java from " + productConfig);
		}

		File[] launchers = new File(install, "plugins")
				.listFiles((dir, name) -> name.startsWith("org.eclipse.equinox.launcher_") && name.endsWith(".jar"));
		if (launchers == null || launchers.length != 1) {
			throw new IllegalStateException("No single Equinox launcher in " + install + "/plugins");
		}
		List<String> command = new ArrayList<>(List.of(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				// as the start command: the SQL jobs hand Derby's home to Ant
				"-Dderby.system.home=" + new File(work, "workspace/.metadata/derby").getPath(),
				// the UI plug-in keeps System.out on the shell, where the tests' report goes
				"-DuseShellConsole=true",
				// the program's tests mode: its id checks log instead of asking in a modal prompt
				"-Dcom.cyderex.tests=true", "-jar", launchers[0].getPath(),
				"-install", install.getPath(), "-configuration", configuration.getPath(),
				"-data", new File(work, "workspace").getPath(), "-nosplash", "-consoleLog"));
		command.addAll(List.of(args).subList(4, args.length));
		Process process = new ProcessBuilder(command).inheritIO().start();
		if (!process.waitFor(minutes, TimeUnit.MINUTES)) {
			process.destroyForcibly();
			System.out.println("The platform tests did not end within " + minutes + " minutes");
			System.exit(1);
		}
		System.exit(process.exitValue());
	}

	private static void deleteTree(File file) throws IOException {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		Files.deleteIfExists(file.toPath());
	}
}
