/*
 * Checks the Resources helpers: bytes, streams, URLs, images and icons, text lines, export to a
 * file, the File of a resource, listing across the class path, and what each does when the
 * resource is missing. buildJar runs once and fills the static jar, jarLoader and big fields that
 * every test reads. Files written under the shared temporary folder stay there for the later
 * tests. Exporting from the jar runs main in a second JVM.
 */
package art.library.utils.resources;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.MediaTracker;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.ImageIcon;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The overloads without a loader read the test resources folder through the system class loader;
 * those with a loader read a jar that is built here, holding the same files and one large
 * compressed entry.
 */
public class ResourcesTest
{
	/**
	 * No leading slash, as class-loader resource names require.
	 */
	static final String DIR = "art/library/utils/resources/";
	/**
	 * Static, so one folder serves the whole class and holds the jar for every test.
	 */
	@TempDir static Path temp;
	static File jar;
	static ClassLoader jarLoader;
	static byte[] big;

	@BeforeAll
	static void buildJar() throws Exception
	{
		StringBuilder text = new StringBuilder();
		// Each line is "line ", the number and a newline: 20000 × 6 + 88,890 digits = 208,890
		// bytes.
		for (int i = 0; i < 20000; i++) text.append("line ").append(i).append('\n');
		big = text.toString().getBytes(StandardCharsets.UTF_8);
		jar = temp.resolve("res.jar").toFile();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)))
		{
			for (String name : new String[] {"lines.txt", "dot.png", "big.txt"})
			{
				out.putNextEntry(new JarEntry(DIR + name));
				// Every entry except big.txt is a copy of the same file from the resources folder,
				// so each read from the jar can be checked against the folder bytes.
				out.write(name.equals("big.txt") ? big : folder(name));
			}
		}
		// With a null parent, the loader sees only the jar and cannot fall back to the test
		// classes that hold the same names.
		jarLoader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, null);
	}

	static byte[] folder(String name) throws IOException
	{
		// The path is relative to the working folder, which must be the project root.
		return Files.readAllBytes(Path.of("src/test/resources", DIR, name));
	}

	@Test
	void bytesFromFolderAndJar() throws Exception
	{
		// Both byte methods agree on a resource that exists; they differ only when it is missing,
		// as the last test shows.
		assertArrayEquals(folder("lines.txt"), Resources.getResourceData(DIR + "lines.txt"));
		assertArrayEquals(folder("lines.txt"), Resources.getResourceBytes(DIR + "lines.txt"));
		assertArrayEquals(big, Resources.getResourceData(jarLoader, DIR + "big.txt"));
		assertArrayEquals(big, Resources.getResourceBytes(jarLoader, DIR + "big.txt"));
	}

	@Test
	void streamsFromFolderAndJar() throws Exception
	{
		try (InputStream in = Resources.getResourceStream(DIR + "dot.png"))
		{
			assertArrayEquals(folder("dot.png"), in.readAllBytes());
		}
		try (InputStream in = Resources.getResourceStream(jarLoader, DIR + "big.txt"))
		{
			assertArrayEquals(big, in.readAllBytes());
		}
	}

	@Test
	void urlsFromFolderAndJar() throws Exception
	{
		URL url = Resources.getResourceURL(DIR + "lines.txt");
		// The system loader serves the copy under target/test-classes, not the one under
		// src/test/resources.
		assertEquals(new File("target/test-classes", DIR + "lines.txt").toURI().toURL().toString(), url.toString());
		assertEquals(url.toString(), Resources.getResource(DIR + "lines.txt").toString());
		url = Resources.getResourceURL(jarLoader, DIR + "lines.txt");
		assertEquals("jar:" + jar.toURI().toURL() + "!/" + DIR + "lines.txt", url.toString());
		assertEquals(url.toString(), Resources.getResource(jarLoader, DIR + "lines.txt").toString());
		try (InputStream in = url.openStream())
		{
			assertArrayEquals(folder("lines.txt"), in.readAllBytes());
		}
	}

	@Test
	void imagesAndIconsFromFolderAndJar()
	{
		for (ImageIcon icon : new ImageIcon[] {Resources.getResourceIcon(DIR + "dot.png"), Resources.getResourceImageIcon(DIR + "dot.png"),
			Resources.getResourceIcon(jarLoader, DIR + "dot.png"), Resources.getResourceImageIcon(jarLoader, DIR + "dot.png")})
		{
			// COMPLETE means the image was fully loaded when the icon was made; dot.png is 3
			// pixels wide and 2 high.
			assertEquals(MediaTracker.COMPLETE, icon.getImageLoadStatus());
			assertEquals(3, icon.getIconWidth());
			assertEquals(2, icon.getIconHeight());
		}
		assertEquals(3, Resources.getResourceImage(DIR + "dot.png").getWidth(null));
		assertEquals(2, Resources.getResourceImage(jarLoader, DIR + "dot.png").getHeight(null));
	}

	@Test
	void textLinesFromFolderAndJar()
	{
		List<String> lines = List.of("controllers.json", "plans.json", "alarms.json");
		// The file's three lines come back as three names, in order.
		assertEquals(lines, Resources.getResourceFiles(DIR + "lines.txt"));
		assertEquals(lines, Resources.getResourceFiles(jarLoader, DIR + "lines.txt"));
	}

	@Test
	void exportFromFolderAndJar() throws Exception
	{
		File destination = temp.resolve("out/new/lines.txt").toFile();
		Resources.export(DIR + "lines.txt", destination);
		assertArrayEquals(folder("lines.txt"), Files.readAllBytes(destination.toPath()));
		// export reads through the system class loader only, so a second JVM gets the jar on its class path
		destination = temp.resolve("out/jar/big.txt").toFile();
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
			System.getProperty("java.class.path") + File.pathSeparator + jar, ResourcesTest.class.getName(), DIR + "big.txt", destination.toString())
			.inheritIO().start();
		// Exit code 0 means main in the child JVM finished without throwing.
		assertEquals(0, process.waitFor());
		assertArrayEquals(big, Files.readAllBytes(destination.toPath()));
		// a plain file name is written to the working folder
		destination = new File("exported-lines.txt");
		try
		{
			Resources.export(DIR + "lines.txt", destination);
			assertArrayEquals(folder("lines.txt"), Files.readAllBytes(destination.toPath()));
		}
		finally
		{
			destination.delete();
		}
	}

	@Test
	void fileOfAResourceInAFolderWithASpace() throws Exception
	{
		// The folder name has a space, which the URL of the resource carries escaped, yet the
		// returned File must name the real folder.
		Path folder = Files.createDirectories(temp.resolve("class path").resolve(DIR));
		Files.write(folder.resolve("lines.txt"), folder("lines.txt"));
		ClassLoader loader = new URLClassLoader(new URL[] {temp.resolve("class path").toUri().toURL()}, null);
		assertArrayEquals(folder("lines.txt"), Files.readAllBytes(Resources.getResourceFile(loader, DIR + "lines.txt").toPath()));
	}

	/**
	 * Entry point for the child JVM: args[0] is the resource name and args[1] the destination
	 * file.
	 */
	public static void main(String[] args) throws Exception
	{
		Resources.export(args[0], new File(args[1]));
	}

	@Test
	void resourcesListedFromTwoFoldersAndAJar() throws Exception
	{
		String classPath = System.getProperty("java.class.path");
		// The listing is expected to walk the java.class.path property, so the property is
		// replaced with two folders and the jar and restored in finally.
		System.setProperty("java.class.path", String.join(File.pathSeparator, "target/test-classes", temp.toString(), jar.toString()));
		try
		{
			List<String> found = Resources.getResources("art/library/utils/resources", false);
			// A resource found in a folder is listed by its canonical absolute path, while the
			// next check expects jar entries listed by their entry names.
			assertTrue(found.contains(new File("target/test-classes", DIR + "lines.txt").getCanonicalPath()), found.toString());
			assertTrue(found.containsAll(List.of(DIR + "lines.txt", DIR + "dot.png", DIR + "big.txt")), found.toString());
		}
		finally
		{
			System.setProperty("java.class.path", classPath);
		}
	}

	@Test
	void missingResourceFailsAsEachMethodSays() throws Exception
	{
		String missing = DIR + "missing.txt";
		assertNull(Resources.getResourceURL(missing));
		assertNull(Resources.getResource(jarLoader, missing));
		assertNull(Resources.getResourceStream(missing));
		// Comparing classes requires exactly Exception, not a subclass.
		assertEquals(Exception.class, assertThrows(Exception.class, () -> Resources.getResourceData(jarLoader, missing)).getClass());
		assertArrayEquals(new byte[0], Resources.getResourceBytes(missing));
		assertArrayEquals(new byte[0], Resources.getExternalFileBytes(temp.resolve("missing.txt").toString()));
		assertNull(Resources.getResourceImageIcon(missing));
		assertThrows(NullPointerException.class, () -> Resources.getResourceIcon(jarLoader, missing));
		assertThrows(NullPointerException.class, () -> Resources.getResourceImage(missing));
		assertEquals(List.of(), Resources.getResourceFiles(missing));
		assertThrows(NullPointerException.class, () -> Resources.export(missing, temp.resolve("out/missing.txt").toFile()));
	}
}
