/*
 * Holds a user's id, which serves as the cache key and chooses the avatar color, and first and
 * last names that may be null.
 */
package org.telegram.tgnet;

public class TLRPC {
	public static class User {
		public long id;
		public String first_name;
		public String last_name;
	}
}
