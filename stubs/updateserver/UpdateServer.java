// Stand-in for an app's update server, which can't be had here: serves the files of one folder
// to GET and POST alike, with the file's length as Content-Length, and 404 for a file that is not there.
// Alone: java stubs/updateserver/UpdateServer.java FOLDER PORT
package updateserver;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {

	public static void main(String[] args) throws Exception {
		start(new File(args[0]), Integer.parseInt(args[1]));
	}

	/** Port 0 takes a free one: getAddress().getPort() tells which. */
	public static HttpServer start(File folder, int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file.toPath(), out);
				}
			}
			exchange.close();
		});
		server.start();
		return server;
	}
}
