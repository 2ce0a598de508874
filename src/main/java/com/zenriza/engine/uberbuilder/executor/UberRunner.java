package com.zenriza.engine.uberbuilder.executor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The UberRunner class.
 *
 */
public class UberRunner {

	/** The Constant P_DEBUG. */
	private static final String P_DEBUG = "-debug";

	/** The INDY Logger. */
	public static final Logger LOGGER = Logger.getLogger(UberRunner.class.getName());
	/** The Constant P_TMP_FOLDER. */
	private static final String P_TMP_FOLDER = "-deploymentFolder";
	/** The runtime deployment folder. */
	private File runtimeDeploymentFolder;


	/**
	 * Static nested class, run in the child process: deploys the runtime and executes the operation.
	 * 
	 */
	public static class Executor {

		/**
		 * The main method.
		 * 
		 * @param args
		 *            the args
		 */
		public static void main(String[] args) {

			List<String> argsList = new ArrayList<>(Arrays.asList(args));
			boolean debug = args != null && argsList.contains(P_DEBUG);
			// Only the first -debug is removed, so the operation name ends up at index 0 for
			// execute.
			argsList.remove(P_DEBUG);

			int folderIndex = argsList.indexOf(P_TMP_FOLDER);
			String folderPath = argsList.get(folderIndex + 1).replace("\"", "");
			// Everything from -deploymentFolder onward is dropped, which holds because the parent
			// always appends that flag and its value after the user arguments.
			argsList = argsList.subList(0, folderIndex);
			File deploymentFolder = new File(folderPath);

			UberRunner runner = new UberRunner(debug, deploymentFolder);

			try {
				runner.deployRuntime();
			} catch (Exception t) {
				t.printStackTrace();
				System.exit(-101);
			}

			try {
				runner.execute(argsList.toArray(new String[argsList.size()]));
			} catch (Exception t) {
				t.printStackTrace();
				System.exit(-202);
			}
		}
	}

	/** Enum defines Operation that can be performed by the Runner class (matching com.zenriza-engine classes) */
	public enum Operation {
		/** StartDelivery class from com.zenriza-engine */
		StartDelivery("com.zenriza.engine.StartDelivery");

		private String className;

		/** Constructs an operation from a string value */
		private Operation(String className) {
			this.className = className;
		}
	}

	/**
	 * instantiate a new runner, with debug enabled or not.
	 * @param debug whether or not to enable debugging
	 */
	private UberRunner(boolean debug, File runtimeDeploymentFolder) {
		// In debug mode an existing ConsoleHandler is reused rather than adding a second one.
		// Parent handlers are turned off so each record prints once.
		this.runtimeDeploymentFolder = runtimeDeploymentFolder;
		if (debug) {
			// Debug mode
			ConsoleHandler consoleHandler = null;

			for (Handler h : LOGGER.getHandlers()) {
				if (h instanceof ConsoleHandler) {
					consoleHandler = (ConsoleHandler) h;
					break;
				}
			}

			if (consoleHandler == null) {
				consoleHandler = new ConsoleHandler();
				LOGGER.addHandler(consoleHandler);
			}

			consoleHandler.setLevel(Level.FINEST);
			consoleHandler.setFormatter(new SimpleFormatter());
			LOGGER.setUseParentHandlers(false);
			LOGGER.setLevel(Level.FINEST);
		}

	}

	/**
	 * This leaves the deployment folder unset. unzip does not depend on it.
	 */
	public UberRunner() {}

	/**
	 * Deploys the runtime from the current jar in the deployment folder.
	 * 
	 * @throws IOException        Signals that an I/O exception has occurred.
	 * @throws URISyntaxException the URI syntax exception
	 */
	private void deployRuntime() throws IOException, URISyntaxException {
		Path runtimeJar = getRuntimeJarPath();
		LOGGER.log(Level.FINEST, () -> String.format("deploying runtime from %s into %s", runtimeJar, runtimeDeploymentFolder));
		// Only entries whose names start with "runtime" are extracted. All later paths in execute
		// assume this runtime/ subtree.
		unzip(runtimeJar, runtimeDeploymentFolder.toPath(), entryName -> entryName.startsWith("runtime"));
	}

