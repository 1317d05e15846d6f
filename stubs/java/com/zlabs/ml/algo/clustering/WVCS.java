/* Stand-in for the vendor's ML engine (com.zlabs.ml), which no registry serves: a plain word-overlap classifier. */
package com.zlabs.ml.algo.clustering;

import com.zlabs.ml.wrapper.api.data.Data;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The nearest-neighbour text classifier.
 */
public class WVCS {

    /**
     * Its data: a JSON object with "trainFile" or "updateFile" (a corpus file) or "queryList" (a
     * JSON array of texts, as a string).
     */
    public static class WVCSData extends Data {

        private final JSONObject data;

        public WVCSData(JSONObject data) {
            this.data = data;
        }

        @Override
        public List<String> getLines() throws IOException {
            if (data.has("queryList")) {
                List<String> texts = new ArrayList<>();
                JSONArray list = new JSONArray(data.get("queryList").toString());
                for (int i = 0; i < list.length(); i++) {
                    texts.add(list.getString(i));
                }
                return texts;
            }
            String file = data.has("trainFile") ? data.getString("trainFile") : data.getString("updateFile");
            return Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        }
    }
}
