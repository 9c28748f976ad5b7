/*
 * Carries the raw data text of a score frame received by SocketClient.
 */
package com.score.app.event

class ScoreEvent(val json: String)
