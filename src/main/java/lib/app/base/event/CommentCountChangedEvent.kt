/*
 * Event object holding a nullable listId that is fixed at construction.
 */
package lib.app.base.event

class CommentCountChangedEvent(val listId: String?)
