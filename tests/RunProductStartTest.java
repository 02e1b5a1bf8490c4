import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Starts the IDE the way its users do and checks that, without an accepted licence, it waits at the activation card:
 * {@code java RunProductStartTest.java ROOT WORK SECONDS}. Runs ROOT/product/cyderex with a fresh workspace
 * WORK/workspace (the product's own configuration, splash and stand-ins), waits up to SECONDS for the splash's
 * activation loop ({@code WRInteractiveSplashHandler.init} on the main thread), checks that the loop still holds the
 * start a while later, that the IDE's UI plug-in has not started (it starts with the workbench) and that the
 * workspace's .log has no entry of a CydeRex bundle. Ends with 0 when it does, 1 when not; the IDE and its stand-ins
 * are ended either way. Meanwhile a refused command-line run must end with the program's status.
 */
public class RunProductStartTest {

	private static final String SPLASH_LOOP = "com.cyderex.ide.branding.splash.WRInteractiveSplashHandler.init";

	public static void main(String[] args) throws Exception {
		File root = new File(args[0]).getAbsoluteFile();
		File work = new File(args[1]).getAbsoluteFile();
		long seconds = Long.parseLong(args[2]);
		File workspace = new File(work, "workspace");
		deleteTree(work);
		work.mkdirs();
		Process start = new ProcessBuilder("sh", new File(root, "product/cyderex").getPath(), workspace.getPath())
				.redirectErrorStream(true).redirectOutput(new File(work, "start.log")).start();
		String failure;
		try {
			failure = check(start, workspace, seconds);
			if (failure == null) {
				failure = refusedRun(root, work, seconds);
			}
		} finally {
			start.descendants().forEach(ProcessHandle::destroyForcibly);
			start.destroy();
			start.waitFor(30, TimeUnit.SECONDS);
		}
		System.out.println(failure == null
				? "The product's start waits at the activation card, with no CydeRex error in the .log"
				: "The product's start: " + failure);
		System.exit(failure == null ? 0 : 1);
	}

	private static String check(Process start, File workspace, long seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000;
		ProcessHandle ide = null;
		boolean waiting = false;
		while (!waiting && System.currentTimeMillis() < end) {
			Thread.sleep(2000);
			if (!start.isAlive()) {
				return "the program ended (" + start.exitValue() + ") before the activation card";
			}
			if (ide == null) {
				ide = start.descendants().filter(p -> p.info().commandLine().orElse("")
						.contains("org.eclipse.equinox.launcher")).findFirst().orElse(null);
			}
			waiting = ide != null && mainThread(ide).contains(SPLASH_LOOP);
		}
		if (!waiting) {
			return "no activation card within " + seconds + " s";
		}
		// a failure in the splash's event loop ends the loop, and the workbench then opens without activation
		Thread.sleep(15000);
		if (!ide.isAlive() || !mainThread(ide).contains(SPLASH_LOOP)) {
			return "the start went past the activation card";
		}
		// the IDE's UI plug-in starts with the workbench, not in the splash (its start may need the workbench)
		Process histogram = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/jcmd").getPath(),
				String.valueOf(ide.pid()), "GC.class_histogram").redirectErrorStream(true).start();
		String objects = new String(histogram.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (histogram.waitFor() != 0 || objects.lines().anyMatch(line -> line.endsWith(" com.cyderex.ide.ui.WRUIPlugin"))) {
			return "the IDE's UI plug-in started before the workbench (an instance of com.cyderex.ide.ui.WRUIPlugin)";
		}
		File log = new File(workspace, ".metadata/.log");
		Optional<String> entry = log.isFile() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8).stream()
				.filter(line -> line.startsWith("!ENTRY com.cyderex")).findFirst() : Optional.empty();
		return entry.map(line -> "the .log holds an error of a CydeRex bundle: " + line).orElse(null);
	}

	/**
	 * The documentation application started as its README names it, without a licence, while this IDE holds the Derby
	 * ports (the run's own servers end at once): the program refuses, and the start ends with its status (-1).
	 */
	private static String refusedRun(File root, File work, long seconds) throws Exception {
		File workspace = new File(work, "refused");
		new File(workspace, "shop").mkdirs();
		Files.writeString(new File(workspace, "shop/.project").toPath(), "<projectDescription><name>shop</name><natures>"
				+ "<nature>com.cyderex.ide.wrprojectnature</nature></natures></projectDescription>");
		Process run = new ProcessBuilder("sh", new File(root, "product/cyderex").getPath(), workspace.getPath(), "-nosplash",
				"-application", "com.cyderex.ide.ui.IFMLDocGeneratorApplication", "-cyderexProject", "shop", "-docFormat",
				"PDF", "-targetPath", new File(work, "doc").getPath()).redirectErrorStream(true)
				.redirectOutput(new File(work, "refused.log")).start();
		if (!run.waitFor(seconds, TimeUnit.SECONDS)) {
			run.descendants().forEach(ProcessHandle::destroyForcibly);
			return "the documentation run without a licence did not end";
		}
		File log = new File(workspace, ".metadata/.log");
		if (!log.isFile() || !Files.readString(log.toPath()).contains("CydeRex seems not to be active")) {
			return "the documentation run without a licence was not refused";
		}
		return run.exitValue() == 255 ? null : "the refused documentation run ended with " + run.exitValue() + ", not its -1";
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

	/** The stack of the IDE's main thread, as jstack prints it. */
	private static String mainThread(ProcessHandle ide) throws IOException, InterruptedException {
		Process jstack = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/jstack").getPath(),
				String.valueOf(ide.pid())).redirectErrorStream(true).start();
		String dump = new String(jstack.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		jstack.waitFor();
		int main = dump.indexOf("\"main\"");
		int end = main < 0 ? -1 : dump.indexOf("\n\n", main);
		return main < 0 ? "" : dump.substring(main, end < 0 ? dump.length() : end);
	}
}
