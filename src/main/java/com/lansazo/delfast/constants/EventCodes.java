/*
 * Integer codes that name the outcome of asynchronous operations: login, sign-in, user and role
 * lookups, task saving, profile fields, avatars, open task lists, task owner, assignment, status
 * updates and comments. Most come as OK/ERROR pairs numbered 1 to 39, and two further values serve
 * as camera and gallery request codes. The values are plain ints, so the compiler does not check
 * that they are distinct, and receivers tell events apart only by the number.
 */
package com.lansazo.delfast.constants;

public class EventCodes {
    public static final int LOGIN_OK = 1;
    public static final int LOGIN_ERROR = 2;

    public static final int SIGHIN_OK = 3;
    public static final int SIGNIN_ERROR = 4;

    public static final int USER_EXISTS = 5;
    public static final int USER_NOT_EXISTS = 6;

    public static final int USER_ROLE_GET_OK = 7;
    public static final int USER_ROLE_GET_ERROR = 8;
    /**
     * An error code with no matching OK code, for when the user object itself could not be
     * obtained, as opposed to its role.
     */
    public static final int USER_GET_ERROR = 9;

    /**
     * The values from here to 17 carry on the same sequence and, unlike the earlier groups, are
     * not always paired.
     */
    public static final int USER_NOT_LOGINED = 10;
    public static final int GET_USER_FROM_USERTABLE_OK = 11;
    public static final int GET_USER_FROM_USERTABLE_ERROR = 12;

    public static final int GET_USER_ROLE_FROM_USERTABLE_OK = 13;
    public static final int GET_USER_ROLE_FROM_USERTABLE_ERROR = 14;
    public static final int USER_LOGINED = 15;
    public static final int TASK_SAVE_TO_PARSE_OK = 16;
    public static final int TASK_SAVE_TO_PARSE_ERROR = 17;


    /**
     * A request code for a camera result rather than an event outcome. It sits above the 1 to 39
     * range used by the events.
     */
    public static final int CAMERA_REQUEST = 41;

    //Код события - ошибки при добавлении геолокации в задачу при ее создании
    public final static int TASK_SAVE_TO_PARSE_GEO_ERROR = 40;

    //Код события - выбрано изображение из галереи
    public final static int PICK_IMAGE_REQUEST = 40;

    /**
     * Numbering goes back to 18 here after the 40 and 41 above, so the order in the file is not
     * numeric order; a new event code after 39 must also avoid 40 and 41.
     */
    public static final int TASK_HELPER_RETREIVE_OK = 18;
    public static final int TASK_HELPER_RETREIVE_ERROR = 19;

    public static final int SAVE_INSTALL_ID_OK = 20;
    public static final int SAVE_INSTALL_ID_ERROR = 21;

    public static final int FETCH_USER_FIELDS_OK = 22;
    public static final int FETCH_USER_FIELDS_ERROR = 23;
    /**
     * An error code on its own, separate from the FETCH_USER_FIELDS pair above.
     */
    public static final int FETCH_USER_ERROR = 24;

    public static final int  UPDATE_USER_FIELDS_OK = 25;
    public static final int  UPDATE_USER_FIELDS_ERROR = 26;

    public static final int GET_USER_AVATAR_OK = 27;
    public static final int GET_USER_AVATAR_ERROR = 28;


    public static final int GET_OPEN_TASKS_LIST_OK = 29; //Taked from parse
    public static final int GET_OPEN_TASKS_LIST_ERROR = 30;

    public static final int GET_TASK_OWNER_OK = 31;
    public static final int GET_TASK_OWNER_ERROR = 32;

    public static final int TASK_ASSIGN_OK = 33;
    public static final int TASK_ASSIGN_ERROR = 34;

    /**
     * A lone error code; fetching a task has no OK counterpart, while the status update that
     * follows does.
     */
    public static final int FETCH_TASK_ERROR = 35;
    public static final int TASK_STATUS_UPDATE_OK = 36;
    public static final int TASK_STATUS_UPDATE_ERROR = 37;

    public static final int COMMENT_SAVING_OK = 38;
    public static final int COMMENT_SAVING_ERROR = 39;
}
