/*
 * Runs the stub server as a separate java process that serves a given folder, and returns only
 * after the server has announced itself. start reads the first output line: anything other than
 * the "stub server on" banner, or end of output, destroys the process and fails. close destroys
 * the process and waits for it to exit.
 */
package com.zalnonex.messenger;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/** Starts stubs/StubServer.java as its own process (Robolectric's Conscrypt breaks it in-JVM). */
final class Stub implements AutoCloseable {
    private final Process process;

    private Stub(Process process) {
        this.process = process;
    }

    /** Serves the schedule routes, and plain files from that folder, on port 443. */
    static Stub start(File files) throws Exception {
        File stubs = new File(System.getProperty("stubs.dir", "stubs"));
        // The server is launched from the folder that contains stubs.dir, with the port and the
        // served folder as arguments.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/StubServer.java", "443", files.getAbsolutePath())
                .directory(stubs.getAbsoluteFile().getParentFile())
                .redirectErrorStream(true)
                .start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line = out.readLine();
        // Because stderr is merged into this stream, a startup error line ends up in the exception
        // message.
        if (line == null || !line.startsWith("stub server on")) {
            p.destroy();
            throw new IllegalStateException("stub server did not start: " + line);
        }
        return new Stub(p);
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor();
    }
}
