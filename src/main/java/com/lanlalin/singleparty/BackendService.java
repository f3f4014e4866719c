package com.lanlalin.singleparty;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import com.lanlalin.singleparty.models.Message;
import com.lanlalin.singleparty.models.Party;
import com.lanlalin.singleparty.models.RegisterResponse;
import com.lanlalin.singleparty.models.RetrievedConnection;
import com.lanlalin.singleparty.models.RetrievedMessage;
import com.lanlalin.singleparty.models.SendMessageResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles communication with backend.
 * @singleton
 */
class BackendService {
    /* Singleton instance */
    private static BackendService instance = null;

    /* Url for all backend calls; the system property flirtparty.backend sets another */
    private static final String URL = System.getProperty("flirtparty.backend", "https://backend.example/");
    /* Logging information tag for usage with logger */
    private static final String TAG = "Backend";

    /* Reference to all parties in range found by getPartiesInRage call. */
    private ArrayList<Party> partiesInRange = new ArrayList<>();
    /* Reference to registered party id (invalid if null) */
    private Integer partyId;
    /* Reference to registered party name (invalid if null) */
    private String partyName;
    /* Reference to registered party locationName (invalid if null) */
    private String partyLocationName;
    /* Reference to registered user id (invalid if null). Will be reset by calling register successfully */
    private Integer userId;
    /* Reference to registered user number (invalid if null). Will be reset by calling register successfully */
    private Integer userNumber;

    /* Request parameter names */
    private static final String paramOneSignalId = "oneSignalID";
    private static final String paramPartyId = "partyID";
    private static final String paramLocationLatitude = "latitude";
    private static final String paramLocationLongitude = "longitude";
    private static final String paramLocationAccuracy = "accuracy";
    private static final String paramTypingNotification = "typingNotification";
    private static final String paramToUserNumber = "toUserNumber";
    private static final String paramToUserID = "toUserID";
    private static final String paramFromMessageId = "fromMessageID";
    private static final String paramAmount = "amount";
    private static final String paramDirection = "direction";
    private static final String paramSort = "sort";
    private static final String paramMessageContent = "messageContent";
    private static final String paramBlockUserId = "blockUserID";
    private static final String paramLogTag = "logTag";
    private static final String paramLogIsError = "isError";
    private static final String paramLogText = "logText";

    /* HTTP GET action parameter values */
    private static final String actionGetParties = "action=getParties";
    private static final String actionPartyState = "action=isPartyStillActive";
    private static final String actionRegister = "action=register";
    private static final String actionRetrieveConnections = "action=retrieveConnections";
    private static final String actionSendMessage = "action=sendMessage";
    private static final String actionRetrieveMessages = "action=retrieveMessages";
    private static final String actionBlockUser = "action=blockUser";
    private static final String actionLog = "action=log";

    /* Standard HTTP GET parameters */
    private static final String STD_PARAMS = "json=1&os=android";

    /* Defines valid sort orders for backend service */
    public enum Sort {
        /**
         * Each constant carries the exact text the backend expects for the sort parameter.
         */
        ASC("ASC"),
        DESC("DESC");

        private final String sort;

        Sort(String sortName) {
            sort = sortName;
        }

        public boolean equalsName(String otherName) {
            // Compares case-sensitively against the wire text. A null name never matches.
            return (otherName != null) && sort.equals(otherName);
        }

        public String toString() {
            // Returns the wire text. retrieveMessages relies on this through String.valueOf.
            return this.sort;
        }
    }

    /* Defines valid message fetch directions for backend service */
    public enum MsgDirection {
        /**
         * Each constant carries the exact text the backend expects for the direction parameter.
         */
        SUBSEQUENT("SUBSEQUENT"),
        PRECEDING("PRECEDING");

        private final String direction;

        MsgDirection(String dir) {
            direction = dir;
        }

        public boolean equalsName(String otherName) {
            return (otherName != null) && direction.equals(otherName);
        }

        public String toString() {
            // Returns the wire text used as the direction parameter value.
            return this.direction;
        }
    }

    /*
     * Exception if network is not connected.
     */
    public static class NetworkException extends Exception {
        NetworkException() {
        }
        NetworkException(String message) {
            super(message);
        }
    }

    private BackendService() {
    }

    /**
     * Gets singleton instance.
     * @return singleton instance
     */
    static BackendService getInstance() {
        // Created on first use. Every caller shares the same party, user and parties-in-range
        // state.
        if (instance == null) {
            instance = new BackendService();
        }
        return instance;
    }

    /**
     * Gets id of currently registered party.
     * @return registered party id
     */
    public Integer getPartyId() {
        return partyId;
    }
    /**
     * Gets id of currently registered user.
     * @return registered user id
     */
    public Integer getUserId() {
        return userId;
    }
    /**
     * Gets number of currently registered user.
     * @return registered user number
     */
    public Integer getUserNumber() {
        return userNumber;
    }

    /**
     * Gets name of currently registered party.
     * @return registered party name
     */
    public String getPartyName() {
        return partyName;
    }
    /**
     * Gets name of location of currently registered party.
     * @return registered party location name
     */
    public String getPartyLocationName() {
        return partyLocationName;
    }
    /**
     * Sets name of location of currently registered party.
     * @param partyLocationName party location name to be set
     */
    public void setPartyLocationName(String partyLocationName) {
        this.partyLocationName = partyLocationName;
    }
    /**
     * Invalidates all local infos regarding party.
     */
    public void invalidateCurrentPartyAndUser() {
        // Clears every registered value. The getters then return null until the next successful
        // register call.
        partyId = null;
        partyName = null;
        partyLocationName = null;
        userId = null;
        userNumber = null;
    }

