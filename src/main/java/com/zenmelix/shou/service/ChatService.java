/*
 * Mirrors the chat messages stored under the current account's Firebase path into an in-memory
 * list while the service runs. enable() and disable() send action intents that onStartCommand
 * turns into startListening() or stopSelf(). startListening first reads the node once to report
 * its child count and set loaded, then attaches childListener to the last 20 children. Those
 * callbacks add, replace or remove Msg entries under lock and notify the ChatListener. Bound
 * clients read the list and send through the same Firebase reference, and onDestroy detaches the
 * listener.
 */
package com.zenmelix.shou.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.FirebaseException;
import com.firebase.client.ValueEventListener;
import com.zenmelix.shou.R;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.msg.Msg;

import io.vec.util.LogUtils;

import java.util.ArrayList;

/**
 * Keeps the chat messages of the current user's room in sync with Firebase
 * while chat is enabled.
 * @see Msg
 */
public class ChatService extends Service{
    /**
     * Guards every mutation of messages, since Firebase callbacks and client calls may both reach
     * the list.
     */
    private final Object lock = new Object();
    /**
     * Stays null until the first enable builds it in startListening.
     */
    private ArrayList<Msg> messages;
    private final IBinder binder = new LocalBinder(this);
    Firebase firebase;
    ChatListener chatListener;
    /**
     * Set once the initial single read finishes and never reset.
     */
    boolean loaded;

    public static interface ChatListener {
        void onInitialLoad(int count);
        void onMessagesChanged();
    }

    /**
     * Attached only after the initial read, so its callbacks run against a list that already
     * exists.
     */
    ChildEventListener childListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            Msg msg = toMsg(dataSnapshot);
            // Messages whose text is null, empty or only whitespace are never shown.
            if (msg != null && msg.text!=null && !TextUtils.isEmpty(msg.text.trim())){
                // List.remove matches with Msg.equals, so an equal entry is dropped first and the
                // new one always ends up last.
                removeMessage(msg); // to avoid duplicates
                addMessage(msg);
                if (chatListener!=null) {
                    chatListener.onMessagesChanged();
                }
            }
        }
        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            Msg msg = toMsg(dataSnapshot);
            if (msg != null && msg.text!=null && !TextUtils.isEmpty(msg.text.trim())){
                updateMessage(msg);
                if (chatListener!=null) {
                    chatListener.onMessagesChanged();
                }
            }
        }
        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            Msg msg = toMsg(dataSnapshot);
            if (msg != null){
                removeMessage(msg);
                if (chatListener!=null) {
                    chatListener.onMessagesChanged();
                }
            }
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {

        }
    };

    /**
     * Builds a Msg from the snapshot and stores the snapshot key as its id; a failed conversion is
     * logged and yields null, which each callback ignores.
     */
    private Msg toMsg(DataSnapshot dataSnapshot) {
        Msg msg = null;
        try {
            msg = dataSnapshot.getValue(Msg.class);
            if (msg != null) {
                msg.id = dataSnapshot.getKey();
            }
        }
        catch (FirebaseException e) {
            LogUtils.error("Msg", e);
            msg = null;
        }
        return msg;
    }

    /**
     * Only sends an intent; the listening starts later in onStartCommand.
     */
    public static void enable(Context context) {
        Intent i = new Intent(context, ChatService.class);
        i.setAction("com.zenmelix.shou.action.chat.enable");
        context.startService(i);
    }

    /**
     * Routed through startService, so a stopped service is briefly started just to call stopSelf.
     */
    public static void disable(Context context) {
        Intent i = new Intent(context, ChatService.class);
        i.setAction("com.zenmelix.shou.action.chat.disable");
        context.startService(i);
    }

    /**
     * The null check on firebase makes repeated enables a no-op while a listener is set up or
     * pending.
     */
    private void startListening() {
        if (firebase==null){
            messages = new ArrayList<>();
            firebase = new Firebase(getString(R.string.firebase_chat_url)
                    + new UserAPI(this).getAccount().id).child("msgs");
            firebase.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (chatListener!=null) {
                        // This counts all children at the path, while the child listener below
                        // covers only the last 20, so the count can exceed the messages delivered.
                        chatListener.onInitialLoad((int) dataSnapshot.getChildrenCount());
                    }
                    ChatService.this.loaded = true;
                    // Chat disabled, or the service destroyed, before this read ended: no listener.
                    if (ChatService.this.firebase != null) {
                        ChatService.this.firebase.limitToLast(20).addChildEventListener(childListener);
                    }
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {
                    // Nothing is listening, so a later enable starts over.
                    ChatService.this.firebase = null;
                }
            });
        }
    }

    /**
     * Returns the live list, not a copy, and reads it without taking lock.
     */
    public ArrayList<Msg> getMessages() {
        return this.messages;
    }

    /**
     * Replaces the entry in place, keeping its position; a message not yet in the list is ignored.
     */
    public void updateMessage(Msg msg) {
        synchronized (lock) {
            int pos = messages.indexOf(msg);
            if (pos >= 0) {
                messages.set(pos, msg);
            }
        }
    }

    /**
     * push() creates a new child key; nothing is sent while firebase is null, before enable or
     * after destroy.
     */
    public void sendMessage(Msg msg, Firebase.CompletionListener listener) {
        if (firebase != null) {
            firebase.push().setValue(msg, listener);
        }
    }

    public void setChatListener(ChatListener listener) {
        chatListener = listener;
    }

    protected void removeMessage(Msg msg) {
        synchronized (lock) {
            if (msg != null) {
                this.messages.remove(msg);
            }
        }
    }

    /**
     * Lets a client that binds after the initial read learn that onInitialLoad already fired.
     */
    public boolean isLoaded() {
        return loaded;
    }

    protected void addMessage(Msg msg) {
        synchronized (lock) {
            this.messages.add(msg);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Clearing firebase here is what the check in onDataChange sees when a read ends after
     * destruction.
     */
    @Override
    public void onDestroy() {
        if (firebase != null) {
            firebase.removeEventListener(childListener);
            firebase = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.zenmelix.shou.action.chat.enable".equals(action)) {
                startListening();
            }
            else if ("com.zenmelix.shou.action.chat.disable".equals(action)) {
                stopSelf();
            }
        }
        // START_NOT_STICKY means a killed service is not restarted until another enable intent
        // arrives.
        return START_NOT_STICKY;
    }

    /**
     * Binder that ChatService hands to clients in its own process.
     */
    public static class LocalBinder extends Binder {
        /**
         * Gives bound clients direct access to the running service instance.
         */
        final ChatService service;

        public LocalBinder(ChatService service) {
            this.service = service;
        }
    }
}
