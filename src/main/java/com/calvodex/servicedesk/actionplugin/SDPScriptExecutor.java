/*
 * Resolves a named script under the server root, builds a command line from it and runs it as a
 * child process with a time limit. Its merged output is then turned into a JSON result. Input
 * reaches the script either as literal arguments or as a temporary JSON file. That file and the
 * output file are both created in the day's output folder.
 */
package com.calvodex.servicedesk.actionplugin;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs a custom script of the server's integration/custom_scripts/executor_files folder for an
 * action (a .txt executor file holds the command line to run). The script gets the given "arguments", or else the path of a JSON file holding the
 * entity data, its diff and the HTML form data; its output is written under
 * integration/custom_scripts/output/&lt;dd-MM-yyyy&gt;. Output that is a JSON object is returned as
 * it is; other output becomes the "message" of a success (exit code 0) or failure result.
 */
public class SDPScriptExecutor implements ActionInterface {

	private static final Logger LOGGER = Logger.getLogger(SDPScriptExecutor.class.getName());

	/**
	 * After 300 seconds the process is killed and a failure result is returned.
	 */
	private static final long TIMEOUT_SECONDS = 300;

	@Override
	public JSONObject execute(ExecutorData executorData) throws Exception {
		String scriptName = (String) executorData.getAdditionalProps().get("scriptName");
		JSONObject result = new JSONObject();
		String basePath = SDDataManager.getInstance().getRootDir() + "integration" + File.separator + "custom_scripts";
		// A null scriptName gives a null file, which the check below turns into a failure result.
		File script = scriptName == null ? null : new File(basePath + File.separator + "executor_files", scriptName);
		// Only a file directly inside executor_files may run.
		if (script == null || !script.isFile() || !script.getParentFile().getCanonicalPath().equals(new File(basePath, "executor_files").getCanonicalPath())) {
			result.put("result", "failure");
			result.put("message", "Script not found: " + scriptName);
			return result;
		}
		File outputDir = new File(basePath + File.separator + "output", new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
		// The result of mkdirs is ignored; if the folder could not be made, createTempFile below
		// throws.
		outputDir.mkdirs();
		List<String> command = new ArrayList<>();
		// Example: run.txt holding "sh hook.sh" gives the command [sh, hook.sh] plus the input
		// argument. Quotes are not honoured, so an argument containing spaces is split.
		if (script.getName().toLowerCase().endsWith(".txt")) {
			// an executor file (.txt, as menus name them) holds the command line to run
			command.addAll(Arrays.asList(new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8).trim().split("\\s+")));
		} else {
			command.add(script.getAbsolutePath());
		}
		JSONArray arguments = (JSONArray) executorData.getAdditionalProps().get("arguments");
		// Given arguments replace the input file entirely, and optString with an empty default
		// turns null elements into empty strings.
		if (arguments != null) {
			for (int i = 0; i < arguments.length(); i++) {
				command.add(arguments.optString(i, ""));
			}
		} else {
			JSONObject input = new JSONObject();
			input.put("data", executorData.getDataJSON() == null ? new JSONObject() : executorData.getDataJSON());
			input.put("diff", executorData.getDiffJSON() == null ? new JSONObject() : executorData.getDiffJSON());
			if (executorData.getHtmlDataJson() != null) {
				input.put("html_data", executorData.getHtmlDataJson());
			}
			File inputFile = File.createTempFile("input_", ".json", outputDir);
			Files.write(inputFile.toPath(), input.toString().getBytes(StandardCharsets.UTF_8));
			command.add(inputFile.getAbsolutePath());
		}
		// A unique temp name per run keeps parallel runs of one script from overwriting each
		// other's output; neither file is deleted afterwards.
		File outputFile = File.createTempFile(script.getName() + "_", ".out", outputDir);
		// stderr goes into the same file, so error text also ends up in the message or the parsed
		// result.
		ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(outputFile);
		// The working directory is executor_files, so relative paths in a .txt command line
		// resolve there.
		pb.directory(script.getParentFile());
		LOGGER.log(Level.INFO, "Running script {0}", script.getName());
		Process process = pb.start();
		// The calling thread blocks until the script ends or the timeout passes.
		boolean finished = process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS);
		if (!finished) {
			process.destroyForcibly();
			result.put("result", "failure");
			result.put("message", "Script timed out: " + scriptName);
			return result;
		}
		String output = new String(Files.readAllBytes(outputFile.toPath()), StandardCharsets.UTF_8).trim();
		// Output that starts with { but fails to parse falls through to the plain message below.
		if (output.startsWith("{")) {
			try {
				return new JSONObject(output);
			} catch (Exception e) {
				LOGGER.log(Level.FINE, "Script output is not JSON", e);
			}
		}
		// exitValue is read only after waitFor reported that the process finished, so it does not
		// throw here.
		result.put("result", process.exitValue() == 0 ? "success" : "failure");
		result.put("message", output);
		return result;
	}
}
