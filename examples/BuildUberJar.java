import com.zenriza.engine.uberbuilder.UberJarBuilder;
import com.zenriza.engine.uberbuilder.UberJarConfiguration;

import java.io.File;

/**
 * Plays the part of the design tool that calls the builder: packs a runtime folder, its
 * engineParameters.xml and the given deliveries into an uber jar, then prints the jar's path.
 * <p>
 * java -cp target/com.zenriza.engine.uberbuilder-1.0.0.jar examples/BuildUberJar.java
 * &lt;runtime folder&gt; &lt;engineParameters.xml&gt; &lt;uber jar&gt; &lt;delivery file&gt;...
 */
public class BuildUberJar {

	public static void main(String[] args) throws Exception {
		UberJarConfiguration configuration = new UberJarConfiguration(new File(args[0]), new File(args[1]));
		for (int i = 3; i < args.length; i++) {
			configuration.addDelivery(new File(args[i]));
		}
		File uberJarFile = new File(args[2]);
		new UberJarBuilder(configuration).buildUberJAR(uberJarFile);
		System.out.println(uberJarFile.getAbsolutePath());
	}
}
