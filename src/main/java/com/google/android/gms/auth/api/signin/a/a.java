/*
 * Keeps one process-wide instance, bound to the application context, for reading sign-in data from
 * the "com.google.android.gms.signin" shared preferences. b() reads the default account id, then
 * reads the JSON stored under "googleSignInAccount:<id>" and parses it into an account. Every
 * preference read goes through c(), which holds the instance lock mLk. The static lock sLk guards
 * creation of the single instance.
 */
package com.google.android.gms.auth.api.signin.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.GuardedBy;

import org.json.JSONException;

public class a
{
    private static final Lock sLk = new ReentrantLock();
    @GuardedBy("sLk")
    private static a sInstance;
    @GuardedBy("mLk")
    private final SharedPreferences mPrefs;
    private final Lock mLk = new ReentrantLock();
    
    /**
     * Mode 0 opens the preferences file as private to the app.
     */
    a(final Context context) {
        mPrefs = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }
    
    /**
     * Only the first call's context is used. Later calls return the same instance and ignore their
     * context apart from the null check.
     */
    public static a a(final Context context) {
        Preconditions.checkNotNull(context);
        sLk.lock();
        try {
            if (sInstance == null) {
                // Storing the application context keeps the singleton from holding on to the
                // caller's activity or service.
                sInstance = new a(context.getApplicationContext());
            }
            return sInstance;
        }
        finally {
            sLk.unlock();
        }
    }
    
    // Builds a stored key of the form "prefix:id"
    private static final String storedKey(final String prefix, final String id) {
        // The capacity fits the result exactly. For example, prefix "googleSignInAccount" (19
        // chars) and id "abc" give 19 + 1 + 3 = 23, producing "googleSignInAccount:abc".
        final StringBuilder sb = new StringBuilder(prefix.length() + 1 + String.valueOf(id).length());
        sb.append(prefix);
        sb.append(":");
        sb.append(id);
        return sb.toString();
    }
    
    /**
     * Returns null when no default id is stored, when the id is empty, when no JSON exists for it,
     * or when the JSON fails to parse.
     */
    public GoogleSignInAccount b() {
        final String accountId = this.c("defaultGoogleSignInAccount");
        if (!TextUtils.isEmpty(accountId)) {
            final String accountJson = this.c(storedKey("googleSignInAccount", accountId));
            if (accountJson != null) {
                try {
                    return GoogleSignInAccount.m(accountJson);
                }
                catch (JSONException ex) {
                    return null;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns null when the key is absent.
     */
    protected final String c(final String key) {
        this.mLk.lock();
        try {
            return this.mPrefs.getString(key, null);
        }
        finally {
            this.mLk.unlock();
        }
    }
}
