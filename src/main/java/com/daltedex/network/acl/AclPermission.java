/*
 * Permission levels sent over the wire, converted to and from AccessLevel.
 */
package com.daltedex.network.acl;

import com.daltedex.data.AccessLevel;

public enum AclPermission {
	NONE,
	READ,
	WRITE;

	static AclPermission from(AccessLevel access) {
		if (access == null) return NONE;
		return access.canWrite() ? WRITE : READ;
	}

	AccessLevel toAccessLevel() {
		// NONE and READ both convert to AccessLevel.READ.
		return this == WRITE ? AccessLevel.WRITE : AccessLevel.READ;
	}
}
