package com.tellaza.lighthouse;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONObject;

/**
 * Runs stubs/api_server.py on the port that R.string.api_base_url names, on a copy of its data
 * that a test may change before starting it, and reads back what the server recorded.
 */
public class StubApi {

	/** The port of R.string.api_base_url, which the app calls. */
	public static final int PORT = android.net.Uri.parse(
			org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.api_base_url)).getPort();
	private static final File STUBS = new File(System.getProperty("stub.dir", "stubs"));

	private final Path data;
	private final Path log;
	private Process process;

	public StubApi() throws IOException {
		data = Files.createTempDirectory("stub-data");
		log = data.resolve("requests.log");
		try (Stream<Path> files = Files.list(new File(STUBS, "data").toPath())) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, data.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** Replaces a table of the copied data before start: the rows are JSON text. */
	public StubApi withTable(String table, String rows) throws Exception {
		Files.write(data.resolve("zz-" + table + ".json"), ("{\"" + table + "\": " + rows + "}").getBytes(StandardCharsets.UTF_8));
		for (File file : data.toFile().listFiles()) {
			if (!file.getName().startsWith("zz-") && file.getName().endsWith(".json")) {
				JSONObject tables = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
				tables.remove(table);
				Files.write(file.toPath(), tables.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		return this;
	}

	public StubApi start() throws Exception {
		process = new ProcessBuilder("python3", new File(STUBS, "api_server.py").getPath(), "--port",
				String.valueOf(PORT), "--data", data.toString(), "--log", log.toString())
				.redirectErrorStream(true).redirectOutput(data.resolve("server.out").toFile()).start();
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + PORT + "/api/").openConnection();
				connection.getResponseCode();
				return this;
			} catch (IOException notYet) {
				Thread.sleep(50);
			}
		}
		throw new IllegalStateException("the stub API server did not start");
	}

	public void stop() throws InterruptedException {
		if (process != null) {
			process.destroy();
			process.waitFor();
		}
	}

	/** The POST and PUT requests the server got, as {method, path, body} objects. */
	public List<JSONObject> requests() throws Exception {
		List<JSONObject> requests = new ArrayList<JSONObject>();
		if (Files.exists(log)) {
			for (String line : Files.readAllLines(log, StandardCharsets.UTF_8)) {
				requests.add(new JSONObject(line));
			}
		}
		return requests;
	}

	/** The paths of the GET requests the server got, in order, read from the lines it logs. */
	public List<String> gets() throws Exception {
		List<String> paths = new ArrayList<String>();
		for (String line : Files.readAllLines(data.resolve("server.out"), StandardCharsets.UTF_8)) {
			java.util.regex.Matcher get = java.util.regex.Pattern.compile("\"GET (\\S+) ").matcher(line);
			if (get.find()) {
				paths.add(get.group(1));
			}
		}
		return paths;
	}
}
