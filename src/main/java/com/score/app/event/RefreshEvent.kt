/*
 * Empty EventBus event posted by BallListView.refresh and by SocketClient for refresh frames.
 */
package com.score.app.event

class RefreshEvent
