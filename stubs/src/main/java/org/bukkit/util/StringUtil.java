// Stand-in for the Bukkit API: string helpers for tab completion.
package org.bukkit.util;

import java.util.Collection;

public final class StringUtil {

    public static <T extends Collection<? super String>> T copyPartialMatches(String token, Iterable<String> options, T matches) {
        for (String option : options) {
            if (option.regionMatches(true, 0, token, 0, token.length())) {
                matches.add(option);
            }
        }
        return matches;
    }
}
