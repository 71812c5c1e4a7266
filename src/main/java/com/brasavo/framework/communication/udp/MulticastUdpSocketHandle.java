/*
 * Sends and receives UDP datagrams through a MulticastSocket, configured by string keys in the
 * inherited config map. start and shutdown switch state between STOPPED and STARTED under
 * stateLock and delegate to the superclass, while localStart and localShutdown hold the socket
 * work. localStart opens the socket, optionally selects a network interface and joins a group,
 * then starts a RevThreadHandler thread that copies each received datagram and passes it to
 * handleLocalReceivedPacket. localSend0 turns a message into a DatagramPacket and sends it. A send
 * IOException starts at most one restart thread at a time, guarded by reStarting.
 */
package com.brasavo.framework.communication.udp;

import com.brasavo.framework.BytesTool;
import com.brasavo.framework.communication.BasicCommunicationHandle;
import com.brasavo.framework.communication.ByteBufferPacket;
import com.brasavo.framework.communication.CommunicationHandle;
import com.brasavo.framework.communication.DatagramByteArrayPacket;
import com.brasavo.framework.communication.ParkingSocketAddress;
import com.brasavo.framework.communication.SendCallbackHandler;
import com.brasavo.framework.communication.TransportProtocol;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * broadcast socket_udp
 *
 */
public class MulticastUdpSocketHandle extends BasicCommunicationHandle{
	
	/**
	 * 多播socket对象
	 */
	private MulticastSocket ms = null;
	
	/**
	 * 组地址
	 */
	private InetAddress group;
	/**
	 * 绑定端口
	 */
	private int bindPort;
	/**
	 * 加入组成功
	 */
	private volatile boolean joinGroupSuccess = false;
	/**
	 * 收包线程
	 */
	private RevThreadHandler revThreadHandler;
	/**
	 * localSocketAddress
	 */
	private SocketAddress localSocketAddress;
	
	/**
	 * Set by compareAndSet in localSend0 and cleared in the finally of doRestart, so a handle
	 * never runs two restart threads at once.
	 */
	private AtomicBoolean reStarting = new AtomicBoolean(false);
	/**
	 * 绑定的网卡名称
	 */
	private String bindNetFaceName;
	
	
	/**
	 * Serializes start, shutdown and doRestart, so that state and the superclass lifecycle change
	 * together.
	 */
	private ReentrantLock stateLock = new ReentrantLock();

	/**
	 * Only STOPPED and STARTED are assigned in this class. It starts as STOPPED so that the first
	 * start proceeds.
	 */
	private CommunicationHandle.State state = CommunicationHandle.State.STOPPED;
	
	/**
	 * 组播无连接UDP的实例计数器
	 */
	private static int handleCount = 0;
	/**
	 * Shared by every instance; the constructor installs it with setLogger.
	 */
	private static Logger multicastSocketUdpLogger = Logger.getLogger("MulticastSocketudp");
	/**
	 * 
	 * @param name
	 */
	public MulticastUdpSocketHandle(String name) {
		super();
		// Only null is replaced, not an empty string; for example, the first unnamed handle is
		// named "MulticastSocketudp_1".
		if (name == null) {
			name ="MulticastSocketudp_"+nextHandleNumber();
		}
		setName(name);
		setLogger(multicastSocketUdpLogger);
	}
	
	public String getBindNetFaceName(){
		return bindNetFaceName;
	}
	
	/**
	 * Synchronized and static so that concurrent constructors get distinct numbers; the counter is
	 * never reset.
	 */
	private synchronized static int nextHandleNumber() {
		return ++handleCount;
	}
	
	@Override
	public Object start() throws IOException {

		stateLock.lock();
		try {
			// Starting a handle that is not STOPPED returns null without calling super.start, so
			// repeated starts do nothing.
			if (state != CommunicationHandle.State.STOPPED) { 
				return null;
			}
			Object obj = super.start();
			// state is set only after super.start returns; if it throws, state stays STOPPED and a
			// later start can try again.
			state = CommunicationHandle.State.STARTED;
			return obj;
		} finally {
			stateLock.unlock();
		}
	}
	
