/*
 * Drives ExecutionService and DmThreadPoolExecutor through AsyncExecReq tasks whose work is a
 * lambda. Each test uses its own pool names, so their executors and waiting records stay apart.
 * The tests cover results and request metadata, partition choice, and carrying the producer's
 * customer and user to the worker. They also cover refusal of waiting cycles, rejection and
 * cancellation, dynamic-use shutdown, monotonous submission, pool switching and slowest-task
 * logging. Many tests submit from inside a running task, so that a task on one pool waits on
 * another pool's task.
 */
package com.me.dmj.core.asynch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.dmj.core.factory.DmFactoryImplRegistrar;
import com.me.dmj.op.factory.DmjOpFactoryRegImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExecutionServiceTest {

    /**
     * Adapts a Callable into an AsyncExecReq so each test states its work inline; returnResult
     * decides whether getResult has a value.
     */
    static class Task<V> extends AsyncExecReq<V> {
        private final Callable<V> work;

        Task(ThreadPoolExecutorModel tpeModel, boolean returnResult, Callable<V> work) {
            super(tpeModel, returnResult);
            this.work = work;
        }

        @Override
        public Object processData() throws Exception {
            return work.call();
        }
    }

    /**
     * Registers the op module's implementations once, before any pool is built, as
     * ExampleMain.start does.
     */
    @BeforeAll
    static void registerOpModule() {
        DmFactoryImplRegistrar.getInstance().register(new DmjOpFactoryRegImpl());
    }

    /**
     * Builds a model in module test; maxPartition bounds the partition numbers, so 2 gives
     * partitions 0 and 1 in the partition test.
     */
    private static ThreadPoolExecutorModel model(String name, int maxPartition) {
        return ThreadPoolExecutorModel.newBuilder().setTpeModuleName("test").setTpeName(name).setMaxPartition(maxPartition).build();
    }

    /**
     * Reports a refused submission by its IllegalStateException message instead of throwing, so a
     * task can return the outcome to the asserting thread; other exceptions are not caught here.
     */
    private static String submitAndReport(AsyncExecReq<?> aer) throws Exception {
        try {
            ExecutionService.executeAsynchronously(aer);
            return "accepted";
        } catch (IllegalStateException e) {
            return e.getMessage();
        }
    }

    @Test
    void resultTaskGivesItsValueAndMeta() throws Exception {
        // maxPartition 1 puts the task on partition 0, so its lineage is test_result_0, and as the
        // first task on that model its produced offset is 1.
        Task<Integer> task = new Task<>(model("result", 1), true, () -> 6 * 7);
        ExecutionService.executeAsynchronously(task);

        assertEquals(42, task.getResult());
        assertEquals("COMPLETED", task.toJson().get("taskStatus").toString());
        assertEquals(0, task.getArm().getPartition());
        assertEquals("test_result_0", task.getArm().getTopicLineage());
        assertEquals(1, task.getArm().getProducedOffsetId());
    }

    @Test
    void partitionFeedPicksThePartitionAndItsOwnExecutor() throws Exception {
        ThreadPoolExecutorModel model = model("parts", 2);
        // Read on the worker, the thread-local lineage names the partition executor that actually
        // ran the task.
        Callable<String> lineage = () -> TopicLineageIdentifierTl.getTopicLineageIdentifierTl().getTopicLineage();
        Task<String> one = new Task<>(model, true, lineage);
        one.setPartitionFeed(1L);
        Task<String> zero = new Task<>(model, true, lineage);
        // With two partitions, feed 1 lands on partition 1 and feed 2 on partition 0, matching the
        // remainder of the feed divided by 2.
        zero.setPartitionFeed(2L);
        ExecutionService.executeAsynchronously(one);
        ExecutionService.executeAsynchronously(zero);

        assertEquals("test_parts_1", one.getResult());
        assertEquals(1, one.getArm().getPartition());
        assertEquals("test_parts_0", zero.getResult());
    }

    @Test
    void producerOriginReachesTheWorker() throws Exception {
        // Credential(5, 6) gives user id 5 and login id 6, as the origin assertions below expect.
        AuthUtil.setUserCredential(new Credential(5L, 6L));
        CustomerInfoThreadLocal.setCustomerId("9");
        try {
            AsyncExecReq<String> task = new AsyncExecReq<>(model("origin", 1), true) {
                @Override
                public Object isSetOrg() {
                    return true;
                }

                @Override
                public Object processData() {
                    // Installs the producer's credential on the worker thread, so AuthUtil there
                    // reports user 5.
                    getArm().getAsyncOriginMeta().setUserCredential();
                    return CustomerInfoThreadLocal.getCustomerId() + "/" + AuthUtil.getUserCredential().getUserId();
                }
            };
            ExecutionService.executeAsynchronously(task);

            assertEquals("9/5", task.getResult());
            AsyncOriginMeta origin = task.getArm().getAsyncOriginMeta();
            assertEquals(5L, origin.getUserId());
            assertEquals(6L, origin.getLoginID());
            assertEquals(9L, origin.getCustomerId());
        } finally {
            // Resetting both thread-locals keeps this thread's identity from reaching later tests.
            AuthUtil.setUserCredential(null);
            CustomerInfoThreadLocal.setCustomerId(null);
        }
    }

    @Test
    void waitingCyclesAreRefused() throws Exception {
        ThreadPoolExecutorModel self = model("self", 1);
        // A task that waits for a result, on a one-worker pool, submits a result-waiting task to
        // that same pool; this is refused with Deadlock detected, since the only worker it would
        // wait for is itself.
        Task<String> toOwnPool = new Task<>(self, true, () -> submitAndReport(new Task<>(self, true, () -> 1)));
        // The same submission without a requested result is accepted, because no one waits on it.
        Task<String> noResult = new Task<>(self, true, () -> submitAndReport(new Task<>(self, false, () -> null)));
        ExecutionService.executeAsynchronously(toOwnPool);
        ExecutionService.executeAsynchronously(noResult);
        assertEquals("Deadlock detected", toOwnPool.getResult());
        assertEquals("accepted", noResult.getResult());

        ThreadPoolExecutorModel a = model("cycleA", 1);
        ThreadPoolExecutorModel b = model("cycleB", 1);
        Task<String> outer = new Task<>(a, true, () -> {
            // inner, on cycleB, tries to wait on cycleA while outer on cycleA already waits on
            // cycleB; that two-pool cycle is refused as well.
            Task<String> inner = new Task<>(b, true, () -> submitAndReport(new Task<>(a, true, () -> 1)));
            ExecutionService.executeAsynchronously(inner);
            return inner.getResult();
        });
        ExecutionService.executeAsynchronously(outer);
        assertEquals("Deadlock detected", outer.getResult());
    }

    @Test
    void lineageReachedByTwoPathsIsNoCycle() throws Exception {
        ThreadPoolExecutorModel x = model("diamondX", 1);
        ThreadPoolExecutorModel d = model("diamondD", 1);
        // ready counts b and c having submitted to d; release keeps every task running until the
        // probe is done, each wait capped at 10 seconds.
        CountDownLatch ready = new CountDownLatch(2);
        CountDownLatch release = new CountDownLatch(1);
        Function<ThreadPoolExecutorModel, Task<Boolean>> waitingOnD = m -> new Task<>(m, true, () -> {
            ExecutionService.executeAsynchronously(new Task<>(d, true, () -> release.await(10, TimeUnit.SECONDS)));
            ready.countDown();
            return release.await(10, TimeUnit.SECONDS);
        });
        try {
            // x waits on b and c, and each of them on d
            ExecutionService.executeAsynchronously(new Task<>(x, true, () -> {
                ExecutionService.executeAsynchronously(waitingOnD.apply(model("diamondB", 1)));
                ExecutionService.executeAsynchronously(waitingOnD.apply(model("diamondC", 1)));
                return release.await(10, TimeUnit.SECONDS);
            }));
            assertTrue(ready.await(10, TimeUnit.SECONDS));
            // diamondP waits on x, and x reaches d through both b and c, but nothing leads back to
            // diamondP, so the submission must be accepted.
            Task<String> intoX = new Task<>(model("diamondP", 1), true, () -> submitAndReport(new Task<>(x, true, () -> 1)));
            ExecutionService.executeAsynchronously(intoX);
            assertEquals("accepted", intoX.getResult());
        } finally {
            // Frees every blocked task even when an assertion fails.
            release.countDown();
        }
    }

    @Test
    void refusedTaskLeavesNoWaitingEdge() throws Exception {
        ThreadPoolExecutorModel from = model("refusedFrom", 1);
        ThreadPoolExecutorModel to = model("refusedTo", 1);
        // The partition 0 executor of refusedTo, shut down so the next submit to it is rejected.
        DmThreadPoolExecutor shutDown = DmThreadPoolExecutor.getTPE(to, 0);
        shutDown.shutdown();
        Task<String> refused = new Task<>(from, true, () -> {
            Task<Integer> inner = new Task<>(to, true, () -> 1);
            // setAsyncReqMeta runs before submit, so the rejection happens after the metadata is
            // attached.
            shutDown.setAsyncReqMeta(inner);
            try {
                shutDown.submit(inner);
                return "accepted";
            } catch (RejectedExecutionException e) {
                return "refused";
            }
        });
        ExecutionService.executeAsynchronously(refused);
        assertEquals("refused", refused.getResult());

        // Had the rejected submit left a wait from refusedFrom to refusedTo, this refusedTo task
        // waiting on refusedFrom would close a cycle and be refused; accepted shows that no such
        // wait was left.
        Task<String> back = new Task<>(to, true, () -> submitAndReport(new Task<>(from, true, () -> 1)));
        ExecutionService.executeAsynchronously(back);
        assertEquals("accepted", back.getResult());
    }

    @Test
    void tasksOfAnotherTypeAreCancelledBeforeTheyRun() throws Exception {
        DmThreadPoolExecutor executor = DmThreadPoolExecutor.getTPE(model("otherType", 1), 0);
        try {
            // A plain Callable and a plain Runnable are not AsyncExecReq tasks; the executor
            // cancels both, so get throws CancellationException rather than returning a value.
            Future<Integer> callable = executor.submit(() -> 1);
            Future<?> runnable = executor.submit(() -> { });
            assertThrows(CancellationException.class, () -> callable.get(10, TimeUnit.SECONDS));
            assertThrows(CancellationException.class, () -> runnable.get(10, TimeUnit.SECONDS));

            // handed over from inside a running task
            Task<Future<Integer>> handing = new Task<>(model("otherTypeFrom", 1), true, () -> executor.submit(() -> 1));
            // The same holds for a plain Callable handed over from a running task on another pool;
            // that task's result is the Future.
            ExecutionService.executeAsynchronously(handing);
            assertThrows(CancellationException.class, () -> handing.getResult().get(10, TimeUnit.SECONDS));
        } finally {
            // Executors fetched with getTPE directly are shut down here, not by the service.
            executor.shutdown();
        }
    }

    @Test
    void dynamicUseExecutorIsShutDownAfterItsTask() throws Exception {
        ThreadPoolExecutorModel dynamic = ThreadPoolExecutorModel.newBuilder().setTpeModuleName("test").setTpeName("dynamic")
                .setDynamicUse(true).setAllowCoreThreadTimeOut(false).setKeepAliveTime(1).setUnit(TimeUnit.HOURS).build();
        Callable<Thread> worker = () -> {
            Thread.sleep(50);
            return Thread.currentThread();
        };
        Task<Thread> first = new Task<>(dynamic, true, worker);
        ExecutionService.executeAsynchronously(first);
        // The result is the worker thread itself, so its end can be observed.
        Thread firstWorker = first.getResult();

        // its core thread never times out, so only the shutdown ends it
        firstWorker.join(10000);
        assertFalse(firstWorker.isAlive());

        Task<Thread> second = new Task<>(dynamic, true, worker);
        ExecutionService.executeAsynchronously(second);
        // The second task needs a new worker, since the first one has ended.
        assertNotSame(firstWorker, second.getResult());
    }

    @Test
    void monotonousTaskIsSkippedWhilePartitionIsBusyAndQueued() throws Exception {
        ThreadPoolExecutorModel model = model("mono", 1);
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // A task without a result holds the only worker of mono until release.
        ExecutionService.executeAsynchronously(new Task<>(model, false, () -> {
            started.countDown();
            return release.await(10, TimeUnit.SECONDS);
        }));
        assertTrue(started.await(10, TimeUnit.SECONDS));
        Task<String> waiting = new Task<>(model, true, () -> "ran");
        // Queued behind the blocker, so the partition is both busy and has a waiting task.
        ExecutionService.executeAsynchronously(waiting);

        AtomicInteger built = new AtomicInteger();
        // The factory is not even called while the partition is busy and queued, so built stays 0.
        ExecutionService.executeMonotonousAsynchronously(m -> new Task<>(m, false, built::incrementAndGet), model);
        assertEquals(0, built.get());

        release.countDown();
        assertEquals("ran", waiting.getResult());
        Task<Integer> barrier = new Task<>(model, true, () -> 0);
        // After waiting has run, the partition is idle, so the factory's barrier is submitted and
        // completes with 0.
        ExecutionService.executeMonotonousAsynchronously(m -> barrier, model);
        assertEquals(0, barrier.getResult());
    }

    @Test
    void switchIsMarkedAndASwitchedTaskCannotSwitchAgain() throws Exception {
        ThreadPoolExecutorModel base = model("base", 1);
        ThreadPoolExecutorModel target = model("target", 1);
        ThreadPoolExecutorModel third = model("third", 1);
        Task<String> outer = new Task<>(base, true, () -> {
            Task<String> switched = new Task<>(target, true, () -> {
                AsyncReqMeta arm = TopicLineageIdentifierTl.getTopicLineageIdentifierTl();
                Task<Object> again = new Task<>(third, false, () -> null);
                // Switching again from inside an already switched task.
                ExecutionService.executeAsynchronouslyForSwitching(target, again, 0, "second");
                // The switched task reports its dynamic switch flag and the id first; again's
                // offset shows whether it was produced.
                return arm.isDynamicSwitch() + " " + arm.toJson().optString("dynamicSwitchId") + " " + again.getArm().getProducedOffsetId();
            });
            ExecutionService.executeAsynchronouslyForSwitching(base, switched, 0, "first");
            return switched.getResult();
        });
        ExecutionService.executeAsynchronously(outer);

        // Expects -1 as again's offset, where a produced task gets an offset such as 1 in the
        // first test.
        assertEquals("true first -1", outer.getResult());
    }

    @Test
    void resultOfATaskBuiltWithoutReturnResultThrows() throws Exception {
        Task<Object> task = new Task<>(model("noResult", 1), false, () -> null);
        ExecutionService.executeAsynchronously(task);
        // Without returnResult the task keeps no result, so getResult throws NullPointerException.
        assertThrows(NullPointerException.class, task::getResult);
    }

    @Test
    void slowestFinishedTaskIsLogged() throws Exception {
        ThreadPoolExecutorModel model = model("slowest", 1);
        Task<Object> fast = new Task<>(model, true, () -> null);
        fast.setRequestTrace("fast");
        Task<Object> slow = new Task<>(model, true, () -> {
            Thread.sleep(100);
            return null;
        });
        slow.setRequestTrace("slow");
        // one worker runs them in turn, so each task's end is recorded before the next starts
        Task<Object> last = new Task<>(model, true, () -> null);
        for (Task<Object> task : List.of(fast, slow, last)) {
            ExecutionService.executeAsynchronously(task);
        }
        // Waiting on last waits for all three, because the single worker runs them in submission
        // order.
        last.getResult();

        List<LogRecord> records = new ArrayList<>();
        Logger logger = Logger.getLogger("ExecutionServiceTest.slowest");
        // Records go only to the capturing handler, not to the console.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        // The null among the tasks is accepted, and slow, which slept 100 ms, is the task logged.
        ExecutionService.printSlowestTaskDetails(logger, fast, null, slow);

        // The first parameter of the first record is the slow task's request trace joined directly
        // to its thread meta identifier.
        assertEquals("slow" + slow.getArm().getThreadMetaIdentifier(), records.get(0).getParameters()[0]);
    }
}
