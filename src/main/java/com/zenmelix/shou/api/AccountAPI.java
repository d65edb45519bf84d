package com.zenmelix.shou.api;

import android.content.Context;

import com.zenmelix.shou.api.model.Account;
import com.zenmelix.shou.api.model.Ban;
import com.zenmelix.shou.api.model.Payment;
import com.zenmelix.shou.api.model.PurchaseWrapper;
import com.zenmelix.shou.api.model.User;

import java.util.List;

import retrofit.Callback;

import rx.Observable;

/**
 * Sign-in, sign-up, profile edit, password recovery, friends, chat bans and cash payments.
 */
public class AccountAPI extends BaseAPI {

    private IAccountAPI mAccountAPI;

    public AccountAPI(Context ctx) {
        super(ctx);
        mAccountAPI = getRestAdapter().create(IAccountAPI.class);
    }

    /**
     * identify is an email or a username. Bad credentials fail with NotFoundException.
     */
    public Observable<User> loginByIdentify(String identify, String password) {
        return mAccountAPI.login(identify, password);
    }

    public Observable<User> create(Account account) {
        return mAccountAPI.create(account);
    }

    public Observable<User> update(Account account) {
        return mAccountAPI.update(account);
    }

    public Observable<Object> recoverPassword(String identify) {
        return mAccountAPI.recoverPassword(identify);
    }

    public Observable<Object> resetPassword(String password, String resetToken) {
        return mAccountAPI.resetPassword(password, resetToken);
    }

    public Observable<List<User>> findFriends() {
        return mAccountAPI.findFriends();
    }

    /**
     * Follows all the given users and answers the refreshed friend list.
     */
    public Observable<List<User>> followFriends(String[] userIds) {
        return mAccountAPI.followFriends(userIds);
    }

    public void ban(String userId, Callback<Ban> callback) {
        mAccountAPI.ban(userId, callback);
    }

    public void unban(String userId, Callback<Ban> callback) {
        mAccountAPI.unban(userId, callback);
    }

    public void checkBanStatus(String userId, Callback<Ban> callback) {
        mAccountAPI.checkBanStatus(userId, callback);
    }

    /**
     * Users the signed-in user has banned from their chat.
     */
    public Observable<List<User>> bannedUsers() {
        return mAccountAPI.bannedUsers();
    }

    public Observable<Payment> payment(PurchaseWrapper purchase) {
        return mAccountAPI.payment(purchase);
    }
}
