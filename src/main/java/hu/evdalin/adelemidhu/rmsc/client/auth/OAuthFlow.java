/*
 * Names the four OAuth flow kinds as enum constants, spelled in lower camel case.
 */
package hu.evdalin.adelemidhu.rmsc.client.auth;

public enum OAuthFlow {
    accessCode, implicit, password, application
}
