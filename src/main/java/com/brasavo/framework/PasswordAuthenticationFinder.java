/*
 * Contract for finding credentials for an authentication request described by realm, host, port,
 * protocol, prompt, scheme, URL and request type.
 */
package com.brasavo.framework;

import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;

public interface PasswordAuthenticationFinder {

	PasswordAuthentication find(String crealm, InetAddress addr, int port, String protocol, String prompt, String scheme, URL url, String reqType);
	
}
