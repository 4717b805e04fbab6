/*
 * Holds the long-connection frame bytes and command codes that BackService writes into each socket
 * frame, plus the socket host and port and the HTTP base address, each read from a system property
 * with a fallback. All values are fixed when the class is first loaded: a HOST, PORT or BASE_URL
 * property set after that has no effect. A PORT property that is not a decimal integer makes class
 * loading fail with a NumberFormatException wrapped in an ExceptionInInitializerError. The fields
 * are static but not final, so any caller may reassign them at run time.
 */
package com.zallatec.xqb.config;

/**
 * 网络配置
 */

public class NetConfig {

    /**
     * 长连接 frame head
     */
    public static byte FRAME_HEAD = 0x7e;

    /**
     * 长连接 frame Tail
     */
    public static byte FRAME_TAIL = 0x7e;

    /**
     * 长连接 frame end
     */
    public static byte FRAME_END = (byte) 0xFE;

    /**
     * 长连接命令相关
     */
    public static byte LOGIN_CMD = (byte) 0xDD,
            HEART_CMD = (byte) 0xE0,
            CONTROL_CMD = (byte) 0xE1,
            DEVICE_CMD = (byte) 0xE3;

    //长连接服务器域名 (system property HOST when set)
    public static String HOST = System.getProperty("HOST", "tcp.app.example");

    //长连接服务器端口 (system property PORT when set)
    public static int PORT = Integer.parseInt(System.getProperty("PORT", "8089"));

    // 服务器地址 (system property BASE_URL when set)
    public static String BASE_URL = System.getProperty("BASE_URL", "http://api.app.example");


    /**
     * A full URL, joined from BASE_URL once at class load; reassigning BASE_URL later leaves this
     * value and GET_VERSION_URL below on the old address.
     */
    public static String GET_URLS_URL = BASE_URL + "/api/Common/geturls";

    public static String GET_VERSION_URL = BASE_URL + "/api/member/getversion"; //获取版本

    // 所有API请求路径
    public static String GET_MEMBER_ID_PATH = "/api/member/getmemberid";
    /**
     * Like GET_MEMBER_ID_PATH above, the constants from here on hold only a path starting with "/"
     * and no host, unlike the two full URLs above.
     */
    public static String GET_MEMBER_ID_BY_MOBILE_PATH = "/api/member/getmemberidbymobile";
    public static String UNLOCK_PRODUCT_PATH = "/api/member/unlockProduct";

    public static String ADS_LIST_PATH = "/api/ads/adsList";

    public static String FIRST_PAGE_ALL_PATH = "/api/member/firstpageall";
    public static String UNBIND_PRODUCT_PATH = "/api/member/unbind_product"; //解绑

    /**
     * GET_SMS_CODE_PATH, CHECK_SMS_CODE_PATH and CHECK_LOGIN_SMS_CODE_PATH further down all share
     * the /api/Neteasyyx/ segment.
     */
    public static String GET_SMS_CODE_PATH = "/api/Neteasyyx/getsmscode";
    public static String CHECK_SMS_CODE_PATH = "/api/Neteasyyx/checksmscode";
    /**
     * These two use the capitalised "Blecommands" segment, while GET_BLE_MODEL_COUNTS_PATH and
     * several others below use "blecommands". Copy the letter case exactly as written when adding
     * or changing a path, because the same segment is not spelled one way throughout.
     */
    public static String SAVE_BLE_MODEL_PATH = "/api/Blecommands/modelsave";
    public static String GET_BLE_MODELS_PATH = "/api/Blecommands/getmodels";

    public static String GET_BLE_MODEL_COUNTS_PATH = "/api/blecommands/getmodelcounts";

    public static String GET_PACKAGE_COMMANDS_PATH = "/api/blecommands/get_package_commands";

