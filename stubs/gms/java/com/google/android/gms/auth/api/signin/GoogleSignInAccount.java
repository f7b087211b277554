package com.google.android.gms.auth.api.signin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play services' class of this name, written from its callers: the signed-in
 * account that auth.api.signin.a.a.b() builds from the JSON stored for it.
 */
public class GoogleSignInAccount
{
    private final String a;
    private final String b;
    
    private GoogleSignInAccount(final String id, final String email) {
        this.a = id;
        this.b = email;
    }
    
    /**
     * Builds the account from JSON such as {"id":"123","email":"someone@example.com"}; throws
     * JSONException when the text is not a JSON object.
     */
    public static GoogleSignInAccount m(final String json) throws JSONException {
        final JSONObject object = new JSONObject(json);
        return new GoogleSignInAccount(object.optString("id", null), object.optString("email", null));
    }
    
    // The account's id
    public String a() {
        return this.a;
    }
    
    // The account's e-mail address
    public String b() {
        return this.b;
    }
}
