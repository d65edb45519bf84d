/*
 * Keeps the signed-in account in a Session key-value store with an in-memory copy, mirrors user
 * records into the app's content provider, and forwards remote user calls to a Retrofit interface.
 * getAccount builds the cached User from Session keys on first use, and later calls return that
 * same object until saveAccount replaces it or clearAccount drops it. saveAccount writes Session
 * first, then upserts the provider row keyed by user_id, then swaps the cache. hasToken and isMe
 * both read through getAccount, so they see whatever the cache holds.
 */
package com.zenmelix.shou.api;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.zenmelix.shou.api.model.Cast;
import com.zenmelix.shou.api.model.Image;
import com.zenmelix.shou.api.model.Preference;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.route.user.APIProvider;

import io.vec.util.IOUtils;
import io.vec.util.LogUtils;
import io.vec.util.kv.Session;

import java.util.List;

import retrofit.Callback;

import rx.Observable;

public class UserAPI extends BaseAPI {

    private static final String LOG_TAG = "UserAPI";

    /**
     * Retrofit proxy for the remote user endpoints, created once in the constructor from the base
     * class's adapter.
     */
    private IUserAPI mUserAPI;
    /**
     * Persistent store for the account fields and the pref_key_* settings; getAccount reads it,
     * while saveAccount, saveAccountNumbers and clearAccount write it.
     */
    private Session mSession;

    /**
     * Cached account; null means the next getAccount call rebuilds it from Session. After
     * saveAccount it is the very object the caller passed in, so later changes by that caller show
     * through here.
     */
    private User mCurrentUser;

    public UserAPI(Context ctx) {
        super(ctx);

        mSession = new Session(ctx);

        mUserAPI = getRestAdapter().create(IUserAPI.class);

    }

    /**
     * Upserts one users row: it queries for an existing _id with the same user_id, updates that
     * row by appending the _id to usersUri, or inserts when the cursor is null or empty. It runs
     * on the calling thread, and if several rows share the user_id only the first one returned is
     * updated.
     */
    private void saveUserInProvider(User user) {

        ContentResolver cr = mContext.getContentResolver();

        Cursor cursor = cr.query(APIProvider.usersUri, new String[] {
            "_id"
        }, "user_id = ?", new String[] { user.id
        }, null);

        ContentValues values = new ContentValues();

        values.put("user_id", user.id);
        values.put("web_url", user.web_url);
        values.put("biography", user.biography);
        values.put("username", user.username);
        values.put("display_name", user.display_name);

        // Without an avatar the three avatar columns are left out of the values, so an update
        // keeps the stored URLs and an insert omits them.
        if (user.avatar != null) {
            values.put("avatar_large", user.avatar.large_url);
            values.put("avatar_medium", user.avatar.medium_url);
            values.put("avatar_small", user.avatar.small_url);
        }

        values.put("num_videos", user.num_videos);
        values.put("num_followers", user.num_followers);
        values.put("num_following", user.num_following);
        values.put("num_views", user.num_views);
        values.put("is_followed_by", user.is_followed_by);
        values.put("is_following", user.is_following);

        values.put("firebase_jwt", user.firebase_jwt);

        values.put("archive_casts", user.archive_casts);

        if (cursor != null && cursor.moveToFirst()) {
            cr.update(ContentUris.withAppendedId(APIProvider.usersUri, cursor.getInt(0)),
                    values, null, null);
        } else {
            cr.insert(APIProvider.usersUri, values);
        }

        IOUtils.closeQuietly(cursor);
    }

    /**
     * Removes only the Session keys listed here and forgets the cached account. The pref_key_*
     * entries and the provider rows are left as they are.
     */
    public void clearAccount() {

        // Holds the Session keys that saveAccount writes, minus the pref_key_* ones; a key added
        // there is only cleared here if it is added to this list too.
        String[] fields = {
                "user_id",
                "user_token",
                "email",
                "biography",
                "username",
                "display_name",
                "avatar_large",
                "avatar_medium",
                "avatar_small",
                "avatar_small",
                "num_views",
                "num_followers",
                "num_following",
                "num_videos",
                "web_url",
                "firebase_jwt",
                "archive_casts"
        };

        for(String field : fields) {
            mSession.remove(field);
        }
        // Dropping the cache makes the next getAccount rebuild from Session, where the removed
        // keys now come back as null strings and zero counts.
        mCurrentUser = null;
    }