    /**
     * Checks whether currently registered party is in list of parties in range.
     * First party in range is assumed to be registered party.
     * @return true if currently registered party is the first party in range,
     *          false otherwise, also if no party is registered or no search has been executed before
     */
    public boolean isRegisteredPartyInRange() {
        boolean partyIsInRange = false;
        try {
            // Only the first party in range is compared. For example, registered id 7 with parties
            // [7, 9] gives true, but [9, 7] gives false. A null partyId, an empty list or a first
            // party without an id all throw and so yield false.
            partyIsInRange = (partyId.intValue() == partiesInRange.get(0).getPartyId().intValue());
        }
        catch(Exception e) {
            // Exception occurs when no party is registered or no party is in range.
            partyIsInRange = false;
        }
        return partyIsInRange;
    }

    /**
     * Checks whether a party is registered.
     * @return True if a party is registered
     */
    public boolean isAnyPartyRegistered() {
        // Both id and name must be set. Setting only a location name never makes a party count as
        // registered.
        return ((partyId != null) && (partyName != null));
    }

    /**
     * Gets parties in range.
     * @param caller Calling class for asynchronous interface
     * @param context Calling context reference
     * @param location Current location of user
     * @throws NetworkException Check for active network before calling. Exception gets thrown if not.
     */
    public void getPartiesInRange(final BackendPartySearchInterface caller, Context context, Location location) throws NetworkException {
        // The network check runs before any request is built. Without a connection the method
        // throws instead of calling back. The same applies to every request except logging.
        String errorMessage = checkNetwork(context);
        if (errorMessage != null) {
            throw new NetworkException(errorMessage);
        }

        ArrayList<String> params = new ArrayList<>();
        // The standard parameters and the action go in the query string, e.g.
        // "?json=1&os=android&osVersion=28&appVersion=1.4&action=getParties". Every other pair
        // goes into the POST body via sendRequest.
        params.add(URL + '?' + getStdParams(context) + '&' + actionGetParties); // URL
        // Here a missing OneSignal id is sent as the literal text "null". The other requests pass
        // the value as is, and sendRequest sends a null value as empty.
        params.add(paramOneSignalId); params.add((PushService.getInstance().getOneSignalUserId() == null) ? "null" : PushService.getInstance().getOneSignalUserId()); // oneSignalID
        // A null location throws inside this block. The request is then dropped with only a log
        // entry: no callback and no NetworkException.
        try {
            params.add(paramLocationLatitude); params.add(String.valueOf(location.getLatitude())); // Latitude
            params.add(paramLocationLongitude); params.add(String.valueOf(location.getLongitude())); // Longitude
            params.add(paramLocationAccuracy); params.add(String.valueOf(location.getAccuracy())); // Accuracy
        }
        catch(Exception e) {
            Log.e(TAG, "Exception during location usage in getPartiesInRange(). Error: " + e.getMessage());
            return;
        }
        String[] paramsArray = params.toArray(new String[params.size()]);

        final BackendRequesterTask backendTask = new BackendRequesterTask() {
            @Override
            protected void onPostExecute(String response) {
                // onPostExecute runs on the main thread, so all state fields are written there.
                // The caller gets (result, "") on success and (null, message) on failure. For a
                // non-JSON body the message is the raw response text.
                try {
                    // Try to convert json to party list and call caller with parties
                    JSONObject jObject = new JSONObject(response);
                    // The stored list is replaced on every answer and emptied on every error.
                    // isRegisteredPartyInRange therefore reflects only the latest search.
                    partiesInRange = JsonAdapter.convertToPartyList(jObject);
                    caller.onPartiesReceived(partiesInRange, "");
                } catch (JSONException e) {
                    // json conversion was not possible -> Return unknown error message
                    partiesInRange = new ArrayList<>();
                    caller.onPartiesReceived(null, response);
                } catch (ResponseErrorException e) {
                    // error was found in response
                    partiesInRange = new ArrayList<>();
                    caller.onPartiesReceived(null, e.getMessage());
                } catch (Exception e) {
                    // Any other exception, including one thrown inside the caller's callback, is
                    // only logged. The caller gets no callback for it, and partiesInRange keeps
                    // whatever it held. The other requests behave the same way.
                    Log.e(TAG, "Error occurred in getPartiesInRange() onPostExecute: " + e.getMessage());
                }
            }
        };
        // By default AsyncTask.execute queues tasks on one shared serial background thread, so
        // requests run one at a time in call order.
        backendTask.execute(paramsArray);
    }

