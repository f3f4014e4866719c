package com.lanlalin.singleparty;

/**
 * Receives push contents, which are the typing-notification flag, the typing state and the
 * sending and receiving user ids.
 */
interface NotificationHandler {
	void onPushReceived(
			Boolean isTypingNotification,
			Boolean isTyping,
			Integer fromUserId,
			Integer toUserId);
}
