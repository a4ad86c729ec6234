package com.norvenia.photolab;

import org.junit.rules.ExternalResource;

import stubs.server.StubServer;

/**
 * The stand-in server for one test, on a free port of this machine, with the app pointed at it
 * through the aiportraits.server setting; stopped and the setting cleared afterwards.
 */
public final class StandInServer extends ExternalResource {
    private StubServer server;

    @Override
    protected void before() throws Exception {
        server = StubServer.start(0);
        System.setProperty("aiportraits.server", server.baseUrl());
    }

    @Override
    protected void after() {
        System.clearProperty("aiportraits.server");
        server.stop();
    }

    public String baseUrl() {
        return server.baseUrl();
    }
}
