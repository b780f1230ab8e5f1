/*
 * Shared names and codes for talking to the Parse backend: table and column keys for tasks, users,
 * ratings, installations and balance history, the task status values, the role names, and numeric
 * codes for distance filters, task-creation steps, role-change results, courier types and sort
 * order. Java inlines static final strings and primitives into the classes that use them, so
 * changing a value only takes effect in those classes once they are recompiled.
 */
package com.lansazo.delfast.constants;

/**
 * Only static constants; no instance of this class carries state.
 */
public class ParseConstants {

    //Внешний адрес сервера
    public static final String PARSE_SERVER_URL = "https://203.0.113.10:1337/parse/";
    //Тест пароль для ошибочных логинов
    public static final String PASSWORD = "PASSWORD_PLACEHOLDER";

    //Имя таблицы тасков - основная таблица
    public static final String TASKS_TABLE_NAME = "Tasks";

    //Поля основной таблицы
    public static final String TASKS_TASK_STATUS = "taskStatus";
    /**
     * These strings are the keys under which task fields are read and written, so each must match
     * the server's column name exactly, spelling included.
     */
    public static final String TASKS_TASK_ID = "taskId";
    public static final String TASKS_CREATED_BY = "createdBy";
    public static final String TASKS_WHAT_NEED_DELIVERY = "whatNeedDelivery";
    public static final String TASKS_START_ADDRESS = "startAddress";
    public static final String TASKS_COMMENT = "comment";
    public static final String TASKS_END_ADDRESS = "endAddress";
    public static final String TASKS_ADITIONAL_INFO = "aditionalInfo";
    public static final String TASKS_IS_PAYED = "isPayed";
    public static final String TASKS_PRICE = "price";
    public static final String TASKS_RATING = "rating";
    public static final String TASKS_INSTALLATION_ID = "installationId";
    public static final String TASKS_IS_SEND_PUSH = "sendPush";
    public static final String TASKS_DEBT = "debt";
    public static final String TASKS_VIEWED_COUNT = "viewedCount";
    public static final String TASKS_ADR_ONE = "adrOne";
    public static final String TASKS_ADR_TWO = "adrTwo";
    /**
     * Three columns link the courier to a task: the accepted courier, who asked to take it, and
     * the price that courier offered.
     */
    public static final String TASKS_ACCEPTED_COURIER = "courier";
    public static final String TASKS_WHO_REQUEST = "whoTake";
    public static final String TASKS_WHO_PRICE = "whoTakePrice";
    /**
     * These two use the timestamp column names that every Parse object has, which makes them
     * usable for sorting queries.
     */
    public static final String TASKS_CREATED_AT = "createdAt";
    public static final String TASKS_UPDATED_AT = "updatedAt";
    public static final String TASKS_ARCHIVE = "archive";
    public static final String TASKS_DELIVERY_TIME_BEGIN = "deliveryBegin";
    public static final String TASKS_DELIVERY_TIME_END = "deliveryEnd";
    public static final String TASKS_GEO_START = "geoStart";

    /**
     * A separate flag from sendPush above, tracking whether the courier has been notified.
     */
    public static final String TASKS_COURIER_PUSH_IS_SENT = "courierPushSent";

    //Статусы для таблици заданий
    public static final String TASKS_STATUS_OPEN = "open_st";
    /**
     * Together with open_st these give the three task states; the stored column holds these exact
     * strings.
     */
    public static final String TASKS_STATUS_CLOSED = "closed_st";
    public static final String TASKS_STATUS_PROGRESS = "progress_st";


    //Таблица User
    public static final String USER_TABLE_NAME = "User";

    //Поля таблицы User
    public static final String USER_USER_AVATAR = "avatar";
    public static final String USER_USER_EMAIL = "email";
    public static final String USER_USER_EMAIL_VERIFIED = "emailVerified";
    /**
     * This is the login name; the display name chosen by the user is kept under userNameMain.
     */
    public static final String USER_USER_NAME = "username";
    //имя юзера - выбирается
    public static final String USER_USER_NAME_MAIN ="userNameMain";
    /**
     * objectId is the built-in Parse identifier; OBJECT_ID further down holds the same string.
     */
    public static final String USER_USER_OBJECT_ID = "objectId";
    public static final String USER_USER_PASSWORD = "password";
    /**
     * The name suggests a link to a UserRating row, and UR_USER_RATING in that table uses the same
     * key "userRating".
     */
    public static final String USER_USER_RATING_POINTER = "userRating";
    public static final String USER_USER_CITY = "city";
    public static final String USER_USER_SOCIAL_ACCOUNT = "socialAccount";
    public static final String USER_USER_LOCATION = "location";
    //тип курьера
    public static final String USER_USER_COURIER_TYPE = "courierType";


    //Таблица UserRating
    public static final String UR_TABLE_NAME = "UserRating";

