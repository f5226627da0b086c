// Stand-in for Minecraft: a network connection; sent packets are kept in a list for a run to read.
package net.minecraft.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Connection {
    private final PacketFlow receiving;
    private final List<Packet<?>> sent = Collections.synchronizedList(new ArrayList<>());
    private PacketListener packetListener;
    private boolean connected = true;
    private SocketAddress address = new InetSocketAddress("127.0.0.1", 25565);

    public Connection(PacketFlow receiving) { this.receiving = receiving; }

    public void send(Packet<?> packet) { send(packet, null); }

    public void send(Packet<?> packet, PacketSendListener listener) { send(packet, listener, true); }

    /**
     * Unlike Minecraft, which writes to the channel and queues packets while disconnected, this
     * stub only records the packet, ignores flush, drops it after disconnect and calls onSuccess
     * at once.
     */
    public void send(Packet<?> packet, PacketSendListener listener, boolean flush) {
        if (!connected) return;
        sent.add(packet);
        if (listener != null) listener.onSuccess();
    }

    /** The packets sent so far, oldest first. */
    public List<Packet<?>> getSentPackets() { return sent; }

    public PacketFlow getReceiving() { return receiving; }
    public PacketFlow getSending() { return receiving.getOpposite(); }
    public PacketListener getPacketListener() { return packetListener; }
    public void setListenerForServerboundHandshake(PacketListener listener) { this.packetListener = listener; }
    public boolean isConnected() { return connected; }
    public boolean isConnecting() { return false; }
    public boolean isMemoryConnection() { return true; }
    public SocketAddress getRemoteAddress() { return address; }
    public void setRemoteAddress(SocketAddress address) { this.address = address; }
    public String getLoggableAddress(boolean log) { return log ? String.valueOf(address) : "IP hidden"; }
    public void disconnect(net.minecraft.network.chat.Component reason) { connected = false; }
    public void flushChannel() {}
    public void tick() {}
}
