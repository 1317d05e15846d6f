/* Stand-in for the vendor's ML engine (com.zlabs.ml), which no registry serves: a plain word-overlap classifier. */
package com.zlabs.ml.wrapper.api;

import com.zlabs.ml.wrapper.conf.MLConf;
import com.zlabs.ml.wrapper.exception.MLException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The models: each one a file of labelled examples ("label<TAB>text" lines) in the model
 * directory, named by the model id. A query answers the label of the example whose words overlap
 * the query's most.
 */
public class ModelStore {

    /** One labelled example. */
    public static final class Example {
        public final String label;
        public final String text;
        public final Set<String> words;

        Example(String label, String text) {
            this.label = label;
            this.text = text;
            this.words = words(text);
        }
    }

    /** The best match of a query: its example and word overlap (0 to 1). */
    public static final class Match {
        public final Example example;
        public final double score;

        Match(Example example, double score) {
            this.example = example;
            this.score = score;
        }
    }

    /**
     * Reads labelled examples from a corpus: lines "__label__X text", JSON objects (the label in
     * the label column, the text in the other fields), else "text,label" or "text<TAB>label" (the
     * last field is the label).
     */
    public static List<Example> readCorpus(List<String> lines, String labelColumn) {
        List<Example> examples = new ArrayList<>();
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("{") && labelColumn != null) {
                JSONObject record = new JSONObject(line);
                if (record.has(labelColumn)) {
                    examples.add(new Example(record.get(labelColumn).toString(), text(record, labelColumn)));
                }
            } else if (line.startsWith("__label__")) {
                int space = line.indexOf(' ');
                String label = (space < 0 ? line : line.substring(0, space)).substring(9);
                examples.add(new Example(label, space < 0 ? "" : line.substring(space + 1)));
            } else {
                int split = Math.max(line.lastIndexOf(','), line.lastIndexOf('\t'));
                if (split > 0) {
                    examples.add(new Example(line.substring(split + 1).trim(), line.substring(0, split)));
                }
            }
        }
        return examples;
    }

    /** The text of a query: a JSON object's fields, else the query itself. */
    public static String text(String query) {
        return query.trim().startsWith("{") ? text(new JSONObject(query), null) : query;
    }

    /** A record's fields other than the label column and its "id", as one text. */
    private static String text(JSONObject record, String labelColumn) {
        StringBuilder text = new StringBuilder();
        for (String key : record.keySet()) {
            if (!key.equals(labelColumn) && !key.equals("id")) {
                text.append(record.get(key)).append(' ');
            }
        }
        return text.toString().trim();
    }

    /** Saves examples as a new model (modelId null) or adds them to a model; returns the model id. */
    public static String save(String modelId, List<Example> examples) throws MLException {
        String id = modelId != null ? modelId : UUID.randomUUID().toString();
        List<String> lines = new ArrayList<>();
        for (Example e : examples) {
            lines.add(e.label + "\t" + e.text.replace('\t', ' ').replace('\n', ' '));
        }
        try {
            Files.createDirectories(MLConf.getModelDirectory());
            Path file = MLConf.getModelDirectory().resolve(id);
            if (modelId != null && Files.exists(file)) {
                List<String> old = Files.readAllLines(file, StandardCharsets.UTF_8);
                old.addAll(lines);
                lines = old;
            }
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new MLException("Cannot save model " + id, e);
        }
        return id;
    }

    public static List<Example> load(String modelId) throws MLException {
        Path file = MLConf.getModelDirectory().resolve(modelId);
        List<Example> examples = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                int tab = line.indexOf('\t');
                if (tab > 0) {
                    examples.add(new Example(line.substring(0, tab), line.substring(tab + 1)));
                }
            }
        } catch (IOException e) {
            throw new MLException("No model " + modelId, e);
        }
        return examples;
    }

    /** The examples ordered by word overlap with the text, best first (at most k). */
    public static List<Match> nearest(List<Example> examples, String text, int k) {
        Set<String> query = words(text);
        List<Match> matches = new ArrayList<>();
        for (Example e : examples) {
            matches.add(new Match(e, overlap(query, e.words)));
        }
        matches.sort((a, b) -> Double.compare(b.score, a.score));
        return matches.subList(0, Math.min(k, matches.size()));
    }

    /** Share of examples whose own label is the best match of their text. */
    public static double accuracy(List<Example> examples) {
        if (examples.isEmpty()) {
            return 0.0;
        }
        int right = 0;
        for (Example e : examples) {
            List<Match> best = nearest(examples, e.text, 1);
            if (!best.isEmpty() && best.get(0).example.label.equals(e.label)) {
                right++;
            }
        }
        return (double) right / examples.size();
    }

    public static Set<String> words(String text) {
        Set<String> words = new HashSet<>();
        for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!w.isEmpty()) {
                words.add(w);
            }
        }
        return words;
    }

    /** Jaccard overlap of two word sets. */
    public static double overlap(Set<String> a, Set<String> b) {
        if (a.isEmpty() || b.isEmpty()) {
            return 0.0;
        }
        Set<String> common = new HashSet<>(a);
        common.retainAll(b);
        return (double) common.size() / (a.size() + b.size() - common.size());
    }
}
