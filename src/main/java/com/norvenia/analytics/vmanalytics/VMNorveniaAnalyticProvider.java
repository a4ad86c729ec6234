/*
 * Queues analytics events, gives each a number from a counter kept in SharedPreferences, and sends
 * them to a server in batches as query-string URLs through the IVMAnalyticsUtils callbacks. Events
 * enter through logEvent, submitEvent and addEventToQueue, either at once or through a
 * single-thread executor. Then scheduleFlush either starts an AnalyticsFlushThread that waits
 * until lastSendTime plus the flush interval, or calls trySendEvents, which starts a
 * SendRequestsThread. That thread sends batches of up to 20 events whose common params match,
 * removes each sent batch, and then schedules another flush or ends the session. The events queue,
 * flushIntervalMs (any value of zero or less turns sending off) and lastSendTime are shared by
 * every thread; drainEvents stops the threads and returns the queue, and saveImportantEvents
 * writes the queue to preferences.
 */
package com.norvenia.analytics.vmanalytics;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.norvenia.analytics.vmanalytics.IVMAnalyticProvider.EventWithNum;
import com.norvenia.analytics.vmanalytics.IVMAnalyticProvider.VMEvent;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager.Param;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;

/**
 * Event queue sender.
 */
public class VMNorveniaAnalyticProvider extends IVMAnalyticProvider.BaseVMAnalyticProvider {
    /**
     * Used only as the starting capacity of the list that drainEvents returns; it does not limit
     * the queue.
     */
    private static final int MAX_EVENTS_COUNT = 400;

    private static final String TAG = "VMNorveniaAnalyticProv";

    //Shared prefs keys
    private static final String PREFS_NAME = "VMNorveniaAnalyticProv";
    /**
     * Holds a JSON array string of events; saveImportantEvents adds to the stored array rather
     * than replacing it.
     */
    private static final String PREFS_IMPORTANT_EVENTS = "prefs_important_events";
    /**
     * Holds the last number given out by nextRequestNumber, so numbering carries on across process
     * restarts.
     */
    private static final String PREFS_REQUEST_NUMBER = "prefs_request_number";
    /**
     * Holds the session start time, written by SendRequestsThread when utils reports no active
     * session.
     */
    private static final String PREFS_SESSION_TIME = "prefs_session_time";

    /**
     * Equals 3,600,000 ms, the longest time a SendRequestsThread polls for VMAnalyticManager to be
     * initialized.
     */
    static final long MILLS_IN_HOUR = 1000L * 60L * 60L;//sec * min
    /**
     * The largest number of events collectBatch puts into one request URL.
     */
    private static final int MAX_EVENTS_IN_REQUEST = 20;

    /**
     * Reloaded from preferences on every nextRequestNumber call, so the stored value, not this
     * field, decides the next number.
     */
    private final AtomicLong requestCounter;
    /**
     * The constructor replaces this starting value with the configured interval; drainEvents sets
     * it to -1 for the length of a drain.
     */
    private volatile long flushIntervalMs = 10L;
    /**
     * Wall-clock time at which the last send run started or ended; isFlushDue and scheduleFlush
     * measure the next flush from it.
     */
    volatile long lastSendTime;//used by isFlushDue

    /**
     * Pending events in the order they were added; single peeks run without a lock, but reading
     * several elements and clearing are done while synchronized on this queue.
     */
    final ConcurrentLinkedQueue<IVMAnalyticProvider.EventWithNum> events;
    /**
     * Monitor object for {@link #trySendEvents}
     */
    private final Object sendLock = new Object();

    /**
     * Guards replacing analyticsFlushThread in scheduleFlush and interrupting it in drainEvents.
     */
    private final Object flushLock = new Object();
    /**
     * drainEvents sets this to null while it drains and then installs a new executor; submitEvent
     * adds events synchronously whenever it finds null or a shut-down executor.
     */
    private final AtomicReference<ThreadPoolExecutor> addEventExecutor;

    /**
     * The most recently started sender; drainEvents and trySendEvents read it without sendLock to
     * interrupt or join it.
     */
    private volatile SendRequestsThread sendRequestsThread;
    /**
     * The background thread which checks the queue in some specific intervals
     */
    private volatile AnalyticsFlushThread analyticsFlushThread;

