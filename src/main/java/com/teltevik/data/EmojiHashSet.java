/*
 * Stores IconData entries in an open-addressing table keyed by first emoji codepoint, probing
 * onward with successor until a NULL slot. Lookups go by one codepoint, matching only entries
 * whose second codepoint is -1, or by a two-codepoint pair.
 */
package com.teltevik.data;

import com.teltevik.IconData;

public class EmojiHashSet extends CustomHashSet<IconData> {

    public EmojiHashSet(int maxKeys) {
        super(maxKeys);
    }

    @Override
    protected void generateKeys(int maxKeys) {
        keys = new IconData[maxKeys];
    }

    /**
     * Rejects NULL and a full table, then takes the first NULL slot on the probe chain; an equal
     * entry is not detected, so putting the same icon twice stores two copies.
     */
    @Override
    public IconData put(IconData key) {
        if (key == NULL) {
            throw new IllegalArgumentException("key cannot be " + NULL);
        }

        if (size == keys.length) {
            throw new IllegalStateException("map is full");
        }
        int index = indexFor(key.firstEmojiCodepoint);
        while (keys[index] != NULL) {
            index = successor(index);
        }
        keys[index] = key;
        size++;
        return key;
    }

    @Override
    public IconData get(IconData key) {
        throw new UnsupportedOperationException();
    }

    public IconData get(int key) {
        int index = indexFor(key);
        IconData possibleResult = keys[index];
        int probes = 0;
        // The probe count caps the walk at keys.length, so a table with no NULL slot still ends
        // and returns NULL.
        while (possibleResult != NULL && probes++ < keys.length) {
            if (possibleResult.firstEmojiCodepoint == key && possibleResult.secondEmojiCodepoint == -1) {
                return possibleResult;
            }
            index = successor(index);
            possibleResult = keys[index];
        }
        return NULL;
    }

    /**
     * key needs at least two elements; both codepoints must match, and the search starts at the
     * slot of key[0], as in put.
     */
    public IconData get(int[] key) {
        int index = indexFor(key[0]);
        IconData possibleResult = keys[index];
        int probes = 0;
        while (possibleResult != NULL && probes++ < keys.length) {
            if (possibleResult.firstEmojiCodepoint == key[0] && possibleResult.secondEmojiCodepoint == key[1]) {
                return possibleResult;
            }

            index = successor(index);
            possibleResult = keys[index];
        }
        return NULL;
    }

    /**
     * Math.abs keeps the index non-negative for negative keys; e.g. key -7 with 10 slots gives -7
     * % 10 = -7, so index 7.
     */
    private int indexFor(int key) {
        return Math.abs(key % keys.length);
    }
}
