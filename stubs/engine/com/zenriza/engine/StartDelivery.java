/*
 * Stand-in for the engine's StartDelivery operation: the engine is a host program that is not held
 * here. It prints the packed delivery instead of running it.
 */
package com.zenriza.engine;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in operation: takes -conf &lt;file&gt; and -name &lt;delivery&gt;, finds &lt;delivery&gt;.deliv
 * under build/deliveries of the installation folder, prints a line naming it and the
 * configuration file, then the delivery's text.
 */
public class StartDelivery {

	public static void main(String[] args) throws Exception {
		List<String> argsList = Arrays.asList(args);
		String name = value(argsList, "-name");
		if (name == null) {
			throw new IllegalArgumentException("Missing -name <delivery>");
		}
		File delivery = new File(System.getProperty("com.zenriza.engine.installation.folder"), "build/deliveries/" + name + ".deliv");
		if (!delivery.isFile()) {
			throw new FileNotFoundException("No delivery " + name + " packed: " + delivery);
		}
		System.out.println(String.format("Starting delivery %s with configuration %s", name, value(argsList, "-conf")));
		System.out.print(new String(Files.readAllBytes(delivery.toPath()), StandardCharsets.UTF_8));
	}

	private static String value(List<String> args, String option) {
		int index = args.indexOf(option);
		return index < 0 || index + 1 >= args.size() ? null : args.get(index + 1);
	}
}
