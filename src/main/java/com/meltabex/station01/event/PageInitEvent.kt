/*
 * Event that carries a single string type.
 */
package com.meltabex.station01.event

class PageInitEvent(val type: String)
