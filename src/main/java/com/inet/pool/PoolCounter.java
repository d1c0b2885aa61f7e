package com.inet.pool;

/**
 * Struct for storing access counter
 */
class PoolCounter {
	
	/**
	 * Number of accesses counted for the entry this struct belongs to.
	 */
	int count;

	/**
	 * Time in milliseconds tied to count; which event it marks depends on the caller.
	 */
	long timestamp;
}
