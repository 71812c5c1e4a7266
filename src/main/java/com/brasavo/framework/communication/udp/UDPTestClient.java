package com.brasavo.framework.communication.udp;

import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.SendCallback;
import com.brasavo.framework.communication.protocol.hmp.HMPServiceActionManager;
import com.brasavo.framework.impl.DefaultOperationFuture;
import com.brasavo.framework.impl.HashTimeoutObjectPool;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Load-test client paired with UDPTestServer: binds local port 5431 and sends requests to port
 * 4901 on the loopback address, which the server must already be listening on.
 */
public class UDPTestClient {

    public static void main(String[] args) throws Exception {
        HMPServiceActionManager manager = new HMPServiceActionManager();

        // One pool slot per available processor; the same pool backs the endpoint and every
        // per-request future, so their timeouts share it.
        TimeoutObjectPool pool = new HashTimeoutObjectPool(Runtime.getRuntime().availableProcessors());


        GrizzlyUDPEndpoint en = new GrizzlyUDPEndpoint(pool);
        en.bind(new DefaultUDPConfig(5431, manager));
        en.start();

        // The factory is given the same port and endpoint as the bind above, so requests leave
        // from the bound socket and replies come back to it.
        UDPRemoteConnectionFactory factory = new UDPRemoteConnectionFactory(5431, en);

        doSendTest(factory, pool);
    }

