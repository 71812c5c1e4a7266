/*
 * Wraps one Grizzly UDP server connection as a communication handle. localStart binds the port
 * read from the "accept.udp.port" config entry and reports it to the callback. handleRead copies
 * each incoming datagram into a packet tagged with its sender. localSend0 queues packets for an
 * asynchronous write and reports the outcome to the caller's SendCallbackHandler. After
 * construction, state moves between STOPPED and STARTED only while stateLock is held. A failed
 * write on a started handle launches a background doRestart that shuts the handle down, waits 2 s
 * and starts it again; reStarting allows one such thread at a time.
 */
package com.brasavo.framework.communication.udp;

import com.brasavo.framework.BytesTool;
import com.brasavo.framework.communication.BasicCommunicationHandle;
import com.brasavo.framework.communication.ByteBufferPacket;
import com.brasavo.framework.communication.CancelException;
import com.brasavo.framework.communication.CommunicationHandle;
import com.brasavo.framework.communication.DatagramByteArrayPacket;
import com.brasavo.framework.communication.SendCallbackHandler;
import com.brasavo.framework.communication.TransportProtocol;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.CompletionHandler;
import org.glassfish.grizzly.WriteResult;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.memory.ByteBufferWrapper;
import org.glassfish.grizzly.nio.transport.UDPNIOServerConnection;
import org.glassfish.grizzly.nio.transport.UDPNIOTransport;

/**
 * One UDP listener bound to a single port on a shared Grizzly transport; state changes go through
 * stateLock, and the owner learns of bind and unbind through the callback.
 */
public class GrizzlyUDPCommunicationHandle extends BasicCommunicationHandle
{

    /**
     * Receives onStarted after each bind and onStopped after each unbind. It may be null, in which
     * case both notifications are skipped.
     */
    private GrizzlyUDPCommunicationHandleCallback udpNIOServerConnectionCallback;

    /**
     * Package access to the live connection, which is null before the first bind and after
     * localShutdown.
     */
    UDPNIOServerConnection getConnection()
    {
        return connection;
    }

    private UDPNIOServerConnection connection;

    /**
     * The handle starts in STOPPED with no connection. A null name is replaced by "grizllyudp_"
     * plus a process-wide counter, e.g. "grizllyudp_1" for the first such handle.
     */
    public GrizzlyUDPCommunicationHandle(UDPNIOTransport transport, String name,
            GrizzlyUDPCommunicationHandleCallback udpNIOServerConnectionCallback)
    {
        this.udpNIOServerConnectionCallback = udpNIOServerConnectionCallback;
        this.transport = transport;
        this.state = State.STOPPED;
        if (name == null)
        {
            name = new StringBuilder("grizllyudp_").append(nextHandleNumber()).toString();
        }
        this.setName(name);
        this.setLogger(grizzlyUdpLogger);
    }

    /**
     * Sends are not moved to a separate thread here. localSend0 hands each packet to Grizzly's
     * asynchronous write and learns the result through its completion handler.
     */
    @Override
    protected boolean useSendThread()
    {
        return false;
    }

    private UDPNIOTransport transport;
    /**
     * Serializes start, shutdown, restart and doRestart so that each state check and the change it
     * guards happen together.
     */
    private ReentrantLock stateLock = new ReentrantLock();
    private State state;
    private static Logger grizzlyUdpLogger = Logger.getLogger("grizllyudp");

