package com.alnolix.lar.larlib;

import java.time.YearMonth;

/**
 * Reads PAN and expiry off magnetic tracks.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * The PAN of a track: track 1 after the 'B' format code up to '^'; track 2 up to '=' or 'D';
     * track 3 after the 2-digit format code up to '='. A leading sentinel is skipped. Null when there is none.
     */
    public static String extractPAN(String track, int trackNo) {
        if (track == null) {
            return null;
        }
        // Only one leading ';' or '%' is dropped, whatever the track number.
        String t = track.startsWith(";") || track.startsWith("%") ? track.substring(1) : track;
        int start;
        int end;
        switch (trackNo) {
            case 1:
                // A track 1 without the 'B' is read from its first character.
                start = t.startsWith("B") ? 1 : 0;
                end = t.indexOf('^');
                break;
            case 2:
                start = 0;
                end = separator(t);
                break;
            case 3:
                // Track 3 always skips two characters, the format code.
                start = 2;
                end = t.indexOf('=');
                break;
            default:
                throw new IllegalArgumentException("no track " + trackNo);
        }
        // end <= start covers a missing separator (-1) and an empty PAN; any non-digit also gives
        // null.
        if (end <= start || !t.substring(start, end).chars().allMatch(Character::isDigit)) {
            return null;
        }
        return t.substring(start, end);
    }

    /**
     * YYMMDD of a track 2: YYMM after the separator, DD the last day of that month. Null when the track has none.
     */
    public static String extractExpiration(String track2) {
        if (track2 == null) {
            return null;
        }
        int sep = separator(track2);
        // Four characters must follow the separator.
        if (sep < 0 || track2.length() < sep + 5) {
            return null;
        }
        String yymm = track2.substring(sep + 1, sep + 5);
        if (!yymm.chars().allMatch(Character::isDigit)) {
            return null;
        }
        int month = Integer.parseInt(yymm.substring(2));
        // Checked here because YearMonth.of throws on a month outside 1 to 12.
        if (month < 1 || month > 12) {
            return null;
        }
        // The year is taken as 20YY, so leap years count: "=2402..." gives "240229".
        int days = YearMonth.of(2000 + Integer.parseInt(yymm.substring(0, 2)), month).lengthOfMonth();
        return yymm + days;
    }

    private static int separator(String track2) {
        int eq = track2.indexOf('=');
        // 'D' is used only when there is no '=' anywhere in the track.
        return eq >= 0 ? eq : track2.indexOf('D');
    }
}
