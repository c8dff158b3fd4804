/*
 * One stretch of a page on screen, in elapsedRealtime milliseconds: it starts with start == end,
 * and end moves when the page is paused.
 */
package com.dorrezo.space.code

class TimeRange(val start: Long, var end: Long)