    /**
     * Paths are grouped only loosely by the segment after /api/, such as member, mehimmsg,
     * blecommands and article. The order of fields carries no meaning.
     */
    public static String DELETE_PAIR_PATH = "/api/member/memberdeletepair";
    public static String GET_HE_INFO_PATH = "/api/member/getheinfo";
    public static String GET_HIM_MSG_PATH = "/api/mehimmsg/getmsg";
    public static String SEND_HIM_MSG_PATH = "/api/mehimmsg/sendmsg";
    public static String READ_HIM_MSG_PATH = "/api/mehimmsg/readedmsg";
    public static String UNBIND_HIM_PATH = "/api/member/unbindhim";
    public static String GET_HE_MODELS_PATH = "/api/blecommands/gethemodels";
    public static String RESET_HIM_NICKNAME_PATH = "/api/member/resethimnickname";
    public static String RESET_SHE_NICKNAME_PATH = "/api/member/resetshenickname";
    public static String BLE_MODEL_COUNT_PATH = "/api/Blecommands/model_count";
    public static String BLE_MODEL_USE_COMPLETE_PATH = "/api/Blecommands/model_usecomplete";
    public static String SET_SEX_PATH = "/api/member/set_sex"; //设置性别
    public static String MAN_BIND_MOBILE_PATH = "/api/member/man_bind_mobile"; //男方绑定手机号
    public static String PLAY_COMPLAINT_PATH = "/api/member/playcomplaint"; //播放投诉
    public static String SAVE_PLAY_FEEDBACK_PATH = "/api/member/saveplayfeedback"; //播放反馈

    public static String CHECK_LOGIN_SMS_CODE_PATH = "/api/Neteasyyx/checkloginsmscode";
    public static String BIND_PRODUCT_PATH = "/api/member/bindproduct";
    public static String MEMBER_REQUEST_PAIR_PATH = "/api/member/member_request_pair";
    public static String BIND_STATUS_PATH = "/api/member/bindstatus";
    public static String LABEL_ARTICLES_PATH = "/api/article/getlabelarticles";
    public static String REQUEST_BIND_PRODUCT_PATH = "/api/member/requestbindproduct";
    public static String APPLY_REQUEST_PATH = "/api/member/apply_request";
    public static String DELETE_BLE_MODEL_PATH = "/api/Blecommands/deleteblemodel";
    public static String CHECK_MODEL_NAME_PATH = "/api/Blecommands/checkmodelname";
    public static String DELETE_OLD_BLE_COMMANDS_PATH = "/api/blecommands/delete_myoldble_commands";
    public static String SET_MAC_PATH = "/api/member/setmac";

    public static String SHE_BIND_MOBILE_PATH = "/api/member/shebindmobile";

    public static String CHANNEL_ARTICLES_PATH = "/api/article/getchannelarticles"; //获取频道文章

    public static String ARTICLE_COMMENTS_PATH = "/api/article/articlecomments"; //获取文章评论
    public static String SET_LIKE_PATH = "/api/article/setlike"; //文章点赞

    public static String SET_COLLECTION_PATH = "/api/article/setcollection"; //文章收藏
    public static String UNSET_COLLECTION_PATH = "/api/article/unsetcollection"; //取消文章收藏

    public static String CHANNEL_COLLECTED_ARTICLES_PATH = "/api/article/getchannelcollectionedarticles"; //获取频道收藏的文章

    public static String CHANNEL_COMMENTED_ARTICLES_PATH = "/api/article/getchannelcommentarticles"; //获取频道评论的文章

    public static String ARTICLE_COMPLAINT_PATH = "/api/article/articlecomplaint"; //投诉评论
    public static String ADD_ARTICLE_COMMENT_PATH = "/api/article/addarticlecomments"; //增加文章评论
    /**
     * The missing spaces around "=" here change nothing; each value is still a plain path string
     * like the ones above.
     */
    public static String SET_MY_COLLECT_CHANNELS_PATH="/api/article/setmycollectchannels"; //设置我的频道
    public static String UNSET_MY_COLLECT_CHANNELS_PATH="/api/article/unsetmycollectchannels"; //取消我的频道

    public static String SET_COMMENT_LIKE_PATH="/api/article/setCommentLike";//评论点赞

}