    /**
     * Registered only by trySendEvents when a non-blocking send finds no connection.
     */
    private final IntentFilter wifiStateFilter = new IntentFilter("android.net.wifi.STATE_CHANGE");

    /**
     * Runs on each broadcast while registered; once utils reports a connection it unregisters
     * itself and starts an asynchronous send, so it fires only once per registration.
     */
    private final BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (utils.isConnected()) {
                context.unregisterReceiver(this);
                trySendEvents(true, false);
            }
        }
    };
    final IVMAnalyticsUtils utils;
    /**
     * Holds the application context, not the caller's context, so the provider does not keep an
     * activity alive.
     */
    Context context;

    /**
     * Starting lastSendTime at construction time makes the first flush due one interval later.
     */
    public VMNorveniaAnalyticProvider(Context context, IVMAnalyticsUtils utils) {
        this.requestCounter = new AtomicLong(0L);
        this.lastSendTime = System.currentTimeMillis();
        this.events = new ConcurrentLinkedQueue<IVMAnalyticProvider.EventWithNum>();
        this.addEventExecutor = new AtomicReference<ThreadPoolExecutor>(createAddEventExecutor());
        this.utils = utils;
        this.context = context.getApplicationContext();

        // Seconds become milliseconds, for example 30 gives 30000; a configured 0 leaves sending
        // turned off.
        flushIntervalMs = utils.getFlushIntervalSeconds() * 1000L;
    }

    /**
     * With one worker and an unbounded queue, asynchronous adds run one at a time in the order
     * they were submitted.
     */
    private static ThreadPoolExecutor createAddEventExecutor() {
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    @Override
    public final void logEvent(VMEvent event, boolean important) {
        new StringBuilder("New event \"").append(event.name).append("\"");
        // Important events are numbered and queued on the calling thread, and once the manager is
        // initialized a send starts without waiting, so they do not wait for the flush interval.
        if (important) {
            submitEvent(event, false);
            if (VMAnalyticManager.isInitialized()) {
                trySendEvents(false, false);
            }
            this.events.contains(event);
            return;
        }
        // Other events are queued through the executor and are sent at the next scheduled flush.
        submitEvent(event, true);
    }

    /**
     * Adds an event with an already assigned number to the queue.
     * Schedules a flush if the queue was empty.
     */
    public final void addEventWithNum(EventWithNum eventWithNum) {
        // The given number is kept rather than taken from the counter, and the event goes into a
        // new EventWithNum. The head is read before the add, so a null head means this is now the
        // only event and a flush must be scheduled. A queue that was not empty is assumed to have
        // a flush already pending.
        try {
            IVMAnalyticProvider.EventWithNum lastEvent = this.events.peek();
            this.events.add(new IVMAnalyticProvider.EventWithNum(eventWithNum.event, eventWithNum.num));

            StringBuilder sb = new StringBuilder(eventWithNum.event.estimateSize() + 20);
            sb.append("addWithNum (").append(eventWithNum.num).append("): ");
            eventWithNum.event.appendTo(sb);

            if (lastEvent == null) {
                //queue was empty
                //start flush thread
                scheduleFlush(false);
            }
        } catch (Throwable tr) {
            // Any failure is logged and not thrown, so callers carry on.
            Log.e(TAG, "addWithNum", tr);
        }
    }

    /**
     * Adding event in queue
     *
     * @param event event
     */
    private void submitEvent(VMEvent event, boolean submitAsynch) {
        try {
            // The executor task takes the events lock and then assigns the number, so numbers
            // follow the order in which tasks run.
            if (submitAsynch) {
                ThreadPoolExecutor executor = this.addEventExecutor.get();
                if (executor != null && !executor.isShutdown()) {
                    new StringBuilder("\"").append(event.name).append("\" event is added to processing queue");
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            addEventToQueue(event, false);
                        }
                    });
                    return;
                }
            }
            // Reached for synchronous adds, and for asynchronous ones when the executor is missing
            // or shut down, for example during drainEvents.
            addEventToQueue(event, true);
        } catch (Throwable tr) {
            // Failures are logged, and the event may be lost.
            Log.e(TAG, "add", tr);
        }
    }

    /**
     * Locks on the class so that provider instances in one process cannot read the same stored
     * value and give out the same number. For example, a stored 41 returns 42 and stores 42, and a
     * first run with nothing stored returns 1. commit writes to disk before returning.
     */
    private long nextRequestNumber() {
        synchronized (VMNorveniaAnalyticProvider.class) {
            SharedPreferences prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            this.requestCounter.set(prefs.getLong(PREFS_REQUEST_NUMBER, 0L));

            long num = this.requestCounter.addAndGet(1L);
            prefs.edit().putLong(PREFS_REQUEST_NUMBER, num).commit();
            return num;

        }

    }

    /**
     * Add event to queue
     *
     * @param event
     * @param assignNumber if true, generate number for this <code>event</code>
     */
    final void addEventToQueue(VMEvent event, boolean assignNumber) {
        try {
            if (assignNumber) {
                // Numbering and adding happen under one lock, so events added through this method
                // sit in the queue in increasing number order. scheduleFlush is called while the
                // lock is still held.
                synchronized (this.events) {
                    long num = nextRequestNumber();
                    this.events.add(new EventWithNum(event, num));
                    StringBuilder sb = new StringBuilder(event.estimateSize() + 25);
                    sb.append("add event with num = ").append(num).append(": ");
                    event.appendTo(sb);
                    scheduleFlush(false);
                }
            } else {
                // Java monitors are reentrant, so the recursive call takes the same lock again and
                // behaves like the numbered branch.
                synchronized (this.events) {
                    addEventToQueue(event, true);
                }
            }
        } catch (Throwable tr) {
            Log.e(TAG, "add", tr);
        }
    }

    /**
     * Method for extracting all enents from queue
     *
     * @return events from queue
     */
    public final ArrayList<EventWithNum> drainEvents() {
        try {
            Long oldFlushIntervalMs = null;
            try {

                // An empty list keeps the loop below valid when detaching the executor fails.
                List<Runnable> pendingTasks = Collections.emptyList();
                try {
                    // Detaching the executor makes submitEvent add events synchronously while
                    // draining. A null here, left by a concurrent drain, is caught below.
                    pendingTasks = this.addEventExecutor.getAndSet(null).shutdownNow();
                } catch (Throwable t2) {
                    Log.e(TAG, "interrupt AddEventExecutor", t2);
                }

                // Saved before sending is turned off, so the finally block can restore it; a null
                // there means the interval was never changed.
                oldFlushIntervalMs = flushIntervalMs;
                // With the interval at -1, trySendEvents returns at once and scheduleFlush does
                // nothing, so the events added while draining start no threads.
                flushIntervalMs = -1L;

                // Tasks still waiting in the executor run here, with flushing off, so their events
                // are drained too and start no send.
                for (Runnable pending : pendingTasks) {
                    pending.run();
                }

                // Done under flushLock so scheduleFlush cannot install a new flush thread between
                // the check and the interrupt.
                synchronized (this.flushLock) {
                    try {
                        if (this.analyticsFlushThread != null && this.analyticsFlushThread.isAlive()) {
                            this.analyticsFlushThread.interrupt();
                        }
                    } catch (Throwable t2) {
                        Log.e(TAG, "interrupt mAnalyticsFlushThread", t2);
                    }
                }


                // An interrupted sender returns at its next isInterrupted check, or from its
                // initialization wait, before sending another batch, and skips rescheduling.
                try {
                    Thread thread = this.sendRequestsThread;
                    if (thread != null) {
                        if (thread.getState() != Thread.State.TERMINATED) {
                            thread.interrupt();
                        }
                    }
                } catch (Throwable t2) {
                    Log.e(TAG, "interrupt thread", t2);
                }
				
				utils.resetTimers();

                // Copying and clearing under the events lock keeps concurrent adds and
                // removeEvents from seeing a half-drained queue.
                ArrayList<EventWithNum> result = new ArrayList<EventWithNum>(MAX_EVENTS_COUNT);
                synchronized (this.events) {
                    result.addAll(this.events);
                    this.events.clear();
                }
                return result;
            } finally {
                if (oldFlushIntervalMs != null) {
                    flushIntervalMs = oldFlushIntervalMs;
                }
                // A fresh executor is installed even when draining throws, so later asynchronous
                // adds work again.
                this.addEventExecutor.set(createAddEventExecutor());
            }
        } catch (Throwable tr) {
            throw tr;
        }
    }

    /**
     * Sends queued events to the server asynchronously, or waits for the sending if <code>async</code> is
     * <code>false</code> or <code>waitForEvents</code> is <code>true</code>.<br>
     * If <code>waitForEvents</code> is <code>true</code>, events that could not be sent are saved.
     */
    public final boolean trySendEvents(boolean async, boolean waitForEvents) {
        // An empty queue or a turned-off interval counts as success with nothing to send.
        if (this.events.peek() == null || flushIntervalMs <= 0L) {
            return true;
        }

        // With no connection, a waiting caller has the queue saved to preferences and cleared; any
        // other caller registers the receiver so a send is retried when connectivity comes back.
        if (!utils.isConnected()) {
            if (waitForEvents) {
                saveImportantEvents();
            } else {
                this.context.registerReceiver(this.wifiStateReceiver, this.wifiStateFilter);
            }
            return false;
        }

        // A new sender is started only when none exists or the last one has terminated.
        synchronized (this.sendLock) {
            if (this.sendRequestsThread == null || this.sendRequestsThread.getState() == Thread.State.TERMINATED) {
                // Checked again under the lock because a sender that just finished may have
                // emptied the queue.
                if (this.events.peek() == null) {
                    //Events are already sent)
                    return true;
                }
                try {
                    this.sendRequestsThread = new SendRequestsThread();
                    this.sendRequestsThread.start();
                    // A fire-and-forget caller returns true as soon as its sender starts.
                    if (!waitForEvents && async) {
                        return true;
                    }
                } catch (Throwable tr) {
                    Log.e(TAG, "sendRequestsAsync Throwable", tr);
                }
            }
        }

        // Reached when a sender was already running or starting one failed; a fire-and-forget call
        // then reports false without waiting.
        if (!waitForEvents && async) {
            return false;
        }

        // Blocking callers wait for the current sender, whether this call started it or another
        // call did.
        Thread thread = sendRequestsThread;
        if (thread != null) {
            if (thread.getState() != Thread.State.TERMINATED) {
                try {
                    thread.join();
                } catch (Throwable tr) {
                    tr.printStackTrace();
                }
            }
        }

        if (this.events.peek() == null) {
            return true;
        } else {

            if (!utils.isConnected()) {
                if (waitForEvents) {
                    saveImportantEvents();
                }
                return false;
            }

            // Makes one more attempt with a new sender and waits for it. For example, with 25
            // queued events, if the first request sends 20 and the second throws an IOException,
            // the second attempt handles the remaining 5.
            SendRequestsThread retryThread;
            synchronized (this.sendLock) {
                if (this.events.peek() == null) {
                    //Events are already sent)
                    return true;
                }
                retryThread = new SendRequestsThread();
                this.sendRequestsThread = retryThread;
                retryThread.start();
            }
            try {
                retryThread.join();
            } catch (Throwable tr) {
                tr.printStackTrace();
            }

            if (this.events.peek() == null) {
                return true;
            } else {
                // Events still queued after the second attempt are saved and cleared for a waiting
                // caller.
                if (waitForEvents) {
                    saveImportantEvents();
                }
                return false;
            }
        }
    }

    @SuppressLint("CommitPrefEdits")
    public final void saveImportantEvents() {
        // Held for the whole save so no event is added or removed between writing to JSON and
        // clearing.
        synchronized (this.events) {
            for (Object o : this.events) {
            }

            if (this.events.peek() != null) {
                try {
                    SharedPreferences prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);


                    // New events are appended to any stored array, so repeated saves add up. A
                    // stored string that cannot be parsed throws, and that is logged.
                    String jsonString = prefs.getString(PREFS_IMPORTANT_EVENTS, null);
                    JSONArray jsonArray;
                    if (TextUtils.isEmpty(jsonString)) {
                        jsonArray = new JSONArray();
                    } else {
                        jsonArray = new JSONArray(jsonString);
                    }

                    int index = 0;
                    for (EventWithNum ev : this.events) {
                        index++;
                        // Only the event's JSON is written; its number is not.
                        jsonArray.put(ev.event.toJson());
                    }

                    prefs.edit().putString(PREFS_IMPORTANT_EVENTS, jsonArray.toString()).commit();
                    new StringBuilder("saved ").append(index).append(" Important events");
                } catch (Throwable tr) {
                    Log.e(TAG, "save Important events", tr);
                }
            }

            // The queue is cleared whether saving succeeded, failed or had nothing to write.
            this.events.clear();
        }
    }

    /**
     * Due when lastSendTime plus the interval has passed, or when lastSendTime lies in the future
     * because the clock went back. With lastSendTime 1000 and interval 30000, it is due at 31000
     * and not at 20000; if the clock reads 500, it is due.
     */
    final boolean isFlushDue() {
        if (flushIntervalMs > 0L) {
            long nextTime = this.lastSendTime + flushIntervalMs;
            long currentTime = System.currentTimeMillis();
            if ((nextTime <= currentTime) || (this.lastSendTime > currentTime)) {
                return true;
            }
        }
        return false;
    }


    private class SendRequestsThread extends Thread {

        private SendRequestsThread() {
        }

        /**
         * Builds the batch from the front of the queue: the head event plus each following event
         * whose common params match the head's, stopping at the first event that does not match or
         * at 20 events. Params named idfa are left out of the match. A timestamp param is counted
         * but its value is not compared. For example, a head with a=1, timestamp=5 and idfa=x
         * needs 2 matches; an event with a=1 and timestamp=9 joins, and one with a=2 ends the
         * batch.
         */
        private List<EventWithNum> collectBatch() {
            synchronized (events) {
                Iterator<EventWithNum> it = events.iterator();
                if (!it.hasNext()) return Collections.emptyList();
                List<EventWithNum> batch = new ArrayList<>(MAX_EVENTS_IN_REQUEST);
                EventWithNum first = it.next();
                batch.add(first);

                List<VMAnalyticManager.Param> params = first.event.commonParams;
                // Excludes idfa entries so the count matches how later events are counted.
                int firstParamsCount = params.size();
                Map<String, String> firstParams = new HashMap<>(firstParamsCount);
                for (VMAnalyticManager.Param param : params) {
                    if ("idfa".equals(param.name)) {
                        //skip: will be added at the end of the URL
                        firstParamsCount--;
                        continue;
                    }
                    firstParams.put(param.name, param.value);
                }


                while (it.hasNext()) {
                    EventWithNum next = it.next();
                    int nextParamsCount = 0;
                    compare:
                    for (VMAnalyticManager.Param param : next.event.commonParams) {
                        String name = param.name;
                        switch (name) {
                            case "idfa":
                                //skip: we do not send it with each event
                                break;
                            case "timestamp":
                                // timestamp may differ between events
                                nextParamsCount++;
                                break;
                            default:
                                if (!TextUtils.equals(firstParams.get(param.name), param.value)) {
                                    // stop comparing at the first differing param
                                    break compare;
                                }
                                nextParamsCount++;
                                break;
                        }
                    }
                    // A count that differs means a param was missing, extra or had another value,
                    // so the batch stops in front of this event and keeps queue order.
                    if (nextParamsCount != firstParamsCount) {
                        return batch;
                    }
                    batch.add(next);

                    if (batch.size() >= MAX_EVENTS_IN_REQUEST) {
                        return batch;
                    }
                }

                return batch;
            }
        }

        @SuppressLint("CommitPrefEdits")
        private int removeEvents(List<EventWithNum> events) {
            synchronized (VMNorveniaAnalyticProvider.this.events) {
                int sent = 0;
                for (EventWithNum eventWithNum : events) {
                    if (VMNorveniaAnalyticProvider.this.events.remove(eventWithNum)) {
                        sent++;
                    }
                }
                return sent;
            }
        }

        @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
        @Override
        public void run() {
            // Records a new session start only when utils reports no active session.
            if (!utils.isSessionActive()) {
                //stores the session start time
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .putLong(PREFS_SESSION_TIME, System.currentTimeMillis())
                        .commit();
            }

            // Polls once a second for up to an hour. An interrupt during the wait ends the thread
            // before the try block, so nothing is sent or rescheduled. After an hour the thread
            // sends anyway.
            if (!VMAnalyticManager.isInitialized()) {
                long startTime = System.currentTimeMillis();
                try {
                    while (System.currentTimeMillis() - startTime < MILLS_IN_HOUR) {
                        if (VMAnalyticManager.isInitialized()) {
                            break;
                        }
                        sleep(1000L);
                    }
                } catch (InterruptedException tr) {
                    tr.printStackTrace();
                    return;
                }
            }
            VMAnalyticManager.isInitialized();


            // Marks the start of this send run, so isFlushDue measures from here while batches go
            // out.
            lastSendTime = System.currentTimeMillis();

            long firstEventNumber = -1L;
            long lastEventNumber = -1L;
            try {
                // Sends one request per batch until the queue is empty, the thread is interrupted,
                // a send throws, or sent events cannot all be removed.
                while (!isInterrupted()) {
                    List<EventWithNum> batch = collectBatch();
                    final int eventsCount = batch.size();
                    if (eventsCount <= 0) {
                        break;
                    }
                    // The scheme depends on utils.isHttps; everything after it is built by
                    // appending strings.
                    StringBuilder eventsRequest = new StringBuilder(utils.isHttps() ? "https" : "http");
                    eventsRequest.append("://events.example/?");
                    List<Param> params = null;
                    boolean idfaParam = false;
                    for (int index = 0; index < eventsCount; index++) {
                        EventWithNum ev = batch.get(index);
                        if (index == 0) {
                            // num holds the number given by nextRequestNumber.
                            firstEventNumber = ev.num;
                            //append common params only once; assume that all params are the same
                        } else {
                            eventsRequest.append("&");
                        }
                        //for debugging
                        lastEventNumber = ev.num;
                        // Each event adds indexed fields, for example event_num[0]=41&<query of
                        // event 0>&event_num[1]=42&<query of event 1>.
                        eventsRequest.append("event_num[").append(index).append("]=").append(ev.num).append('&');

                        eventsRequest.append(ev.event.toQueryString(index));

                        // The common params come from the first event whose list is not empty and
                        // are appended once at the end, which works because collectBatch grouped
                        // events with matching params.
                        if (params == null) {
                            params = ev.event.commonParams;
                            if (params.isEmpty()) params = null;
                        }
                        // Returning here sends nothing for this batch, so it stays queued.
                        if (isInterrupted()) {
                            return;
                        }
                    }

                    if (params != null) {
                        for (Param param : params) {
                            eventsRequest.append('&').append(param.name).append('=').append(param.value);
                            if ("idfa".equals(param.name)) {
                                idfaParam = true;
                            }
                        }
                        // An idfa value from the manager is added only when the common params have
                        // none and the manager is initialized; with no common params, no idfa is
                        // sent.
                        if (!idfaParam && VMAnalyticManager.isInitialized()) {
                            eventsRequest.append('&').append("idfa=").append(VMAnalyticManager.getIdfa());
                        }
                    }

                    String requestUrl = eventsRequest.toString();
                    if (isInterrupted()) {
                        return;
                    }
                    // Only an IOException counts as a failed send; the batch then stays queued and
                    // the finally block schedules another flush.
                    try {
                        utils.sendRequest(requestUrl);
                    } catch (IOException e) {
                        Log.e(TAG, "SendRequestsThread: exception while sending request", e);
                        return;
                    }

                    new StringBuilder("enetst succesfully sent. First event num = ").append(firstEventNumber)
                            .append(", last event num = ").append(lastEventNumber);
                    // Events are removed only after the request returns, so a failed send never
                    // drops them.
                    int sentEventsCount = removeEvents(batch);
                    if (sentEventsCount != eventsCount) {
                        Log.e(TAG, "SendRequestsThread: Posted events cann't be removed!");
                        return;
                    }
                }
            } catch (Throwable e) {
                Log.e(TAG, "SendRequestsThread", e);
            } finally {
                // Runs on every exit from the try block, including early returns, so the next
                // flush is one interval after this run ends.
                lastSendTime = System.currentTimeMillis();
                // An interrupted sender, such as one stopped by drainEvents, neither reschedules
                // nor ends the session.
                if (isInterrupted()) {
                    return;
                }
                if (events.size() > 200) {
                    synchronized (events) {
                        if (events.size() - 200 > 0) {
                            // only walks the queue, nothing is removed
                            for (EventWithNum ev : events) {
                            }
                        }
                    }
                }
                // Events left over, because of a failure or added during the run, get a new flush;
                // an empty queue ends an active session.
                synchronized (events) {
                    if (events.peek() != null) {
                        scheduleFlush(false);
                    } else {
                        if (utils.isSessionActive()) {
                            utils.endSession();
                        }
                    }
                }
            }

        }
    }

    /**
     * Starts a flush thread for the next flush time, or sends events at once if the flush is due.
     */
    private void scheduleFlush(boolean atStartup) {
        // Does nothing when the queue is empty or sending is turned off.
        if (this.events.peek() != null && flushIntervalMs > 0L) {
            // A due flush gives a target of 0, so the check below fails and the events are sent at
            // once.
            long mNextAnalyticsSendTime = this.isFlushDue() ? 0L : (this.lastSendTime + flushIntervalMs);
            // For example, with lastSendTime 100000, interval 30000 and now 110000, the target is
            // 130000, 20000 ms away, so a flush thread is started.
            if (mNextAnalyticsSendTime - 10L > System.currentTimeMillis()) {//flush time left
                synchronized (flushLock) {
                    try {
                        // An existing thread whose target is within 10 ms of the new one is kept
                        // instead of being replaced.
                        if (analyticsFlushThread != null) {
                            long diff = Math.abs(mNextAnalyticsSendTime - analyticsFlushThread.actionTime);
                            if (diff < 10L) {
                                return;
                            }
                            //interrupting analyticFlushThread
                            if (analyticsFlushThread.getState() != Thread.State.TERMINATED) {
                                new StringBuilder("AnalyticsFlushThread.interrupt() actionTime = ").append(analyticsFlushThread.actionTime);
                                // The older thread is interrupted so it returns after its sleep
                                // instead of flushing at its own time.
                                analyticsFlushThread.interrupt();
                            }
                        }

                        //creating next flush thread
                        analyticsFlushThread = new AnalyticsFlushThread(mNextAnalyticsSendTime);
                        analyticsFlushThread.start();
                        return;
                    } catch (Throwable tr) {
                        // If starting the thread fails, the error is logged and the code falls
                        // through to an immediate asynchronous send.
                        Log.e(TAG, "onStart", tr);
                    }
                }
            }
            trySendEvents(true, false);
        }
    }

    /**
     * The background thread which checks the queue in some specific intervals
     */
    private class AnalyticsFlushThread extends Thread {
        /**
         * Absolute wall-clock target in milliseconds, also compared by scheduleFlush to avoid
         * starting duplicate threads.
         */
        final long actionTime;

        AnalyticsFlushThread(long actionTime) {
            super();
            this.actionTime = actionTime;
        }

        @Override
        public void run() {
            try {
                if (isInterrupted()) {
                    return;
                }
                new StringBuilder("AnalyticsFlushThread run, actionTime = ").append(actionTime);

                // SystemClock.sleep does not throw on interrupt and sleeps the full time with the
                // flag still set, so an interrupted thread is caught by the check after it wakes.
                long timeForSleep = actionTime - System.currentTimeMillis();
                if (timeForSleep > 1L) {
                    SystemClock.sleep(timeForSleep);

                    if (isInterrupted()) {
                        return;
                    }
                }

                // If a send in the meantime moved lastSendTime forward and the flush is no longer
                // due, a new flush is scheduled while events remain.
                if (isFlushDue()) {
                    new StringBuilder("AnalyticsFlushThread send analytics, actionTime = ").append(actionTime);
                    trySendEvents(true, false);
                } else if (events.peek() != null) {
                    new StringBuilder("AnalyticsFlushThread call startAnalyticsFlushRunnable(false), actionTime = ").append(actionTime);
                    scheduleFlush(false);
                }

                new StringBuilder("AnalyticsFlushThread end, actionTime = ").append(actionTime);
            } catch (Throwable tr) {
                Log.e(TAG, "AnalyticsFlushThread, actionTime = " + actionTime, tr);
                // Rethrown after logging, which ends the thread through the uncaught-exception
                // path.
                throw tr;
            }
        }
    }

    /**
     * Callbacks the provider uses to reach the application
     */
    public static interface IVMAnalyticsUtils {
        /**
         * Method for retrieving analytics sending interval in seconds
         *
         * @return Analytics sending interval in seconds
         */
        int getFlushIntervalSeconds();

        /**
         * Selects https over http for the request URLs that SendRequestsThread builds.
         */
        boolean isHttps();

        /**
         * Method to check if Application has Internet connection
         */
        boolean isConnected();


        /**
         * Sends the request with the given URL
         *
         * @param requestUrl
         * @throws java.io.IOException
         */
        boolean sendRequest(String requestUrl) throws IOException;

        /**
         * Used to check if session is active
         *
         * @return active session
         */
        boolean isSessionActive();

        /**
         * Used to set session endtime
         */
        void endSession();

        /**
         * Called when all events are drained from the queue
         */
        void resetTimers();
    }
}