    /**
     * Checks if given party is still active.
     * @param caller Calling class for asynchronous interface
     * @param context Calling context reference
     * @throws NetworkException Check for active network before calling. Exception gets thrown if not.
     */
    public void checkIfPartyIsStillActive(final BackendPartyStateInterface caller, Context context) throws NetworkException {
        String errorMessage = checkNetwork(context);
        if (errorMessage != null) {
            throw new NetworkException(errorMessage);
        }

        ArrayList<String> params = new ArrayList<>();
        params.add(URL + '?' + getStdParams(context) + '&' + actionPartyState); // URL
        params.add(paramOneSignalId); params.add(PushService.getInstance().getOneSignalUserId()); // oneSignalID
        // String.valueOf on a null partyId yields the text "null", so this request still goes out
        // when no party is registered.
        params.add(paramPartyId); params.add(String.valueOf(partyId)); // partyID
        String[] paramsArray = params.toArray(new String[params.size()]);

        BackendRequesterTask backendTask = new BackendRequesterTask() {
            @Override
            protected void onPostExecute(String response) {
                try {
                    JSONObject jObject = new JSONObject(response);
                    Boolean isActive = JsonAdapter.isPartyActive(jObject);
                    // A false result clears all party and user state before the caller is
                    // notified, so isAnyPartyRegistered is already false inside the callback.
                    if (!isActive) {
                        invalidateCurrentPartyAndUser();
                    }
                    caller.onPartyStateReceived(isActive, "");
                } catch (JSONException e) {
                    // json conversion was not possible -> return unknown error message
                    caller.onPartyStateReceived(null, response);
                } catch (ResponseErrorException e) {
                    // error was found in response
                    caller.onPartyStateReceived(null, e.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, "Error occurred in checkIfPartyIsStillActive() onPostExecute: " + e.getMessage());
                }
            }
        };
        backendTask.execute(paramsArray);
    }

    /**
     * Registers given party.
     * @param caller Calling class for asynchronous interface
     * @param context Calling context reference
     * @param partyToRegister Party to register at
     * @throws NetworkException Check for active network before calling. Exception gets thrown if not.
     */
    public void register(final BackendPartyRegisterInterface caller, Context context, final Party partyToRegister) throws NetworkException {
        String errorMessage = checkNetwork(context);
        if (errorMessage != null) {
            throw new NetworkException(errorMessage);
        }

        ArrayList<String> params = new ArrayList<>();
        params.add(URL + '?' + getStdParams(context) + '&' + actionRegister); // URL
        params.add(paramOneSignalId); params.add(PushService.getInstance().getOneSignalUserId()); // oneSignalID
        params.add(paramPartyId); params.add(String.valueOf(partyToRegister.getPartyId())); // partyID
        String[] paramsArray = params.toArray(new String[params.size()]);

        BackendRequesterTask backendTask = new BackendRequesterTask() {
            @Override
            protected void onPostExecute(String response) {
                try {
                    JSONObject jObject = new JSONObject(response);
                    RegisterResponse registerResponse = JsonAdapter.parseRegisterResponse(jObject);
                    // The party id is taken from the backend's answer, while name and location
                    // come from the party object the caller passed in.
                    partyId = registerResponse.getPartyId();
                    partyName = partyToRegister.getPartyName();
                    partyLocationName = partyToRegister.getLocationName();
                    userId = registerResponse.getUserId();
                    userNumber = registerResponse.getUserNumber();
                    // State is stored before the callback, so the caller can already read
                    // getPartyId, getUserId and getUserNumber inside it.
                    caller.onPartyRegisterReceived(registerResponse, "");
                } catch (JSONException e) {
                    // json conversion was not possible -> return unknown error message
                    caller.onPartyRegisterReceived(null, response);
                } catch (ResponseErrorException e) {
                    // error was found in response
                    caller.onPartyRegisterReceived(null, e.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, "Error occurred in register() onPostExecute: " + e.getMessage());
                }
            }
        };
        backendTask.execute(paramsArray);
    }

    /**
     * Retrieves all user connections for registered party.
     * @param caller Calling class for asynchronous interface
     * @param context Calling context reference
     * @throws NetworkException Check for active network before calling. Exception gets thrown if not.
     */
    public void retrieveConnections(final BackendPartyConnectionsInterface caller, Context context) throws NetworkException {
        String errorMessage = checkNetwork(context);
        if (errorMessage != null) {
            throw new NetworkException(errorMessage);
        }

        ArrayList<String> params = new ArrayList<>();
        params.add(URL + '?' + getStdParams(context) + '&' + actionRetrieveConnections); // URL
        params.add(paramOneSignalId); params.add(PushService.getInstance().getOneSignalUserId()); // oneSignalID
        params.add(paramPartyId); params.add(String.valueOf(partyId)); // partyID
        String[] paramsArray = params.toArray(new String[params.size()]);

        BackendRequesterTask backendTask = new BackendRequesterTask() {
            @Override
            protected void onPostExecute(String response) {
                try {
                    JSONObject jObject = new JSONObject(response);
                    ArrayList<RetrievedConnection> connections = JsonAdapter.convertToRetrievedConnections(jObject);
                    caller.onPartyConnectionsReceived(connections, "");
                } catch (JSONException e) {
                    // json conversion was not possible -> return unknown error message
                    caller.onPartyConnectionsReceived(null, response);
                } catch (ResponseErrorException e) {
                    // error was found in response
                    caller.onPartyConnectionsReceived(null, e.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, "Error occurred in retrieveConnections() onPostExecute: " + e.getMessage());
                }
            }
        };
        backendTask.execute(paramsArray);
    }

