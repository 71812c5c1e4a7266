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

public class UDPTestClient {

    public static void main(String[] args) throws Exception {
        HMPServiceActionManager manager = new HMPServiceActionManager();

        // The same pool is handed to the endpoint and later to every DefaultOperationFuture, so
        // both use one timeout pool.
        TimeoutObjectPool pool = new HashTimeoutObjectPool(Runtime.getRuntime().availableProcessors());


        GrizzlyUDPEndpoint endpoint = new GrizzlyUDPEndpoint(pool);
        // The endpoint is bound to local port 5431 with the manager before start is called.
        endpoint.bind(new DefaultUDPConfig(5431, manager));
        endpoint.start();

        // The factory is given the same port and the already started endpoint, and connections it
        // creates come from it.
        UDPRemoteConnectionFactory factory = new UDPRemoteConnectionFactory(5431, endpoint);

        doSendTest(factory, pool);
    }

    private static void doSendTest(final UDPRemoteConnectionFactory factory, final TimeoutObjectPool pool)
            throws Exception {
        // The endpoint has five seconds after start before the first round is sent.
        Thread.sleep(5000);
        // The counters are shared by the sender task, its callbacks and the console thread, hence
        // atomic. total counts requests built, error and sendTimeout split send failures,
        // sendSuccess counts completed sends, and success and failed split received replies by
        // whether they matched.
        final AtomicLong total = new AtomicLong(0);
        final AtomicLong error = new AtomicLong(0);
        final AtomicLong responseTimeout = new AtomicLong(0);
        final AtomicLong sendTimeout = new AtomicLong(0);
        final AtomicLong sendSuccess = new AtomicLong(0);
        final AtomicLong success = new AtomicLong(0);
        final AtomicLong failed = new AtomicLong(0);
        final AtomicLong totalResponseTime = new AtomicLong(0);

        // Both use 0 to mean no sample yet, which is also the state clearTime puts them back into.
        final AtomicLong maxResponseTime = new AtomicLong(0);
        final AtomicLong minResponseTime = new AtomicLong(0);
        // This is the number of tasks per round, and the single-thread executor runs them one
        // after another.
        final int count = 1;
        final ExecutorService threadPool = Executors.newFixedThreadPool(1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop never ends; each pass is one round followed by a one-second pause.
                for (; ; ) {
                    // Fresh latches are made per round, each with count 1: doRun opens when the
                    // first task starts, go lets it send, and finish opens when that task ends.
                    final CountDownLatch doRun = new CountDownLatch(1);
                    final CountDownLatch go = new CountDownLatch(1);
                    final CountDownLatch finish = new CountDownLatch(1);
                    for (int i = 0; i < count; i++) {
                        threadPool.submit(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    doRun.countDown();
                                    // The task blocks here until the round thread has seen doRun
                                    // and counted go down.
                                    go.await();

                                    Random random = new Random();
                                    // A new connection is created for each request, addressed to
                                    // the server's port 4901.
                                    RequestSender request = factory.createConnection(
                                            new InetSocketAddress("127.0.0.1", 4901))
                                                                .createRequest();
                                    request.setRequestActionName("/test");
                                    request.setHeader("a", "1");
                                    // The send time travels as a header so the reply can be tied
                                    // to this request by comparing the echoed text.
                                    final String time = String.valueOf(
                                            System.currentTimeMillis());
                                    request.setHeader("time", time);
                                    final byte[] data = new byte[10 * 1024];
                                    random.nextBytes(data);
                                    request.setSendData(data, 0, data.length);

                                    // The request is counted before sending, so total includes
                                    // requests whose send or reply later fails.
                                    total.incrementAndGet();

                                    final long startTime = System.currentTimeMillis();


                                    // The future is failed by onException or onWaitTimeout, or
                                    // given the match result by doReceiver, and the task waits on
                                    // it below.
                                    final DefaultOperationFuture<Boolean> future = new DefaultOperationFuture<Boolean>(pool);

                                    request.doRequest(new SendCallback() {
                                        @Override
                                        public void onException(Throwable exception) {
                                            // Send timeouts are counted apart from other send
                                            // errors, and both kinds fail the future.
                                            if (exception instanceof TimeoutException) {
                                                sendTimeout.incrementAndGet();
                                            } else {
                                                error.incrementAndGet();
                                            }
                                            future.setException(exception);
                                        }

                                        @Override
                                        public void onCompleted() {
                                            // A completed send is only counted; the future stays
                                            // open until a reply arrives or the wait timeout
                                            // fires.
                                            sendSuccess.incrementAndGet();
                                        }
                                    }, new ReceiveCallback() {
                                        @Override
                                        public void onWaitTimeout() throws Exception {
                                            responseTimeout.incrementAndGet();
                                            future.setException(new TimeoutException("response timout!"));
                                        }

                                        @Override
                                        public long getWaitTimeoutMills() {
                                            // Twenty seconds is shorter than the 25-second
                                            // future.get below, so the wait-timeout callback has
                                            // the chance to fail the future first.
                                            return 20000;
                                        }

                                        @Override
                                        public void doReceiver(Receiver receiver, int sendId) throws Exception {
                                            boolean dataMatches = true;
                                            // A length mismatch fails without comparing bytes.
                                            // Otherwise bytes are compared from the receiver's
                                            // data offset: a 10240-byte reply at offset 40
                                            // compares reply bytes 40 to 10279 with data bytes 0
                                            // to 10239.
                                            if (receiver.getDataLength() == data.length) {
                                                for (int i = 0, j = receiver.getDataOffset(); i < data.length; i++, j++) {
                                                    if (receiver.getData()[j] != data[i]) {
                                                        dataMatches = false;
                                                        break;
                                                    }
                                                }
                                            } else {
                                                dataMatches = false;

                                            }





                                            // A match needs header a equal to "1", header time
                                            // equal to the value sent, and an identical payload;
                                            // equals on a null value is false, so an absent header
                                            // counts as a mismatch.
                                            final boolean matched = "1".equals(receiver.getHeaderValue("a")) &&
                                                                  time.equals(receiver.getHeaderValue(
                                                                          "time")) && dataMatches;

                                            if (matched) {
                                                success.incrementAndGet();
                                                // The time is measured from just before doRequest,
                                                // so it covers both the send and the reply.
                                                long responseTime = System.currentTimeMillis() - startTime;
                                                totalResponseTime.addAndGet(responseTime);
                                                long min = minResponseTime.get();
                                                if (min == 0 || responseTime < min) {
                                                    // Example: stored min 0 and responseTime 12 stores 12;
                                                    // a later 8 replaces it, and a later 15 does not.
                                                    minResponseTime.compareAndSet(min, responseTime);
                                                }
                                                // Max follows the same rule as min: a stored zero or
                                                // a larger time is replaced.
                                                long max = maxResponseTime.get();
                                                if (max == 0 || responseTime > max) {
                                                    maxResponseTime.compareAndSet(max, responseTime);
                                                }
                                            } else {
                                                failed.incrementAndGet();
                                            }
                                            // Only a matched reply completes the future with true;
                                            // the task discards the value.
                                            future.setResult(matched);
                                        }
                                    });


                                    // If the future fails or 25 seconds pass, an exception lands
                                    // in the catch below.
                                    future.get(25, TimeUnit.SECONDS);
                                } catch (Exception e) {
                                    // failures are already counted by the callbacks
                                } finally {
                                    // This sits in finally so the round thread is released even
                                    // when the request fails or times out.
                                    finish.countDown();
                                }
                            }
                        });
                    }
                    try {
                        // The round thread waits until a task has started, releases it, waits for
                        // it to end, then pauses one second.
                        doRun.await();
                        go.countDown();
                        finish.await();
                        Thread.sleep(1000);


                    } catch (InterruptedException e) {
                        // An interruption is only printed, and the loop goes on to the next round.
                        e.printStackTrace();
                    }
                }
            }
        }).start();

        // The main thread reads UTF-8 lines from standard input until the stream ends.
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = br.readLine()) != null) {
            // "result" prints every counter in declaration order, then the average, min and max.
            // The average uses integer division and prints 0 when there are no successes, so 3
            // successes totalling 50 ms print 16.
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
                                          .append(sendSuccess.get())
                                          .append(", 响应成功:")
                                          .append(success.get())
                                          .append(", 失败:")
                                          .append(failed.get())
                                          .append(", 平均成功响应时间:")
                                          .append(success.get() == 0 ? 0 : totalResponseTime.get() / success.get())
                                          .append(" 毫秒, 最小响应时间：")
                                          .append(minResponseTime.get())
                                          .append(" 毫秒, 最大响应时间：")
                                          .append(maxResponseTime.get())
                                          .toString());
            } else if ("clearTime".equals(line)) {
                // Only min and max are reset; the counts and the total behind the average are
                // kept.
                minResponseTime.set(0);
                maxResponseTime.set(0);
            }
        }
    }

}
