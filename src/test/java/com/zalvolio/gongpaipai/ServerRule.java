package com.zalvolio.gongpaipai;

import com.zalvolio.gongpaipai.http.HttpClient;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;

import stubserver.StubServer;

/**
 * Starts a fresh stub server (stubs/server) for each test on the ports the app reaches through the
 * hosts-file and trust-store settings, and drops HttpClient's singleton so it binds to this test's
 * application and main looper. The AMap location SDK's own thread fails under Robolectric (a class
 * of the device's GNSS library is missing) and the SDKs' crash handlers would then end the test
 * JVM: such a failure is only logged.
 */
public class ServerRule extends ExternalResource {

    public StubServer server;

    @Override
    protected void before() throws Throwable {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> System.out.println("[test] " + t.getName() + ": " + e));
        resetHttpClient();
        server = new StubServer();
        server.start();
    }

    @Override
    protected void after() {
        server.stop();
        resetHttpClient();
    }

    public static void resetHttpClient() {
        try {
            Field f = HttpClient.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
