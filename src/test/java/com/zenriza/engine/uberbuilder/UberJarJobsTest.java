/*
 * Checks the builder end to end through child JVMs. A one-time setup runs the example source file
 * against target/classes to pack target/runtime with two deliveries. The tests then inspect that
 * jar's entries and manifest, build further jars with optional inputs or a bad target, and launch
 * the jar or its Executor class with a private temporary folder. Every child JVM goes through run,
 * which merges its error output into its standard output so that assertions and failure messages
 * see both. All tests share one class-wide temporary folder and the single jar, so each test picks
 * its own subfolder or file name.
 */
package com.zenriza.engine.uberbuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 1 to 4 run as the README runs them: the example builds the uber jar in a child JVM, and
 * the jar and the Executor run in child JVMs over the engine stand-in laid at target/runtime.
 */
class UberJarJobsTest {

	/**
	 * Every child JVM is started from the same Java installation that runs the tests.
	 */
	static final String JAVA = System.getProperty("java.home") + "/bin/java";
	/**
	 * These paths, like the stubs and examples paths below, are relative, so the tests expect the
	 * project root as working directory.
	 */
	static final File RUNTIME = new File("target/runtime");
	static final File PARAMETERS = new File(RUNTIME, "properties/engineParameters.xml");

	/**
	 * Static, so JUnit makes one folder for the whole class, and the jar built in setup stays
	 * there for every test.
	 */
	@TempDir
	static Path dir;
	/**
	 * Set once in buildWithTheExample and only read by the tests after it.
	 */
	static File uberJar;

	/** Exit code and console output of a child JVM. */
	static class Run {
		int code;
		String output;
	}

