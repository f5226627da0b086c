/*
 * Exposes the board data that credential security checks read from an implementor.
 */
package com.daltedex.security;

import com.daltedex.data.BoardData;

public interface AuthBoardSecurityAccess {
    BoardData afn$credentialSecurityData();
}
