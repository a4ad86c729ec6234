package com.norvenia.photolab;

import org.junit.rules.ExternalResource;

import stubs.server.StubServer;

/**
 * The stand-in server, on a free port of this machine, with the app pointed at it through the
 * aiportraits.server setting. One server serves every test of the JVM: the app keeps REST clients
 * built for the server's address in statics, which outlive a test.
 */
public final class StandInServer extends ExternalResource {
    private static StubServer server;

    @Override
    protected void before() throws Exception {
        synchronized (StandInServer.class) {
            if (server == null) {
                server = StubServer.start(0);
            }
        }
        System.setProperty("aiportraits.server", server.baseUrl());
    }

    @Override
    protected void after() {
        System.clearProperty("aiportraits.server");
    }

    public String baseUrl() {
        return server.baseUrl();
    }
}
