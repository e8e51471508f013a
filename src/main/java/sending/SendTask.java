package sending;

/**
 * One attempt at sending a packet. The result goes back through transport.onResult.
 */
public abstract class SendTask {
    protected PacketTransport transport;
    protected AlarmRequest packet;

    public SendTask(PacketTransport transport, AlarmRequest packet) {
        this.transport = transport;
        this.packet = packet;
    }

    public abstract void execute();

    public abstract void cancel();
}
