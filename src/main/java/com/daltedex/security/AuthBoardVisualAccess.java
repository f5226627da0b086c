/*
 * Exposes a credential's display frequency text and whether it is inspectable.
 */
package com.daltedex.security;

public interface AuthBoardVisualAccess {
    String afn$credentialDisplayFrequency();
    boolean afn$credentialDisplayInspectable();
}