	/**
	 * Reads the whole merged output until the child closes it, and only then waits. Waiting first
	 * could stall a child that fills the pipe buffer.
	 */
	static Run run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		Run run = new Run();
		run.output = new String(process.getInputStream().readAllBytes());
		run.code = process.waitFor();
		return run;
	}

	@BeforeAll
	static void buildWithTheExample() throws Exception {
		uberJar = dir.resolve("app.jar").toFile();
		// Arguments follow the example's order: runtime folder, parameters file, target jar, then
		// any number of deliveries, here two.
		Run run = run(JAVA, "-cp", "target/classes", "examples/BuildUberJar.java", RUNTIME.getPath(), PARAMETERS.getPath(),
				uberJar.getPath(), "stubs/deliveries/hello.deliv", "stubs/deliveries/report.deliv");
		assertEquals(0, run.code, run.output);
		// The example prints the jar's absolute path as its only line; trim drops the line ending.
		assertEquals(uberJar.getAbsolutePath(), run.output.trim());
	}

	@Test
	void buildsTheUberJar() throws IOException {
		try (JarFile jar = new JarFile(uberJar)) {
			// Names ending in a slash are folder entries. Deliveries land under
			// runtime/build/deliveries by file name, and UberRunner and its two nested classes
			// must be present because the manifest's Main-Class names UberRunner.
			for (String name : Arrays.asList("runtime/properties/engineParameters.xml", "runtime/properties/log4j2.xml", "runtime/external/",
					"runtime/lib/indyEngineLauncher.jar", "runtime/license/", "runtime/scripts/", "runtime/modules/",
					"runtime/build/deliveries/hello.deliv", "runtime/build/deliveries/report.deliv",
					"com/zenriza/engine/uberbuilder/executor/UberRunner.class", "com/zenriza/engine/uberbuilder/executor/UberRunner$Operation.class",
					"com/zenriza/engine/uberbuilder/executor/UberRunner$Executor.class")) {
				assertTrue(jar.getEntry(name) != null, name);
			}
			assertEquals("com.zenriza.engine.uberbuilder.executor.UberRunner", jar.getManifest().getMainAttributes().getValue("Main-Class"));
			// Created-by must be the builder's class name, one or more spaces, then 1.0.0; the
			// dots are escaped so they match only a dot.
			assertTrue(jar.getManifest().getMainAttributes().getValue("Created-by").matches(UberJarBuilder.class.getName() + " +1\\.0\\.0"));
		}
	}

	@Test
	void copiesTheOptionalFoldersAndLog4jFile() throws Exception {
		Path userConf = Files.createDirectories(dir.resolve("user/sub"));
		Files.write(userConf.resolve("user.properties"), "a=1".getBytes());
		Path modules = Files.createDirectories(dir.resolve("modules/core"));
		Files.write(modules.resolve("module.jar"), "m".getBytes());
		Path log4j = Files.write(dir.resolve("custom-log4j.xml"), "<Configuration name='custom'/>".getBytes());
		File target = dir.resolve("optional.jar").toFile();
		// The builder reads its bundle version from the first manifest on the class path, so it runs in
		// a child JVM whose class path starts with the project's classes, as the example does.
		Path caller = Files.write(dir.resolve("Optional.java"), ("import com.zenriza.engine.uberbuilder.*; import java.io.File;"
				+ " class Optional { public static void main(String[] a) throws Exception { new UberJarBuilder(new UberJarConfiguration("
				+ "new File(a[0]), new File(a[1])).setAdditionalConfigurationFolder(new File(a[2])).setModuleFolder(new File(a[3]))"
				+ ".setLog4jConfigurationFile(new File(a[4]))).buildUberJAR(new File(a[5])); } }").getBytes());
		// Arguments line up with a[0] to a[5] in the generated caller: runtime, parameters, user
		// folder, modules folder, log4j file, target.
		Run run = run(JAVA, "-cp", "target/classes", caller.toString(), RUNTIME.getPath(), PARAMETERS.getPath(), dir.resolve("user").toString(),
				dir.resolve("modules").toString(), log4j.toString(), target.getPath());
		assertEquals(0, run.code, run.output);

		try (JarFile jar = new JarFile(target)) {
			// The additional folder lands as runtime/user-conf with its subfolder kept, and the
			// module folder's content goes under runtime/modules. The given log4j file replaces
			// runtime/properties/log4j2.xml byte for byte.
			assertTrue(jar.getEntry("runtime/user-conf/sub/user.properties") != null);
			assertTrue(jar.getEntry("runtime/modules/core/module.jar") != null);
			assertEquals("<Configuration name='custom'/>", new String(jar.getInputStream(jar.getEntry("runtime/properties/log4j2.xml")).readAllBytes()));
		}
	}

	@Test
	void refusesAnExistingTargetAndDeletesAFailedJar() throws Exception {
		File existing = Files.write(dir.resolve("existing.jar"), "keep".getBytes()).toFile();
		// These builds run inside the test JVM itself, not in a child.
		IOException refused = assertThrows(IOException.class, () -> new UberJarBuilder(new UberJarConfiguration(RUNTIME, PARAMETERS)).buildUberJAR(existing));
		assertTrue(refused.getMessage().endsWith("already exists."), refused.getMessage());
		// The refusal must leave the existing file untouched.
		assertEquals("keep", new String(Files.readAllBytes(existing.toPath())));

		// A second file named hello.deliv would take the same entry name under
		// runtime/build/deliveries, so the build must fail and must not leave a partial failed.jar
		// behind.
		File sameName = Files.createDirectories(dir.resolve("other")).resolve("hello.deliv").toFile();
		Files.write(sameName.toPath(), "other".getBytes());
		File failed = dir.resolve("failed.jar").toFile();
		assertThrows(IOException.class, () -> new UberJarBuilder(new UberJarConfiguration(RUNTIME, PARAMETERS)
				.addDelivery(new File("stubs/deliveries/hello.deliv")).addDelivery(sameName)).buildUberJAR(failed));
		assertFalse(failed.exists());
	}

	/** Runs the uber jar with java.io.tmpdir set to temp, where its deployment folder is made. */
	static Run runJar(Path temp, String... args) throws Exception {
		// A per-test tmpdir keeps each test's deployment folders apart, so deploymentFolders
		// counts only that test's leftovers.
		List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-Djava.io.tmpdir=" + temp, "-jar", uberJar.getPath()));
		command.addAll(Arrays.asList(args));
		return run(command.toArray(new String[0]));
	}

	/**
	 * Counts the entries in temp whose names start with the deployment folder prefix. The stream
	 * is closed to release the directory handle.
	 */
	static long deploymentFolders(Path temp) throws IOException {
		try (Stream<Path> files = Files.list(temp)) {
			return files.filter(f -> f.getFileName().toString().startsWith("com.zenriza.runtime.uber")).count();
		}
	}

	@Test
	void runsTheUberJar() throws Exception {
		Path temp = Files.createDirectories(dir.resolve("run"));
		// A plain run must print the delivery and leave no deployment folder behind.
		Run run = runJar(temp, "StartDelivery", "-name", "hello");
		assertEquals(0, run.code, run.output);
		assertTrue(run.output.contains("Starting delivery hello with configuration "), run.output);
		assertTrue(run.output.contains("Hello from the sample delivery."), run.output);
		assertEquals(0, deploymentFolders(temp));
	}

	@Test
	void debugRunLogsAndKeepsTheDeploymentFolder() throws Exception {
		Path temp = Files.createDirectories(dir.resolve("debug"));
		// With -debug the run logs the launcher call at FINEST and keeps its deployment folder, so
		// exactly one remains.
		Run run = runJar(temp, "StartDelivery", "-name", "report", "-debug");
		assertEquals(0, run.code, run.output);
		assertTrue(run.output.contains("FINEST: Executing com.zenriza.engine.launcher.MainLauncher.main("), run.output);
		assertTrue(run.output.contains("Daily report"), run.output);
		assertEquals(1, deploymentFolders(temp));
	}

	@Test
	void failedOperationsExitNonZero() throws Exception {
		Path temp = Files.createDirectories(dir.resolve("unknown"));
		// Only StartDelivery is accepted; any other first argument ends the JVM with exit code 54.
		Run run = runJar(temp, "StopDelivery");
		assertEquals(54, run.code);
		assertTrue(run.output.contains("The first argument must be within [StartDelivery]"), run.output);

		Run missing = runJar(temp, "StartDelivery", "-name", "missing");
		assertNotEquals(0, missing.code);
		// The delivery lookup fails in the engine's StartDelivery, and its message reaches the
		// merged output.
		assertTrue(missing.output.contains("No delivery missing packed"), missing.output);
		// Both runs share this temp folder, so zero here also shows that the failed start removed
		// its deployment folder.
		assertEquals(0, deploymentFolders(temp));
	}

	@Test
	void executorDeploysFromTheNamedJar() throws Exception {
		Path folder = dir.resolve("executor");
		// The Executor runs from target/classes rather than from the jar. The system property
		// names the jar to deploy from, and -deploymentFolder gives a fixed folder that the test
		// reads after the run.
		Run run = run(JAVA, "-Dxdi.uberjar.debug.location=" + uberJar, "-cp", "target/classes",
				"com.zenriza.engine.uberbuilder.executor.UberRunner$Executor", "StartDelivery", "-name", "report", "-deploymentFolder", folder.toString());
		assertEquals(0, run.code, run.output);
		assertTrue(run.output.contains("Daily report"), run.output);
		assertTrue(Files.isRegularFile(folder.resolve("runtime/build/deliveries/report.deliv")));
	}
}
