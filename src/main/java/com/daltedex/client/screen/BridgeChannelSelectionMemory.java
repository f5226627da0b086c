/*
 * Session-scoped map from dimension name and block position to the last chosen channel id, bounded
 * to 256 entries. Each recall or remember first checks the caller's connection object; a different
 * one wipes all entries, and null makes both calls store nothing and return nothing. An empty
 * string from recall means nothing is remembered.
 */
package com.daltedex.client.screen;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Remembers the last selected bridge channel per dimension and block position
 * for the current connection. A different connection clears the memory.
 */
public final class BridgeChannelSelectionMemory
{
    /** Bound on remembered selections; the least recently used entry is evicted first. */
    static final int MAX_ENTRIES = 256;

    private static final int MAX_CHANNEL_ID_LENGTH = 128;
    private static final int MAX_DIMENSION_LENGTH = 256;
    /**
     * Access-ordered: getOrDefault and put move an entry to the end, so the iterator's first key
     * is the least recently used.
     */
    private static final Map<Key, String> SELECTIONS = new LinkedHashMap<>(16, 0.75F, true);
    private static Object connection;

    private BridgeChannelSelectionMemory()
    {
    }

    public static String recall(Object currentConnection, String dimension, long blockPosition)
    {
        if (!activate(currentConnection) || !validDimension(dimension))
        {
            return "";
        }
        return SELECTIONS.getOrDefault(new Key(dimension, blockPosition), "");
    }

    public static void remember(
            Object currentConnection,
            String dimension,
            long blockPosition,
            String channelId)
    {
        if (!activate(currentConnection) || !validDimension(dimension))
        {
            return;
        }
        Key key = new Key(dimension, blockPosition);
        // Null or blank ids forget the position; ids over 128 chars are ignored, keeping any
        // earlier value.
        if (channelId == null || channelId.isBlank())
        {
            SELECTIONS.remove(key);
        }
        else if (channelId.length() <= MAX_CHANNEL_ID_LENGTH)
        {
            SELECTIONS.put(key, channelId);
            if (SELECTIONS.size() > MAX_ENTRIES)
            {
                // After this put the map holds 257 entries; dropping the first restores 256.
                SELECTIONS.remove(SELECTIONS.keySet().iterator().next());
            }
        }
    }

    public static void clear()
    {
        SELECTIONS.clear();
        connection = null;
    }

    private static boolean activate(Object currentConnection)
    {
        if (currentConnection == null)
        {
            return false;
        }
        // Compared by reference, so even an equal but distinct connection object clears the
        // memory.
        if (connection != currentConnection)
        {
            clear();
            connection = currentConnection;
        }
        return true;
    }

    private static boolean validDimension(String dimension)
    {
        return dimension != null
                && !dimension.isBlank()
                && dimension.length() <= MAX_DIMENSION_LENGTH;
    }

    private record Key(String dimension, long blockPosition)
    {
    }
}