    /**
     * Sends notification to other user that this user is typing.
     * @param caller Calling class for asynchronous interface
     * @param context Calling context reference
     * @param toUserNumber Recipient user number of the notification
     * @param isTyping Indicates if user is still typing
     * @throws NetworkException Check for active network before calling. Exception gets thrown if not.
     */
    public void sendTypingNotification(final BackendTypingNotificationInterface caller, Context context, final Integer toUserNumber, Boolean isTyping) throws NetworkException {
        String errorMessage = checkNetwork(context);
        if (errorMessage != null) {
            throw new NetworkException(errorMessage);
        }

        ArrayList<String> params = new ArrayList<>();
        // Typing notifications reuse the sendMessage action. The typingNotification flag (1 or 0)
        // and the use of toUserNumber instead of toUserID set them apart from real messages.
        params.add(URL + '?' + getStdParams(context) + '&' + actionSendMessage); // URL
        params.add(paramOneSignalId); params.add(PushService.getInstance().getOneSignalUserId()); // oneSignalID
        params.add(paramPartyId); params.add(String.valueOf(partyId)); // partyID
        params.add(paramToUserNumber); params.add(String.valueOf(toUserNumber)); // toUserNumber
        // true is sent as "1" and false as "0". A null isTyping fails on unboxing before any
        // request is made.
        params.add(paramTypingNotification); params.add(String.valueOf((isTyping) ? 1 : 0)); // typingNotification
        String[] paramsArray = params.toArray(new String[params.size()]);

        BackendRequesterTask backendTask = new BackendRequesterTask() {
            @Override
            protected void onPostExecute(String response) {
                try {
                    JSONObject jObject = new JSONObject(response);
                    Integer userId = JsonAdapter.getUserIdFromResponse(jObject);
                    caller.onTypingNotificationResponse(userId, "");
                } catch (JSONException e) {
                    // json conversion was not possible -> return unknown error message
                    caller.onTypingNotificationResponse(null, response);
                } catch (ResponseErrorException e) {
                    // error was found in response
                    caller.onTypingNotificationResponse(null, e.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, "Error occurred in sendTypingNotification() onPostExecute: " + e.getMessage());
                }
            }
        };
        backendTask.execute(paramsArray);
    }

    /**
     * Sends message to given user.
     * @param caller Calling class for asynchronous interface
     * @param context Calling context reference
     * @param message Message which should be send including target user
     * @throws NetworkException Check for active network before calling. Exception gets thrown if not.
     */
    public void sendMessage(final BackendSendMessageInterface caller, Context context, final Message message) throws NetworkException {
        String errorMessage = checkNetwork(context);
        if (errorMessage != null) {
            throw new NetworkException(errorMessage);
        }

        ArrayList<String> params = new ArrayList<>();
        params.add(URL + '?' + getStdParams(context) + '&' + actionSendMessage); // URL
        params.add(paramOneSignalId); params.add(PushService.getInstance().getOneSignalUserId()); // oneSignalID
        params.add(paramPartyId); params.add(String.valueOf(partyId)); // partyID
        params.add(paramToUserID); params.add(String.valueOf(message.getToUserId())); // toUserId
        params.add(paramMessageContent); params.add(String.valueOf(message.getMessageContent())); // messageContent
        String[] paramsArray = params.toArray(new String[params.size()]);

        BackendRequesterTask backendTask = new BackendRequesterTask() {
            @Override
            protected void onPostExecute(String response) {
                try {
                    JSONObject jObject = new JSONObject(response);
                    SendMessageResponse sendMessageResponse = JsonAdapter.parseSendMessageResponse(jObject);
                    caller.onMessageSent(sendMessageResponse, "");
                } catch (JSONException e) {
                    caller.onMessageSent(null, response);
                } catch (ResponseErrorException e) {
                    // error was found in response
                    caller.onMessageSent(null, e.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, "Error occurred in sendMessage() onPostExecute: " + e.getMessage());
                }
            }
        };
        backendTask.execute(paramsArray);
    }

    /**
     * Fetches all messages from given user id, beginning at given message id.
     * @param caller Calling class for asynchronous interface
     * @param context Calling context reference
     * @param toUserid user id for which messages should be fetched
     * @param fromMessageId id of starting message
     * @param amount number of messages to fetch
     * @param direction order to fetch messages - reverse or consecutive, starting at given message
     * @param sort direction of messages (old to new or new to old)
     * @throws NetworkException Check for active network before calling. Exception gets thrown if not.
     */
    public void retrieveMessages(final BackendRetrieveMessegeInterface caller, Context context, final Integer toUserid, Integer fromMessageId, Integer amount, MsgDirection direction, Sort sort) throws NetworkException {
        String errorMessage = checkNetwork(context);
        if (errorMessage != null) {
            throw new NetworkException(errorMessage);
        }

        ArrayList<String> params = new ArrayList<>();
        params.add(URL + '?' + getStdParams(context) + '&' + actionRetrieveMessages); // URL
        params.add(paramOneSignalId); params.add(PushService.getInstance().getOneSignalUserId()); // oneSignalID
        params.add(paramPartyId); params.add(String.valueOf(partyId)); // partyID
        params.add(paramToUserID); params.add(String.valueOf(toUserid)); // toUserId
        params.add(paramFromMessageId); params.add(String.valueOf(fromMessageId)); // fromMessageID
        params.add(paramAmount); params.add(String.valueOf(amount)); // amount
        // The enums' toString supplies the wire text. A null direction or sort is sent as "null",
        // as is a null id or amount.
        params.add(paramDirection); params.add(String.valueOf(direction)); // direction
        params.add(paramSort); params.add(String.valueOf(sort)); // sort
        String[] paramsArray = params.toArray(new String[params.size()]);

        BackendRequesterTask backendTask = new BackendRequesterTask() {
            @Override
            protected void onPostExecute(String response) {
                try {
                    JSONObject jObject = new JSONObject(response);
                    ArrayList<RetrievedMessage> messages = JsonAdapter.convertToRetrievedMessages(jObject);
                    caller.onMessagesReceived(messages, "");
                } catch (JSONException e) {
                    // json conversion was not possible -> return unknown error message
                    caller.onMessagesReceived(null, response);
                } catch (ResponseErrorException e) {
                    // error was found in response
                    caller.onMessagesReceived(null, e.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, "Error occurred in retrieveMessages() onPostExecute: " + e.getMessage());
                }
            }
        };
        backendTask.execute(paramsArray);
    }

