/*
 * Routes every URI through an HTTP proxy at one loopback address, so code that fetches fixed
 * remote URLs reaches a local test server instead. routeTo replaces the JVM-wide default selector,
 * so callers must put the earlier selector back afterwards.
 */
package com.mivorio.dev614087.app989456;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/** Sends every HTTP request to a loopback test server, whatever address the playlist arrays name. */
final class LoopbackProxy extends ProxySelector {

    private final InetSocketAddress server;

    private LoopbackProxy(InetSocketAddress server) {
        this.server = server;
    }

    static void routeTo(InetSocketAddress server) {
        ProxySelector.setDefault(new LoopbackProxy(server));
    }

    @Override
    public List<Proxy> select(URI uri) {
        return Collections.singletonList(new Proxy(Proxy.Type.HTTP, server));
    }

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException e) {
    }
}
