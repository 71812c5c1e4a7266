/*
 * Installs a JVM-wide java.net.Authenticator that forwards each credential request, with all its
 * request details, to a PasswordAuthenticationFinder.
 */
package com.brasavo.framework;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class GlobelAuthenticator extends Authenticator {

    private PasswordAuthenticationFinder finder;

    private GlobelAuthenticator(PasswordAuthenticationFinder passwordAuthenticationFinder) {
        super();
        this.finder = passwordAuthenticationFinder;
    }

    /**
     * Replaces whatever default Authenticator was set, so the finder answers every later
     * credential request made through java.net. The private constructor makes this the only way to
     * create one.
     */
    public static void init(PasswordAuthenticationFinder passwordAuthenticationFinder) {
        Authenticator.setDefault(new GlobelAuthenticator(passwordAuthenticationFinder));
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {

        // Without a finder the base Authenticator answer is returned, which is null, meaning no
        // credentials.
        if (finder == null) {
            return super.getPasswordAuthentication();
        }

        RequestorType requestorType = this.getRequestorType();

        // The requestor type is passed by its enum name, such as PROXY or SERVER, or as null when
        // it was not set.
        return finder.find(this.getRequestingHost(), this.getRequestingSite(), this.getRequestingPort(),
                this.getRequestingProtocol(), this.getRequestingPrompt(), this.getRequestingScheme(),
                this.getRequestingURL(), (requestorType == null) ? null : requestorType.name());

    }

}