    /**
     * Reads state without taking stateLock, so it never waits on a start, shutdown or restart in
     * progress.
     */
    @Override
    public boolean isStart()
    {
        if (this.state == State.STARTED)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public TransportProtocol protocol()
    {
        return TransportProtocol.UDP;
    }

    @Override
    public State getState()
    {
        return state;
    }

    /**
     * Acts only from STOPPED; on a handle in any other state it returns null and leaves the
     * connection alone. state becomes STARTED only after super.start() returns, so an exception
     * there leaves it STOPPED.
     */
    @Override
    public Object start() throws IOException
    {
        stateLock.lock();
        try
        {
            if (state != State.STOPPED)
            {
                return null;
            }
            Object r = super.start();
            state = State.STARTED;
            this.logger.info(new StringBuilder("Started successfully ").append(this.getName())
                    .append(", listen on port\uff1a").append(bindPort).toString());
            return r;
        }
        finally
        {
            stateLock.unlock();
        }
    }

    /**
     * Returns null if the handle is already stopped. state is set to STOPPED before
     * super.shutdown() runs, so the handle reads as stopped even if that call throws, and a later
     * start will try again.
     */
    @Override
    public Object shutdown() throws IOException
    {
        stateLock.lock();
        try
        {
            if (state == State.STOPPED)
            {
                return null;
            }
            state = State.STOPPED;
            this.logger.info(new StringBuilder("Stopping ").append(this.getName()).append(" on port\uff1a").append(bindPort)
                    .toString());
            Object r = super.shutdown();
            this.logger.info(new StringBuilder("stopped ").append(this.getName()).append(" on port\uff1a").append(bindPort)
                    .toString());
            return r;
        }
        finally
        {
            stateLock.unlock();
        }
    }

    /**
     * Synchronized so that concurrent constructors never get the same number; the first call
     * returns 1.
     */
    private static synchronized int nextHandleNumber()
    {
        return ++handleCounter;
    }

    private static int handleCounter = 0;

    /**
     * The port is read from the config map as a String, and a missing or non-numeric entry makes
     * Integer.parseInt throw NumberFormatException before anything is bound. bindPort is recorded
     * only after transport.bind succeeds, and the callback runs after that; the endpoint uses it
     * to register this handle by port.
     */
    @Override
    protected Object localStart() throws IOException
    {
        int port = Integer.parseInt((String) this.getConfig().get("accept.udp.port"));
        connection = transport.bind(port);
        this.bindPort = port;
        if (udpNIOServerConnectionCallback != null)
        {
            udpNIOServerConnectionCallback.onStarted(this, port);
        }
        return connection;
    }

    /**
     * Returns the connection that was open, or null when nothing was bound. connection is cleared
     * in finally, so the handle stops referring to the unbound connection even if onStopped
     * throws.
     */
    @Override
    protected Object localShutdown() throws IOException
    {
        Object o = connection;
        if (connection != null)
        {
            transport.unbind(connection);
            try
            {
                if (udpNIOServerConnectionCallback != null)
                {
                    udpNIOServerConnectionCallback.onStopped(this, this.bindPort);
                }
            }
            finally
            {
                connection = null;
            }

        }
        return o;
    }

    public void handleRead(FilterChainContext ctx) throws IOException
    {
        try
        {
            Buffer buff = ctx.getMessage();
            // The packet gets its own array sized to the readable bytes, e.g. a 48-byte datagram
            // gives a 48-byte array. The data therefore stays valid after the Grizzly buffer is
            // disposed on the following lines.
            DatagramByteArrayPacket rsPacket = new DatagramByteArrayPacket(buff.remaining());
            buff.get(rsPacket.getByteArray(), rsPacket.getByteArrayOffset(), buff.remaining());
            buff.tryDispose();
            SocketAddress remote = (SocketAddress) ctx.getAddress();
            // The sender's address is stored on the packet, so the packet carries where it came
            // from into handleLocalReceivedPacket.
            rsPacket.getDatagramPacket().setSocketAddress(remote);
            if (this.logger != null && this.logger.isLoggable(Level.FINEST))
            {
                this.logger.finest(
                        new StringBuilder("receive:").append(rsPacket.getDatagramPacket().getSocketAddress())
                                .append(" data: ").append(BytesTool.byteArrayToHexString(rsPacket.getByteArray(),
                                        rsPacket.getByteArrayOffset(), rsPacket.getByteArrayLength())).toString());
            }
            handleLocalReceivedPacket(rsPacket, rsPacket.getDatagramPacket().getSocketAddress());
        }
        catch (Throwable ex)
        {
            // Every failure, including one thrown by handleLocalReceivedPacket, is logged and
            // swallowed here, so nothing propagates back into the Grizzly read path.
            if (this.logger != null && this.logger.isLoggable(Level.SEVERE))
            {
                this.logger.log(Level.SEVERE, "A read processing error occurred!", ex);
            }
        }
    }

    /**
     * Requires a bound connection. Before start or after shutdown, connection is null and this
     * call throws NullPointerException.
     */
    @Override
    public SocketAddress getLocalAddress()
    {
        return this.connection.getLocalAddress();
    }

    @Override
    protected void localSend0(final Object message, final SendCallbackHandler handler) throws IOException
    {
        try
        {
            // The field is read once into a local, so a concurrent localShutdown that clears it
            // cannot cause a null dereference after the check has passed.
            UDPNIOServerConnection c = connection;
            if (c == null)
            {
                throw new IOException("not start yet!");
            }
            ByteBuffer bb = null;
            SocketAddress socketAddress = null;
            // Only two message types are handled. A ByteBufferPacket is sent from its own buffer;
            // anything else is cast to DatagramByteArrayPacket, and a failed cast surfaces as an
            // IOException through the outer catch.
            if (message instanceof ByteBufferPacket)
            {
                ByteBufferPacket rsp = (ByteBufferPacket) message;
                socketAddress = rsp.getSocketAddress();
                bb = rsp.getByteBuffer();
            }
            else
            {
                DatagramByteArrayPacket rsp = (DatagramByteArrayPacket) message;
                socketAddress = rsp.getDatagramPacket().getSocketAddress();
                bb = ByteBuffer.wrap(rsp.getByteArray(), rsp.getByteArrayOffset(), rsp.getByteArrayLength());
            }
            ByteBufferWrapper bbw = new ByteBufferWrapper(bb);
            if (this.logger != null && this.logger.isLoggable(Level.FINEST))
            {
                // Capacity allows two hex digits per byte plus 64 characters of text, e.g. 100
                // bytes gives 264.
                this.logger
                        .finest(new StringBuilder((bb.remaining() << 1) + 0x40).append("udp send data to queue: ")
                                .append(socketAddress).append(", data:").append(BytesTool.byteBufferToHexString(bb))
                                .toString());
            }
            // The write is asynchronous, so this method returns once the packet is queued. The
            // outcome reaches handler later through cancelled, failed or completed.
            c.write(socketAddress, bbw, new CompletionHandler<WriteResult<Buffer, SocketAddress>>()
            {

                // A cancellation is reported to the handler as a CancelException. An exception
                // thrown by the handler is logged here and not rethrown into Grizzly.
                @Override
                public void cancelled()
                {
                    try
                    {
                        handler.onSendException(new CancelException("send cannel!"), GrizzlyUDPCommunicationHandle.this);
                    }
                    catch (Throwable e2)
                    {

                        if (logger != null)
                        {
                            logger.log(Level.SEVERE, "", e2);
                        }
                    }
                }

                // The handler is notified in an inner finally, so it hears of the failure even if
                // logging throws. An IOException whose message is exactly "Connection closed" is
                // passed on without a warning.
                @Override
                public void failed(Throwable throwable)
                {
                    try
                    {
                        try
                        {
                            if (throwable instanceof IOException && "Connection closed".equals(throwable.getMessage()))
                            {
                                // ignore
                            }
                            else
                            {
                                if (logger != null)
                                {
                                    logger.warning(new StringBuilder("OP_WRITE failed! ").append(throwable).toString());
                                }
                            }
                        }
                        finally
                        {
                            handler.onSendException(throwable, GrizzlyUDPCommunicationHandle.this);
                        }
                    }
                    catch (Throwable e)
                    {
                        if (logger != null)
                        {
                            logger.log(Level.SEVERE, "", e);
                        }
                    }
                    finally
                    {
                        // restart this handle in the background after a failed write
                        if (isStart())
                        {
                            // compareAndSet lets only the first of several failing writes start a
                            // restart thread. doRestart clears the flag when it finishes, so a
                            // later failure can trigger another restart.
                            if (reStarting.compareAndSet(false, true))
                            {
                                new Thread(new Runnable()
                                {

                                    @Override
                                    public void run()
                                    {
                                        doRestart();

                                    }

                                }).start();
                            }

                        }

                    }
                }

                @Override
                public void completed(WriteResult<Buffer, SocketAddress> result)
                {
                    if (logger != null && logger.isLoggable(Level.FINEST))
                    {
                        ByteBuffer bb = result.getMessage().toByteBuffer();
                        // flip sets the limit to the current position and the position to zero, so
                        // the dump covers the bytes before the current position.
                        bb.flip();
                        logger.finest(new StringBuilder((bb.remaining() << 1) + 0x40).append("udp send data completed: ")
                                .append(result.getDstAddress() == null ? "" : result.getDstAddress()).append(", data:")
                                .append(BytesTool.byteBufferToHexString(bb)).toString());
                    }
                    handler.onSendCompleted(GrizzlyUDPCommunicationHandle.this);

                }

                // Progress updates are only logged at FINEST; the handler is not called.
                @Override
                public void updated(WriteResult<Buffer, SocketAddress> result)
                {
                    if (logger != null && logger.isLoggable(Level.FINEST))
                    {
                        logger.finest("updated option!");
                    }

                }
            });
        }
        catch (Throwable ex)
        {
            // Every failure is normalized to IOException. IOExceptions pass through unchanged;
            // anything else, such as a ClassCastException from an unexpected message type, is
            // wrapped with its cause.
            if (ex instanceof IOException)
            {
                throw (IOException) ex;
            }
            else
            {
                throw new IOException(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Runs in the caller's thread while holding stateLock, so start, shutdown and sends that change
     * state block for at least the 2 s pause.
     */
    @Override
    public void restart() throws IOException
    {

        stateLock.lock();
        try
        {
            // A started handle is shut down first. From any other state the method goes straight
            // to the start below, so restart also starts a stopped handle.
            if (state == State.STARTED)
            {
                this.logger.info(new StringBuilder("Stopping ").append(this.getName())
                        .append(" on port\uff1a").append(bindPort).toString());
                state = State.STOPPED;
                super.shutdown();
                this.logger.info(new StringBuilder("stopped ").append(this.getName())
                        .append(" on port\uff1a").append(bindPort).toString());
            }

            // start

            int port = -1;
            try
            {
                // port is read only for the log line and stays -1 when the entry is missing or not
                // a number. localStart reads the entry again on its own when binding.
                port = Integer.parseInt(
                    (String) this.getConfig().get("accept.udp.port"));
            }
            catch (Exception ex)
            {
                this.logger.info("Port not configured!");
            }
            // sleep 2s
            try
            {
                // An interrupt ends the pause early, and the restart carries on.
                Thread.sleep(2000);
            }
            catch (InterruptedException e)
            {

            }

            this.logger.info(new StringBuilder("Restarting").append(this.getName())
                    .append(" on port\uff1a").append(port).toString());
            // Unlike start(), this calls super.start() without checking state. If it throws, state
            // remains STOPPED.
            super.start();
            state = State.STARTED;
            this.logger.info(new StringBuilder(" restarted ").append(this.getName())
                    .append(" on port\uff1a").append(bindPort).toString());
        }
        finally
        {
            stateLock.unlock();
        }

    }

    /**
     * True while a doRestart thread is pending or running. It is set by the failed-write handler
     * and cleared only at the end of doRestart.
     */
    private AtomicBoolean reStarting = new AtomicBoolean(false);

    /**
     * Does nothing unless the handle is still STARTED when it gets the lock, so a shutdown between
     * the failed write and this thread makes it a no-op. The 2 s pause runs while stateLock is
     * held, so start, shutdown and restart wait for it. Any exception after the stop, including an
     * interrupted sleep, is logged and leaves state STOPPED.
     */
    private void doRestart()
    {
        try
        {
            // stop

            stateLock.lock();
            try
            {
                if (state == State.STARTED)
                {
                    this.logger.info(new StringBuilder("Stopping ").append(this.getName())
                            .append(" on port\uff1a").append(bindPort).toString());
                    state = State.STOPPED;
                    super.shutdown();
                    this.logger.info(new StringBuilder("Stopped ").append(this.getName())
                            .append(" on port\uff1a").append(bindPort).toString());

                    // sleep 2s
                    Thread.sleep(2000);

                    // start

                    int port = -1;
                    try
                    {
                        port = Integer.parseInt((String) this.getConfig().get("accept.udp.port"));
                    }
                    catch (Exception ex)
                    {
                        this.logger.info("Port not configured!");
                    }
                    this.logger.info(new StringBuilder("Restarting ").append(this.getName())
                            .append(" on port\uff1a").append(port).toString());
                    super.start();
                    state = State.STARTED;
                    this.logger.info(new StringBuilder("Restarted ").append(this.getName())
                            .append(" on port\uff1a").append(bindPort).toString());
                }
            }
            finally
            {
                stateLock.unlock();
            }

        }
        catch (Throwable ex)
        {
            if (this.logger != null)
            {
                this.logger.log(Level.SEVERE, "Restart UDP communication service exception!", ex);
            }
        }
        finally
        {
            // Cleared in finally so that a failed restart does not stop the next failed write from
            // scheduling another one.
            reStarting.set(false);
        }
    }

    /**
     * Port of the latest successful bind. It is 0 until then and is kept after shutdown, so stop
     * and restart logs still name it.
     */
    private int bindPort;
}
