/*
 * Checks that EchoExample.serve, given a request in three byte chunks, waits for the whole request
 * and then echoes the method, target and body.
 */
package com.dalvavan.microserver.example;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EchoExampleTest {

    @Test
    public void answersARequestArrivingInPiecesOverTheTransport() throws Exception {
        // The chunks split the Content-Length header name and the body, so the server must buffer
        // until all 5 body bytes arrive.
        String answer = EchoExample.serve(bytes("POST /echo?x=1 HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Le"),
                bytes("ngth: 5\r\n\r\nhe"), bytes("llo"));

        // The length 20 is "POST /echo?x=1" (14 bytes), plus the newline (1), plus "hello" (5).
        assertEquals("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: 20\r\n\r\n"
                + "POST /echo?x=1\nhello", answer);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