    /**
     * Blocks given user from this user.
     * @param caller Calling class for asynchronous interface
     * @param context Calling context reference
     * @param userId Id of user to be blocked
     * @throws NetworkException Check for active network before calling. Exception gets thrown if not.
     */
    public void blockUser(final BackendBlockUserInterface caller, Context context, final Integer userId) throws NetworkException {
        String errorMessage = checkNetwork(context);
        if (errorMessage != null) {
            throw new NetworkException(errorMessage);
        }

        ArrayList<String> params = new ArrayList<>();
        params.add(URL + '?' + getStdParams(context) + '&' + actionBlockUser); // URL
        params.add(paramOneSignalId); params.add(PushService.getInstance().getOneSignalUserId()); // oneSignalID
        params.add(paramPartyId); params.add(String.valueOf(partyId)); // partyID
        params.add(paramBlockUserId); params.add(String.valueOf(userId)); // blockUserID
        String[] paramsArray = params.toArray(new String[params.size()]);

        BackendRequesterTask backendTask = new BackendRequesterTask() {
            @Override
            protected void onPostExecute(String response) {
                try {
                    JSONObject jObject = new JSONObject(response);
                    Boolean isBlocked = JsonAdapter.isUserBlocked(jObject);
                    caller.onBlockUserResponse(isBlocked, "");
                } catch (JSONException e) {
                    // json conversion was not possible -> return unknown error message
                    caller.onBlockUserResponse(null, response);
                } catch (ResponseErrorException e) {
                    // error was found in response
                    caller.onBlockUserResponse(null, e.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, "Error occurred in blockUser() onPostExecute: " + e.getMessage());
                }
            }
        };
        backendTask.execute(paramsArray);
    }

    /**
     * Sends text to backend, so it will be logged.
     * @param context Calling context reference
     * @param tag Supplied tag of log
     * @param logText Supplied log message
     */
    public void sendTextLog(Context context,  @NonNull String tag, String logText) {
        sendLog(context, tag, logText, false);
    }

    /**
     * Sends error text to backend, so it will be logged.
     * @param context Calling context reference
     * @param tag Supplied tag of log
     * @param errorText Supplied log message
     */
    public void sendErrorLog(Context context,  @NonNull String tag, String errorText) {
        sendLog(context, tag, errorText, true);
    }

    /**
     * Sends information to backend, so it will be logged.
     * @param context Calling context reference
     * @param tag Supplied tag of log
     * @param logText Supplied log message
     * @param isError Flag to indicate if logText contains an error
     */
    private void sendLog(Context context,  @NonNull String tag, String logText, boolean isError) {
        // Logging is best effort: without a network it returns silently instead of throwing
        // NetworkException.
        String errorMessage = checkNetwork(context);
        if (errorMessage != null) {
            // Do not send logs as there is no network available
            return;
        }

        ArrayList<String> params = new ArrayList<>();
        params.add(URL + '?' + getStdParams(context) + '&' + actionLog); // URL
        params.add(paramOneSignalId); params.add(PushService.getInstance().getOneSignalUserId()); // oneSignalID
        params.add(paramPartyId); params.add(String.valueOf(partyId)); // partyID
        params.add(paramLogTag); params.add(tag); // logTag
        // logText is sent only when non-empty, so null and "" both reach the backend as an absent
        // parameter.
        if ((logText != null) && (!logText.isEmpty())) {
            params.add(paramLogText);
            params.add(logText); // logText
        }
        // isError is sent only when true. A plain text log carries no isError parameter at all.
        if (isError) {
            params.add(paramLogIsError);
            params.add("1"); // isError
        }
        String[] paramsArray = params.toArray(new String[params.size()]);

        BackendRequesterTask backendTask = new BackendRequesterTask() {
            @Override
            protected void onPostExecute(String response) {
            }
        };
        // The response is ignored, so a failed log request is never reported anywhere.
        backendTask.execute(paramsArray);
    }

    /**
     * Checks if network is available and returns translated error message if not available.
     * @param context calling context
     * @return Either translated error message - in case of no active network connection - or null if ready for communication
     */
    private static String checkNetwork(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network. That case and a
        // disconnected network both yield an error text. A connected network yields null.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        String errorReason = null;
        if (networkInfo != null) {
            if (!networkInfo.isConnected()) {
                Log.e(TAG, "Network is not connected!");
                // The system's own reason is preferred. The localized fallback text is used only
                // when that reason is null or empty.
                errorReason = networkInfo.getReason();
                if ((errorReason == null) || (errorReason.isEmpty())) {
                    errorReason = context.getResources().getString(R.string.err_network_not_connected);
                } else {
                    Log.e(TAG, "Reason: " + errorReason);
                }
            }
        } else {
            errorReason = context.getResources().getString(R.string.err_network_not_connected);
        }
        return errorReason;
    }

