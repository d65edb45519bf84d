// Stand-in for the AirPlay discovery library (Bonjour/mDNS browsing for AirPlay receivers). It finds
// the receivers that announce themselves on this machine: it listens on the loopback address, UDP port
// R.integer.airplay_announce_port, for text datagrams of "key=value" lines:
//   name=<display name>, deviceid=<device id>, port=<AirPlay TCP port>, ttl=<seconds, default 120>.
// The sender's address is the device's host. ttl=0 is a goodbye; a device whose ttl runs out without a
// new announcement is gone. Every change of the list is reported, on the listening thread.
package com.zenmelix.shou.service;

import android.content.Context;

import com.zenmelix.shou.R;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AirPlay {
    private final int port;
    private final OnDeviceRefreshListener listener;
    private final Map<String, AirDevice> devices = new LinkedHashMap<String, AirDevice>();
    private final Map<String, Long> expiries = new LinkedHashMap<String, Long>();
    private volatile DatagramSocket socket;

    public AirPlay(Context context, OnDeviceRefreshListener listener) {
        this.port = context.getResources().getInteger(R.integer.airplay_announce_port);
        this.listener = listener;
    }

    public void start() {
        try {
            DatagramSocket s = new DatagramSocket(null);
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            s.setSoTimeout(1000);
            socket = s;
        } catch (IOException e) {
            System.err.println("[AirPlay] announce port unavailable: " + e);
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                listen();
            }
        }, "airplay-browse");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        DatagramSocket s = socket;
        socket = null;
        if (s != null) {
            s.close();
        }
    }

    private void listen() {
        byte[] buffer = new byte[2048];
        while (socket != null) {
            boolean changed;
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                changed = announce(new String(packet.getData(), 0, packet.getLength(), "UTF-8"),
                        packet.getAddress().getHostAddress());
            } catch (SocketTimeoutException e) {
                changed = false;
            } catch (IOException e) {
                break;
            }
            changed |= expire();
            if (changed && socket != null) {
                listener.onDeviceRefresh(new ArrayList<AirDevice>(devices.values()));
            }
        }
    }

    private boolean announce(String text, String host) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String line : text.split("\r?\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                fields.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        String id = fields.get("deviceid");
        String name = fields.get("name");
        int devicePort;
        long ttl;
        try {
            devicePort = Integer.parseInt(fields.get("port"));
            ttl = fields.containsKey("ttl") ? Long.parseLong(fields.get("ttl")) : 120;
        } catch (NumberFormatException e) {
            return false;
        }
        if (id == null || name == null) {
            return false;
        }
        if (ttl <= 0) {
            expiries.remove(id);
            return devices.remove(id) != null;
        }
        expiries.put(id, System.currentTimeMillis() + ttl * 1000);
        AirDevice old = devices.get(id);
        if (old != null && old.getName().equals(name) && old.getHost().equals(host) && old.getPort() == devicePort) {
            return false;
        }
        devices.put(id, new AirDevice(name, id, host, devicePort, 0));
        return true;
    }

    private boolean expire() {
        boolean changed = false;
        long now = System.currentTimeMillis();
        for (Iterator<Map.Entry<String, Long>> it = expiries.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Long> entry = it.next();
            if (entry.getValue() < now) {
                it.remove();
                devices.remove(entry.getKey());
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Told the whole list of AirPlay devices each time it changes.
     */
    public interface OnDeviceRefreshListener {
        void onDeviceRefresh(List<AirDevice> devices);
    }
}
