/*
 * Holds only string constants, grouped by role into four nested classes: Actions, Extras, Results
 * and Events. There is no logic here. Each value is the exact text that other code sends or
 * matches against, so compare values rather than constant names. Renaming a constant is safe.
 * Changing a string value changes what gets sent and matched, and it also changes the value as
 * seen by any code, stored data or server that uses the literal text instead of the constant.
 * Several values differ in wording from their constant names, so always look up the value itself.
 */
package org.fenberex.dialmyapp.services;

/**
 * Tells Eclipse-style tooling not to flag the many non-externalized string literals below as
 * untranslated text.
 */
@SuppressWarnings("nls")
public final class LucyServiceConstants {
    /**
     * The private constructor means the outer class cannot be instantiated. It exists only as a
     * namespace for the nested classes.
     */
    private LucyServiceConstants() {}

    /**
     * Action names for requests. All of them share the "me.lucy.intent." prefix, and the rest of
     * each value does not always follow the constant name. For example, ACTION_UPDATE_CALL_REQUEST
     * uses a short form, and case varies from entry to entry. Any matching code compares the full
     * string exactly.
     */
    public static class Actions {
        public static final String ACTION_GET_OAUTH_TOKEN = "me.lucy.intent.GetOauthToken";
        public static final String ACTION_GET_TOKEN_FOR_SN = "me.lucy.intent.GetOauthTokenForSn";
        public static final String ACTION_GET_USERINFO = "me.lucy.intent.GetUserInfo";
        public static final String ACTION_GET_FACEBOOK_FRIENDS = "me.lucy.intent.GetFacebookFriends";
        public static final String ACTION_GET_GOOGLE_FRIENDS = "me.lucy.intent.GetGoogleFriends";
        public static final String ACTION_IMPORT_CALL_REQUEST = "me.lucy.intent.ImportCallRequest";
        public static final String ACTION_ADD_CALL_REQUEST = "me.lucy.intent.AddCallRequest";
        public static final String ACTION_ARCHIVE_CALL_REQUEST = "me.lucy.intent.ArchiveCallReqest";
        public static final String ACTION_UPDATE_CALL_REQUEST = "me.lucy.intent.UpdateCR";
        public static final String ACTION_CHECK_REGISTRATION = "me.lucy.intent.CheckRegistration";
        public static final String ACTION_REGISTER_DEVICE = "me.lucy.intent.RegisterDevice";
        public static final String ACTION_UNREGISTER_DEVICE = "me.lucy.intent.UnregisterDevice";
        public static final String ACTION_REFRESH_CALL_REQUEST = "me.lucy.intent.RefreshCallRequest";
        public static final String ACTION_ADD_CALL_REQUEST_SAVED = "me.lucy.intent.AddCallRequestSaved";
        public static final String ACTION_FORCE_REFRESH_CALL_REQUEST = "me.lucy.intent.ForceRefreshCallRequest";
        public static final String ACTION_GET_USERNAME_HINT = "me.lucy.intent.GetUsernameHint";
        public static final String ACTION_REFRESH_CALL_REQUESTS = "me.lucy.intent.RefreshCallRequests";
        public static final String ACTION_ADD_LOG_ITEM = "me.lucy.intent.AddLogItem";

        /**
         * The text after the shared prefix equals Results.DATA_OPERATION_DELIVERED_DONE, but the
         * two full strings differ. A check for one of them will never match the other.
         */
        public static final String ACTION_OPERATION_DELIVERED_DONE = "me.lucy.intent.SetAsDelivered";

        public static final String ACTION_PING = "me.lucy.intent.ping";
        public static final String ACTION_ADD_CALL_REQUEST_WITHOUT_ID = "me.lucy.intent.AddCallRequestWithoutId";
        public static final String ACTION_RUN_REMINDER = "me.lucy.intent.runReminder";

