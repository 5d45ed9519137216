package com.dm.alanwalkermp3fulloffline;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the track info dialog shows beyond the playlist entry: a SHOUTcast server's status (from
 * its 7.html page) or a track's own title and bitrate. Bitrate is in kbit/s.
 */
public class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata("");
    /** The text between the body tags, or the end of the page when there is no closing tag. */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(?:</body|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|amp|lt|gt|quot|apos);");

    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String streamTitle;

    ShoutcastMetadata(String streamTitle) {
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    /**
     * The one shared empty value: no title, all numbers zero.
     */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /**
     * The stream's current song title or the track's title; "" when there is none.
     */
    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Parses a 7.html status page, whose body is
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
     * The song title may contain commas and HTML entities.
     *
     * @throws IllegalArgumentException when the page doesn't have that form
     */
    public static ShoutcastMetadata parse(String page) {
        if (page == null) {
            throw new IllegalArgumentException("No status page");
        }
        Matcher body = BODY.matcher(page);
        String text = body.find() ? body.group(1) : page.replaceAll("<[^>]*>", "");
        String[] fields = text.trim().split(",", 7);
        if (fields.length != 7) {
            throw new IllegalArgumentException("Expected 7 fields in status page, got " + fields.length + ": " + text);
        }
        int[] numbers = new int[6];
        for (int i = 0; i < numbers.length; i++) {
            try {
                numbers[i] = Integer.parseInt(fields[i].trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Field " + (i + 1) + " of status page is not a number: " + fields[i], e);
            }
        }
        ShoutcastMetadata metadata = new ShoutcastMetadata(decodeEntities(fields[6]).trim());
        metadata.currentListeners = numbers[0];
        metadata.streamStatus = numbers[1];
        metadata.peakListeners = numbers[2];
        metadata.maxListeners = numbers[3];
        metadata.uniqueListeners = numbers[4];
        metadata.bitrate = numbers[5];
        return metadata;
    }

    /**
     * Replaces numeric references and the XML entities; anything else is left as it is.
     */
    private static String decodeEntities(String text) {
        Matcher m = ENTITY.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String replacement;
            if (name.charAt(0) == '#') {
                boolean hex = name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X');
                int codePoint = Integer.parseInt(name.substring(hex ? 2 : 1), hex ? 16 : 10);
                replacement = Character.isValidCodePoint(codePoint) ? new String(Character.toChars(codePoint)) : m.group();
            } else if ("amp".equals(name)) {
                replacement = "&";
            } else if ("lt".equals(name)) {
                replacement = "<";
            } else if ("gt".equals(name)) {
                replacement = ">";
            } else if ("quot".equals(name)) {
                replacement = "\"";
            } else {
                replacement = "'";
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
