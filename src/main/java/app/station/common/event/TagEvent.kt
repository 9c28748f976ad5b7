/*
 * Holds one event as an action and an id, each of which may be null.
 */
package app.station.common.event

class TagEvent(val action: String?, val id: String?)
