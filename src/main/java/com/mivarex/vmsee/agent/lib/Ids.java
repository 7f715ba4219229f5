/*
 * Builds short random IDs from ASCII letters and digits.
 */
package com.mivarex.vmsee.agent.lib;

public class Ids {

	/**
	 * Generate a 6 character, random ID.
	 * 
	 * @return generate id
	 */
	public final static String generateShortId() {
		var buf = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			var rnd = Math.random();
			// Each character is a digit about 20% of the time, lowercase about 40%, and uppercase
			// about 40%.
			if (rnd > 0.8)
				buf.append((char) (48 + (int) (Math.random() * 10)));
			else if (rnd > 0.4)
				buf.append((char) (97 + (int) (Math.random() * 26)));
			else
				buf.append((char) (65 + (int) (Math.random() * 26)));
		}

		return buf.toString();
	}
}
