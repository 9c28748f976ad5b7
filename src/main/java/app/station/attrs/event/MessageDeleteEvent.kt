/*
 * Event carrying a delete type code and optional content.
 */
package app.station.attrs.event

class MessageDeleteEvent(val type: Int, val content: String?)
