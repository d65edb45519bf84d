// Stand-in for the maker's native io.vec.ngl library: HTTPD, the small web server that lets a
// browser on the LAN watch a capture. It serves the files under its root folder on its port
// (GET and HEAD; "/" gives __.html). install() puts the player page template.html in place; the
// worker service fills in the address ({{SERVER}}) and writes the HLS stream under hls/.
package io.vec.ngl;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;

public class HTTPD {
    private static final String TEMPLATE =
            "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Screen</title></head>\n"
            + "<body style=\"margin:0;background:#000\">\n"
            + "<video src=\"http://{{SERVER}}/hls/index.m3u8\" autoplay controls style=\"width:100%\"></video>\n"
            + "</body></html>\n";

    private final File root;
    private final int port;
    private volatile ServerSocket serverSocket;

    public HTTPD(String root, int port) {
        this.root = new File(root);
        this.port = port;
    }

    public static void install(Context context, String dir) {
        File folder = new File(dir);
        folder.mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(folder, "template.html"));
            out.write(TEMPLATE.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public void start() {
        if (serverSocket != null) {
            return;
        }
        try {
            final ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(port));
            serverSocket = server;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!server.isClosed()) {
                        try {
                            final Socket socket = server.accept();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    serve(socket);
                                }
                            }, "HTTPD-client").start();
                        } catch (IOException e) {
                            // closed by stop()
                        }
                    }
                }
            }, "HTTPD");
            thread.setDaemon(true);
            thread.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        ServerSocket server = serverSocket;
        serverSocket = null;
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void serve(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            String requestLine = reader.readLine();
            String line;
            while ((line = reader.readLine()) != null && line.length() > 0) {
                // headers are not needed
            }
            OutputStream out = socket.getOutputStream();
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            if (parts.length < 2 || !("GET".equals(parts[0]) || "HEAD".equals(parts[0]))) {
                respond(out, "405 Method Not Allowed", "text/plain", null, false);
                return;
            }
            String path = parts[1];
            int q = path.indexOf('?');
            if (q >= 0) {
                path = path.substring(0, q);
            }
            path = URLDecoder.decode(path, "UTF-8");
            if ("/".equals(path)) {
                path = "/__.html";
            }
            File file = new File(root, path);
            boolean inside = file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
            if (!inside || !file.isFile()) {
                respond(out, "404 Not Found", "text/plain", null, false);
                return;
            }
            respond(out, "200 OK", contentType(file.getName()), file, "GET".equals(parts[0]));
        } catch (IOException e) {
            // client went away
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void respond(OutputStream out, String status, String type, File file, boolean body) throws IOException {
        long length = file != null ? file.length() : 0;
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + length
                + "\r\nAccess-Control-Allow-Origin: *\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes("ISO-8859-1"));
        if (file != null && body) {
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long left = length;
                int n;
                while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                    out.write(buffer, 0, n);
                    left -= n;
                }
            } finally {
                in.close();
            }
        }
        out.flush();
    }

    private static String contentType(String name) {
        if (name.endsWith(".m3u8")) {
            return "application/vnd.apple.mpegurl";
        } else if (name.endsWith(".ts")) {
            return "video/mp2t";
        } else if (name.endsWith(".html")) {
            return "text/html; charset=utf-8";
        } else if (name.endsWith(".mp4")) {
            return "video/mp4";
        }
        return "application/octet-stream";
    }
}