	/**
	 * Computes the folder to use for deployment.
	 * 
	 * @param debug
	 *            whether or not we are in debug mode.
	 * @return Computed deployment folder.
	 */
	private static File getDeploymentFolder(boolean debug) {
		File deploymentFolder = null;
		// In debug mode the folder gets a unique name under java.io.tmpdir and is kept after the
		// run.
		if (debug) {
			String tmpDir = System.getProperty("java.io.tmpdir");
			deploymentFolder = new File(tmpDir + "/com.zenriza.runtime.uber-" + UUID.randomUUID().toString());
			deploymentFolder.mkdirs();

			if (LOGGER.isLoggable(Level.FINEST))
				LOGGER.log(Level.FINEST, String.format("debug mode will not cleanup the deployment folder %s", deploymentFolder));
		} else {
			try {
				deploymentFolder = Files.createTempDirectory("com.zenriza.runtime.uber").toFile();
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "unable to create temporary folder", e);
				// The process ends before any child is started. A null folder is never returned
				// here.
				System.exit(-303);
			}
		}
		return deploymentFolder;
	}

	/**
	 * The main method.
	 * 
	 * @param args the args
	 * @throws IOException if the child process cannot be started
	 * @throws InterruptedException if a thread is interrupted (related to Process execution)
	 */
	public static void main(String[] args) throws IOException, InterruptedException {
		List<String> argsList = new ArrayList<>(Arrays.asList(args));

		boolean debug = args != null && argsList.contains(P_DEBUG);

		File deploymentFolder = getDeploymentFolder(debug);

		String javaHome = System.getProperty("java.home");
		String javaBin = javaHome + File.separator + "bin" + File.separator + "java";
		String classpath = System.getProperty("java.class.path");

		List<String> command = new LinkedList<>();
		command.add(javaBin);
		command.add("-cp");

		// The child runs with the deployment folder as its working directory, so a relative
		// classpath is made absolute against the parent's user.dir first.
		if (!new File(classpath).isAbsolute())
			command.add(System.getProperty("user.dir") + File.separator +  classpath);
		else 
			command.add(classpath);

		command.add(Executor.class.getName());
		command.addAll(Arrays.asList(args));
		command.add(P_TMP_FOLDER);
		// The parent wraps the folder path in quotes; the child strips them at the same time it
		// reads the value after -deploymentFolder.
		command.add("\"" + deploymentFolder.getAbsolutePath() + "\"");

		ProcessBuilder builder = new ProcessBuilder(command);
		builder.directory(deploymentFolder);
		Process process = builder.inheritIO().start();
		// This blocks until the child ends. Cleanup must wait for it because the child uses the
		// extracted files.
		int processExitCode = process.waitFor();

		if (!debug) {
			try {
				StringBuilder lockedFiles = new StringBuilder();
				// Walking in reverse order deletes children before their parent directory. Paths
				// that cannot be deleted are reported, and processing continues.
				Files.walk(deploymentFolder.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(p -> {
					if (!p.delete())
						lockedFiles.append(p.getAbsolutePath() + "\n");
				});

				if (lockedFiles.length() > 0)
					System.out.println("WARNING : the following have not been successfully deleted : \n" + lockedFiles.toString());
			} catch (IOException e) {
				System.err.println("Failed to delete deployment folder " + deploymentFolder);
				LOGGER.log(Level.WARNING, "", e);
			}
		}

		// The parent exits with the child's code: -101 when deployment failed, -202 when execution
		// failed, or the launcher's own code otherwise.
		System.exit(processExitCode);
	}

	/**
	 * Executes INDY operation.
	 * 
	 * @param args
	 *            the args
	 */
	private void execute(String[] args) throws Exception {

		LOGGER.log(Level.FINEST, "Executing UberRunner...");
		Operation op = null;

		try {
			// An empty args array or an unknown name both end up as the wrapped exception listing
			// the valid operations.
			op = Operation.valueOf(args[0]);

			if (op == null)
				throw new Exception("Unknown operation");

		} catch (Exception ex) {
			throw new Exception("The first argument must be within " + Arrays.asList(Operation.values()), ex);
		}

		// Separators are turned into forward slashes. The core property joins two patterns with
		// ';'.
		System.setProperty("stambia.classpath.v1.core", runtimeDeploymentFolder.getAbsolutePath().replace("\\", "/") + "/runtime/lib/core/**/*.jar;"
				+ runtimeDeploymentFolder.getAbsolutePath().replace("\\", "/") + "/runtime/modules/core/*.jar");
		System.setProperty("stambia.classpath.v1.internal", runtimeDeploymentFolder.getAbsolutePath().replace("\\", "/") + "/runtime/lib/internal/*.jar");
		System.setProperty("xdi.designer.module.path.v1", runtimeDeploymentFolder.getAbsolutePath().replace("\\", "/") + "/runtime/modules");
		System.setProperty("com.zenriza.engine.installation.folder", runtimeDeploymentFolder.getAbsolutePath() + "/runtime");

		LOGGER.log(Level.FINEST, "System Properties :");
		LOGGER.log(Level.FINEST, () -> String.format("stambia.classpath.v1.core=%s", System.getProperty("stambia.classpath.v1.core")));
		LOGGER.log(Level.FINEST, () -> String.format("stambia.classpath.v1.internal=%s", System.getProperty("stambia.classpath.v1.internal")));
		LOGGER.log(Level.FINEST, () -> String.format("xdi.designer.module.path.v1=%s", System.getProperty("xdi.designer.module.path.v1")));
		LOGGER.log(Level.FINEST, () -> String.format("com.zenriza.engine.installation.folder=%s", System.getProperty("com.zenriza.engine.installation.folder")));
		// The loader sees the runtime/properties folder and the two launcher jars. It is closed
		// when the try block ends, after MainLauncher.main has returned.
		try (URLClassLoader runtimeRootClassLoader = new URLClassLoader(new URL[] { new File(runtimeDeploymentFolder, "runtime/properties").toURI().toURL(),
				new File(runtimeDeploymentFolder, "runtime/lib/indyEngineCoreModule.jar").toURI().toURL(), new File(runtimeDeploymentFolder, "runtime/lib/indyEngineLauncher.jar").toURI().toURL() })) {
			if (args.length == 0)
				throw new Exception("No argument provided");

			List<String> progArgs = new ArrayList<>();

			progArgs.add("-mainclass");
			progArgs.add(op.className);
			progArgs.add("-conf");
			progArgs.add(runtimeDeploymentFolder.getAbsolutePath() + "/runtime/properties/engineParameters.xml");
			// Arguments after the operation name are passed through unchanged, after -mainclass
			// and -conf.
			progArgs.addAll(Arrays.asList(Arrays.copyOfRange(args, 1, args.length)));

			ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();

			try {
				Class<?> clazz = runtimeRootClassLoader.loadClass("com.zenriza.engine.launcher.MainLauncher");
				Method method = clazz.getMethod("main", new Class<?>[] { String[].class });
				StringBuilder buf = new StringBuilder();
				progArgs.forEach(arg -> buf.append(" " + arg));
				// The launched code sees the runtime loader as the context loader. The finally
				// block restores the previous one even if invoke throws.
				Thread.currentThread().setContextClassLoader(runtimeRootClassLoader);
				LOGGER.log(Level.FINEST, () -> String.format("Executing %s.main(%s)", clazz.getName(), buf.toString()));
				method.invoke(null, new Object[] { progArgs.toArray(new String[progArgs.size()]) });
			} finally {
				Thread.currentThread().setContextClassLoader(contextLoader);
			}
		}
	}

	/**
	 * Gets the path to the runtime from inside the jar (the jar itself) or in debug mode from the property xdi.uberjar.debug.location.
	 * 
	 * @return the runtime jar path
	 * @throws URISyntaxException signals an error when manipulating the url
	 */
	private Path getRuntimeJarPath() throws URISyntaxException {
		// A non-empty xdi.uberjar.debug.location overrides the jar this class was loaded from.
		String debugLocation = System.getProperty("xdi.uberjar.debug.location");
		if (debugLocation != null && !debugLocation.isEmpty()) {
			return new File(debugLocation).toPath();
		} else {
			URL url = UberRunner.class.getProtectionDomain().getCodeSource().getLocation();
			return new File(url.toURI()).toPath();
		}
	}

	/**
	 * Limits are read from system properties once, when the class initialises, and the setters
	 * replace them afterwards. The default size is 4294967295 bytes in total, with at most 1500
	 * files.
	 */
	static long MAXENTRYSIZE = Long.getLong("xdi.zip.protect.maxEntrySize", 4294967295L);
	static long MAXFILECOUNT = Long.getLong("xdi.zip.protect.maxFileCount", 1500);

	// Ratio between zipped size and inflated size, below which an exception is thrown; an entry
	// whose zipped size is unknown while reading (-1) is not checked.
	static double MININFLATERATIO = Double.parseDouble(System.getProperty("xdi.zip.protect.minInflateRatio", "0.01"));

	/**
	 * Sets the max entry size.
	 *
	 * @param maxEntrySize the new max entry size
	 */
	public static void setMaxEntrySize(long maxEntrySize) {
		MAXENTRYSIZE = maxEntrySize;
	}

	/**
	 * Sets the max file count.
	 *
	 * @param maxFileCount the new max file count
	 */
	public static void setMaxFileCount(long maxFileCount) {
		MAXFILECOUNT = maxFileCount;
	}

	/**
	 * Sets the min inflate ratio.
	 *
	 * @param minInflateRatio the new min inflate ratio
	 */
	public static void setMinInflateRatio(double minInflateRatio) {
		MININFLATERATIO = minInflateRatio;
	}

	/** The Constant BUFFER. */
	static final int BUFFER = 512;

	/**
	 * Validate the filename
	 * @param filename The name declared in the zip file
	 * @param intendedDir The extraction target directory
	 * @throws IOException An I/O error occurs while resolving canonical paths
	 */
	private String validateFilename(String filename, String intendedDir) throws IOException {
		File f = new File(filename);
		String canonicalPath = f.getCanonicalPath();

		File intendedDirectory = new File(intendedDir);
		String canonicalIntendedDir = intendedDirectory.getCanonicalPath();

		// Comparison is by canonical path prefix. A name that resolves outside the target raises
		// IllegalStateException and stops the whole unzip.
		if (canonicalPath.startsWith(canonicalIntendedDir))
			return canonicalPath;
		else
			throw new IllegalStateException("File is outside extraction target directory.");
	}

	/**
	 * Unzip given ZIP file in given destination
	 * Add new entries filter <code>entryFilter</code> in order to customize unzip operation.
	 *
	 * @param zipFile the zip file
	 * @param destinationFolder the destination folder
	 * @param entryNameFilter name entry filter (unzip it or not)
	 * @throws IOException An I/O error occurs
	 */
	public final void unzip(Path zipFile, Path destinationFolder, Predicate<String> entryNameFilter) throws IOException {
		try (FileInputStream fis = new FileInputStream(zipFile.toFile()); ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis))) {

			int entries = 0;
			long total = 0;
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				if (entryNameFilter.test(entry.getName())) {
					// normalize collapses ".." segments before the canonical containment check.
					Path targetPath = destinationFolder.resolve(entry.getName()).normalize();

					validateFilename(targetPath.toString(), destinationFolder.toString());

					if (entry.isDirectory()) {
						Files.createDirectories(targetPath);
					} else {
						Files.createDirectories(targetPath.getParent());
						total = writeZipEntry(entry, total, zis, targetPath);
						zis.closeEntry();
						entries++;
						// Only file entries are counted, and the check runs after the write, so
						// the file that goes over the limit is already on disk when the exception
						// is thrown.
						if (entries > MAXFILECOUNT) {
							throw new IllegalStateException("Too many files to unzip.");
						} else if (total + BUFFER > MAXENTRYSIZE) {
							throw new IllegalStateException("File being unzipped is too big.");
						}
					}
				}
			}
		}
	}

	/**
	 * Write zip entry.
	 *
	 * @param entry the entry
	 * @param total the total
	 * @param zis the zis
	 * @param targetPath the target path
	 * @return the long
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private long writeZipEntry(final ZipEntry entry, long total, final ZipInputStream zis, final Path targetPath) throws IOException {
		int count;
		int entrySize = 0;
		byte[] data = new byte[BUFFER];
		// BUFFER serves as both the read chunk and the output buffer size.
		try (FileOutputStream fos = new FileOutputStream(targetPath.toFile()); BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER)) {

			while (total + BUFFER <= MAXENTRYSIZE && (count = zis.read(data, 0, BUFFER)) != -1) {
				dest.write(data, 0, count);
				total += count;
				entrySize += count;
				final double compressionRatio = (double) entry.getCompressedSize() / entrySize;
				if (entry.getCompressedSize() != -1 && compressionRatio < UberRunner.MININFLATERATIO) {
					dest.flush();
					throw new IllegalStateException("Compression ratio too high, possible zip bomb attack.");
				}

			}
			dest.flush();
		}
		return total;
	}
}
