/*
 * Event carrying whether the user is now logged in.
 */
package app.shared.common.event

class LoginEvent(val isLogin: Boolean)
