/*
 * Holds the source locations UberJarBuilder reads: a base runtime folder and engine parameters
 * file fixed at construction, plus a log4j file, module folder, optional extra configuration
 * folder and delivery files, changeable through chained setters.
 */
package com.zenriza.engine.uberbuilder;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class UberJarConfiguration {

	private File engineParametersFile;
	private File moduleFolder;
	private File baseRuntimeFolder;
	/**
	 * Null means no user-conf content is copied.
	 */
	private File additionalConfigurationFolder = null;
	private File log4jConfigurationFile;
	/**
	 * A set, so adding an equal File twice keeps one entry.
	 */
	private Set<File> deliveriesFile = new HashSet<>();

	public UberJarConfiguration(File baseRuntimeFolder, File engineParametersFile) {
		super();

		this.baseRuntimeFolder = baseRuntimeFolder;
		this.engineParametersFile = engineParametersFile;

		// Defaults resolve against the base folder, giving base/properties/log4j2.xml and
		// base/modules; setters can override them.
		setLog4jConfigurationFile(new File(this.baseRuntimeFolder, "properties/log4j2.xml"));
		setModuleFolder(new File(this.baseRuntimeFolder, "modules"));
	}

	public UberJarConfiguration addDelivery(File deliveryFile) {
		deliveriesFile.add(deliveryFile);
		return this;
	}

	public UberJarConfiguration setModuleFolder(File moduleFolder) {
		this.moduleFolder = moduleFolder;
		return this;
	}

	public UberJarConfiguration setAdditionalConfigurationFolder(File additionalConfigurationFolder) {
		this.additionalConfigurationFolder = additionalConfigurationFolder;
		return this;
	}

	public UberJarConfiguration setLog4jConfigurationFile(File log4jConfigurationFile) {
		this.log4jConfigurationFile = log4jConfigurationFile;
		return this;
	}

	public Collection<File> getDeliveriesFile() {
		// Returns the live set, so changes through it affect this configuration.
		return deliveriesFile;
	}

	public File getLog4jConfigurationFile() {
		return log4jConfigurationFile;
	}

	public File getBaseRuntimeFolder() {
		return baseRuntimeFolder;
	}

	public File getEngineParametersFile() {
		return engineParametersFile;
	}

	public File getModuleFolder() {
		return moduleFolder;
	}

	public File getAdditionalConfigurationFolder() {
		return additionalConfigurationFolder;
	}

}
