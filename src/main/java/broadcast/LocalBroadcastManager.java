/*
 * Delivers intents to receivers registered within this process, matching each intent against
 * registered IntentFilters and calling the matching receivers later on the main looper.
 * registerReceiver indexes each registration both by receiver, for removal, and by each of its
 * filter's actions, for lookup. sendBroadcast looks up the intent's action, collects receivers
 * whose filter matches, queues them with the intent and posts message 1 to the handler;
 * deliverPending then drains the queue on the main thread. The maps and the queue are guarded by
 * the filtersByReceiver lock, and receivers are called outside it.
 */
package broadcast;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import app.context.ContextHolder;

import com.solmetro.gd.ndkproxy.GDLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class LocalBroadcastManager {
    private static LocalBroadcastManager instance;
    private static final Object instanceLock = new Object();

    /**
     * Filters per receiver, one entry per registerReceiver call; unregisterReceiver uses it to
     * find the action lists to clean.
     */
    private final HashMap<BroadcastReceiver, ArrayList<IntentFilter>> filtersByReceiver = new HashMap<>();
    /**
     * Records per action; a registration whose filter lists two actions appears in both lists as
     * the same record.
     */
    private final HashMap<String, ArrayList<ReceiverRecord>> receiversByAction = new HashMap<>();
    /**
     * Broadcasts matched but not yet delivered; filled by sendBroadcast and drained by
     * deliverPending.
     */
    private final ArrayList<PendingBroadcast> pendingBroadcasts = new ArrayList<>();

    /**
     * Bound to the context's main looper, so onReceive runs on the main thread whatever thread
     * sent the broadcast; ContextHolder must hold a context when the first instance is created.
     */
    private final Handler handler = new Handler(ContextHolder.getInstance().getContext().getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what != 1) {
                super.handleMessage(message);
                return;
            } else {
                deliverPending();
            }
        }
    };

    private void deliverPending() {
        // Loops until the queue is empty, so broadcasts sent by a receiver during delivery are
        // handled in the same message instead of waiting for another.
        while (true) {
            PendingBroadcast[] pendingArray;
            int pendingCount;
            // The queue is copied and cleared under the lock and receivers run after it is
            // released, so other threads can register or send while a receiver runs.
            synchronized (filtersByReceiver) {
                pendingCount = pendingBroadcasts.size();
                if (pendingCount <= 0) {
                    return;
                }
                pendingArray = new PendingBroadcast[pendingCount];
                pendingBroadcasts.toArray(pendingArray);
                pendingBroadcasts.clear();
            }
            for (int i = 0; i < pendingCount; i++) {
                PendingBroadcast pending = pendingArray[i];
                for (int j = 0; j < pending.receivers.size(); j++) {
                    pending.receivers.get(j).receiver.onReceive(ContextHolder.getInstance().getContext(), pending.intent);
                }
            }
        }
    }

    private LocalBroadcastManager() {
    }

    private static class ReceiverRecord {
        /**
         * Set only during one sendBroadcast pass to keep the same record from being added twice,
         * then cleared before that call returns.
         */
        boolean queued;
        final IntentFilter filter;
        final BroadcastReceiver receiver;

        ReceiverRecord(IntentFilter _filter, BroadcastReceiver _receiver) {
            filter = _filter;
            receiver = _receiver;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder(128);
            builder.append("Receiver{");
            builder.append(receiver);
            builder.append(" filter=");
            builder.append(filter);
            builder.append("}");
            return builder.toString();
        }
    }

    /**
     * Pairs an intent with the receivers that matched at send time; later registration changes do
     * not alter this list.
     */
    private static class PendingBroadcast {
        final Intent intent;
        final ArrayList<ReceiverRecord> receivers;

        PendingBroadcast(Intent _intent, ArrayList<ReceiverRecord> _receivers) {
            this.intent = _intent;
            this.receivers = _receivers;
        }
    }

    public static LocalBroadcastManager getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new LocalBroadcastManager();
            }
            return instance;
        }
    }

    /**
     * A second registration of the same receiver adds another filter and another record, so a
     * broadcast matching both filters reaches the receiver twice.
     */
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (filtersByReceiver) {
            ReceiverRecord entry = new ReceiverRecord(filter, receiver);
            ArrayList<IntentFilter> filters = filtersByReceiver.get(receiver);
            if (filters == null) {
                filters = new ArrayList<>(1);
                filtersByReceiver.put(receiver, filters);
            }
            filters.add(filter);
            for (int i = 0; i < filter.countActions(); i++) {
                String action = filter.getAction(i);
                ArrayList<ReceiverRecord> actionList = receiversByAction.get(action);
                if (actionList == null) {
                    actionList = new ArrayList<>(1);
                    receiversByAction.put(action, actionList);
                }
                actionList.add(entry);
            }
        }
    }

    public boolean sendBroadcast(Intent intent) {
        synchronized (filtersByReceiver) {
            String action = intent.getAction();
            // The type, data, scheme and categories are the inputs IntentFilter.match compares
            // against each filter.
            String type = intent.resolveTypeIfNeeded(ContextHolder.getInstance().getContext().getContentResolver());
            Uri data = intent.getData();
            String scheme = intent.getScheme();
            Set<String> categories = intent.getCategories();
            // Intent.FLAG_DEBUG_LOG_RESOLUTION turns on the matching trace below.
            boolean debug = (intent.getFlags() & Intent.FLAG_DEBUG_LOG_RESOLUTION) != 0;
            if (debug) {
                GDLog.DBGPRINTF(16, "Resolving type " + type + " scheme " + scheme + " of intent " + intent);
            }
            // Only receivers registered for this exact action are considered; an action with no
            // list returns false.
            ArrayList<ReceiverRecord> entries = receiversByAction.get(intent.getAction());
            if (entries != null) {
                if (debug) {
                    GDLog.DBGPRINTF(16, "GDLocalBroadcastManager", "Action list: " + entries);
                }
                ArrayList<ReceiverRecord> receivers = null;
                for (int i = 0; i < entries.size(); i++) {
                    ReceiverRecord receiver = entries.get(i);
                    if (debug) {
                        GDLog.DBGPRINTF(16, "GDLocalBroadcastManager", "Matching against filter " + receiver.filter);
                    }
                    // A record listed twice for the action, as when its filter repeats the action,
                    // is matched only once.
                    if (receiver.queued) {
                        if (debug) {
                            GDLog.DBGPRINTF(16, "GDLocalBroadcastManager", "  Filter's target already added");
                        }
                    } else {
                        int match = receiver.filter.match(action, type, scheme, data, categories, "GDLocalBroadcastManager");
                        // IntentFilter.match returns a non-negative value on a match and one of
                        // the NO_MATCH_ constants otherwise, which the debug branch turns into a
                        // reason.
                        if (match >= 0) {
                            if (debug) {
                                GDLog.DBGPRINTF(16, "GDLocalBroadcastManager", "  Filter matched!  match=0x" + Integer.toHexString(match));
                            }
                            if (receivers == null) {
                                receivers = new ArrayList<>();
                            }
                            receivers.add(receiver);
                            receiver.queued = true;
                        } else if (debug) {
                            String reason;
                            switch (match) {
                                case IntentFilter.NO_MATCH_CATEGORY:
                                    reason = "category";
                                    break;
                                case IntentFilter.NO_MATCH_ACTION:
                                    reason = "action";
                                    break;
                                case IntentFilter.NO_MATCH_DATA:
                                    reason = "data";
                                    break;
                                case IntentFilter.NO_MATCH_TYPE:
                                    reason = "type";
                                    break;
                                default:
                                    reason = "unknown reason";
                                    break;
                            }
                            GDLog.DBGPRINTF(16, "GDLocalBroadcastManager", "  Filter did not match: " + reason);
                        }
                    }
                }
                if (receivers != null) {
                    // Clearing the flags here leaves every record ready for the next
                    // sendBroadcast.
                    for (int j = 0; j < receivers.size(); j++) {
                        receivers.get(j).queued = false;
                    }
                    pendingBroadcasts.add(new PendingBroadcast(intent, receivers));
                    // One pending message drains the whole queue, so a new one is only posted when
                    // none is waiting.
                    if (!handler.hasMessages(1)) {
                        handler.sendEmptyMessage(1);
                    }
                    // true means at least one receiver was queued, not that it has been called
                    // yet.
                    return true;
                }
            }
            return false;
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (filtersByReceiver) {
            ArrayList<IntentFilter> filters = filtersByReceiver.remove(receiver);
            if (filters == null) {
                return;
            }
            for (int i = 0; i < filters.size(); i++) {
                IntentFilter filter = filters.get(i);
                for (int j = 0; j < filter.countActions(); j++) {
                    String action = filter.getAction(j);
                    ArrayList<ReceiverRecord> receivers = receiversByAction.get(action);
                    // A receiver registered twice for one action visits that action twice; the
                    // second visit finds nothing left to remove or no list at all.
                    if (receivers == null) {
                        continue;
                    }
                    for (int k = 0; k < receivers.size(); k++) {
                        // Records are compared by receiver identity; k-- rechecks the same index
                        // after the list shifts left.
                        if (receivers.get(k).receiver == receiver) {
                            receivers.remove(k);
                            k--;
                        }
                    }
                    // Empty action lists are dropped so receiversByAction holds only actions that
                    // still have receivers.
                    if (receivers.size() <= 0) {
                        receiversByAction.remove(action);
                    }
                }
            }
        }
    }
}
