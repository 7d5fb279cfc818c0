package com.torrilia.mygui;

import android.content.Context;
import android.util.Log;

import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.jdeferred2.Deferred;
import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Broadcasts a name over UDP on mPort and collects JSON replies until no packet arrives for
 * RECEIVING_TIMEOUT ms.
 */
public class Discovery{
    public static final int RECEIVING_TIMEOUT = 5000;
    public static final int RECEIVING_TIMEOUT_SERVER = 30000;

    public Deferred mDeferred = null;
    private Context mContext;
    private DatagramSocket socket;
    private int mPort;

    public Discovery(Context context, int port){
        mContext = context;
        mPort = port;
    }

    /**
     * socket is null before the first getServers(), and the resulting exception is caught and
     * printed here.
     */
    public void stop(){
        try{
            socket.close();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public Promise getServers(final String szName){
        // Only one request is tracked at a time, so a still-pending earlier request is rejected
        // and its socket closed (freeing mPort) before mDeferred is replaced.
        if(Define.isset(mDeferred) && mDeferred.isPending()){
            mDeferred.reject(ApplicationSingleton.getSingleton().getString(R.string.szErrorStopLoading));
            stop();
        }

        // Each thread settles only its own request, never a later one.
        final Deferred pDeferred = mDeferred = new DeferredObject();

        // Blocking socket I/O runs on its own thread, and the promise is returned at once.
        Thread t = new Thread(){
            @Override
            public void run(){
                try{
                    JSONArray response = sendBroadcast(szName, pDeferred);
                    // sendBroadcast may already have rejected the request on timeout
                    if(pDeferred.isPending()){
                        pDeferred.resolve(response);
                    }
                }
                catch(Exception e){
                    Log.d("ERROR", "Verify your Wifi connection");
                    // A request replaced by a later one is already rejected and its socket closed.
                    if(pDeferred.isPending()){
                        // Closing frees mPort for the next request. Errors from closing are ignored.
                        try{
                            socket.close();
                        }
                        catch(Exception ex){
                        }

                        pDeferred.reject(e.getMessage());
                    }
                }
            }
        };
        t.start();

        return mDeferred.promise();
    }

    public String getLocalIp(){
        InetAddress ip = getIpAddress();
        if(ip != null){
            return ip.getHostAddress();
        }
        // An empty string means no wlan0 or eth0 interface with a broadcast address was found.
        return "";
    }

    public String getExtIp(){
        InetAddress addr = getBroadcastAddress();
        if(addr != null){
            return addr.getHostAddress();
        }
        return "";
    }

    // First broadcast address found on a wlan0 or eth0 interface
    private InetAddress getBroadcastAddress(){
        InetAddress broadcast = null;

        try{
            Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces();

            // The loop stops at the first matching interface that yields a broadcast address.
            // Names are matched by substring.
            while(broadcast == null && niEnum.hasMoreElements()){
                NetworkInterface ni = niEnum.nextElement();
                String szEth = ni.getName();
                if(!szEth.contains("wlan0") && !szEth.contains("eth0")){
                    continue;
                }

                for(InterfaceAddress interfaceAddress : ni.getInterfaceAddresses()){
                    broadcast = interfaceAddress.getBroadcast();
                    if(broadcast != null){
                        break;
                    }
                }
            }
        }
        catch(SocketException e){
            e.printStackTrace();
        }

        return broadcast;
    }

    // Address of the first wlan0 or eth0 interface address that has a broadcast address
    private InetAddress getIpAddress(){
        InetAddress ipAddr = null;
        InetAddress broadcast = null;

        try{
            Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces();
            while(ipAddr == null && niEnum.hasMoreElements()){
                NetworkInterface ni = niEnum.nextElement();
                String szEth = ni.getName();
                if(!szEth.contains("wlan0") && !szEth.contains("eth0")){
                    continue;
                }

                // IPv6 addresses have no broadcast address, so this picks an IPv4 address.
                for(InterfaceAddress interfaceAddress : ni.getInterfaceAddresses()){
                    broadcast = interfaceAddress.getBroadcast();
                    if(broadcast != null){
                        ipAddr = interfaceAddress.getAddress();
                        break;
                    }
                }
            }
        }
        catch(SocketException e){
            e.printStackTrace();
        }

        return ipAddr;
    }

    private JSONArray sendBroadcast(String messageStr, Deferred pDeferred) throws Exception{
        // Open the discovery port to send the package. This request keeps its own socket, as
        // socket is replaced by a later request.
        final DatagramSocket pSocket = socket = new DatagramSocket(mPort);
        pSocket.setBroadcast(true);
        InetAddress BroadcastAddr = getBroadcastAddress();
        byte[] messageData = messageStr.getBytes();
        DatagramPacket packet = new DatagramPacket(
                messageData,
                messageData.length,
                BroadcastAddr,
                mPort
        );
        pSocket.send(packet);

        // Each receive waits at most RECEIVING_TIMEOUT ms, so collection ends 5 s after the last
        // reply.
        pSocket.setSoTimeout(RECEIVING_TIMEOUT);

        JSONArray responseList = new JSONArray();

        try{
            String ipAddr = getIpAddress().getHostAddress();
            while(true){
                // Receive response
                byte[] recvBuf = new byte[1024];
                packet = new DatagramPacket(recvBuf, recvBuf.length);

                // Skip packets sent from this device
                pSocket.receive(packet);
                // Own packets are recognised by the sender's host address.
                while(packet.getAddress().getHostAddress().equals(ipAddr)){
                    pSocket.receive(packet);
                }

                // A reply that is not JSON throws out of the loop, so the whole request is
                // rejected and earlier replies are dropped.
                JSONObject json = new JSONObject(new String(packet.getData(), 0, packet.getLength()));
                responseList.put(json);
            }
        }
        catch(InterruptedIOException ex){
            pSocket.close();

            //On timeout show no response
            if(responseList.length() == 0){
                // After this rejection the calling thread sees the request is no longer pending
                // and does not resolve it.
                pDeferred.reject("No response");
            }
        }

        return responseList;
    }
}
