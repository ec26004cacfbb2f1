/*
 * One daemon thread accepts connections, and each client gets a daemon reader thread of its own;
 * writes are made under the instance lock, so chunks from clients printing at the same time are
 * never mixed inside one chunk. Every connection appends to the same file, with no mark between
 * jobs.
 */
package com.dalvevex.standin;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for a network receipt printer: ESC/POS over raw TCP on port 9100, the port ArbPrinterMHM
 * opens to a printer card's Server address (Company Golden, Contact Network). It listens on
 * 127.0.0.1 only and appends every byte it receives to a file, so a printed bill can be read back;
 * it answers nothing. A printer card whose Server is 127.0.0.1 prints here.
 *
 * Run on its own: java -cp target/classes com.dalvevex.standin.NetworkReceiptPrinter [file [port]]
 * (file defaults to receipts.bin, port to 9100).
 */
public class NetworkReceiptPrinter implements Closeable {
    public static final int PORT = 9100;

    private final File file;
    private final ServerSocket server;

    public NetworkReceiptPrinter(File file, int port) throws IOException {
        this.file = file;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));

        Thread accept = new Thread(this::acceptClients, "NetworkReceiptPrinter");
        accept.setDaemon(true);
        accept.start();
    }

    private void acceptClients() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread receive = new Thread(() -> receive(client), "NetworkReceiptPrinter-client");
                receive.setDaemon(true);
                receive.start();
            } catch (IOException ex) {
                return;
            }
        }
    }

    private void receive(Socket client) {
        try (Socket socket = client; InputStream in = socket.getInputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                synchronized (this) {
                    try (FileOutputStream out = new FileOutputStream(file, true)) {
                        out.write(buffer, 0, count);
                    }
                }
            }
        } catch (IOException ex) {
            // the app closed the connection
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        File file = new File(args.length > 0 ? args[0] : "receipts.bin");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
        new NetworkReceiptPrinter(file, port);
        System.out.println("Receipt printer stand-in on 127.0.0.1:" + port + ", writing to " + file.getAbsolutePath());
        Thread.currentThread().join();
    }
}
