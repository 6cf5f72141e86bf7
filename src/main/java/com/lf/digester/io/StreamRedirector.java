package com.lf.digester.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Prints what it reads from a stream to a PrintStream line by line until the stream ends.
 */
public class StreamRedirector extends Thread {

    protected InputStream in;
    protected PrintStream out;
    protected String      encoding;

    public StreamRedirector(InputStream in, PrintStream out, String encoding) {
        super();
        this.in = in;
        this.out = out;
        this.encoding = encoding;
    }

    public void run() {
        // Closing the reader also closes the stream. An unknown encoding name raises an
        // IOException, caught below, so nothing is relayed.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, encoding))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Line endings become out's own separator.
                out.println(line);
            }
        } catch (IOException e) {
            // the stream broke off: nothing more can be relayed
        }
    }
}