    /**
     * Adds standard parameters to GET url.
     * @param context calling context
     * @return parameters to add to url
     */
    private static String getStdParams(Context context) {
        // Import version infos
        String osVersion = String.valueOf(Build.VERSION.SDK_INT);
        String versionName = null;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
            // Example result: "json=1&os=android&osVersion=28&appVersion=1.4". Unlike the POST
            // body, these values are appended to the URL without encoding.
            return STD_PARAMS + "&osVersion=" + osVersion + "&appVersion=" + versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, appVersion is left out rather than failing the
            // request.
            return STD_PARAMS + "&osVersion=" + osVersion;
        }
    }

    /**
     * Asynchronous task sending a request to the backend.
     */
    private abstract class BackendRequesterTask extends AsyncTask<String, Void, String> {
        /**
         * Sends request with given parameters asynchronous to backend.
         * Returns backend response in success case or error string.
         * @param strings all strings for backend request. First string is Url without parameters. Followed by pairs of parameter key and value.
         * @return Response to sent request
         */
        protected String doInBackground(String... strings) {
            String response;
            // The array must hold the URL followed by key/value pairs, so its length is always
            // odd. For example, the URL plus three pairs gives 7. An even length means some key
            // has no value, and 0 means there is no URL at all.
            int numberOfParameters = strings.length;

            // check for correct input - at least one url parameter and pairs of parameter keys and values
            if ((numberOfParameters < 1) || (numberOfParameters % 2 == 0)) {
                // This text is returned as the response. It is not JSON, so onPostExecute passes
                // it to the caller as the error message.
                Log.e(TAG, "Wrong number of parameters! Number: " + numberOfParameters);
                return "Wrong number of parameters!";
            }

            // Load first URL to actual variable.
            String myurl = strings[0];

            // URL parameters - building map
            HashMap<String, String> urlParameters = new HashMap<>();
            // Pairs go into a HashMap. A repeated key keeps only its last value, and the body
            // order follows the map rather than the order in which the methods added the pairs.
            for (int i = 1; i < numberOfParameters; i += 2) {
                // Put key and corresponding value into map
                urlParameters.put(strings[i], strings[i+1]); // key, value
            }

            try {
                response = sendRequest(myurl, urlParameters);
            }
            catch(IOException e) {
                Log.e(TAG, "Unable to send request!");
                // HttpURLConnection.getInputStream throws for 4xx and 5xx statuses, so HTTP errors
                // also end here. The caller then receives this text as its error message.
                response = "Unable to send request";
            }
            return response;
        }

        // onPostExecute handles the results of the AsyncTask.
        protected abstract void onPostExecute(String response);
    }

    /**
     * Creates access for json converted responses. Returns objects.
     */
    private static class JsonAdapter {
        static final String ERROR = "error";
        static final String RESULT = "result";
        static final String PARTY_ID = "partyID";
        static final String PARTY_NAME = "partyName";
        static final String LOCATION_NAME = "locationName";
        static final String INDEX_ID = "indexID";
        static final String TIMESTAMP = "timestamp";
        static final String MESSAGE = "message";
        static final String MESSAGE_ID = "messageID";
        static final String UNREAD = "unread";
        static final String UNREAD_COUNTER = "unreadCounter";
        static final String FROM_USER_ID = "fromUserID";
        static final String FROM_USER_NUMBER= "fromUserNumber";
        static final String TO_USER_ID = "toUserID";
        static final String TO_USER_NUMBER = "toUserNumber";
        static final String IGNORED_USER_NUMBERS = "ignoredUserNumbers";
        static final String USER_ID = "userID";
        static final String USER_NUMBER = "number";

        /**
         * Gets list of parties defined by given json object.
         * @param json response object which should be converted
         * @return ArrayList<Party> of currently available parties
         * @throws ResponseErrorException throws requested message if error is not empty.
         * @throws JSONException throws requested message if json data is not resolvable. Handled as unknown error by caller!
         */
        static ArrayList<Party> convertToPartyList(JSONObject json) throws ResponseErrorException, JSONException {
            String errorMessage;
            ArrayList<Party> parties = new ArrayList<>();

            // Every converter checks error first. A missing error key throws JSONException, and
            // the caller then gets the raw body. A non-empty value throws ResponseErrorException
            // with the backend text. Only an empty string means success.
            errorMessage = json.getString(ERROR);
            if (!errorMessage.isEmpty()) {
                throw new ResponseErrorException(errorMessage);
            }

            // An empty result array yields an empty list, which the caller receives as a success
            // rather than an error.
            JSONArray partiesArray = json.getJSONArray(RESULT);
            for (int i = 0; i < partiesArray.length(); i++) {
                JSONObject jsonParty = partiesArray.getJSONObject(i);
                Integer partyId = jsonParty.getInt(PARTY_ID);
                String partyName = jsonParty.getString(PARTY_NAME);
                String locationName = jsonParty.getString(LOCATION_NAME);

                Party party = new Party();
                party.setPartyId(partyId);
                party.setPartyName(partyName);
                party.setLocationName(locationName);
                parties.add(party);
            }
            return parties;
        }

        /**
         * Gets True defined by given json object if party is still active - False if not.
         * @param json response object which should be converted
         * @return True if party is still active - False if not.
         * @throws ResponseErrorException throws requested message if error is not empty.
         * @throws JSONException throws requested message if json data is not resolvable. Handled as unknown error by caller!
         */
        static Boolean isPartyActive(JSONObject json) throws ResponseErrorException, JSONException {
            String errorMessage;

            errorMessage = json.getString(ERROR);
            if (!errorMessage.isEmpty()) {
                throw new ResponseErrorException(errorMessage);
            }

            // A missing or non-boolean result throws JSONException, so the caller is notified with
            // null instead of a false value.
            return json.getBoolean(RESULT);
        }

        /**
         * Gets register response defined by given json object.
         * @param json response object which should be converted
         * @return Register response containing partyId, userId/Number and blocked user numbers
         * @throws ResponseErrorException throws requested message if error is not empty.
         * @throws JSONException throws requested message if json data is not resolvable. Handled as unknown error by caller!
         */
        static RegisterResponse parseRegisterResponse(JSONObject json) throws ResponseErrorException, JSONException {
            RegisterResponse registerResponse = new RegisterResponse();
            String errorMessage;

            errorMessage = json.getString(ERROR);
            if (!errorMessage.isEmpty()) {
                throw new ResponseErrorException(errorMessage);
            }

            JSONObject result = json.getJSONObject(RESULT);
            registerResponse.setPartyId(result.getInt(PARTY_ID));
            // The user id is read from the indexID key, not from userID as in the other responses.
            registerResponse.setUserId(result.getInt(INDEX_ID));
            registerResponse.setUserNumber(result.getInt(USER_NUMBER));
            JSONArray blockedUserNumbers = result.getJSONArray(IGNORED_USER_NUMBERS);
            for (int i = 0; i < blockedUserNumbers.length(); i++) {
                // The list is created only when the array is non-empty. An empty array means
                // setBlockedUserNumbers is never called.
                if (i == 0) {
                    registerResponse.setBlockedUserNumbers(new ArrayList<Integer>());
                }
                registerResponse.getBlockedUserNumbers().add(blockedUserNumbers.getInt(i));
            }
            return registerResponse;
        }

        /**
         * Gets list of connections defined by given json object.
         * @param json response object which should be converted
         * @return ArrayList<RetrievedConnection> of connections of the registered party
         * @throws ResponseErrorException throws requested message if error is not empty.
         * @throws JSONException throws requested message if json data is not resolvable. Handled as unknown error by caller!
         */
        static ArrayList<RetrievedConnection> convertToRetrievedConnections(JSONObject json) throws ResponseErrorException, JSONException {
            String errorMessage;
            ArrayList<RetrievedConnection> connections = new ArrayList<>();

            errorMessage = json.getString(ERROR);
            if (!errorMessage.isEmpty()) {
                throw new ResponseErrorException(errorMessage);
            }

            JSONArray jsonConnArray = json.getJSONArray(RESULT);
            for (int i = 0; i < jsonConnArray.length(); i++) {
                JSONObject jsonConn = jsonConnArray.getJSONObject(i);

                RetrievedConnection conn = new RetrievedConnection();
                conn.setPartyId(jsonConn.getInt(PARTY_ID));
                conn.setFromUserId(jsonConn.getInt(FROM_USER_ID));
                conn.setFromUserNumber(jsonConn.getInt(FROM_USER_NUMBER));
                conn.setToUserId(jsonConn.getInt(TO_USER_ID));
                // The timestamp below is widened to long before multiplying by 1000. For example,
                // 1,600,000,000 s times 1000 is 1.6e12 ms, far beyond the int limit of about
                // 2.1e9.
                conn.setToUserNumber(jsonConn.getInt(TO_USER_NUMBER));
                // timestamp is given in seconds
                conn.setTimestamp(new Date((long)jsonConn.getInt(TIMESTAMP) * 1000));
                conn.setMessageContent(jsonConn.getString(MESSAGE));
                conn.setUnread(jsonConn.getBoolean(UNREAD));
                conn.setUnreadCount(jsonConn.getInt(UNREAD_COUNTER));
                connections.add(conn);
            }
            return connections;
        }

        /**
         * Gets user id defined by given json object from typing notification result.
         * @param json object which should be converted to a user id
         * @return User id
         * @throws ResponseErrorException throws requested message if error is not empty.
         * @throws JSONException throws requested message if json data is not resolvable. Handled as unknown error by caller!
         */
        static Integer getUserIdFromResponse(JSONObject json) throws ResponseErrorException, JSONException {
            String errorMessage = json.getString(ERROR);
            if (!errorMessage.isEmpty()) {
                throw new ResponseErrorException(errorMessage);
            }
            JSONObject result = json.getJSONObject(RESULT);
            // The result must be an object holding userID. A missing key throws JSONException and
            // is treated as an unknown error.
            return result.getInt(USER_ID);
        }

        /**
         * Gets SendMessageResponse object from json object.
         * @param json object which should be converted an object
         * @return SendMessageResponse created from json data
         * @throws ResponseErrorException throws requested message if error is not empty.
         * @throws JSONException throws requested message if json data is not resolvable. Handled as unknown error by caller!
         */
        static SendMessageResponse parseSendMessageResponse(JSONObject json) throws ResponseErrorException, JSONException {
            String errorMessage = json.getString(ERROR);
            if (!errorMessage.isEmpty()) {
                throw new ResponseErrorException(errorMessage);
            }

            JSONObject result = json.getJSONObject(RESULT);
            SendMessageResponse messageResponse = new SendMessageResponse();
            // Both messageID and userID must be present in the result object, otherwise the whole
            // response counts as unparsable.
            messageResponse.setMessageId(result.getInt(MESSAGE_ID));
            messageResponse.setUserId(result.getInt(USER_ID));
            return messageResponse;
        }

        /**
         * Gets ArrayList of RetrievedMessage from json object.
         * @param json object which should be converted an object list
         * @return ArrayList of RetrievedMessage created from json data
         * @throws ResponseErrorException throws requested message if error is not empty.
         * @throws JSONException throws requested message if json data is not resolvable. Handled as unknown error by caller!
         */
        static ArrayList<RetrievedMessage> convertToRetrievedMessages(JSONObject json) throws ResponseErrorException, JSONException {
            String errorMessage;
            ArrayList<RetrievedMessage> messages = new ArrayList<>();

            errorMessage = json.getString(ERROR);
            if (!errorMessage.isEmpty()) {
                throw new ResponseErrorException(errorMessage);
            }

            JSONArray jsonMsgArray = json.getJSONArray(RESULT);
            for (int i = 0; i < jsonMsgArray.length(); i++) {
                JSONObject jsonMsg = jsonMsgArray.getJSONObject(i);

                RetrievedMessage message = new RetrievedMessage();
                message.setMessageId(jsonMsg.getInt(INDEX_ID));
                message.setFromUserId(jsonMsg.getInt(FROM_USER_ID));
                message.setFromUserNumber(jsonMsg.getInt(FROM_USER_NUMBER));
                message.setToUserId(jsonMsg.getInt(TO_USER_ID));
                // Same seconds-to-milliseconds conversion as for connections. The cast to long
                // must come before the multiplication to avoid int overflow.
                message.setToUserNumber(jsonMsg.getInt(TO_USER_NUMBER));
                // timestamp is given in seconds
                message.setTimestamp(new Date((long)jsonMsg.getInt(TIMESTAMP) * 1000));
                message.setMessageContent(jsonMsg.getString(MESSAGE));
                messages.add(message);
            }

            return messages;
        }

        /**
         * Gets true if user is blocked, defined by given json object from block user result.
         * @param json object which should be converted into a boolean
         * @return True if user is blocked
         * @throws ResponseErrorException throws requested message if error is not empty.
         * @throws JSONException throws requested message if json data is not resolvable. Handled as unknown error by caller!
         */
        static Boolean isUserBlocked(JSONObject json) throws ResponseErrorException, JSONException {
            String errorMessage = json.getString(ERROR);
            if (!errorMessage.isEmpty()) {
                throw new ResponseErrorException(errorMessage);
            }
            // A missing or non-boolean result throws JSONException, so the caller receives null
            // rather than false.
            return json.getBoolean(RESULT);
        }
    }

    /**
     * General exception class for errors from backend
     */
    private static class ResponseErrorException extends Exception {
        ResponseErrorException() {
        }
        /**
         * The message is the backend's error text, passed to the caller unchanged as its error
         * message.
         */
        ResponseErrorException(String message) {
            super(message);
        }
    }

    /**
     * Sends request to url.
     * @param myurl - Url to send request to without parameters
     * @param parameters - Parameters which should be used for the request
     * @return Backend response
     * @throws IOException if no backend response could be retrieved
     */
    private String sendRequest(String myurl, Map<String, String> parameters) throws IOException {
        InputStream is = null;
        BufferedReader r;
        String response;

        try {
            // set parameters to a single string for POST request body
            StringBuilder str = new StringBuilder();
            Integer parameterCount = 0;
            // Builds key=value pairs joined by '&', each part URL-encoded as UTF-8. For example,
            // partyID 7 and logText "a b" give "partyID=7&logText=a+b", in map order.
            for (Map.Entry<String, String> param : parameters.entrySet()) {
                // A null key aborts the whole request with an empty response. The caller receives
                // that as a non-JSON error message.
                if (param.getKey() == null) {
                    return "";
                }
                if (parameterCount != 0) {
                    str.append('&');
                }
                str.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                str.append('=');
                try {
                    // URLEncoder throws on a null value, so the pair is still sent but with an
                    // empty value, e.g. "oneSignalID=".
                    str.append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
                catch (Exception e) {
                    str.append(URLEncoder.encode("", "UTF-8"));
                }
                parameterCount++;
            }
            String parametersFormatted = str.toString();

            // Create new url as URL type
            URL url = new URL(myurl);

            // Preparing communication
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Connecting gives up after 15 s and a stalled read after 10 s. Either surfaces as an
            // IOException, which doInBackground turns into its fixed error text.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Adding parameters to connection
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            // URLEncoder output is plain ASCII, so the writer's default charset does not change
            // the body.
            wr.write(parametersFormatted);
            wr.flush();

            // Starts the query
            conn.connect();
            // The status code is only logged. Reading the body below decides success or failure.
            int responseCode = conn.getResponseCode();
            if (responseCode == 200) {
                Log.d(TAG, "Response code: " + responseCode);
            }
            else {
                Log.e(TAG, "Response code: " + responseCode);
            }

            // Gets result
            is = conn.getInputStream();
            r = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuilder responseBuilder = new StringBuilder();

            // Lines are rejoined with '\n', so a non-empty response always ends in a newline. The
            // JSON parser ignores that trailing whitespace.
            while ((line = r.readLine()) != null) {
                responseBuilder.append(line).append('\n');
            }
            response = responseBuilder.toString();

            return response;

        } catch(NullPointerException e) {
            // A NullPointerException anywhere in building or sending becomes an empty response
            // rather than an error.
            return "";
        } finally {
            // Only the response stream is closed here. A failure while closing is logged and does
            // not replace the returned response.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    Log.e(TAG, "Error in sendRequest() while trying to close InputStream is!");
                }
            }
        }
    }
}
