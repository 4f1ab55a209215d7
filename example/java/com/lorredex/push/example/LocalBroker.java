/*
 * Runs a mosquitto process that listens only on loopback, on a port picked when the object is
 * built. start() writes a config file, launches the process and returns once the port accepts a
 * connection. stop() ends the process.
 */
package com.lorredex.push.example;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Debian's mosquitto MQTT broker, started on a free loopback port for the example and the tests.
 */
public class LocalBroker {
    private final int port;
    private Process process;

    public LocalBroker() throws IOException {
        // Binding to port 0 makes the system choose a free port. The socket is closed again so the
        // broker can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
    }

    public int port() {
        return port;
    }

    public LocalBroker start() throws IOException, InterruptedException {
        File conf = File.createTempFile("mosquitto", ".conf");
        conf.deleteOnExit();
        Files.writeString(conf.toPath(), "listener " + port + " 127.0.0.1\nallow_anonymous true\n");
        process = new ProcessBuilder("mosquitto", "-c", conf.getPath()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls up to 100 times, 50 ms apart (about five seconds), and returns as soon as a
        // connection succeeds.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return this;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        throw new IOException("mosquitto did not start on port " + port);
    }

    public void stop() throws InterruptedException {
        // Does nothing if start was never called.
        if (process != null) {
            process.destroy();
            process.waitFor();
        }
    }
}
