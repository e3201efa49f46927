package com.jaltebex.mikecelular;

import java.util.Locale;

/** Accepts only localhost, .local hosts and private IPv4 addresses, with an optional port. */
public final class MikePrivateAddressPolicy {
    private MikePrivateAddressPolicy() {}

    public static String normalize(String rawAddress) {
        if (rawAddress == null) return null;
        String value = rawAddress.trim().toLowerCase(Locale.ROOT);
        if (value.startsWith("http://")) value = value.substring(7);
        if (value.startsWith("https://") || value.contains("/") || value.contains("?")
                || value.contains("#") || value.contains("@")) return null;
        // Splitting at the first colon only means "a:1:2" leaves "1:2" as the port, which fails to
        // parse and yields null.
        String[] parts = value.split(":", 2);
        if (parts.length == 0 || parts[0].isEmpty()) return null;
        int port = 47889;
        if (parts.length == 2) {
            try { port = Integer.parseInt(parts[1]); } catch (Exception ex) { return null; }
        }
        if (port < 1 || port > 65535 || !allowedHost(parts[0])) return null;
        return parts[0] + ":" + port;
    }

    static boolean allowedHost(String host) {
        if ("localhost".equals(host) || host.endsWith(".local")) return true;
        try {
            String[] octets = host.split("\\.");
            if (octets.length != 4) return false;
            int first = Integer.parseInt(octets[0]), second = Integer.parseInt(octets[1]);
            int third = Integer.parseInt(octets[2]), fourth = Integer.parseInt(octets[3]);
            if (first < 0 || first > 255 || second < 0 || second > 255
                    || third < 0 || third > 255 || fourth < 0 || fourth > 255) {
                return false;
            }
            return first == 10
                    || first == 127
                    || (first == 192 && second == 168)
                    || (first == 172 && second >= 16 && second <= 31);
        } catch (Exception ex) {
            return false;
        }
    }
}
