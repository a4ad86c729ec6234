package com.norvenia.photolab;

import com.norvenia.photolab.sync.SyncConfigService;

import org.junit.rules.ExternalResource;

import stubs.server.StubServer;

/**
 * The stand-in server, on a free port of this machine, with the app pointed at it through the
 * aiportraits.server setting. One server serves every test of the JVM: the app keeps REST clients
 * built for the server's address in statics, which outlive a test. Each test starts the app as a
 * new process does, with no config synced yet: one synced by an earlier test would spare its start
 * the sync from the server.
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
        SyncConfigService.resetLastConfigUpdatedTime();
    }

    @Override
    protected void after() {
        System.clearProperty("aiportraits.server");
    }

    public String baseUrl() {
        return server.baseUrl();
    }
}