    private static void doSendTest(final UDPRemoteConnectionFactory fact, final TimeoutObjectPool pool)
            throws Exception {
        // Fixed five-second pause before the first round, giving the endpoint time to start and
        // the server time to come up.
        Thread.sleep(5000);
        final AtomicLong total = new AtomicLong(0);
        final AtomicLong error = new AtomicLong(0);
        final AtomicLong responseTimeout = new AtomicLong(0);
        final AtomicLong sendTimeout = new AtomicLong(0);
        final AtomicLong sendsuccess = new AtomicLong(0);
        final AtomicLong success = new AtomicLong(0);
        final AtomicLong faild = new AtomicLong(0);
        final AtomicLong timesa = new AtomicLong(0);

        // Zero means "no sample yet" for both min and max; the update checks below rely on that.
        final AtomicLong maxResponseTime = new AtomicLong(0);
        final AtomicLong minResponseTime = new AtomicLong(0);
        // Requests per round; each round starts this many tasks at once on the executor.
        final int count = 1;
        // With a single worker, tasks in one round run one after another, so doRun and go only
        // synchronize the first task of each round.
        final ExecutorService threadPool = Executors.newFixedThreadPool(1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (; ; ) {
                    // New latches every round so a finished round cannot release the next one
                    // early.
                    final CountDownLatch doRun = new CountDownLatch(1);
                    final CountDownLatch go = new CountDownLatch(1);
                    final CountDownLatch finish = new CountDownLatch(1);
                    for (int i = 0; i < count; i++) {
                        threadPool.submit(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    doRun.countDown();
                                    // Blocks until the driver thread opens the gate, so the
                                    // request is built only after the round has started.
                                    go.await();

                                    Random r = new Random();
                                    RequestSender request = fact.createConnection(
                                            new InetSocketAddress("127.0.0.1", 4901))
                                                                .createRequest();
                                    request.setRequestActionName("/test");
                                    request.setHeader("a", "1");
                                    final String time = String.valueOf(
                                            System.currentTimeMillis());
                                    request.setHeader("time", time);
                                    // 10 KB of random payload per request; the echo must return it
                                    // byte for byte to count as a success.
                                    final byte[] d1 = new byte[10 * 1024];
                                    r.nextBytes(d1);
                                    request.setSendData(d1, 0, d1.length);

                                    total.incrementAndGet();

                                    final long t1 = System.currentTimeMillis();


                                    // Completed by whichever callback fires first; get() below
                                    // keeps the worker busy until then, so finish counts down only
                                    // after this request settles.
                                    final DefaultOperationFuture<Boolean> f = new DefaultOperationFuture<Boolean>(pool);

                                    request.doRequest(new SendCallback() {
                                        @Override
                                        public void onException(Throwable exception) {
                                            if (exception instanceof TimeoutException) {
                                                sendTimeout.incrementAndGet();
                                            } else {
                                                error.incrementAndGet();
                                            }
                                            f.setException(exception);
                                        }

                                        @Override
                                        public void onCompleted() {
                                            sendsuccess.incrementAndGet();
                                        }
                                    }, new ReceiveCallback() {
                                        @Override
                                        public void onWaitTimeout() throws Exception {
                                            responseTimeout.incrementAndGet();
                                            f.setException(new TimeoutException("response timout!"));
                                        }

                                        @Override
                                        public long getWaitTimeoutMills() {
                                            // 20 s response wait, shorter than the 25 s get()
                                            // below, so a missing reply normally reaches
                                            // onWaitTimeout and is counted before get() gives up.
                                            return 20000;
                                        }

                                        @Override
                                        public void doReceiver(Receiver receiver, int sendId) throws Exception {
                                            boolean a1 = true;
                                            // A length mismatch counts as failure without
                                            // comparing bytes; the received bytes start at
                                            // getDataOffset(), not at zero.
                                            if (receiver.getDataLength() == d1.length) {
                                                for (int i = 0, j = receiver.getDataOffset(); i < d1.length; i++, j++) {
                                                    if (receiver.getData()[j] != d1[i]) {
                                                        a1 = false;
                                                        break;
                                                    }
                                                }
                                            } else {
                                                a1 = false;

                                            }





                                            // Success needs both echoed headers and the payload to
                                            // match; the time header ties the reply to this
                                            // request.
                                            final boolean t = "1".equals(receiver.getHeaderValue("a")) &&
                                                                  time.equals(receiver.getHeaderValue(
                                                                          "time")) && a1;

                                            if (t) {
                                                success.incrementAndGet();
                                                long la = System.currentTimeMillis() - t1;
                                                timesa.addAndGet(la);
                                                long la1 = minResponseTime.get();
                                                // Single compareAndSet with no retry: when threads
                                                // race, an update can be lost and min/max may miss a
                                                // sample.
                                                if (la1 == 0 || la < la1) {
                                                    // Example: stored min 0 and la 12 stores 12; a later
                                                    // la 8 replaces it, and a later la 15 does not.
                                                    minResponseTime.compareAndSet(la1, la);
                                                }
                                                long la2 = maxResponseTime.get();
                                                if (la2 == 0 || la > la2) {
                                                    maxResponseTime.compareAndSet(la2, la);
                                                }
                                            } else {
                                                faild.incrementAndGet();
                                            }
                                            f.setResult(t);
                                        }
                                    });


                                    // Exceptions from this call are ignored because the callbacks
                                    // already counted the failure.
                                    f.get(25, TimeUnit.SECONDS);
                                } catch (Exception e) {
                                    // failures are already counted by the callbacks
                                } finally {
                                    // Counted down in finally so the driver loop keeps going even
                                    // when a request throws or times out.
                                    finish.countDown();
                                }
                            }
                        });
                    }
                    try {
                        // Waits until a task is running before opening the gate, then waits for
                        // the round to finish and pauses one second before the next.
                        doRun.await();
                        go.countDown();
                        finish.await();
                        Thread.sleep(1000);


                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

        BufferedReader br = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        // Reads stdin commands until end of input: "result" prints the counters, "clearTime"
        // resets min and max.
        while ((line = br.readLine()) != null) {
            if ("result".equals(line)) {
                System.out.println(
                        new StringBuilder().append("总请求:")
                                          .append(total.get())
                                          .append(", 发送异常:")
                                          .append(error.get())
                                          .append(", 发送超时:")
                                          .append(sendTimeout.get())
                                          .append(", 响应超时:")
                                          .append(responseTimeout.get())
                                          .append(", 发送成功:")
                                          .append(sendsuccess.get())
                                          .append(", 响应成功:")
                                          .append(success.get())
                                          .append(", 失败:")
                                          .append(faild.get())
                                          .append(", 平均成功响应时间:")
                                          .append(success.get() == 0 ? 0 : timesa.get() / success.get())
                                          .append(" 毫秒, 最小响应时间：")
                                          .append(minResponseTime.get())
                                          .append(" 毫秒, 最大响应时间：")
                                          .append(maxResponseTime.get())
                                          .toString());
            } else if ("clearTime".equals(line)) {
                // Only min and max are reset; total time and success count stay, so the average
                // still covers all past samples.
                minResponseTime.set(0);
                maxResponseTime.set(0);
            }
        }
    }

}
