/* Stand-in for the vendor's NLP engine (com.zlabs.nlp), which no registry serves: a plain word-overlap matcher. */
package com.zlabs.nlp;

import com.zlabs.ml.wrapper.api.ModelStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jsoup.Jsoup;

/**
 * Tells approve (1) from reject (0) replies by the labelled sentence they overlap most; -1 when no
 * sentence overlaps by at least the threshold. The model files given to the constructor are not
 * read.
 */
public class Vectorize {

    private double longWordThreshold = 0.4;
    private final List<String> emailHeaders = new ArrayList<>();

    public Vectorize(String vocabPath, String modelPath, String tokenizerPath, String classifierPath, String labelHandlerPath, boolean unused) {
    }

    /** Reads a labelled set ("sentence,label" lines): row number to {"sentence", "label"}. */
    public Map<Integer, Map> construct_fixed_set(String csvPath) throws IOException {
        Map<Integer, Map> rows = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(csvPath), StandardCharsets.UTF_8)) {
            int comma = line.lastIndexOf(',');
            if (comma <= 0) {
                continue;
            }
            String label = line.substring(comma + 1).trim();
            if (!label.matches("-?\\d+")) {
                continue;
            }
            Map<String, Object> row = new HashMap<>();
            row.put("sentence", line.substring(0, comma).trim().replaceAll("^\"|\"$", ""));
            row.put("label", Integer.valueOf(label));
            rows.put(rows.size(), row);
        }
        return rows;
    }

    /** Reads the reply-header beginnings ("On ", "From:" ...), one a line, that open quoted mail. */
    public void load_email_headers(String path) throws IOException {
        emailHeaders.clear();
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                emailHeaders.add(line.trim());
            }
        }
    }

    public void set_long_word_threshold(double threshold) {
        this.longWordThreshold = threshold;
    }

    /** Labels a sentence: "label", "confidence_score", "predicted_string". */
    public Map predict_status(String content, HashMap<Integer, Map> labelData, boolean unused) {
        Set<String> words = ModelStore.words(content);
        double best = 0.0;
        Map bestRow = null;
        for (Map row : labelData.values()) {
            double score = ModelStore.overlap(words, ModelStore.words(String.valueOf(row.get("sentence"))));
            if (score > best) {
                best = score;
                bestRow = row;
            }
        }
        Map<String, Object> result = new HashMap<>();
        boolean found = bestRow != null && best >= longWordThreshold;
        result.put("label", found ? bestRow.get("label") : Integer.valueOf(-1));
        result.put("confidence_score", best);
        result.put("predicted_string", found ? bestRow.get("sentence") : "");
        return result;
    }

    /** Labels the newest part of an HTML mail (up to the first quoted-reply header); adds "email". */
    public Map predict_status_html(String html, HashMap<Integer, Map> labelData, boolean unused) {
        String text = Jsoup.parse(html == null ? "" : html).wholeText();
        int cut = text.length();
        for (String header : emailHeaders) {
            int at = text.indexOf(header);
            if (at >= 0 && at < cut) {
                cut = at;
            }
        }
        String email = text.substring(0, cut).trim();
        Map result = predict_status(email, labelData, true);
        result.put("email", email);
        return result;
    }
}
