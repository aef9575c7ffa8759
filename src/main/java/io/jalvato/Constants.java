package io.jalvato;

public class Constants {
    public static final String VERSION          = "0.6.1";
    private static final String RELEASE_ENDPOINT = "https://core.jalvato.io/stat/mobile/";
    /**
     * Both endpoint strings are equal, so choosing either one gives the same URL.
     */
    private static final String  DEBUG_ENDPOINT   = "https://core.jalvato.io/stat/mobile/";

    /**
     * The system property io.jalvato.endpoint, when set, points the SDK at another server, such as
     * a stand-in on this machine.
     */
    public static final String ENDPOINT         = System.getProperty("io.jalvato.endpoint", RELEASE_ENDPOINT);

    public static final int    MAX_RETRY        = 5;
    public static final String LOG_TAG          = "JalvaTo";
    /**
     * This preferences file is shared by TransactionStore and RequestQueue.
     */
    public static final String PREFS            = "ab_session";
}
