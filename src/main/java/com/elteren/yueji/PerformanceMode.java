/*
 * Holds one compile-time flag, FAST_LISTS, fixed at false.
 */
package com.elteren.yueji;

final class PerformanceMode {
	static final boolean FAST_LISTS = false;
}