        public static final String ACTION_CREATE_TEMPLATE = "me.lucy.intent.createTemplate";
        public static final String ACTION_DELETE_TEMPLATE = "me.lucy.intent.deleteTemplate";
        public static final String ACTION_UPDATE_TEMPLATE = "me.lucy.intent.updateTemplate";
        public static final String ACTION_CHANGE_LANG_TEMPLATE = "me.lucy.intent.chamgeLangTemplate";
        public static final String ACTION_CONNECT_TO_SN = "me.lucy.intent.connectSocialNetworks";
    }

    /**
     * Keys for named values passed alongside actions and results. The naming styles are mixed:
     * camelCase, snake_case, a capitalized "LucyId", and a key with a space. The sender and the
     * reader must use the same constant. A key that differs only in case or separator is a
     * different key.
     */
    public static class Extras {
        public static final String EXTRA_OPERATION_SERVICE_STATUS_CODE = "ExtraStatusCode";
        public static final String EXTRA_OPERATION_ERROR = "ExtraOperationError";
        public static final String EXTRA_DURATION = "duration";
        public static final String EXTRA_PHONE_NUMBER = "phoneNumber";
        public static final String EXTRA_EXP_IN = "expIn";
        public static final String EXTRA_ORIGINAL_PHONE_NUMBER = "originalPhoneNumber";
        public static final String EXTRA_CALL_ON_CREATION = "callOnCreation";
        public static final String EXTRA_ACTION = "eventLogAction";
        public static final String EXTRA_PROVIDER = "provider";
        public static final String EXTRA_LAST_UPDATED = "lastUpdated";
        public static final String EXTRA_EVENT_ID = "eventId";
        public static final String EXTRA_TEMPLATE_ID = "templateId";
        public static final String EXTRA_SUBJECT = "subject";
        public static final String EXTRA_EVENT = "event";
        public static final String EXTRA_TEMPLATE_TEXT = "templateText";
        public static final String EXTRA_LUCY_ID = "LucyId";
        public static final String EXTRA_TEMPLATE_TYPE = "templateType";
        /**
         * The key text "targetAccessToken" is not the constant name, so a search for "accessToken"
         * will not find this key.
         */
        public static final String EXTRA_ACCESS_TOKEN = "targetAccessToken";
        public static final String EXTRA_REFRESH_USER = "refreshUser";
        public static final String EXTRA_CR = "callRequest";
        public static final String EXTRA_URL = "url";
        public static final String EXTRA_CR_ID = "callRequestId";
        public static final String EXTRA_CONTACT = "contact";
        public static final String EXTRA_SERVER = "server";
        public static final String EXTRA_NO_TITLE = "no_title";
        public static final String EXTRA_WHAT_ACTIVITY = "whatActivity";
        /**
         * This key contains a space. It is still a valid key string, but it must be copied exactly
         * if it is ever written out as a literal.
         */
        public static final String EXTRA_PROFILE = "profile json";
        public static final String EXTRA_CHAT_MESSAGE = "chatMessage";
        public static final String EXTRA_CONTACT_NAME = "contactName";
        public static final String EXTRA_CONTACT_ID = "contactId";
        public static final String EXTRA_CONTACT_POINT = "contact_point";
        public static final String EXTRA_NEW_CALL_REQUEST = "newCallRequest";
        public static final String EXTRA_TEMPLATE = "template";
        public static final String EXTRA_PRESSED_BUTTON_DIALOG = "pressedButton";
        public static final String EXTRA_CONTACT_POINTS = "contactPoints";
        public static final String EXTRA_HANGUP_CALL = "hangup_call";
        public static final String EXTRA_IS_24_HOUR_VIEW = "is24HourView";
        public static final String EXTRA_NOT_INITIAL = "notInitial";
        public static final String EXTRA_REGISTRATION_ID = "registration_id";
        public static final String EXTRA_NEW_CALL = "newCall";
        public static final String EXTRA_RESPONSE_FROM_LOOKUP = "responseFromLookup";
        public static final String EXTRA_METHOD = "method";
        public static final String EXTRA_EVENT_LOG = "eventLogItem";

