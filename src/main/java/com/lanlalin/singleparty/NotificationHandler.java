package com.lanlalin.singleparty;

/**
 * Receives push contents, which are cache-clearing flags and the sending and receiving heart
 * numbers.
 */
interface NotificationHandler {
	void onPushReceived(
			Boolean shouldClearChatCache,
			Boolean shouldClearAllHeartsCache,
			Integer sendingHeartNumber,
			Integer receivingHeartNumber);
}
