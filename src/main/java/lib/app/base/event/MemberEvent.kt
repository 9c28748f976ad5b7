/*
 * Event class with no fields; its type alone carries the message.
 */
package lib.app.base.event

class MemberEvent
