/*
 * Keeps one controller per account number, created on first request and reused after that. Each
 * controller caches users by id in a concurrent map: putUser replaces any earlier entry with the
 * same id, and getUser returns null for an id that was never put.
 */
package org.telegram.messenger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.telegram.tgnet.TLRPC;

public class MessagesController {
	private static final Map<Integer, MessagesController> instances = new ConcurrentHashMap<>();
	private final Map<Long, TLRPC.User> users = new ConcurrentHashMap<>();

	public static MessagesController getInstance(int account) {
		return instances.computeIfAbsent(account, a -> new MessagesController());
	}

	public TLRPC.User getUser(long id) {
		return users.get(id);
	}

	public void putUser(TLRPC.User user) {
		users.put(user.id, user);
	}
}