    //Поля таблицы UserRating
    public static final String UR_USER_RATING = "userRating";
    /**
     * Score and task count are kept apart from the rating value, so a count can be stored next to
     * an aggregate score.
     */
    public static final String UR_USER_SCORE = "userScore";
    public static final String UR_TASK_COUNT = "userTaskCount";

    //Таблица Installation
    public static final String INSTALLATION = "installation";
    /**
     * INSTALLATION is lowercase and INSTALLATION_TABLE_NAME is capitalised; they are different
     * strings and cannot stand in for each other.
     */
    public static final String INSTALLATION_TABLE_NAME = "Installation";

    //Поля таблицы Installation
    public static final String INSTALLATION_ID = "installationId";
    /**
     * Each installation row records its user, the user's current role and an online flag.
     */
    public static final String INSTALLATION_USER = "user";
    public static final String INSTALLATION_USERROLE = "userRole";
    public static final String INSTALLATION_ISONLIE = "isOnline";

    //Таблица BalanceHistory
    public static final String BH_TABLE_NAME = "BalanceHistory";

    //Название поля - ссылка на пользователя - в таблицах
    public static final String OBJECT_ID = "objectId";

    //Таблица - BalanceHistory

    public static final String BH_USER = "user";
    /**
     * Columns of the balance history table: the user, the amount added, the time and the
     * transaction.
     */
    public static final String BH_BALANCE_PLUS = "balancePlus";
    public static final String BH_CREATED_AT = "createdAt";
    public static final String BH_TRANSACTION = "transaction";


    //Константы роли юзера
    public static final String USERROLE_ROLE_COURIER = "courier";
    /**
     * Role values; "courier" is also the string of TASKS_ACCEPTED_COURIER, but one names a role
     * and the other a task column.
     */
    public static final String USERROLE_ROLE_CUSTOMER = "customer";

    //Период обновлений на отобраденном фрагменте
    public static final long REFRESH_DELAY = 5000;

    //Кдичество загружаемых задач
    public final static int LOAD_ITEMS_COUNT = 10;

    //Дистанция поиска задач 1-3-5-10-30-50 км
    public final static int SELECTED_DISTANCE_ONE_KM = 0;
    /**
     * Positions in the distance list, 0 to 5. The DISTANCE_* values below give the kilometres in
     * the same order: position 2 means 5 km. GlobalConstants.FILTER_DISTNCE_DEFAULT_SELECTED is 5,
     * the same position as 50 km.
     */
    public final static int SELECTED_DISTANCE_THREE_KM = 1;
    public final static int SELECTED_DISTANCE_FIVE_KM = 2;
    public final static int SELECTED_DISTANCE_TEN_KM = 3;
    public final static int SELECTED_DISTANCE_THIRTY_KM = 4;
    public final static int SELECTED_DISTANCE_FIFTY_KM = 5;

    public final static int DISTANCE_ONE_KM = 1;
    public final static int DISTANCE_THREE_KM = 3;
    public final static int DISTANCE_FIVE_KM = 5;
    public final static int DISTANCE_TEN_KM = 10;
    public final static int DISTANCE_THIRTY_KM = 30;
    public final static int DISTANCE_FIFTY_KM = 50;

    //Коды номеров фрагментов для создания задачи
    public final static int SELECT_WHAT = 1;
    /**
     * Steps of task creation, numbered from 1, in order: what, from, destination, then the two
     * address fields.
     */
    public final static int SELECT_FROM = 2;
    public final static int SELECT_DEST = 3;
    public static final int SELECT_ADR_ONE = 4;
    public static final int SELECT_ADR_TWO = 5;

    //Статусы операции сохранения смены роли
    public final static int CHANGE_USERROLE_OK = 0;
    /**
     * Role-change results: 0 means success and 1 means error, unlike EventCodes, which starts at
     * 1.
     */
    public final static int CHANGE_USERROLE_ERROR = 1;

    //с какой страинцы стартовать при покдючении
    public final static int LOAD_FROM_FIRST = 0;

    //Размер комиссии в долях - 0,2 - это 20%
    public static final float TASK_COMMISION = (float) 0.2;

    //Коды типов курьеров
    public static final int COURIER_TYPE_PROF = 0;
    /**
     * Courier types take values 0 to 5, where 5 stands for all types; the undefined value below
     * sits outside that range at -1.
     */
    public static final int COURIER_TYPE_CYCLE = 1;
    public static final int COURIER_TYPE_MOTO = 2;
    public static final int COURIER_TYPE_AVTO = 3;
    public static final int COURIER_TYPE_WALK = 4;
    public static final int COURIER_TYPE_ALL = 5;

    /**
     * -1 cannot clash with any real type code from 0 to 5.
     */
    public static final int COURIER_TYPE_UNDEFINED = -1;

    //Баланс при регистрации
    public static final long START_BALANCE = 100;

    //Критерий сортировки
    public static final int SORT_BY_TIME = 0;
    /**
     * Sort criteria: 0 by time, 1 by distance, 2 by price.
     */
    public static final int SORT_BY_DISTANCE = 1;
    public static final int SORT_BY_PRICE = 2;
}
