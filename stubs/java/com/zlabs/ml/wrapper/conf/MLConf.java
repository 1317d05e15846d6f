/* Stand-in for the vendor's ML engine (com.zlabs.ml), which no registry serves: a plain word-overlap classifier. */
package com.zlabs.ml.wrapper.conf;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Where the ML engine keeps its models.
 */
public class MLConf {

    private static volatile Path modelDirectory = Paths.get(System.getProperty("java.io.tmpdir"), "output");

    /** Sets the engine's home: models are kept in its "output" directory. */
    public static void init(String home, boolean unused) {
        modelDirectory = Paths.get(home, "output");
    }

    public static Path getModelDirectory() {
        return modelDirectory;
    }
}
