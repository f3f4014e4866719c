package com.lanlalin.singleparty;

interface BackendTypingNotificationInterface {

    /**
     * userId is a boxed Integer and may be null, so unboxing it throws.
     */
    void onTypingNotificationResponse(Integer userId, String error);
}
