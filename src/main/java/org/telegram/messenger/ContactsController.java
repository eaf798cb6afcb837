/*
 * Builds a display name from the user's trimmed first and last names, with null counted as empty.
 * The outer trim drops the joining space when one part is empty, so a user with only the last name
 * "Lovelace" gives "Lovelace".
 */
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

public class ContactsController {
	public static String formatName(TLRPC.User user) {
		String first = user.first_name != null ? user.first_name.trim() : "";
		String last = user.last_name != null ? user.last_name.trim() : "";
		return (first + " " + last).trim();
	}
}