    /**
     * Asynchronous Retrofit call; the result or error reaches the callback rather than being
     * returned.
     */
    public void follow(String userId, Callback<User> callback) {
        mUserAPI.follow(userId, callback);
    }

    /**
     * Never returns null: with nothing stored, every string is null, every count 0 and
     * archive_casts false. The avatar is always a fresh Image even when no URLs were saved, and
     * is_followed_by and is_following are not restored because saveAccount does not store them.
     */
    public User getAccount() {

        if (mCurrentUser == null) {
            User user = new User();

            user.id = mSession.getString("user_id", null);
            user.token = mSession.getString("user_token", null);
            user.web_url = mSession.getString("web_url", null);
            user.email = mSession.getString("email", null);
            user.biography = mSession.getString("biography", null);
            user.username = mSession.getString("username", null);
            user.display_name = mSession.getString("display_name", null);

            user.avatar = new Image();
            user.avatar.small_url = mSession.getString("avatar_small", null);
            user.avatar.medium_url = mSession.getString("avatar_medium", null);
            user.avatar.large_url = mSession.getString("avatar_large", null);

            user.num_videos = mSession.getInt("num_videos", 0);
            user.num_followers = mSession.getInt("num_followers", 0);
            user.num_following = mSession.getInt("num_following", 0);
            user.num_views = mSession.getInt("num_views", 0);

            user.firebase_jwt = mSession.getString("firebase_jwt", null);

            // saveAccount writes archive_casts as 1 or 0; any nonzero value reads back as true.
            int archiveCastsInt = mSession.getInt("archive_casts", 0);
            user.archive_casts = archiveCastsInt == 0 ? false : true;

            mCurrentUser = user;

            // set up user preference
            Preference pref = new Preference();

            // These fallbacks equal the field initializers in Preference, so an account saved
            // without a preference gets the same settings as a new Preference.
            pref.video_source_engine = mSession.getInt("pref_key_video_source_engine", 2);
            pref.video_encoding_engine = mSession.getInt("pref_key_video_encoding_engine", 1);
            pref.video_resolution = mSession.getInt("pref_key_video_resolution", 480);
            pref.video_bitrate = mSession.getInt("pref_key_video_bitrate", 1024);
            pref.video_swap_uv = mSession.getBoolean("pref_key_video_swap_uv", false);
            pref.audio_source = mSession.getInt("pref_key_audio_source", 0);

            mCurrentUser.preference = pref;
        }

        return mCurrentUser;
    }

    public Observable<List<User>> getFollowers(String userId) {
        return mUserAPI.followers(userId);
    }

    public Observable<List<User>> getFollowing(String userId) {
        return mUserAPI.following(userId);
    }

    public Observable<List<Cast>> getVideos(String userId) {
        return mUserAPI.casts(userId);
    }

