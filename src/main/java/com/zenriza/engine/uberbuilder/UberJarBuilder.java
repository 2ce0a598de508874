/*
 * Packs an engine runtime into one runnable jar: a zip file system is opened on a new file,
 * configuration files, runtime folders, modules and deliveries are copied under a runtime/ entry,
 * then a manifest and the runner classes are written at the jar root. UberJarConfiguration
 * supplies every source location, CopyFileVisitor mirrors directory trees into the zip, and
 * ManifestWriter builds the manifest text, whose Created-by value comes from this class's own
 * bundle manifest. A failure at any step deletes the partly written jar.
 */
package com.zenriza.engine.uberbuilder;

import com.zenriza.engine.uberbuilder.executor.UberRunner;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class UberJarBuilder {

	private UberJarConfiguration configuration;

	/**
	 * Mirrors a tree into targetPath, keeping each entry's path relative to sourcePath; with
	 * sourcePath base and file base/lib/a.jar, the copy lands at targetPath/lib/a.jar.
	 */
	private class CopyFileVisitor extends SimpleFileVisitor<Path> {
		private final Path targetPath;
		private final Path sourcePath;

		CopyFileVisitor(Path targetPath, Path sourcePath) {
			this.targetPath = targetPath;
			this.sourcePath = sourcePath;
		}

		@Override
		public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
			// Relativize then go through a String, because the source and target live on different
			// file system providers and resolve(Path) across providers is rejected.
			// The zip file system only splits names on '/', so the platform separator is replaced.
			Files.createDirectories(targetPath.resolve(sourcePath.relativize(dir).toString().replace(File.separatorChar, '/')));
			return FileVisitResult.CONTINUE;
		}

		@Override
		public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
			// Existing entries are replaced here, unlike the single-file copies in buildUberJAR,
			// which fail on a duplicate name.
			Files.copy(file, targetPath.resolve(sourcePath.relativize(file).toString().replace(File.separatorChar, '/')), StandardCopyOption.REPLACE_EXISTING);
			return FileVisitResult.CONTINUE;
		}
	}

	/**
	 * Builds manifest text in memory, one line per header; several values are joined as
	 * comma-terminated lines whose continuation starts with a space.
	 */
	private class ManifestWriter {

		StringBuffer buf = new StringBuffer();

		/**
		 * write("A", "x", "y") appends "A: x,\n y\n"; with no values it appends "A:\n".
		 */
		public void write(String header, String... values) {
			buf.append(header);
			buf.append(":");
			for (int i = 0; i < values.length; i++) {
				if (i > 0) {
					buf.append(",");
					buf.append("\n");
				}
				buf.append(" ");
				buf.append(values[i]);
			}
			buf.append("\n");
		}

		InputStream getStream() throws UnsupportedEncodingException {
			return new ByteArrayInputStream(buf.toString().getBytes("UTF-8"));
		}

	}

	public UberJarBuilder(UberJarConfiguration configuration) {
		this.configuration = configuration;
	}

	public void buildUberJAR(File uberJarFile) throws IOException {

		// The catch block below deletes uberJarFile, so this check also keeps a file that was
		// already there from being removed on failure.
		if (uberJarFile.exists()) {
			throw new IOException(String.format("The file %s already exists.", uberJarFile.getAbsolutePath()));
		}

		URI uri = URI.create("jar:" + uberJarFile.toURI());
		Map<String, Object> env = new HashMap<>();
		env.put("create", "true");
		// The zip provider builds the archive in a temporary file and writes it out when zipfs is
		// closed at the end of the try block.
		env.put("useTempFile", Boolean.TRUE);

		Path runtimePath = configuration.getBaseRuntimeFolder().toPath();

		UberRunner.LOGGER.log(Level.FINEST, String.format("Creating uber jar %s from %s", uberJarFile.getAbsolutePath(), runtimePath));
		
		try (FileSystem zipfs = FileSystems.newFileSystem(uri, env)) {

			// All runtime content sits under runtime/ in the jar; only the manifest and the runner
			// classes live at the root.
			Path runtimeRoot = zipfs.getPath("runtime");

			// copy configuration
			Path enginePropertiesPath = zipfs.getPath("properties");
			Files.createDirectories(runtimeRoot.resolve(enginePropertiesPath));

			Files.copy(configuration.getEngineParametersFile().toPath(), runtimeRoot.resolve(zipfs.getPath("properties/engineParameters.xml")));
			Files.copy(configuration.getLog4jConfigurationFile().toPath(),
					runtimeRoot.resolve(zipfs.getPath("properties/log4j2.xml")));

			if (configuration.getAdditionalConfigurationFolder() != null) {
				// Skipped when no additional folder is set, so no user-conf entry exists then.
				Files.walkFileTree(
						configuration.getAdditionalConfigurationFolder().toPath(), 
						new CopyFileVisitor(
								runtimeRoot.resolve("user-conf"),
								configuration.getAdditionalConfigurationFolder().toPath()));
			}

			// copy binaries
			Files.walkFileTree(FileSystems.getDefault().getPath(runtimePath.toString(), "external"), new CopyFileVisitor(runtimeRoot, runtimePath));
			Files.walkFileTree(FileSystems.getDefault().getPath(runtimePath.toString(), "lib"), new CopyFileVisitor(runtimeRoot, runtimePath));
			Files.walkFileTree(FileSystems.getDefault().getPath(runtimePath.toString(), "license"), new CopyFileVisitor(runtimeRoot, runtimePath));
			Files.walkFileTree(FileSystems.getDefault().getPath(runtimePath.toString(), "scripts"), new CopyFileVisitor(runtimeRoot, runtimePath));

			// copy modules
			Files.walkFileTree(configuration.getModuleFolder().toPath(), new CopyFileVisitor(runtimeRoot.resolve("modules"), configuration.getModuleFolder().toPath()));

			// copy build deliveries
			Path deliveriesPath = zipfs.getPath("build/deliveries");
			Files.createDirectories(runtimeRoot.resolve(deliveriesPath));
			// Deliveries are flattened by file name into runtime/build/deliveries; two with the
			// same name make Files.copy throw, since REPLACE_EXISTING is not passed.
			for (File delivery : configuration.getDeliveriesFile()) {
				Files.copy(delivery.toPath(), runtimeRoot.resolve(deliveriesPath + "/" + delivery.getName()));
			}

			// manifest
			Path manifestPath = zipfs.getPath("META-INF/MANIFEST.MF");
			Files.createDirectories(zipfs.getPath("META-INF/"));
			try ( InputStream is = createManifest() ) {
					Files.copy(is, manifestPath);
			}

			// runner
			String uberFilePath = UberRunner.class.getName().replace(".", "/") + ".class";
			// Only the runner's package directory is created; the nested Operation and Executor
			// classes have '$' binary names in the same package, so their class files go into that
			// same directory.
			Files.createDirectories(zipfs.getPath(uberFilePath.substring(0, uberFilePath.lastIndexOf("/"))));
			// A missing class resource gives a null stream, and the failing copy ends in the catch
			// block.
			try ( InputStream is = UberJarBuilder.class.getClassLoader().getResourceAsStream(uberFilePath)) {
					Files.copy(is, zipfs.getPath(uberFilePath));
			}

			// runner operation
			uberFilePath = UberRunner.Operation.class.getName().replace(".", "/") + ".class";
			try ( InputStream is = UberJarBuilder.class.getClassLoader().getResourceAsStream(uberFilePath)) {
					Files.copy(is, zipfs.getPath(uberFilePath));
			}

			// runner executor
			uberFilePath = UberRunner.Executor.class.getName().replace(".", "/") + ".class";
			try ( InputStream is = UberJarBuilder.class.getClassLoader().getResourceAsStream(uberFilePath)) {
					Files.copy(is, zipfs.getPath(uberFilePath));
			}
				
		} catch (Throwable t) {
			uberJarFile.delete();
			throw (t instanceof IOException ? (IOException)t : new IOException("Unexpected error during uberJar creation", t));
		}

		UberRunner.LOGGER.log(Level.FINEST, String.format("Uber jar %s created", uberJarFile.getAbsolutePath()));

	}

	private InputStream createManifest() throws Exception {

		ManifestWriter writer = new ManifestWriter();
		writer.write("Manifest-Version", "1.0");
		// getBundleVersion keeps the space after the colon, so "Bundle-Version: 1.2" yields " 1.2"
		// and two spaces follow the class name.
		writer.write("Created-by", UberJarBuilder.class.getName() + " " + this.getBundleVersion());
		writer.write("Main-Class", UberRunner.class.getName());

		return writer.getStream();
	}

	private String getBundleVersion() throws Exception {

		// Reads the first META-INF/MANIFEST.MF this class loader finds, using the platform default
		// charset; only a line starting exactly with "Bundle-Version:" matches.
		try ( InputStream is = UberJarBuilder.class.getClassLoader().getResourceAsStream("META-INF/MANIFEST.MF")) {
			try ( BufferedReader br = new BufferedReader(new InputStreamReader(is)) ) {
					String buf = null;
					String res = null;
					while ((buf = br.readLine()) != null) {
						if (buf.startsWith("Bundle-Version:")) {
							res = buf.replace("Bundle-Version:", "");
							break;
						}
					}
					if (res == null) {
						throw new Exception("Missing bundle version in its manifest");
					}
					return res;
			}
		} catch (Exception ex) {
			// Every failure, including the missing-version one and a missing manifest, reaches the
			// caller under this message with the real cause attached.
			throw new Exception("Failed to read bundle manifest", ex);
		}

	}

}