	@Override
	protected Object localStart() throws IOException {

    	// accept.udp.port is required, since a missing or non-numeric value makes parseInt throw.
    	// The other three keys are optional, and an empty value counts as absent.
    	int port = Integer.parseInt((String)getConfig().get("accept.udp.port"));
		String bindHost = (String)getConfig().get("accept.udp.host");
		String groupAddress = (String)getConfig().get("udp.join.group.address");
		String networkInterfaceName = (String)getConfig().get("udp.network.interface.name");
		
		NetworkInterface networkInterface = null;
		
		//网络接口
		if (networkInterfaceName != null && networkInterfaceName.length() > 0) {
			// An unknown or down interface fails the start before any socket is opened.
			networkInterface = NetworkInterface.getByName(networkInterfaceName);
			if (networkInterface == null) {
				throw new IOException(networkInterfaceName + " not found!");
			}
			if (!networkInterface.isUp()) {
				throw new IOException(networkInterfaceName + " not start up!");
			}
			this.bindNetFaceName = networkInterfaceName;
		}
		
		//组地址（单播地址无法加入组）
		if (groupAddress != null && groupAddress.length() > 0) {
			group = InetAddress.getByName(groupAddress);
		}
		
		//初始化组播socket
		if (bindHost != null && bindHost.length() > 0) {
			// With a host the socket binds to that address; otherwise it binds to the wildcard
			// address on the port.
			ms = new MulticastSocket(new InetSocketAddress(bindHost, port));
		} else {
			ms = new MulticastSocket(port);
		}
		ms.setBroadcast(true);
		
		//指定网络接口
		if (networkInterface != null) {
			ms.setNetworkInterface(networkInterface);
		}
		
		// A configured port of 0 lets the system choose one, and the real port is written back.
		// For example, "0" bound as 50123 becomes "50123" in the config, which getLocalAddress and
		// a later restart then reread.
		this.bindPort = ms.getLocalPort();
		if (port != bindPort) {
			getConfig().put("accept.udp.port", String.valueOf(bindPort));
		}
		
		// Once set, getLocalAddress returns this snapshot instead of reading the config.
		this.localSocketAddress = new InetSocketAddress(ms.getLocalAddress(), ms.getLocalPort());
		
		// A failed join is only logged; joinGroupSuccess stays false and localSend0 retries the
		// join when a packet is sent to the group address.
		if (group != null) {
			try{
				ms.joinGroup(group);
				joinGroupSuccess = true;
            } catch (IOException ioe) {
                getLogger().log(Level.WARNING, "Unable to join Group host address: " + group + ", " + ioe.getMessage());
            }
        }
       
        
        // Any receiver left from an earlier start is stopped before the new one is created; the
        // new one captures the current ms in its constructor.
        final RevThreadHandler oldRevThreadHandler = this.revThreadHandler;
        if ( oldRevThreadHandler != null && oldRevThreadHandler.isRunning()){
        	oldRevThreadHandler.stop();
        }
        //收包
        this.revThreadHandler = new RevThreadHandler(this);
        this.revThreadHandler.start();
       
		
		return null;
	}
	
    @Override
	public Object shutdown() throws IOException {
		
		stateLock.lock();
		try {
			// Shutting down a handle that is already STOPPED does nothing and returns null.
			if (state == CommunicationHandle.State.STOPPED) {
				return null;
			}
			Object obj = super.shutdown();
			state = CommunicationHandle.State.STOPPED;
			return obj;
		} finally {
			stateLock.unlock();
		}
	}
    
    @Override
	protected Object localShutdown() throws IOException {
		
		try {
			//关闭收包线程
			if (revThreadHandler != null) {
				// stop clears running and interrupts the thread; once the socket is closed below,
				// receive fails and the loop exits because running is false.
				this.revThreadHandler.stop();
				this.revThreadHandler = null;
			}
			
			if (ms != null) {
				try {
					// Leaves the group only if the join succeeded, and clears the flag first; any
					// error from leaveGroup is swallowed so that the close still runs.
					if (group != null && joinGroupSuccess) {
	            		joinGroupSuccess = false;
	            		ms.leaveGroup(group);
	            	}
	            } catch (Throwable e) {
	            }
			}
			
		} finally {
			// Runs in finally, so the socket is closed even if stopping the receiver fails; ms
			// becomes null only after a successful close.
			if (ms !=null) {
	            try {
	                ms.close();
	                ms = null;
	            } catch (Exception ex) {
	            	getLogger().log(Level.WARNING, "Closing mutisocket Exception: ", ex);
	            }
			}
        }
		
		return null;
	}
     
