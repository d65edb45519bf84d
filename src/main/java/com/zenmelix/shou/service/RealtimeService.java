/*
 * Keeps this client attached to realtime chat rooms in a Firebase database, driven by start
 * intents. The static helpers put an action and a "room" extra into an intent. onStartCommand
 * turns each intent into a numbered message for a background handler thread, and handleMessage
 * dispatches those messages under the service lock. Joining a room attaches listeners for the
 * newest messages, the presence list and the live status, posts their changes to the event bus,
 * and records the handles in a reference-counted per-room instance. Leaving decrements that count,
 * tears the room down when it reaches zero and stops the service once no room is left.
 */
package com.zenmelix.shou.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.firebase.client.AuthData;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.FirebaseException;
import com.firebase.client.Query;
import com.firebase.client.ValueEventListener;
import com.zenmelix.shou.R;
import com.zenmelix.shou.event.BusProvider;
import com.zenmelix.shou.event.LiveChangedEvent;
import com.zenmelix.shou.event.MsgChangedEvent;
import com.zenmelix.shou.event.ViewerChangedEvent;
import com.zenmelix.shou.msg.Msg;

import io.vec.util.LogUtils;
import io.vec.util.StringUtils;
import io.vec.util.WeakHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RealtimeService extends Service {
    /**
     * Keyed by room id. It is changed only on the handler thread or inside the synchronized join
     * branch of onStartCommand, and both hold the service lock.
     */
    private HashMap<String, FirebaseInstance> roomInstances = new HashMap<>();
    /**
     * Per-room cache of received messages, filled by the child listener and dropped by leaveRoom.
     * A repeat join replays it.
     */
    HashMap<String, List<Msg>> roomMessages = new HashMap<>();
    /**
     * One flag shared by all rooms, set by the result callback of the most recent authentication.
     * sendChat reads it.
     */
    boolean authenticated;

    public RealtimeService() {
    }

    /**
     * Both are set once in onCreate and then read from whichever thread delivers onStartCommand
     * and onDestroy.
     */
    private volatile ServiceHandler serviceHandler;
    private volatile Looper looper;

    /**
     * Converts the snapshot into a Msg and stores the snapshot key as its id. It returns null when
     * the node has no value, or when conversion throws a FirebaseException, which is logged.
     */
    private Msg parseSnapshot(DataSnapshot snapshot) {
        Msg msg = null;
        try {
            msg = snapshot.getValue(Msg.class);
            if (msg != null) {
                msg.id = snapshot.getKey();
            }
        } catch (FirebaseException e) {
            LogUtils.logError("Msg", e);
        }
        return msg;
    }

    /**
     * Only requests the join. onStartCommand decides whether it is a repeat join or must be
     * queued.
     */
    public static void join(Context ctx, String roomId) {
        final Intent i = new Intent(ctx, RealtimeService.class);
        i.putExtra("room", roomId);
        i.setAction("com.zenmelix.shou.realtime.join");
        ctx.startService(i);
    }

    /**
     * The message travels as a Parcelable extra and is read back with getParcelableExtra.
     */
    public static void sendMessage(Context ctx, String roomId, Msg message) {
        final Intent i = new Intent(ctx, RealtimeService.class);
        i.setAction("com.zenmelix.shou.realtime.msg.send");
        i.putExtra("room", roomId);
        i.putExtra("msg", message);
        ctx.startService(i);
    }

    public static void authenticate(Context ctx, String roomId, String jwt) {
        final Intent i = new Intent(ctx, RealtimeService.class);
        i.putExtra("room", roomId);
        i.putExtra("jwt", jwt);
        i.setAction("com.zenmelix.shou.realtime.auth");
        ctx.startService(i);
    }

    /**
     * Codes 0 to 3 are join, leave, send and auth, matching the four actions in onStartCommand.
     * Unknown codes are ignored.
     */
    private synchronized void handleMessage(Message msg) {
        switch (msg.what) {
            case 0x0:
                joinRoom((String) msg.obj);
                break;
            case 0x1:
                leaveRoom((String) msg.obj);
                break;
            case 0x2:
                sendChat((Chat) msg.obj);
                break;
            case 0x3:
                Auth auth = (Auth) msg.obj;
                authenticateRoom(auth.roomId, auth.jwt);
                break;
            default:
                break;
        }
    }

    /**
     * When authenticated is false, the message is silently dropped. Otherwise push() creates a
     * child with a generated key under the room's msgs node, and the message is written there.
     */
    private void sendChat(Chat chat) {
        if (authenticated) {
            roomInstances.get(chat.roomId).messagesRef.push().setValue(chat.message);
        }
    }

    private void joinRoom(final String roomId) {
        // A second join queued before the first was handled adds a holder to the open room.
        if (roomInstances.containsKey(roomId)) {
            roomInstances.get(roomId).refCount++;
            return;
        }
        // Every reference for the room hangs off the node rooms/<roomId>, and leaveRoom rebuilds
        // the same paths through getParent.
        Firebase fireBase = new Firebase(getString(R.string.firebase_realtime_url)).child("rooms/" + roomId);
        Firebase presenceRef = fireBase.child("presence");
        Firebase messagesRef = fireBase.child("msgs");
        // The query first reports up to the 20 newest stored messages through onChildAdded, then
        // each message added after that.
        Query messageQuery = messagesRef.limitToLast(20);
        ChildEventListener childEventListener = messageQuery.addChildEventListener(
                new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot snapshot, String previousChildKey) {
                        Msg msg = parseSnapshot(snapshot);

                        // Messages without text are neither posted nor cached.
                        if (msg == null || StringUtils.isEmpty(msg.text)) {
                            return;
                        }

                        // Event type 1 carries one message. The cache is appended only after the
                        // event is posted.
                        BusProvider.getInstance().post(new MsgChangedEvent(1, roomId, msg));

                        List<Msg> roomMsgs = roomMessages.get(roomId);
                        if (roomMsgs == null) {
                            roomMsgs = new ArrayList<>();
                            roomMessages.put(roomId, roomMsgs);
                        }
                        roomMsgs.add(msg);
                    }

                    @Override
                    public void onChildChanged(DataSnapshot snapshot, String previousChildKey) {
                    }

                    @Override
                    public void onChildRemoved(DataSnapshot snapshot) {
                    }

                    @Override
                    public void onChildMoved(DataSnapshot snapshot, String previousChildKey) {
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {
                    }
                });


        ValueEventListener presenceListener = presenceRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Any presence change posts a type 0 message event and the viewer count, which is
                // the number of entries under presence. For example, three connected clients give
                // 3.
                BusProvider.getInstance().post(new MsgChangedEvent(0, roomId));
                BusProvider.getInstance().post(new ViewerChangedEvent(roomId, snapshot.getChildrenCount()));
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

        Firebase liveStatusRef = fireBase.child("live/status");
        ValueEventListener liveStatusListener = liveStatusRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A missing node yields null, and then no event is posted.
                Boolean live = (Boolean) snapshot.getValue();
                if (live != null) {
                    BusProvider.getInstance().post(new LiveChangedEvent(roomId, live));
                }

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

        // Adds this client's own presence entry. onDisconnect().removeValue() is registered on the
        // server side, so the entry also disappears if the connection drops.
        Firebase myPresenceRef = presenceRef.push();
        if (myPresenceRef != null) {
            myPresenceRef.setValue(true);
            myPresenceRef.onDisconnect().removeValue();
            // The room starts with one holder. leaveRoom needs the stored listeners to detach
            // them.
            roomInstances.put(roomId, new RealtimeService.FirebaseInstance(messagesRef,
                    myPresenceRef, childEventListener, presenceListener, liveStatusListener));
        }
    }

    /**
     * Joins first if the room is not open, and that join counts as one holder. The result arrives
     * asynchronously, so sends handled before then are still dropped.
     */
    private void authenticateRoom(String roomId, String jwt) {
        if (roomInstances.get(roomId) == null)
            joinRoom(roomId);

        roomInstances.get(roomId).messagesRef.authWithCustomToken(jwt, new Firebase.AuthResultHandler() {
            @Override
            public void onAuthenticated(AuthData authData) {
                authenticated = true;
                LogUtils.log("MsgListFragment", "Authentication ok");
            }

            @Override
            public void onAuthenticationError(FirebaseError e) {
                LogUtils.log("MsgListFragment", "AuthenticationError");
                authenticated = false;
            }
        });
    }

    /**
     * Queued on every call, even for a room that is not open.
     */
    public static void leave(Context ctx, String roomId) {
        final Intent i = new Intent(ctx, RealtimeService.class);
        i.putExtra("room", roomId);
        i.setAction("com.zenmelix.shou.realtime.leave");
        ctx.startService(i);
    }

    /**
     * Only the last holder tears the room down: its listeners are removed, this client's presence
     * entry is deleted and the cached messages are discarded.
     */
    private void leaveRoom(String roomId) {
        // An unknown room changes nothing here, but the service still stops below if no room
        // remains.
        if (roomInstances.containsKey(roomId)) {
            FirebaseInstance instance = roomInstances.get(roomId);
            if (instance.refCount == 1) {
                instance.messagesRef.removeEventListener(instance.messageListener);
                instance.messagesRef.getParent().child("presence").removeEventListener(instance.presenceListener);
                instance.messagesRef.getParent().child("live/status").removeEventListener(instance.liveStatusListener);
                instance.presenceRef.onDisconnect();
                // Deletes this client's presence entry immediately instead of waiting for a
                // disconnect.
                instance.presenceRef.removeValue();
                instance.presenceRef = null;
                roomInstances.remove(roomId);
                roomMessages.remove(roomId);
            } else {
                instance.refCount--;
            }

        }
        // Example: join A, join A, leave A takes refCount from 2 to 1 and the service keeps
        // running. A second leave removes A, leaving the map empty, and the service stops.
        if (roomInstances.isEmpty()) {
            stopSelf();
        }
    }


    /**
     * Carries no methods. Binding only keeps the service alive, and commands still go through
     * intents.
     */
    public class LocalBinder extends Binder {

    }

    private IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A single thread handles every queued command in arrival order.
        HandlerThread thread = new HandlerThread("RealtimeService",
                Process.THREAD_PRIORITY_BACKGROUND);

        thread.start();
        looper = thread.getLooper();
        serviceHandler = new ServiceHandler(this, looper);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting drops any commands still queued.
        looper.quit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent is skipped.
        if (intent != null) {
            String action = intent.getAction();
            String roomId = intent.getStringExtra("room");
            if (TextUtils.equals("com.zenmelix.shou.realtime.join", action)) {
                // A repeat join is handled here without queueing. It replays cached messages,
                // which can be null if none arrived yet, and adds one holder. It holds the lock
                // that handleMessage takes, so a leave on the handler thread cannot tear the room
                // down in between.
                synchronized (this) {
                    if (roomInstances.containsKey(roomId)) {
                        List<Msg> roomMsgs = roomMessages.get(roomId);
                        BusProvider.getInstance().post(new MsgChangedEvent(1,
                                roomId, roomMsgs));
                        roomInstances.get(roomId).refCount++;
                    } else {
                        serviceHandler.sendMessage(serviceHandler.obtainMessage(0x0, roomId));
                    }
                }

            } else if (TextUtils.equals("com.zenmelix.shou.realtime.leave", action)) {
                serviceHandler.sendMessage(serviceHandler.obtainMessage(0x1, roomId));
            } else if (TextUtils.equals("com.zenmelix.shou.realtime.msg.send", action)) {
                Msg msg = intent.getParcelableExtra("msg");
                serviceHandler.sendMessage(serviceHandler.obtainMessage(0x2,
                        new Chat(roomId, msg)));
            } else if (TextUtils.equals("com.zenmelix.shou.realtime.auth", action)) {
                String jwt = intent.getStringExtra("jwt");
                serviceHandler.sendMessage(serviceHandler.obtainMessage(0x3,
                        new Auth(roomId, jwt)));
            }
        }
        // The service is not recreated after being killed unless new start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Holds everything leaveRoom needs to undo joinRoom for one room.
     */
    private class FirebaseInstance {
        // number of joins that still hold this room open
        int refCount;
        Firebase messagesRef;
        Firebase presenceRef;
        ChildEventListener messageListener;
        ValueEventListener presenceListener;
        ValueEventListener liveStatusListener;

        FirebaseInstance(Firebase ref, Firebase presence, ChildEventListener listen,
                         ValueEventListener presenceEventListener, ValueEventListener liveListener) {
            refCount = 1;
            messagesRef = ref;
            presenceRef = presence;
            messageListener = listen;
            presenceListener = presenceEventListener;
            liveStatusListener = liveListener;
        }
    }

    /**
     * Packs a room id and a message into one object for the handler queue.
     */
    private class Chat {
        public String roomId;
        public Msg message;

        public Chat(String roomId, Msg msg) {
            this.roomId = roomId;
            message = msg;
        }
    }

    /**
     * Packs a room id and a token into one object for the handler queue.
     */
    private class Auth {
        public String roomId;
        public String jwt;

        public Auth(String roomId, String jwt) {
            this.roomId = roomId;
            this.jwt = jwt;
        }
    }

    /**
     * Forwards queued messages to the service and drops them when getReference returns null.
     */
    private final class ServiceHandler extends WeakHandler<RealtimeService> {
        public ServiceHandler(RealtimeService service, Looper looper) {
            super(service, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            RealtimeService service = getReference();
            if (service != null) {
                service.handleMessage(msg);
            }
        }
    }
}
