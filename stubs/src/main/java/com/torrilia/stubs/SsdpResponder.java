package com.torrilia.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the SSDP responder of a HomeCast box, a device this machine lacks: it joins
 * 239.255.255.250:1900 and answers each M-SEARCH (ssdp:all, or a search for its type) with a
 * unicast reply as "HomeCast Media Center", LOCATION on the stand-in server's description.json
 * of the box. Multicast must not leave the machine: run it only inside a network namespace of
 * its own (loopback with multicast on and a route for the group), as .ci/run does.
 */
public class SsdpResponder {
    static final String ST = "urn:schemas-upnp-org:device:MediaServer:1";

    final MulticastSocket mSocket;
    final String mszReply;

    /** Answers as the box szUuid whose description is at szLocation, until stop(). */
    public static SsdpResponder start(String szUuid, String szLocation) throws IOException {
        return new SsdpResponder(szUuid, szLocation);
    }

    SsdpResponder(String szUuid, String szLocation) throws IOException {
        mszReply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + szLocation
                + "\r\nSERVER: HomeCast Media Center/2.1 UPnP/1.1\r\nST: " + ST + "\r\nUSN: uuid:" + szUuid + "::" + ST + "\r\n\r\n";
        mSocket = new MulticastSocket(1900);
        mSocket.joinGroup(new InetSocketAddress(InetAddress.getByName("239.255.255.250"), 0), null);
        Thread pThread = new Thread(this::serve, "ssdp-responder");
        pThread.setDaemon(true);
        pThread.start();
    }

    void serve() {
        byte[] aBuffer = new byte[2048];
        while (!mSocket.isClosed()) {
            try {
                DatagramPacket pIn = new DatagramPacket(aBuffer, aBuffer.length);
                mSocket.receive(pIn);
                String szRequest = new String(pIn.getData(), 0, pIn.getLength(), StandardCharsets.UTF_8);
                if (szRequest.startsWith("M-SEARCH") && (szRequest.contains("ssdp:all") || szRequest.contains(ST))) {
                    byte[] aReply = mszReply.getBytes(StandardCharsets.UTF_8);
                    mSocket.send(new DatagramPacket(aReply, aReply.length, pIn.getSocketAddress()));
                }
            } catch (SocketException closed) {
                return;
            } catch (IOException e) {
                System.err.println("ssdp-responder: " + e);
            }
        }
    }

    public void stop() {
        mSocket.close();
    }
}