    /**
     * True only when the cached account has a non-empty id, token and username. Example: after
     * clearAccount the rebuilt account has a null id, so this returns false; after saveAccount
     * with all three set it returns true.
     */
    public boolean hasToken() {

        User user = getAccount();

        if (user != null) {
            if (!TextUtils.isEmpty(user.id) &&
                    !TextUtils.isEmpty(user.token) &&
                    !TextUtils.isEmpty(user.username)) {
                return true;
            }
        }

        return false;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null userId matches when no account id is
     * stored.
     */
    public boolean isMe(String userId) {
        return TextUtils.equals(getAccount().id, userId);
    }

    public Observable<List<User>> listForApp(String appId) {
        return mUserAPI.listForApp(appId);
    }

    /**
     * Returns null when the username is null or empty or no row matches. Columns are read by
     * position, so each getter index must follow the projection order; for example index 12 is
     * is_followed_by. Integer flags map to true for any nonzero value, and email and token are not
     * read, so they stay null.
     */
    public User loadUserFromProvider(String username) {

        User user = null;

        if (!TextUtils.isEmpty(username)) {

            ContentResolver cr = mContext.getContentResolver();

            Cursor cursor = cr.query(APIProvider.usersUri, new String[] {
                    "user_id",
                    "username",
                    "display_name",
                    "biography",
                    "web_url",
                    "avatar_large",
                    "avatar_medium",
                    "avatar_small",
                    "num_views",
                    "num_followers",
                    "num_following",
                    "num_videos",
                    "is_followed_by",
                    "is_following",
                    "firebase_jwt",
                    "archive_casts"
            }, "username = ?", new String[] {
                    username
            }, null);

            try {
                if (cursor != null && cursor.moveToFirst()) {
                    user = new User();
                    user.id = cursor.getString(0);
                    user.username = cursor.getString(1);
                    user.display_name = cursor.getString(2);
                    user.biography = cursor.getString(3);
                    user.web_url = cursor.getString(4);

                    user.avatar = new Image();
                    user.avatar.large_url = cursor.getString(5);
                    user.avatar.medium_url = cursor.getString(6);
                    user.avatar.small_url = cursor.getString(7);

                    user.num_views = cursor.getInt(8);
                    user.num_followers = cursor.getInt(9);
                    user.num_following = cursor.getInt(10);
                    user.num_videos = cursor.getInt(11);

                    user.is_followed_by = cursor.getInt(12) == 0 ? false : true;
                    user.is_following = cursor.getInt(13) == 0 ? false : true;
                    user.firebase_jwt = cursor.getString(14);
                    user.archive_casts = cursor.getInt(15) == 0 ? false : true;

                }
            } finally {
                IOUtils.closeQuietly(cursor);
            }

        }

        return user;
    }

    /**
     * Stores the account in Session, mirrors it into the provider on the calling thread, and only
     * then makes it the cached account.
     */
    public void saveAccount(User user) {

        LogUtils.log(LOG_TAG, "Trying to setup account information...");

        mSession.putString("user_id", user.id);
        mSession.putString("user_token", user.token);
        mSession.putString("web_url", user.web_url);
        mSession.putString("email", user.email);
        mSession.putString("biography", user.biography);
        mSession.putString("username", user.username);
        mSession.putString("display_name", user.display_name);

        // With a null avatar the avatar keys already in Session are kept rather than cleared.
        if (user.avatar != null) {
            mSession.putString("avatar_small", user.avatar.small_url);
            mSession.putString("avatar_medium", user.avatar.medium_url);
            mSession.putString("avatar_large", user.avatar.large_url);
        }

        mSession.putInt("num_videos", user.num_videos);
        mSession.putInt("num_followers", user.num_followers);
        mSession.putInt("num_following", user.num_following);
        mSession.putInt("num_views", user.num_views);

        mSession.putString("firebase_jwt", user.firebase_jwt);

        // Stored as 1 or 0 because getAccount reads it back with getInt.
        mSession.putInt("archive_casts", user.archive_casts ? 1 : 0);

        // With no preference the stored pref_key_* values stay as they were, but the cached user
        // keeps its null preference until the cache is rebuilt from Session.
        if (user.preference != null) {

            mSession.putInt("pref_key_video_source_engine", user.preference.video_source_engine);
            mSession.putInt("pref_key_video_encoding_engine", user.preference.video_encoding_engine);
            mSession.putInt("pref_key_video_resolution", user.preference.video_resolution);
            mSession.putInt("pref_key_video_bitrate", user.preference.video_bitrate);
            mSession.putBoolean("pref_key_video_swap_uv", user.preference.video_swap_uv);
            mSession.putInt("pref_key_audio_source", user.preference.audio_source);
        }

        // Try to store this user information in local content provider
        saveUserInProvider(user);

        // Put this into cache.
        mCurrentUser = user;

        LogUtils.log(LOG_TAG, "Trying to setup account information... DONE");
    }

    /**
     * Refreshes only the four counters, in Session and in an existing provider row with the same
     * user_id; no row is inserted when none exists, and the cached account object is not changed.
     * A null user does nothing.
     */
    public void saveAccountNumbers(User user) {

        if (user != null && mSession != null) {

            mSession.putInt("num_videos", user.num_videos);
            mSession.putInt("num_followers", user.num_followers);
            mSession.putInt("num_following", user.num_following);
            mSession.putInt("num_views", user.num_views);

            // Store users table
            ContentResolver contentResolver = mContext.getContentResolver();

            Cursor cursor = contentResolver.query(APIProvider.usersUri, new String[] {
                "_id"
            }, "user_id = ?", new String[] {
                user.id
            }, null);

            if (cursor != null && cursor.moveToFirst()) {

                ContentValues values = new ContentValues();
                values.put("num_videos", user.num_videos);
                values.put("num_followers", user.num_followers);
                values.put("num_following", user.num_following);
                values.put("num_views", user.num_views);

                contentResolver.update(ContentUris.withAppendedId(APIProvider.usersUri,
                        cursor.getInt(0)), values, null, null);
            }

            IOUtils.closeQuietly(cursor);
        }

    }

    /**
     * Starts the insert without waiting for its result, so token -1 and a null cookie are passed
     * and no callback is overridden. AsyncQueryHandler is a Handler, so this must run on a thread
     * with a Looper.
     */
    public void saveFollowingInProviderAsync(String fromId, String toId, String followedAt) {

        ContentResolver cr = mContext.getContentResolver();

        ContentValues values = new ContentValues();
        values.put("from_id", fromId);
        values.put("to_id", toId);
        values.put("followed_at", followedAt);

        AsyncQueryHandler asyncHandler = new AsyncQueryHandler(cr) {};
        asyncHandler.startInsert(-1, null, APIProvider.followingUri, values);
    }

    /**
     * Save user into our content provider table.
     * 
     * @param user the user object to be stored into the table.
     */
    public void saveUserInProviderAsync(User user) {

        ContentResolver cr = mContext.getContentResolver();

        // The _id query runs on the handler's worker thread, and onQueryComplete then runs on the
        // calling thread's Looper and starts an update or insert, which are asynchronous too. It
        // is the same upsert as saveUserInProvider, so column changes belong in both.
        AsyncQueryHandler asyncHandler = new AsyncQueryHandler(cr) {

            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

                // The cookie is the User passed to startQuery below, which carries the data from
                // the query to the write.
                User user = (User) cookie;

                ContentValues values = new ContentValues();

                values.put("user_id", user.id);
                values.put("web_url", user.web_url);
                values.put("biography", user.biography);
                values.put("username", user.username);
                values.put("display_name", user.display_name);

                if (user.avatar != null) {
                    values.put("avatar_large", user.avatar.large_url);
                    values.put("avatar_medium", user.avatar.medium_url);
                    values.put("avatar_small", user.avatar.small_url);
                }

                values.put("num_videos", user.num_videos);
                values.put("num_followers", user.num_followers);
                values.put("num_following", user.num_following);
                values.put("num_views", user.num_views);
                values.put("is_followed_by", user.is_followed_by);
                values.put("is_following", user.is_following);

                values.put("firebase_jwt", user.firebase_jwt);

                values.put("archive_casts", user.archive_casts);

                // A null or empty cursor, as when no row has this user_id, leads to an insert.
                if (cursor != null && cursor.moveToFirst()) {
                    startUpdate(-1, null, ContentUris.withAppendedId(APIProvider.usersUri,
                            cursor.getInt(0)), values, null, null);
                } else {
                    startInsert(-1, null, APIProvider.usersUri, values);
                }

                IOUtils.closeQuietly(cursor);
                super.onQueryComplete(token, cookie, cursor);
            }
        };

        asyncHandler.startQuery(-1, user, APIProvider.usersUri, new String[] {
            "_id"
        }, "user_id = ?", new String[] { user.id
        }, null);
    }

    /**
     * This overload returns an Observable; the next one delivers the same lookup to a Retrofit
     * callback.
     */
    public Observable<User> show(String userId) {
        return mUserAPI.show(userId);
    }

    public void show(String userId, Callback<User> callback) {
        mUserAPI.show(userId, callback);
    }

    public void unfollow(String userId, Callback<User> callback) {
        mUserAPI.unfollow(userId, callback);
    }
}
