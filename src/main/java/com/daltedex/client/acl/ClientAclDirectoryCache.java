/*
 * Holds the most recent ACL directory snapshot and remote clear result in volatile static fields,
 * so a reader on any thread sees the last value stored by accept or acceptRemoteClear. clear
 * resets both to placeholders: an OK snapshot with zero numbers and no entries, and an OK clear
 * result with zeros.
 */
package com.daltedex.client.acl;

import com.daltedex.network.acl.AclDirectorySnapshotPayload;
import com.daltedex.network.acl.RemoteClearResultPayload;

import java.util.List;

/// The latest ACL directory snapshot and remote clear result received from the server.
public final class ClientAclDirectoryCache {
	private static final AclDirectorySnapshotPayload EMPTY = new AclDirectorySnapshotPayload(0,
			AclDirectorySnapshotPayload.Result.OK, 0, 0, List.of());
	/**
	 * Starts at the placeholder, so latest returns null only if accept was given null.
	 */
	private static volatile AclDirectorySnapshotPayload latest = EMPTY;
	private static volatile RemoteClearResultPayload latestRemoteClear = new RemoteClearResultPayload(0,
			RemoteClearResultPayload.Result.OK, 0);

	private ClientAclDirectoryCache() {
	}

	public static AclDirectorySnapshotPayload latest() {
		return latest;
	}

	public static void accept(AclDirectorySnapshotPayload snapshot) {
		latest = snapshot;
	}

	public static RemoteClearResultPayload latestRemoteClear() {
		return latestRemoteClear;
	}

	public static void acceptRemoteClear(RemoteClearResultPayload result) {
		latestRemoteClear = result;
	}

	public static void clear() {
		latest = EMPTY;
		latestRemoteClear = new RemoteClearResultPayload(0, RemoteClearResultPayload.Result.OK, 0);
	}
}
