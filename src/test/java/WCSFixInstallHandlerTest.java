/*
 * Tests WCSFixInstallHandler's zip extraction, logging, command running and error reporting
 * against real Update Manager objects instead of a running host. Before each test, a site is
 * rooted at an eclipse folder inside a fresh temporary folder, and a TargetFeature and
 * FeatureExecutableContentConsumer are wired together and handed to the handler for an install.
 * The handler's log lands at eclipse/wcs-toolkit-install.log, and closeLog reads it only after
 * installCompleted has closed it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.update.core.IInstallHandler;
import org.eclipse.update.core.INonPluginEntry;
import org.eclipse.update.core.InstallMonitor;
import org.eclipse.update.core.NonPluginEntry;
import org.eclipse.update.internal.core.FeatureExecutableContentConsumer;
import org.eclipse.update.internal.core.SiteFile;
import org.eclipse.update.internal.core.SiteFileContentProvider;
import org.eclipse.update.internal.core.TargetFeature;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/* The handler's extraction, logging, command and error paths, with the Update Manager's own feature, site and consumer. */
public class WCSFixInstallHandlerTest {

	/**
	 * JUnit makes a new root before each test and deletes it afterwards, so logs and archives
	 * never carry over from one test to the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private WCSFixInstallHandler handler = new WCSFixInstallHandler();
	private FeatureExecutableContentConsumer consumer = new FeatureExecutableContentConsumer();
	private File eclipse;

	@Before
	public void installSite() throws Exception {
		// This folder is the site root, and it is where the handler's log file ends up.
		eclipse = tmp.newFolder("eclipse");
		SiteFile site = new SiteFile();
		site.setSiteContentProvider(new SiteFileContentProvider(eclipse.toURI().toURL()));
		TargetFeature feature = new TargetFeature();
		feature.setFeatureIdentifier("wcs.toolkit.fix");
		feature.setFeatureVersion("1.0.0");
		feature.setSite(site);
		feature.setContentConsumer(consumer);
		// The feature and consumer point at each other, so the consumer the tests pass to the
		// handler belongs to this feature.
		consumer.setFeature(feature);
		// No handler entry is given, and the monitor throws progress away.
		handler.initialize(IInstallHandler.HANDLER_ACTION_INSTALL, feature, null, new InstallMonitor(new NullProgressMonitor()));
	}

	/* installCompleted closes the log, as the Update Manager calls it after completeInstall */
	private String closeLog() throws Exception {
		// The false flag reports the install as unsuccessful; the tests only need the log closed
		// and flushed before they read it.
		handler.installCompleted(false);
		return new String(Files.readAllBytes(new File(eclipse, "wcs-toolkit-install.log").toPath()));
	}

	/* a zip archive in the temporary folder that holds one entry of the given name */
	private File zip(String entry) throws IOException {
		// The archive name is fixed, so a second call in one test overwrites the first archive.
		File zip = new File(tmp.getRoot(), "wcsfix.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry(entry));
		out.write('x');
		out.close();
		return zip;
	}

	@Test
	public void unzipKeepsEntriesInsideTheTargetFolder() throws Exception {
		// The entry climbs one level out of dst into the temporary root, which is why the last
		// assertion checks for x there.
		File zip = zip("../x");
		File dst = tmp.newFolder("dst");
		try {
			handler.unzip(zip, dst);
			fail("unzip took an entry outside the target folder");
		} catch (IOException e) {
			assertEquals("Zip entry is outside of the target directory: ../x", e.getMessage());
		}
		// Opens the log without going through completeInstall, so unzipDataEntry can log the
		// IOException that unzip throws instead of passing it on.
		handler.initializeWriters(consumer);
		handler.unzipDataEntry(zip, dst.getPath());
		assertTrue(closeLog().contains("unzipDataEntry:(): IOException occured"));
		assertFalse(new File(tmp.getRoot(), "x").exists());
	}

	@Test
	public void unzipDataEntryMakesSubfoldersAndUnzipReportsAMissingArchive() throws Exception {
		File temp = tmp.newFolder("temp");
		handler.initializeWriters(consumer);
		// The docs subfolder does not exist yet, so the entry is written only if extraction
		// creates it.
		handler.unzipDataEntry(zip("docs/readme.txt"), temp.getPath());
		assertTrue(closeLog(), new File(temp, "docs/readme.txt").isFile());
		try {
			// No studio.jar was ever written to temp, so this hits the missing-archive path.
			handler.unzip(new File(temp, "studio.jar"), tmp.newFolder("Installer"));
			fail("unzip took a missing archive");
		} catch (FileNotFoundException e) {
			assertTrue(e.getMessage().endsWith("studio.jar is missing"));
		}
	}

	@Test
	public void aStepGoesOnWhenTheLogCannotBeOpened() throws Exception {
		// A directory at the log's path makes opening the log fail.
		assertTrue(new File(eclipse, "wcs-toolkit-install.log").mkdir());
		Field log = WCSFixInstallHandler.class.getDeclaredField("writeToLogFile");
		log.setAccessible(true);
		// The step passes as long as unconfigureInitiated throws nothing.
		log.set(null, null); // as in a new host process, where no log was opened yet
		handler.unconfigureInitiated();
	}

	@Test
	public void completeInstallWantsExactlyOneDataEntry() throws Exception {
		// Two entries where exactly one is wanted; the second argument is not needed to reach that
		// check.
		handler.nonPluginDataDownloaded(new INonPluginEntry[] { new NonPluginEntry(), new NonPluginEntry() }, null);
		try {
			handler.completeInstall(consumer);
			fail("completeInstall took two data entries");
		} catch (CoreException e) {
			assertEquals("Expecting exactly one non-plugin entry", e.getStatus().getMessage());
		}
		assertTrue(closeLog().contains("completeInstall(): Expecting exactly one non-plugin entry"));
	}

	@Test
	public void executeCommandLogsOutputAndFailures() throws Exception {
		File present = tmp.newFile("present");
		File missing = new File(tmp.getRoot(), "missing");
		handler.initializeWriters(consumer);
		// The three calls cover an ls that succeeds, an ls that fails and writes ls: to standard
		// error, and a command that cannot start at all.
		handler.executeCommand("ls " + present, true);
		handler.executeCommand("ls " + missing, true);
		handler.executeCommand(missing.getPath(), true);
		// Standard error is read on separate StdErrThread threads, so they are joined before the
		// log is closed and read.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof WCSFixInstallHandler.StdErrThread)
				thread.join();
		}
		String log = closeLog();
		assertTrue(log, log.contains("\n" + present + "\n"));
		assertTrue(log, log.contains("\nls: "));
		assertTrue(log, log.contains("Exception while executing " + missing));
	}
}
