package ru.galtatra.util;

public class Version {
    /**
     * Compares dotted numeric versions part by part; a missing part counts as 0.
     *
     * @return negative, 0 or positive as v1 is older than, the same as or newer than v2
     */
    public static int compareVersions(String v1, String v2) {
        String[] parts1 = v1.trim().split("\\.");
        String[] parts2 = v2.trim().split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            int p1 = i < parts1.length ? Integer.parseInt(parts1[i].trim()) : 0;
            int p2 = i < parts2.length ? Integer.parseInt(parts2[i].trim()) : 0;
            if (p1 != p2) {
                return Integer.compare(p1, p2);
            }
        }
        return 0;
    }
}
