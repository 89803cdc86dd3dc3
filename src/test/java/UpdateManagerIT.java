import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/*
 * A test for each job of the handler: each drives the real Update Manager through ./update-manager
 * on the host that the build lays out afresh in target/wsad, with the update site in target/site.
 * A job runs on what the one before it left, so the tests run in the order of their names.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpdateManagerIT {

	private static final File WSAD = new File("target/wsad");
	private static final File FEATURE = new File(WSAD, "eclipse/features/wcs.toolkit.fix_1.0.0");
	private static final String LOG = "eclipse/wcs-toolkit-install.log";

	/* runs a command of the Update Manager on the fix and returns what the handler added to its log */
	private static String updateManager(String command, String... more) throws Exception {
		// The log only grows, so its length now marks where this command's own lines start.
		String before = read(LOG);
		List<String> args = new ArrayList<String>(Arrays.asList("./update-manager", "-command", command,
				"-featureId", "wcs.toolkit.fix", "-version", "1.0.0"));
		args.addAll(Arrays.asList(more));
		// Merging stderr into a file means the message checked below is found in either stream.
		Process p = new ProcessBuilder(args).redirectErrorStream(true).redirectOutput(new File(WSAD, "update-manager.out")).start();
		// A zero exit alone is not taken as success; the message below must also appear.
		assertEquals(0, p.waitFor());
		String said = read("update-manager.out");
		assertTrue(said, said.contains("Command completed successfully."));
		return read(LOG).substring(before.length());
	}

	private static String read(String name) throws IOException {
		File file = new File(WSAD, name);
		return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
	}

	@Test
	public void test1Install() throws Exception {
		// The install step needs the update site given as a URI.
		String log = updateManager("install", "-from", new File("target/site").toURI().toString());
		assertTrue(log, log.contains("completeInstall(): Feature install directory: "));
		assertTrue(log.contains("Ready to execute: "));
		assertTrue(new File(WSAD, "Installer/installer.jar").isFile());
		assertTrue(new File(WSAD, "Installer/lib/wcsdepcheck.jar").isFile());
		// The installer jar's manifest must not be left in Installer after extraction.
		assertFalse(new File(WSAD, "Installer/META-INF/MANIFEST.MF").exists());
		assertTrue(new File(FEATURE, "temp/studio.jar").isFile());
		String launched = read("launched.log");
		// The launched command line keeps ';' between class path entries and ends with the "run"
		// argument.
		assertTrue(launched, Pattern.compile("/eclipse/jre/bin/java -DprodHelper=.* -cp \"[^\"]*/Installer/installer.jar;[^\"]*\" run\n")
				.matcher(launched).find());
	}

	@Test
	public void test2Configure() throws Exception {
		// Configuring already happened during install in test1, so the jar is gone and its
		// deletion is in the log.
		assertFalse(new File(FEATURE, "fixpack.jar").exists());
		assertTrue(read(LOG).contains("completeConfigure(): wsdd5.0.jar file deleted = true"));
		// Disabling and enabling configures again, and this second run must find the jar missing.
		updateManager("disable");
		String log = updateManager("enable");
		assertTrue(log, log.contains("configureInitiated()"));
		assertTrue(log.contains("completeConfigure(): wsdd5.0.jar file missing"));
	}

	@Test
	public void test3Unconfigure() throws Exception {
		String log = updateManager("disable");
		// Every log entry opens with these three lines and a dashed rule, and each step writes its
		// own entry.
		String header = "Date: .+\nOS/Arch: .+\nFeature: wcs\\.toolkit\\.fix_1\\.0\\.0\n-+\n";
		assertTrue(log, Pattern.compile(header + "unconfigureInitiated\\(\\): \n\n-+\n" + header + "completeUnconfigure\\(\\): \n\n-+\n"
				+ header + "unconfigureCompleted\\(\\): \n").matcher(log).find());
	}

	@Test
	public void test4Uninstall() throws Exception {
		String log = updateManager("uninstall");
		// The log names "java", but "javaw" is what gets launched.
		assertTrue(log, log.contains("completeUninstall(): Ready to execute: java -jar E:\\test\\_uninst\\uninstall.jar"));
		assertTrue(read("launched.log").endsWith("javaw -jar E:\\test\\_uninst\\uninstall.jar\n"));
		assertFalse(FEATURE.exists());
	}
}
