/*
 * Collects the backend endpoint URLs as string constants, all on one host under the same rev path
 * prefix, so callers build requests from these names instead of literal addresses. Each constant
 * is a bare endpoint; callers append any query parameters themselves, as the queue service does
 * for TAKE_STATION.
 */
package lorlarex.cz.server;

public class Server {
    /**
     * Each constant repeats the full address rather than sharing a base, so changing the host
     * means editing every line.
     */
    public static final String GET_LIST = "http://api.transitapp.example/rev/get";
    public static final String GET_CITIES = "http://api.transitapp.example/rev/getCities";
    public static final String ADD_WALLET = "http://api.transitapp.example/rev/addWallet";
    public static final String ADD_POST = "http://api.transitapp.example/rev/add";
    public static final String REGISTER_USER = "http://api.transitapp.example/rev/registerUser";
    public static final String GET_STATIC_DATA = "http://api.transitapp.example/rev/getStaticData";
    public static final String GET_STATISTICS = "http://api.transitapp.example/rev/getStatistics";
    public static final String RESET_PASSWORD = "http://api.transitapp.example/rev/resetPassword";
    public static final String LOGIN_USER = "http://api.transitapp.example/rev/loginUser";
    /**
     * Requested with GET by the queue service, which appends userId, stationId, cityId, type and a
     * URL-encoded line as query parameters.
     */
    public static final String TAKE_STATION = "http://api.transitapp.example/rev/addWhitePost";
    public static final String ADD_POSITION = "http://api.transitapp.example/rev/savePosition";
    public static final String ADD_GEO_POST = "http://api.transitapp.example/rev/addGeo";
    public static final String GET_STATION_LIST = "http://api.transitapp.example/rev/getStations";
    public static final String GET_GEO_STATIONS = "http://api.transitapp.example/rev/getGeoStations";
    public static final String CANCEL_POST = "http://api.transitapp.example/rev/cancelPost";
    public static final String UPDATE_POST = "http://api.transitapp.example/rev/updatePost";
    public static final String MARK_BAD_POST = "http://api.transitapp.example/rev/markBadPost";
    public static final String BAN_USER = "http://api.transitapp.example/rev/banUser";
    public static final String GET_COMMENTS = "http://api.transitapp.example/rev/getComments";
    public static final String ADD_COMMENT = "http://api.transitapp.example/rev/addComment";
    public static final String LIKE_POST = "http://api.transitapp.example/rev/likePost";
    public static final String GET_BALANCE = "http://api.transitapp.example/rev/getBalance";
    public static final String GET_BLACK_LIST = "http://api.transitapp.example/rev/getBlackList";
    public static final String GET_WHITE_LIST = "http://api.transitapp.example/rev/getWhitePosts";
    public static final String GET_DOMINATION_DETAIL = "http://api.transitapp.example/rev/getWhitePostDetail";
    public static final String GET_POST_DETAILS = "http://api.transitapp.example/rev/getPostDetails";
}
