/*
 * Stand-in for the engine's launcher: the engine is a host program that is not held here. It has
 * only what UberRunner calls of it.
 */
package com.zenriza.engine.launcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in launcher: takes -mainclass &lt;class&gt;, loads that class through its own class loader and
 * calls its main with the remaining arguments.
 */
public class MainLauncher {

	public static void main(String[] args) throws Exception {
		List<String> argsList = new ArrayList<>(Arrays.asList(args));
		int index = argsList.indexOf("-mainclass");
		String className = argsList.remove(index + 1);
		argsList.remove(index);
		Class<?> clazz = MainLauncher.class.getClassLoader().loadClass(className);
		clazz.getMethod("main", String[].class).invoke(null, (Object) argsList.toArray(new String[argsList.size()]));
	}
}
