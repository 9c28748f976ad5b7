/*
 * Carries a type code, an id, and a chat type that defaults to an empty string.
 */
package app.common.base.event

class GroupMsg(val type: Int, val id: String, val chatType: String = "")
