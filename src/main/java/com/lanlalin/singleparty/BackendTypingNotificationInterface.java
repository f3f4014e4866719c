package com.lanlalin.singleparty;

interface BackendTypingNotificationInterface {

    /**
     * status is a boxed Integer and may be null, so unboxing it throws.
     */
    void onTypingNotificationResponse(Integer status, String error);
}
