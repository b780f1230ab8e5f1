package com.lansazo.delfast.constants;

public class GlobalConstants {


    //Минимальная сумма для задачи
    public static final int MIN_PRICE = 1;
    public static final String LIQPAY_PUBLIC_KEY = "YOUR_LIQPAY_PUBLIC_KEY";

    public static final int MIN_TEL_LENGTH = 9;

    public static final int MIN_ADDRESS_LENGTH = 3;

    public static final int MIN_NAME_LENGTH = 2;
    //Количество подсказок для полей ввода адреса
    public static final int ADDRESS_SUGGESTIONS_NUMBER = 5;

    //Имя таблицы адресов
    public static final String ADDRESS_NAME = "addresses";

    //Фрагмент для старта после выбора таба
    public static final int FRAGMENT_CORIER_NEW_TASKS = 0;
    /**
     * Courier tab codes are 0, 1 and 3; profile uses 3, not 2.
     */
    public static final int FRAGMENT_CURRENT_TASKS_FRAGMENT = 1;
    //Профиль
    public static final int FRAGMENT_CORIER_PROFILE = 3;

    /**
     * Client and courier fragment codes share 0, so the current role decides which fragment 0
     * means.
     */
    public static final int FRAGMENT_CLIENT_NEW_TASK = 0;

    //Ожиданаие
    public final static int FRAGMENT_WAITING = 100;

    //Смена статус на онлайн
    public static final int SET_ONLINE = 1;
    //Установить оффлайн
    public static final int SET_OFFLINE = 2;
    //Сменить роль
    public static final int SET_ANOTHER_ROLE = 3;

    //Фильтр поиска курьера на полке - тип задачи
    public final static int TASK_MIN_PRICE_LENGTH = 0;
    /**
     * Courier filter types run 0 to 3, one per sort key.
     */
    public final static int FILTER_COURIER_REQUEST_BY_DISTANCE = 0;
    public final static int FILTER_COURIER_REQUEST_BY_PRICE = 1;
    public final static int FILTER_COURIER_REQUEST_BY_TASK_COUNT = 2;
    public final static int FILTER_COURIER_REQUEST_BY_RATING = 3;

    //Фильтр по дистанции - позиция дефолтного значения
    static public final int FILTER_DISTNCE_DEFAULT_SELECTED = 5;

    //Строка - стартовый фрагмент MainActivity
    public static final String START_FRAGMENT = "start_fragment";

    /**
     * Eight-digit colours put alpha first (#AARRGGBB); six-digit ones such as STAR_COLOR are RGB
     * only.
     */
    public static final String CLIENT_ACTIONBAR_COLOR = "#ffacc65c";
    public static final String COURIER_ACTIONBAR_COLOR = "#ff39475e";
    public static final String STAR_COLOR = "#3d4c61";
    //Цвет стара - зеленый
    public static final String GREEN_STAR_COLOR = "#aac45a";

    //Скрывающаяся часть бейджа - красная
    public static final String BALANCE_RED = "#ffddccaf";
    //Выезжающая часть бейджа - зеленая
    public static final String BALANCE_GREEN = "#ffd5e2ae";

    //Цвет бегунка на ползунке выбора цены
    public static final String SEEK_BAR_SCRUBBER_COLOR = "#FFACC75A";
    //Цвет надписи ползунка выбора цены
    public static final String SEEK_BAR_THUMB_COLOR = "#647d16";

    //Сет констант для сохранения опрашиваемых аватарок
    public final static int AVATAR_TAKE_CAPTURE = 0;
    /**
     * The three avatar choices are numbered 0, 1 and 2, with cancel last.
     */
    public final static int AVATAR_CHOOSE_FROM_LIBRARY = 1;
    public final static int AVATAR_CANCEL = 2;

    /**
     * 1212 differs from the 40 and 41 codes in EventCodes, so image results stay separate from
     * those events.
     */
    public static final int INTENT_REQUEST_GET_IMAGES = 1212;

    public static final int AVATAR_MAX_SIZE = 500;

    //Дефолтная цена задачи
    public static final int DEFAULT_PRICE = 50;

    //////////////////////////////////////////////////////////////
    ///////// Переменные для аналитики///////////////////////////
    //////////////////////////////////////////////////////////////
    public static final String SOCIAL_NETWORK = "Social network";
    /**
     * Analytics labels are recorded as written, so changing the text stops new events grouping
     * with old ones.
     */
    public static final String SN_SIGN_IN = "sign In";
    public static final String SN_SIGN_OUT = "sign Out";
    public static final String SN_FB_LABEL = "FB";
    public static final String SN_VK_LABEL = "VK";

    public static final String PAYMENT_CATEGORY = "Payment";
    public static final String PAYMENT_SUCCESS = "Success";
    public static final String PAYMENT_TASK_PRICE = "task price";

}
