package com.teltevik.data;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Open addressing hash set backed by a plain array, which avoids the extra
 * entry objects created by <code>java.util.HashSet</code>.
 * Extending this class and implementing the <code>generateKeys</code> method provides
 * a mechanism for adding and looking up elements in the key table.
 */
public abstract class CustomHashSet<T> implements Iterable<T>{
	protected T[] keys;
	/* Value which marks an empty slot in the key table */
	protected T NULL = null;

	/** The factor used to create a bigger table in order to ensure
	 * that the chances of a key being put in the original index is high
	 */
	private final static float LOAD_FACTOR = 1.5f;

	protected int size;

	/* Number of slots in the key table */
	private int capacity;
    
    public CustomHashSet(int originalCapacity){
    	// Truncated and at least 1. For example, 10 gives 15, while 1 and 0 both give 1.
    	capacity = (int) (originalCapacity * LOAD_FACTOR);
    	if (capacity < 1)
    		capacity = 1;
        // Subclasses must assign keys an array of exactly capacity slots. Probing uses
        // keys.length, while the iterator uses capacity.
        generateKeys(capacity);
        
        /* At this point, no elements have been added yet */
        Arrays.fill(keys, NULL);
    }

    protected abstract void generateKeys(int capacity);

    /**
     * Add key to table.
     * 
     * @param key
     * @return the value added
     * @throws IllegalArgumentException if key is null
     * @throws IllegalStateException if full
     */
    public T put(T key){
        // Compared by reference with the NULL marker.
        if (key == NULL) {
        	throw new IllegalArgumentException("key cannot be " + NULL);
        }
        if (size == keys.length) {
        	throw new IllegalStateException("map is full");
        }

        // No equal key is looked for, so putting the same key twice fills two slots.
        for (int index = indexFor(key); ; index = successor(index)) {
            T k = keys[index]; // one read!
            if (k == NULL) { 
                keys[index] = key;
                size++;
                return key;
            }
        }
    }
    
    /**
     * Get key from table.
     * 
     * @param key
     * @return the stored key equal to the given one, or NULL if there is none
     * @throws IllegalArgumentException if key is null
     */
    public T get(T key){
        if (key == NULL) {
        	throw new IllegalArgumentException("key cannot be " + NULL); 
        }

        int index = indexFor(key);
        // Probe at most every slot once, so a full table doesn't loop forever
        for (int probes = 0; probes < keys.length; probes++, index = successor(index)) {
            T k = keys[index];
            if (k == NULL) {
            	return NULL;
            }
            else if (k.hashCode() == key.hashCode() && k.equals(key)){
        		return k;
            }
        }
        return NULL;
    }

    private int indexFor(T key) {
    	// The remainder can be negative, so its absolute value is taken. For example, hash -7 with
    	// length 5 gives -2, then 2.
    	return Math.abs(key.hashCode() % keys.length);
    }
    
    protected int successor(int index) {
        // Wraps from the last slot back to 0.
        if (++index >= keys.length) index -= keys.length;
        return index;
    }
    
    /* For(String s : customHashSet) */
    @Override
	public Iterator<T> iterator() {
		Iterator<T> it = new Iterator<T>(){
    		private int currentIndex = 0;
    		
			@Override
			public boolean hasNext() {
				// Skips empty slots. next() called without hasNext() may return an empty slot.
				while(currentIndex < capacity && keys[currentIndex] == null){
    			    currentIndex++;
				}
				
				return currentIndex < capacity;
			}

			@Override
			public T next() {
				return keys[currentIndex++];
			}

			@Override
			public void remove() {
				// Removal is not supported
			}
    	};
		return it;
	}
}
