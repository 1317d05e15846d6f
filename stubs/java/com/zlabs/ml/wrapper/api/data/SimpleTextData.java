/* Stand-in for the vendor's ML engine (com.zlabs.ml), which no registry serves: a plain word-overlap classifier. */
package com.zlabs.ml.wrapper.api.data;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Text lines, given directly or as a file.
 */
public class SimpleTextData extends Data {

    private final String path;
    private final List<String> lines;

    public SimpleTextData(String path) {
        this.path = path;
        this.lines = null;
    }

    public SimpleTextData(List<String> lines) {
        this.path = null;
        this.lines = new ArrayList<>(lines);
    }

    @Override
    public List<String> getLines() throws IOException {
        return lines != null ? lines : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
    }
}