        /**
         * This key does not follow the style of the others: it is upper case and carries its own
         * prefix. Keep that in mind when searching for keys by pattern.
         */
        public static final String EXTRA_FORCE_DROP_NOTIFICATION = "DMA_FORCE_DROP_NOTIFICATION";

    }

    /**
     * Names that identify completed operations or state changes. Most have no prefix, and several
     * begin with "Lucy". Values here are separate from the Actions strings, so a result is never
     * mistaken for an action of the same name.
     */
    public static class Results {
        public static final String GET_DATA_CONTACT_FACEBOOK = "LucyGetInfoContactFacebook";
        public static final String GET_DATA_CONTACT_GOOGLE = "LucyGetInfoContactGoogle";
        public static final String TOKEN_ERROR_AFTER_SYSTEM_CHANGE = "TokenErrorAfterSystemChange";
        public static final String TOKEN_RECEIVED = "LucyTokenReceived";
        public static final String TOKEN_RECEIVED_FROM_ACCOUNT = "LucyTokenReceivedFromAccount";
        public static final String TOKEN_RECEIVED_FOR_SN = "LucyTokenReceivedForSn";
        public static final String UPDATE_NEW_CALL_REQUEST = "UpdateNewCallRequest";
        public static final String GET_USERINFO_DONE = "LucyGetUserInfoDone";
        public static final String DATA_OPERATION_DONE = "LucyDataOperationDone";
        public static final String DEVICE_REGISTERED = "LucyDeviceRegistered";
        public static final String CONTACT_RESOLVED = "LucyContactResolved";
        public static final String CALL_REQUEST_CHANGED = "CallRequestChanged";
        public static final String CALL_REQUEST_DELETED = "CallRequestDeleted";
        public static final String CONTACT_POINT_ADDED_LIST = "ContactPointAddedForList";
        public static final String CONTACT_POINT_ADDED_CHAT = "ContactPointAddedForChat";
        public static final String CONTACT_POINT_ADDED_DIALOG = "ContactPointAddedForDialog";
        public static final String TEMPLATES_CHANGED = "LucyTemplatesChanged";
        public static final String TEMPLATES_OPERATION_DONE = "LucyTemplatesOperationDone";
        public static final String LUCY_CONTACTS_ARE_LOADED = "LucyContactsAreLoaded";
        public static final String CONTACTS_ARE_LOADED = "ContactsAreLoaded";
        public static final String EDIT_CALL_FINISH = "LucyEditCallFinish";
        public static final String DATA_OPERATION_DELIVERED_DONE = "SetAsDelivered";
        public static final String UNREGISTERED = "Unregistered";
        public static final String FAKE_INSERTION_DONE = "FakeInsertionDone";
        public static final String RESPONSE_FROM_DATE_PICKER = "ResponseFromDatePicker";
        public static final String CALL_REQUEST_IMPORTED = "CallRequestImported";
        public static final String LOADING_DONE = "LoadingDone";

    }

    /**
     * Short lowercase event names such as "dial" or "approve". These are plain values, not
     * prefixed like Actions. Any receiving side must use the same spelling and case.
     */
    public static class Events {
        public static final String EVENT_SEND_DIAL = "dial";
        public static final String EVENT_SEND_CHAT_MESSAGE = "message";
        public static final String EVENT_SEND_MISSED_CALL_MESSAGE = "missedCall";
        public static final String EVENT_SEND_CALLMY = "callmy";
        public static final String EVENT_SEND_INITIATE = "initiate";
        public static final String EVENT_APPROVE_CALL_REQUEST = "approve";
        public static final String EVENT_ARCHIVE_CALL_REQUEST = "archive";
        public static final String EVENT_HOLD_CALL_REQUEST = "hold";
    }
}