	@Override
	protected void localSend0(Object message, SendCallbackHandler handler) throws IOException {
  
		DatagramPacket datagramPacket;
		// A ByteBufferPacket supplies its own array window and address; any other message is cast
		// to DatagramByteArrayPacket, so other types throw ClassCastException.
		if (message instanceof ByteBufferPacket) {
			ByteBufferPacket byteBufferPacket = (ByteBufferPacket) message;
  			SocketAddress socketAddress = byteBufferPacket.getSocketAddress();
			// A ParkingSocketAddress wraps the real destination, which is unwrapped before
			// sending.
			if (socketAddress instanceof ParkingSocketAddress) {
				//取出实际的目标地址
				socketAddress = ((ParkingSocketAddress)socketAddress).getSocketAddress();
			}
			
			datagramPacket = new DatagramPacket(byteBufferPacket.getByteArray(), 
					byteBufferPacket.getByteArrayOffset(), byteBufferPacket.getByteArrayLength());
			datagramPacket.setSocketAddress(socketAddress);
		} else {
			DatagramByteArrayPacket byteArrayPacket = (DatagramByteArrayPacket)message;
			datagramPacket = byteArrayPacket.getDatagramPacket();
		}
		
		// The destination must be set and must be an InetSocketAddress; otherwise the send fails
		// with IOException.
		if ( datagramPacket.getSocketAddress() == null ) throw new IOException("Unknown network destination address: UDP destination address is not set!");
		if ( !(datagramPacket.getSocketAddress() instanceof InetSocketAddress) ) {
			throw new IOException("Unknown network destination address: " + datagramPacket.getSocketAddress());
		}
		
		// Retries the join only when the earlier join failed and this packet is addressed to the
		// group. A failure here is ignored so the send is still attempted, and locking on group
		// keeps parallel senders from joining at the same time.
		if ( group != null && !joinGroupSuccess ) {
			if (group.equals(((InetSocketAddress)datagramPacket.getSocketAddress()).getAddress())) {
				synchronized (group) {
					try {
						ms.joinGroup(group);
						joinGroupSuccess = true;
					} catch (IOException ioe) {
					}
				}
			}
		}
		
		// On IOException a restart starts only if the handle is STARTED and no restart is already
		// running; the exception is still rethrown, and the handler is called only after a
		// successful send.
		try {
			ms.send(datagramPacket);
		} catch (IOException ex) {
			//只有发送失败时才在新线程中重启
			if ( isStart() && reStarting.compareAndSet(false, true)) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						doRestart();
					}
				}).start();
			}
			throw ex;
		}
		if (handler != null) handler.onSendCompleted(this);
	}
        
    /**
     * 是否已启动
     * @return
     */
    public boolean isStart() {
		if (state == CommunicationHandle.State.STARTED) {
			return true;
		}
		return false;
	}
	

	@Override
	public TransportProtocol protocol() {
		
		return TransportProtocol.UDP;
	}

	@Override
	public State getState() {
		
		return state;
	}

	@Override
	public SocketAddress getLocalAddress() {
		
		// Before the first start this falls back to the wildcard address on the configured port;
		// parseInt throws if the port key is missing.
		if (this.localSocketAddress == null) {
			int port = Integer.parseInt((String)getConfig().get("accept.udp.port"));
			return new InetSocketAddress(port);
		} else {
			return this.localSocketAddress;
		}
		
	}
	
	/**
	 * Runs on its own thread and holds stateLock throughout. If the handle is still STARTED, it
	 * marks it STOPPED, calls super.shutdown, waits, and calls super.start before marking it
	 * STARTED again. If the handle was shut down in the meantime, nothing happens. Any Throwable
	 * is logged; if super.start throws, state stays STOPPED.
	 */
	private void doRestart() {
		
		try{
			stateLock.lock();
			try{
				boolean started = (state == CommunicationHandle.State.STARTED);

				if ( started ){

					logger.info("Stopping " + getName() + "... " + "Port: " + bindPort);
					state = CommunicationHandle.State.STOPPED;
					super.shutdown();
					logger.info(getName()+ " stopped. Port: " + bindPort);
					// The two-second pause happens while stateLock is held, so start and shutdown
					// calls block until the restart ends.
					Thread.sleep(2000);
					// The port is reread only for the log lines and stays -1 if it cannot be
					// parsed.
					int port = -1;
					try {
						port = Integer.parseInt((String)getConfig().get("accept.udp.port"));
					} catch (Exception ex) {
						logger.info("Port not configured!");
					}
					logger.info("Restarting " + getName() + "... " + "Port: " + port);
					super.start();
					state = CommunicationHandle.State.STARTED;
					logger.info(getName() + " has been restarted. Port:" + port );
				}
			}finally{
				stateLock.unlock();
			}
		}catch (Throwable ex){
			if (logger != null) {
				logger.log(Level.SEVERE, "Restart UDP communication service exception!", ex);
			}
		}finally{
			reStarting.set(false);
		}
		
	}
	
	/**
	 * Receive loop on a dedicated thread, bound to the MulticastSocket that was current when the
	 * handler was built.
	 */
	private static class RevThreadHandler implements Runnable {
    	
    	private volatile boolean running;
    	private MulticastSocket ms;
		private Thread thread;
    	private MulticastUdpSocketHandle handle;
		
		
    	private RevThreadHandler(MulticastUdpSocketHandle handle) {
    		ms = handle.ms;
    		running = false;
    		this.handle = handle;
    		this.thread = new Thread(this);
    	}
    	
    	/**
    	 * stop sets thread to null, so a stopped handler can never start again; localStart creates
    	 * a new handler instead.
    	 */
    	public synchronized void start() {
    		if (!running && thread !=null) {
    			running = true;
    			thread.start();
    		}
    	}
    	
    	public synchronized void stop() {
    		running = false;
    		if (thread != null){
    			thread.interrupt();
    		}
    		thread = null;
    	}
    	
    	public boolean isRunning() {
    		return running;
    	}
    	
    	@Override
    	public void run() {
            
            // DatagramSocket.receive truncates datagrams longer than 2048 bytes to the buffer
            // size.
            int cacheSize = 2048;
            final DatagramPacket receivePacket = new DatagramPacket(new byte[cacheSize], 0, cacheSize);
            
    		while (running) {
                DatagramPacket copyDp = null;
                try {
                	// receive shrinks the packet length to the last datagram, for example to 100
                	// after a 100-byte packet. Without the setData reset, the next receive could
                	// take at most that many bytes.
                	receivePacket.setAddress(null);
                	receivePacket.setPort(0);
                	//可能上次执行reveive，客户端通过socketAddress已切换，需要重置内部变量
                	receivePacket.setData(receivePacket.getData(), 0, receivePacket.getData().length);
                    try {
                    	ms.receive(receivePacket);
    				} catch (SocketTimeoutException ex1) {
    					if (ms.isClosed()) {
    						break;
    					}
    					continue;
    				} 
                    if (handle.getLogger() != null && handle.getLogger().isLoggable(Level.FINE)) {
                    	handle.getLogger().fine("Received from: " + receivePacket.getSocketAddress() +", Data: "+BytesTool.byteArrayToHexString(receivePacket.getData(), receivePacket.getOffset(), receivePacket.getLength()));
                    }
                    // Zero-length datagrams are dropped without being passed on.
                    if (receivePacket.getLength() == 0) {
                    	continue;
                    }
                    // 截取有效数据
                    byte[] dataBytes = null;
                    // Copies the data so the receive buffer can be reused; for example, a 300-byte
                    // datagram yields a 300-byte array tagged with the sender's address and port.
                    dataBytes = new byte[receivePacket.getLength()];
                    System.arraycopy(receivePacket.getData(), receivePacket.getOffset(), dataBytes, 0, receivePacket.getLength());
                    
                    copyDp = new DatagramPacket(dataBytes, 0, dataBytes.length, receivePacket.getAddress(), receivePacket.getPort());
                    DatagramByteArrayPacket receivedPacket = new DatagramByteArrayPacket(copyDp);
                    handle.handleLocalReceivedPacket(receivedPacket, receivedPacket.getDatagramPacket().getSocketAddress());
                } catch (Throwable ex) {
                	// After stop or close, receive throws and the loop ends without logging; other
                	// errors are logged and the loop continues.
                	if (!running) {
                		break;
                	}
                    if (ms.isClosed()) {
                    	break;
                    }
                    handle.getLogger().log(Level.SEVERE, "", ex);
                }
            }
		}
        
    }

	
}
