package com.melsavik.synchronization;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.microsoft.identity.client.AuthenticationResult;

/**
 * An outside sign-in account linked to the user. Type 0 is Google and 1 Microsoft, the same
 * numbers the stored id token ends with. The id is the server's; the external id is the
 * provider's. A new account carries the provider's id token so the server can check the link.
 */
public class SocialAccount {

    private int id;
    private int type;
    private String external_id;
    private String name;
    private String email;
    private String token;

    public static SocialAccount createWithGoogle(GoogleSignInAccount account) {
        SocialAccount socialAccount = new SocialAccount();
        socialAccount.type = 0;
        socialAccount.external_id = account.getId();
        socialAccount.email = account.getEmail();
        socialAccount.name = joinName(account.getGivenName(), account.getFamilyName());
        socialAccount.token = account.getIdToken();
        return socialAccount;
    }

    /**
     * The result carries no name or e-mail; the server fills them in from the token.
     */
    public static SocialAccount createWithMicrosoft(AuthenticationResult result) {
        SocialAccount socialAccount = new SocialAccount();
        socialAccount.type = 1;
        socialAccount.external_id = result.getUniqueId();
        socialAccount.token = result.getIdToken();
        return socialAccount;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getExternal_id() {
        return external_id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public void updateFieldsFromEntity(SocialAccount socialAccount) {
        this.id = socialAccount.id;
        this.type = socialAccount.type;
        this.external_id = socialAccount.external_id;
        this.name = socialAccount.name;
        this.email = socialAccount.email;
        this.token = socialAccount.token;
    }

    private static String joinName(String givenName, String familyName) {
        if (givenName == null) {
            return familyName;
        }
        return familyName == null ? givenName : givenName + " " + familyName;
    }

}
