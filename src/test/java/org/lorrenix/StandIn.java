package org.lorrenix;

import java.io.IOException;
import java.net.URI;

import org.lorrenix.stubs.GameServer;

/**
 * The stand-in for the game's server, started once on the address the app is pointed at.
 */
final class StandIn {
    private static GameServer server;

    private StandIn() {
    }

    static synchronized GameServer server() throws IOException {
        if (server == null) {
            server = GameServer.start(URI.create(App.WEBSITE_URL).getPort());
        }
        return server;
    }
}
