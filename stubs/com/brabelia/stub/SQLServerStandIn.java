package com.brabelia.stub;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for Microsoft SQL Server used by the tests and the example. It speaks the part of
 * TDS 7.1 the driver's statement layer needs and hands the SQL to an in-memory H2 database.
 */
public final class SQLServerStandIn {
    private static final AtomicInteger SEQ = new AtomicInteger();

    final String url = "jdbc:h2:mem:standin" + SEQ.incrementAndGet() + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
    final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final ServerSocket server;
    private Thread acceptor;

    private SQLServerStandIn(ServerSocket server) {
        this.server = server;
    }

    /** Starts a server on 127.0.0.1 at the given port, 0 for any free one. */
    public static SQLServerStandIn start(int port) {
        try {
            SQLServerStandIn s = new SQLServerStandIn(new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")));
            s.acceptor = new Thread(s::accept);
            s.acceptor.setDaemon(true);
            s.acceptor.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return this.server.getLocalPort();
    }

    /** Closes the listening socket and every open connection. */
    public void stop() {
        try {
            this.server.close();
            this.acceptor.join(); // closed for good once accept() returns
            for (Socket s : this.open) {
                s.close();
            }
        } catch (IOException | InterruptedException e) {
            // nothing left to do
        }
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println(start(Integer.parseInt(args[0])).getPort());
        Thread.currentThread().join();
    }

    private void accept() {
        try {
            while (true) {
                Socket c = this.server.accept();
                this.open.add(c);
                Thread t = new Thread(new StandInSession(this, c));
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }
}
