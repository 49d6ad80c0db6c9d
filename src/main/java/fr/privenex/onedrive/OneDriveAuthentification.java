/*
 * Owns the MSAL public client and two sign-in strategies, interactive and code, and chooses
 * between them. Construction decodes the scopes and identifiers, builds the client from system
 * properties with decoded fallbacks, and logs one message. signInAsync records the chosen strategy
 * so that signOutAsync later uses the same one. Graph calls get tokens from the provider returned
 * by buildAuthentificationProvider, which silently reuses the first cached account.
 */
package fr.privenex.onedrive;

import com.microsoft.aad.msal4j.IAccount;
import com.microsoft.aad.msal4j.PublicClientApplication;
import com.microsoft.aad.msal4j.SilentParameters;
import com.microsoft.graph.authentication.IAuthenticationProvider;

import fr.privenex.onedrive.models.StringCipher;
import fr.privenex.onedrive.models.UserBasic;

import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Authentification class for Microsoft Graph Onedrive
 */
public class OneDriveAuthentification implements IOneDriveAuthentification {

    /**
     * Holds the two decoded scope names; scopesSet keeps the same values as a set for MSAL calls,
     * so a duplicate name collapses to one entry.
     */
    private final List<String> scopes;

    private final Set<String> scopesSet;

    private final String clientId;
    private final String tenantId;
    private final String autority;

    private final PublicClientApplication pca;
    private final AOneDriveMethodAuthentification methodInteractive;
    private final AOneDriveMethodAuthentification methodCode;

    /**
     * Defaults to Interactive and is replaced by each signInAsync call; signOutAsync reads it to
     * pick the strategy.
     */
    private MethodAuthentification methodAuthentification;

    public OneDriveAuthentification(final OneDriveMonitoring oneDriveMonitoring, final Component refParent) {
        // Constant strings are stored encoded and decoded at runtime
        String[] scopeNames = new String[2];
        int guard = StringCipher.randomValue();
        scopeNames[0] = StringCipher.transform(guard * 3 % guard != 0
                ? StringCipher.transform("", 9) : "", 61 * 9);
        int guard1 = StringCipher.randomValue();
        scopeNames[1] = StringCipher.transform(guard1 * 4 % guard1 == 0 ? ""
                : XorCipher.transform(29, ""), -10 - -27);
        // Arrays.asList gives a fixed-size list backed by the array, and the HashSet copies its
        // values.
        scopes = Arrays.asList(scopeNames);
        scopesSet = new HashSet<String>(scopes);
        int guard2 = StringCipher.randomValue();
        clientId = StringCipher.transform(guard2 * 3 % guard2 != 0
                ? XorCipher.transform(104, "") : "",
                30 + 16);
        int guard3 = StringCipher.randomValue();
        tenantId = StringCipher.transform(guard3 * 5 % guard3 == 0 ? ""
                : XorCipher.transform(113, ""),
                30 + 75);
        int guard4 = StringCipher.randomValue();
        autority = StringCipher.transform(guard4 * 4 % guard4 == 0
                ? "" : StringCipher.transform("", 87),
                -30 + 101);
        methodAuthentification = MethodAuthentification.Interactive;

        methodInteractive = new OneDriveAuthentificationInteractive(oneDriveMonitoring, refParent);
        methodCode = new OneDriveAuthentificationCode(oneDriveMonitoring, refParent);

        try {
            int guard5 = StringCipher.randomValue();
            int guard6 = StringCipher.randomValue();
            // The system properties onedrive.clientId and onedrive.authority override the decoded
            // defaults when they are set.
            pca = PublicClientApplication
                .builder(System.getProperty("onedrive.clientId", StringCipher.transform(guard5 * 5 % guard5 != 0
                        ? StringCipher.transform("", 10) : "", 47 * 25)))
                .authority(System.getProperty("onedrive.authority", StringCipher.transform(guard6 * 2 % guard6 == 0 ? ""
                        : XorCipher.transform(88, ""), 789 / 220)))
                .build();
        }
        catch(MalformedURLException ex) {
            // A malformed authority URL surfaces as an IllegalArgumentException with no message or
            // cause.
            throw new IllegalArgumentException();
        }
        int guard7 = StringCipher.randomValue();
        oneDriveMonitoring.log(StringCipher.transform(guard7 * 2 % guard7 == 0
                ? ""
                : XorCipher.transform(111, ""), 1225 / 222));
    }

    @Override
    public CompletableUtil.CompletableFuturAdv<UserBasic, CompletableUtil.ITaskCancellation> signInAsync(MethodAuthentification methodAuthentification) {
        // The field is assigned before the switch, so it keeps the new value even if the switch
        // then throws.
        this.methodAuthentification = methodAuthentification;
        // A null argument makes the switch throw NullPointerException; an enum value with no case
        // here falls through to the UnsupportedOperationException.
        switch (methodAuthentification) {
            case Interactive: return methodInteractive.signInAsynch(pca, scopesSet);
            case Code:        return methodCode.signInAsynch(pca, scopesSet);
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public CompletableFuture<Void> signOutAsync() {
        switch (methodAuthentification) {
            case Interactive: return methodInteractive.signOutAsynch(pca);
            case Code:        return methodCode.signOutAsynch(pca);
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public CompletableFuture<Boolean> isConnectedAsync() {
        // Counts the cached accounts on the default async executor: zero accounts, or two or more,
        // both give false.
        return pca.getAccounts().thenApplyAsync(accounts -> accounts.stream().count()==1);
    }

    public final IAuthenticationProvider buildAuthentificationProvider() {
        return new IAuthenticationProvider() {
            public CompletableFuture<String> getAuthorizationTokenAsync(URL requestUrl) {
                return pca.getAccounts().thenApplyAsync(accounts -> {
                    // With several cached accounts, the one used is whichever the returned set
                    // yields first, and the code does not choose it.
                    IAccount account = accounts.stream().findFirst().orElse(null);
                    if (account != null) {
                        SilentParameters silentParam = SilentParameters
                            .builder(scopesSet, account)
                            .build();
                        try {
                                // join blocks this async stage until the silent request completes;
                                // a failure there propagates as a CompletionException that fails
                                // the returned future.
                                return pca.acquireTokenSilently(silentParam).join().accessToken();
                        } catch (MalformedURLException ex) {
                            // Wraps the checked exception so it can leave the lambda and fail the
                            // token future.
                            throw new RuntimeException(ex);
                        }
                    }
                    // With no cached account, the future fails with a RuntimeException carrying a
                    // decoded message, so a sign-in must succeed before any Graph call.
                    int guard = StringCipher.randomValue();
                    throw new RuntimeException(StringCipher.transform(guard * 4 % guard != 0
                            ? StringCipher.transform("", 59) : "", 13 * 5));
                });
            }
        };
    }
}
