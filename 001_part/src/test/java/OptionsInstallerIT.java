/*
 * Runs the installer's own extraction against the built jar and compares the results byte for byte
 * with the source resources: first the package folder, whose text files and two library jars are
 * checked, then each image extracted on its own, and finally a plain file as destination, which
 * must make extraction throw IOException.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The install step on the built OptionsJ2SEDemo.jar, through the installer's own extraction. */
class OptionsInstallerIT {
    /**
     * Resolved against the working directory, so the test expects to run from the module root
     * after the jar has been built into target.
     */
    static final String jar = new File("target", OptionsInstaller.jarName).getPath();

    @Test
    void installsThePackageAndExtractsTheImages(@TempDir Path tmp) throws Exception {
	OptionsInstaller.extractDirFromJar(jar, OptionsInstaller.packsDirName,
	    OptionsInstaller.destinationDirName, tmp.toFile());
	// Looked up by its literal name, so this must match the folder the extraction creates inside
	// tmp.
	Path installed = tmp.resolve("Options3.0-J2SE-Demo");
	for (String name : new String[] {"LICENSE.TXT", "README.TXT", "Index.html"})
	    assertArrayEquals(Files.readAllBytes(Path.of("src/main/resources/OptionsDemo", name)),
		Files.readAllBytes(installed.resolve(name)), name);
	// The installed jars are the built library.
	try (JarFile calendar = new JarFile(installed.resolve("calendar-3.0.jar").toFile());
	     JarFile finance = new JarFile(installed.resolve("finance-3.0.jar").toFile())) {
	    assertNotNull(calendar.getEntry("syvodex/lib/calendar/BusinessCalendar.class"));
	    assertNotNull(finance.getEntry("syvodex/lib/finance/futures/Interest.class"));
	}

	for (String image : new String[] {OptionsInstaller.backgroundFileName,
		OptionsInstaller.iconFileName, OptionsInstaller.finaleFileName}) {
	    // getName drops any folder part of the resource path, so each image is written straight
	    // into tmp.
	    File out = tmp.resolve(new File(image).getName()).toFile();
	    OptionsInstaller.extractFromJar(jar, image, out);
	    assertArrayEquals(Files.readAllBytes(Path.of("src/main/resources", image)),
		Files.readAllBytes(out.toPath()), image);
	}

	// A destination that is a file, not a folder, cannot take the files, and the install says so
	File file = tmp.resolve("file").toFile();
	file.createNewFile();
	assertThrows(IOException.class, () -> OptionsInstaller.extractDirFromJar(jar,
	    OptionsInstaller.packsDirName, OptionsInstaller.destinationDirName, file));
    }
}
