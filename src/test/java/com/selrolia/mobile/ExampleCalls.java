package com.selrolia.mobile;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * The README's start command: MainActivity comes up, each line of the calls file (-Dcalls, in the
 * shape native-bridge.js posts) goes through the bridge, and all the bridge sent back is printed.
 */
public class ExampleCalls extends PageTest {
    @Test
    public void run() throws Exception {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.jsonl")))) {
            if (line.isBlank()) continue;
            System.out.println("page  -> " + line);
            int before = scripts(web).size();
            send(line);
            for (String js : scripts(web).subList(before, scripts(web).size())) {
                if (js.startsWith("window.Capacitor.fromNative(")) System.out.println("page <-  " + js.substring(28, js.length() - 1));
            }
        }
    }
}
