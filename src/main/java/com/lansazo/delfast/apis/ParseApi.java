/*
 * Static bridge between the app's screens and the Parse backend, covering users and installations,
 * "Tasks" objects, each user's "UserRating" object and "BalanceHistory" records. Almost every
 * public method starts one asynchronous Parse call and reports back through a single static
 * listener field of the matching interface; that field is set by its setter and is called without
 * a null check, so a screen must register it first. Many methods show the shared PopUpWorker
 * progress dialog before the call and dismiss it in the callback. A task moves through the status
 * strings "open_st", "progress_st" and "closed_st". Courier offers are kept in the parallel arrays
 * "whoTake" and "whoTakePrice", and money is tracked as the "userScore" balance against each
 * task's "debt".
 */
package com.lansazo.delfast.apis;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lansazo.delfast.DelfastApplication;
import com.lansazo.delfast.ParseObjects.BalanceHistory;
import com.lansazo.delfast.ParseObjects.CourierRequest;
import com.lansazo.delfast.ParseObjects.PUser;
import com.lansazo.delfast.ParseObjects.RComments;
import com.lansazo.delfast.ParseObjects.Task;
import com.lansazo.delfast.R;
import com.lansazo.delfast.constants.EventCodes;
import com.lansazo.delfast.constants.ParseConstants;
import com.lansazo.delfast.holders.ClientProfileHolder;
import com.lansazo.delfast.holders.ProfileHolder;
import com.lansazo.delfast.location.LocationService;
import com.lansazo.delfast.utils.MpayData;
import com.lansazo.delfast.utils.PopUpWorker;
import com.lansazo.delfast.utils.SharedPreferencesWorker;
import com.lansazo.delfast.utils.Utils;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * All members are static, so there is one listener per kind for the whole app, and a later setter
 * call replaces whatever listener an earlier screen registered.
 */
public class ParseApi {
    /**
     * Текущая сессия.
     */
    private static Activity activity;
    /**
     * Тег логгирования.
     */
    private static final String LOG_TAG = "parsedebug";

    /**
     * Интерфейс для получения данных о онлайн курьерах.
     */
    public interface ParseOnlineUsersListener {
        /**
         * Called by getOnlineUsers only when its query succeeds, with the couriers near the task's
         * start point whose role is courier and whose isOnline flag is true. A failed query
         * produces no call at all.
         */
        void onCourierOnline(List<ParseUser> courierList);
    }

    /**
     * Листенер получения данных о онлайн курьерах.
     */
    private static ParseOnlineUsersListener onlineUsersListener = null;

    /**
     * Листенер для авторизации.
     */
    public interface ParseAutorizationListener {
        /**
         * Receives EventCodes from checkUserNameAvailability, login, signin and
         * updateInstallationId. One username check produces two calls: first the existence code,
         * then the login or sign-up code.
         */
        void resultCodes(int logCode);
    }

    /**
     * Shared by all the authorization methods and called without a null check, so
     * setAutorizationListener must run before any of them.
     */
    private static ParseAutorizationListener autorizationListener = null;


    /**
     * Интерфейс для действий после создания заказа.
     */
    public interface ParseFirstStepListener {
        /**
         * Receives the TASK_SAVE_TO_PARSE_* codes from saveTask and the TASK_HELPER_RETREIVE_*
         * codes from taskFieldsHelper.
         */
        void resultCodes(int logCode);

        /**
         * Gets every task the current user has created, newest first, so a form can offer values
         * that were entered before.
         */
        void helperObjects(List<ParseObject> tasks);

        /**
         * Gets the objectId of the saved task from getLastCreatedTask or updateTask, or null when
         * the lookup or the save failed.
         */
        void onTaskCreated(String objectId);
    }

    /**
     * Set by setFirstStepListener. It is used without a null check by saveTask,
     * getLastCreatedTask, taskFieldsHelper and updateTask.
     */
    private static ParseFirstStepListener parseFirstStepListener = null;

    /**
     * Интерфейс листенера для профиля курьера.
     */
    public interface ParseCourierProfileListener {
        /**
         * Receives the UPDATE_USER_FIELDS_*, FETCH_USER_ERROR and GET_USER_AVATAR_* codes from
         * both profile updates and from the one-argument getUserAvatar.
         */
        void resultCodes(int resultCode);

        /**
         * Gets the raw bytes of the avatar file; decoding them into a bitmap is left to the
         * receiver.
         */
        void userAvatar(byte[] avatarArr);
    }

    /**
     * Used by updateCourierProfile, updateClientProfile and getUserAvatar(ParseObject), so the
     * client profile screen must register on this courier-named listener as well.
     */
    private static ParseCourierProfileListener parseCourierProfileListener = null;

    /**
     * Интерфейс для загрузки списка заказов.
     */
    public interface ParseTasksLoadingListener {
        /**
         * Возвращает результат загрузки заказов.
         *
         * @param objects тимчасовый лист с загруженными заказами.
         */
        void onTaskFetched(ArrayList<Task> objects, int skip, boolean isUpdateAnapter);

        /**
         * Возвращает код результата операции с списком заказов.
         *
         * @param code код результата операции.
         */
        void resultCodes(int code);
    }

    /**
     * Used only by loadTasks. It sends a result code first and then, on success, the page of
     * tasks.
     */
    private static ParseTasksLoadingListener parseTasksLoadingListener = null;

    /**
     * Интерфейс листенера для обновления данных
     * по отдельно взятой заявке.
     */
    public interface ParseRequestRefresh {
        /**
         * Возвращает кол-во просмотров и список
         * запрашиваемых курьеров по заявке.
         */
        void onRequestRefreshed(int viewedCount, List<String> requestedUsers);
    }

    /**
     * Used only by refreshCourierCount, which passes 0 and null when the task cannot be fetched.
     */
    private static ParseRequestRefresh parseRequestRefresh = null;

    /**
     * Интерфейс листенера для второго шага отправки запроса.
     */
    public interface SecondStepListener {
        /**
         * <p>Возвращает список онлайн курьеров по зпросу.</p>
         *
         * @param couriers     список курьеров по запросу.
         * @param showProgress для обновления списка
         */
        void onUserFetch(ArrayList<CourierRequest> couriers, boolean showProgress);

        /**
         * Возвращает списки ID курьеров, запросивших заявку,
         * и предложенных ими цен.
         *
         * @param requestedCouriers список выбранных курьеров.
         */
        void onRequestedCouriers(List<String> requestedCouriers, List<Integer> requestedPrices, boolean showProgress);

        /**
         * Вернет код результата операции при
         * подтверждении курьера по заявке.
         */
        void onCourierAccepted(int resultCode);
    }

    /**
     * Shared by both getRequestedCouriers overloads and by setCourierForTask.
     */
    private static SecondStepListener secondStepListener = null;

    /**
     * Листенер загрузки одной заявки с возвратом
     * объекта заявки.
     */
    public interface OnTaskLoadListener {
        /**
         * Возвращает заявку через параметр.
         *
         * @param task объект с действующим заказом.
         */
        void loadedTask(Task task);
    }

    /**
     * Used only by getTaskById; a null task means the fetch failed.
     */
    private static OnTaskLoadListener onTaskLoadListener = null;

    /**
     * Листенер для изменения режима пользователя.
     */
    public interface OnUserTypeChange {
        /**
         * Возвращает результат пперехода на другой режим
         * пользователя.
         */
        void userChangeResult(int result);
    }

    /**
     * Used only by changeUserRole. It gets ParseConstants.CHANGE_USERROLE_OK or
     * CHANGE_USERROLE_ERROR, taken from the installation save alone.
     */
    private static OnUserTypeChange onUserTypeChange = null;

    /**
     * Листенер для загрузки всех активных заказов
     * для курьера и для клиента.
     */
    public interface GetCurrentTasksListener {
        /**
         * Возвращает список заявок, которые
         * активны на данный момент.
         *
         * @param tasks список открытых заявок.
         */
        void onCurrentTasksLoaded(ArrayList<Task> tasks, int skip);
    }

    /**
     * Shared by getCurrentTasksForClient, getDoneTasksForClient and getCurrentTasksForCourier. The
     * requested skip is echoed back so the receiver can tell a first page from a later one. A null
     * list means either an empty page or a failed query.
     */
    private static GetCurrentTasksListener getCurrentTasksListener = null;

    /**
     * Листенер для обновления статуса заявки.
     */
    public interface OnTaskStatusUpdateListener {
        void taskStatusUpdate(int resultCode);
    }

    /**
     * Used only by updateTaskStatus.
     */
    private static OnTaskStatusUpdateListener onTaskStatusUpdateListener = null;

    /**
     * Листенер для сохранения комментария и оценки.
     */
    public interface OnCommentRatingSaveListener {
        /**
         * Возвращает результат сохранения комментария и оценки.
         *
         * @param saveResult результат загрузки заявки.
         */
        void commentRatingSavingResult(int saveResult);
    }

    /**
     * Used only by saveCommentAndRating, whose OK code is sent without waiting for
     * updateUserRating to finish.
     */
    private static OnCommentRatingSaveListener onCommentRatingSaveListener = null;

    /**
     * Листенер для получения комментариев и рейтинга.
     */
    public interface OnCommentsLoadedListener {
        /**
         * Возвращает коментарии.
         *
         * @param comments комменты и реитинг.
         */
        void commentsLoaded(ArrayList<RComments> comments);
    }

    /**
     * Used only by getRatingAndComments; a null list means there are no rated tasks or the query
     * failed.
     */
    private static OnCommentsLoadedListener onCommentsLoadedListener = null;

    /**
     * Листенер для загрузки списка заявок
     * где курьер выбирался исполнителем.
     */
    public interface OnGettedDoneTasksCourier {
        /**
         * Gets the closed tasks where the current user was the courier, or null for an empty page
         * or an error, together with the skip that was requested.
         */
        void onTaskLoaded(ArrayList<Task> tasks, int skip);
    }

    /**
     * Used only by getDoneTasksForCourier.
     */
    private static OnGettedDoneTasksCourier onGettedDoneTasksCourier = null;

    /**
     * Листенер загрузки аватара с Parse.com.
     */
    public interface OnAvatarLoadListener {
        /**
         * Gets the decoded avatar, or null when the file is missing or empty, when the download
         * fails, or when the bytes do not decode.
         */
        void onAvatarLoaded(Bitmap avatar);
    }

    /**
     * Used only by the no-argument getUserAvatar.
     */
    private static OnAvatarLoadListener onAvatarLoadListener = null;

    /**
     * Интерфейс для уведомления о добавленных средствах
     * на счёт пользователя.
     */
    public interface OnBalancePlusListaner {
        /**
         * Gets the new balance rounded to two places, or -1 when saving the balance failed.
         */
        void onBalancePlus(float newBalance);
    }

    /**
     * Used only by balancePlus.
     */
    private static OnBalancePlusListaner onBalancePlusListaner = null;

    /**
     * Интерфейс для уведомления об успешной
     * оплате задачи.
     */
    public interface OnTaskPayedListener {
        /**
         * Gets the task after a payment attempt; payForTask sets isPayed to true only when the
         * balance covered the debt.
         */
        void onTaskPayed(Task task);
    }

    /**
     * Used only by payForTask, which calls it whether or not the payment went through.
     */
    private static OnTaskPayedListener onTaskPayedListener = null;

    /**
     * Интерфейс для принятия заказа.
     */
    public interface OnTaskRequestListener {
        /**
         * Called only after requestTask has saved the courier's offer; a failure produces no call.
         */
        void onParseTaskRequested();
    }

    /**
     * Used only by requestTask.
     */
    private static OnTaskRequestListener onTaskRequestListener = null;

    /**
     * Интерфейс для загрузки истории балансов.
     */
    public interface OnBalanceLoadListener {
        /**
         * Gets a page of top-up records, newest first; the list is null only when the query fails.
         */
        void onBalanceLoaded(ArrayList<BalanceHistory> balanceHistories, int skip);
    }

    /**
     * Used only by getBalanceHistory.
     */
    private static OnBalanceLoadListener onBalanceLoadListener = null;

    /**
     * Интерфейс для загрузки кол-ва всех оставленых заказов.
     */
    public interface OnTaskCountListener {
        /**
         * Gets how many tasks the current user has created, in any status.
         */
        void onTaskCountLoaded(int taskCount);
    }

    /**
     * Used only by getTasksCount; a failed count produces no call.
     */
    private static OnTaskCountListener onTaskCountListener = null;

    /**
     * Интерфейс для загрузки коментариев в слайдере.
     */
    public interface OnCommentsLoadedForSwiperListener {
        /**
         * Gets the rated tasks of one courier, or null when there are none or when either query
         * step failed.
         */
        void commentsLoadedSwiper(ArrayList<RComments> comments);
    }

    /**
     * The only listener checked for null before each call, so getRatingAndCommentsForSwiper can
     * run with no listener registered.
     */
    private static OnCommentsLoadedForSwiperListener onCommentsLoadedForSwiperListener = null;

    /**
     * Инициализация API для работы с Parse.
     *
     * @param act активити, используемая для показа сообщений.
     */
    public static void init(Activity act) {
        // The stored activity is used only by updateCourierTaskCount and payForTask, for Toasts
        // and string resources. init must therefore run before either of them, and it must be
        // called again when that activity is replaced.
        activity = act;
    }

    /**
     * Авторизация пользователя в сервисе.
     *
     * @param userName     пользователь для логина.
     * @param userNameMain отображаемое имя пользователя.
     * @param password     код из SMS подтверждения.
     */
    private static void login(final String userName, final String userNameMain, final String password) {
        // The dialog shown here is dismissed at the start of the callback on both branches.
        PopUpWorker.showProgressDialog();
        ParseUser.logInInBackground(userName, password, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                PopUpWorker.dismissProgressDialog();
                // Success is judged by getting a non-null user back, not by the exception being
                // null.
                if (user != null) {
                    // The listener hears LOGIN_OK before the installation link and the name update
                    // are saved, so later failures of those saves are never reported.
                    autorizationListener.resultCodes(EventCodes.LOGIN_OK);
                    // Points this device's installation at the logged-in user; the save is
                    // fire-and-forget.
                    ParseInstallation.getCurrentInstallation().put("user", user);
                    ParseInstallation.getCurrentInstallation().saveInBackground();
                    // Saves the display name only if it differs from the stored one.
                    ParseApi.updateUserName(userNameMain);
                } else {
                    autorizationListener.resultCodes(EventCodes.LOGIN_ERROR);
                }
            }
        });
    }

    /**
     * Обновляет installation id на сервере.
     */
    public static void updateInstallationId(final String userRole) {
        // The role is written to local preferences, to the installation and to the in-memory user.
        // Only the installation is saved here, so the user's copy reaches the server with the next
        // save of the current user.
        PopUpWorker.showProgressDialog();
        SharedPreferencesWorker.saveUserRole(userRole);
        ParseInstallation.getCurrentInstallation().put("userRole", userRole);
        ParseUser.getCurrentUser().put("userRole", userRole);
        ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                PopUpWorker.dismissProgressDialog();
                if (e == null) {
                    // The result code reflects the installation save only.
                    autorizationListener.resultCodes(EventCodes.SAVE_INSTALL_ID_OK);
                }
                else {
                    autorizationListener.resultCodes(EventCodes.SAVE_INSTALL_ID_ERROR);
                }
            }
        });
    }

    public static void updateUserName(String userNameMain) {
        // Calls equals on the stored name, so the current user must already have a userNameMain
        // value. Skipping the save when the names match avoids a network round trip on every
        // login.
        if (!ParseUser.getCurrentUser().getString("userNameMain").equals(userNameMain)) {
            ParseUser.getCurrentUser().put("userNameMain", userNameMain);
            ParseUser.getCurrentUser().saveInBackground();
        }
    }

    /**
     * Регистрация пользователя в сервисе.
     *
     * @param username     имя пользователя.
     * @param userNameMain отображаемое имя пользователя.
     * @param password     код из SMS подтверждения.
     */
    private static void signin(final String username, final String userNameMain, final String password) {
        PopUpWorker.showProgressDialog();
        // The UserRating object is saved first, and the user is created only once it has an
        // objectId. That way the user's "userRating" pointer always refers to a stored object. It
        // later holds the task count, the rating average and the userScore balance used by
        // updateCourierTaskCount, payForTask, balancePlus and updateUserRating.
        final ParseObject parseObject = new ParseObject("UserRating");
        parseObject.put("userTaskCount", 0);
        parseObject.put("userRating", 5);
        parseObject.put("userScore", ParseConstants.START_BALANCE);
        parseObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    ParseUser user = new ParseUser();
                    user.setUsername(username);
                    user.setPassword(password);
                    // New accounts start with the walking courier type; updateCourierProfile can
                    // change it.
                    user.put("courierType", ParseConstants.COURIER_TYPE_WALK);
                    user.put("userNameMain", userNameMain);
                    user.put("userRating", parseObject);
                    user.signUpInBackground(new SignUpCallback() {
                        @Override
                        public void done(ParseException e) {
                            PopUpWorker.dismissProgressDialog();
                            if (e == null) {
                                /** Инициализация для нового аватара. */
                                initFile();
                                // initFile runs only after sign-up because it writes to
                                // ParseUser.getCurrentUser(), which the successful sign-up has
                                // just set.
                                autorizationListener.resultCodes(EventCodes.SIGHIN_OK);
                                ParseInstallation.getCurrentInstallation().put("user", ParseUser.getCurrentUser());
                                ParseInstallation.getCurrentInstallation().saveInBackground();
                            } else {
                                // Only the message is logged; the listener receives just the
                                // generic SIGNIN_ERROR code.
                                Log.d(LOG_TAG, "[signin] " + e.getMessage().toString());
                                /** Код ошибки при регистрации. */
                                autorizationListener.resultCodes(EventCodes.SIGNIN_ERROR);
                            }
                        }
                    });
                } else {
                    /** Код ошибки при регистрации. */
                    autorizationListener.resultCodes(EventCodes.SIGNIN_ERROR);
                }
            }
        });
    }

    /**
     * Проверка уникальности логина пользователя.
     *
     * @param email        логин пользователя, полученный
     *                     от пользователя из поля ввода.
     * @param userNameMain отображаемое имя пользователя.
     * @param password     код из SMS подтверждения.
     */
    public static void checkUserNameAvailability(final String email, final String userNameMain, final String password) {
        // Both the existence query and the login or sign-up that follows use the username as a
        // login key and the SMS code as the password.
        PopUpWorker.showProgressDialog();
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("username", email);
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> userslist, ParseException e) {
                PopUpWorker.dismissProgressDialog();
                if (e == null) {
                    // One or more matching users means the account exists, so login runs; an empty
                    // result means a new account, so signin runs.
                    if (userslist.size() > 0) {
                        autorizationListener.resultCodes(EventCodes.USER_EXISTS);
                        login(email, userNameMain, password);
                    } else {
                        autorizationListener.resultCodes(EventCodes.USER_NOT_EXISTS);
                        signin(email, userNameMain, password);
                    }
                } else {
                    // When the query itself fails, neither login nor signin is attempted.
                    autorizationListener.resultCodes(EventCodes.USER_GET_ERROR);
                }
            }
        });
    }

    // Создаёт пустой аватар для текущего пользователя.
    public static void initFile() {
        // A zero-length file gives new users an avatar field right away. The no-argument
        // getUserAvatar checks data.length > 0, so this placeholder comes back as a null bitmap.
        ParseFile avatar = new ParseFile("avatar.png", new byte[0]);
        ParseUser.getCurrentUser().put("avatar", avatar);
        ParseUser.getCurrentUser().saveInBackground();
    }

    /**
     * Дадбление в Parse.com новой заявки.
     *
     * @param task объект задачи, созданный в классе {@link Task}.
     */
    public static void saveTask(Task task) {
        PopUpWorker.showProgressDialog();
        // The initial values below define a fresh task. Status "open_st" makes it show up in other
        // users' loadTasks. A rating of -1 marks it unrated, and the rating queries filter those
        // out. debt 0, isPayed false, viewedCount 0 and archive false make up its starting
        // bookkeeping.
        final ParseObject newTask = new ParseObject("Tasks");
        /** Поле "Что нужно доставить." */
        newTask.put("whatNeedDelivery", task.getWhat());
        /** Поле "Адрес откуда."            */
        newTask.put("startAddress", task.getFrom());
        /** Поле "Адрес куда."              */
        newTask.put("endAddress", task.getDest());
        /** Поле "Начальное время \"когда\"." */
        if (task.getWhen().getDeliveryDateBegin() != null && task.getWhen().getDeliveryDateEnd() != null) {
            // The delivery window is stored only when both bounds are present; if either is
            // missing, neither is written.
            newTask.put("deliveryBegin", task.getWhen().getDeliveryDateBegin());
            /** Поле "Конечное время \"когда\"."  */
            newTask.put("deliveryEnd", task.getWhen().getDeliveryDateEnd());
        }
        // Null address parts are stored as empty strings, so readers of adrOne and adrTwo never
        // get a missing value from this path.
        newTask.put("adrOne", task.getAdrOne() == null ? "" : task.getAdrOne());
        newTask.put("adrTwo", task.getAdrTwo() == null ? "" : task.getAdrTwo());
        /** Поле "Доп. информация.          */
        newTask.put("aditionalInfo", task.getAditional());
        /** Поле "Сумма к оплате."          */
        newTask.put("price", task.getPrice());
        /** Поле "Рейтинг        "          */
        newTask.put("rating", -1);
        /** Поле "Долг", хранимый в валюте приложения. */
        newTask.put("debt", 0);
        /** Поле, указвающее произошла ли оплата заказа или нет. */
        newTask.put("isPayed", false);
        /** Поле "Статус заявки".           */
        newTask.put("taskStatus", "open_st");
        /** Поле "Кол-во просмотров заявки". */
        newTask.put("viewedCount", 0);
        /** Поле "Создатель заявки".        */
        newTask.put("createdBy", ParseUser.getCurrentUser());
        /** Поле "Поле installation ID"     */
        newTask.put("installationId", ParseInstallation.getCurrentInstallation().getInstallationId());
        /** Поле задающее отправку PUSH уведомления для клиента. */
        newTask.put("sendPush", true);
        /** Поле определяющее отправку PUSH уведомления для курьера. */
        newTask.put("courierPushSent", false);
        /** Поле вказывыющее что заказ попал в архив. */
        newTask.put("archive", false);
        /** Поле гео координат точки отправления заказа. */
        if (task.getGeoStart() != null) {
            // geoStart is required. loadTasks finds open tasks by the distance of this point from
            // the courier, and getOnlineUsers centres its courier search on it.
            newTask.put("geoStart", task.getGeoStart());
        } else {
            // The task is not saved in this case. The dialog is dismissed here because no callback
            // will run to do it.
            parseFirstStepListener.resultCodes(EventCodes.TASK_SAVE_TO_PARSE_GEO_ERROR);
            PopUpWorker.dismissProgressDialog();
            return;
        }
        /** Сохранение в PARSE.com разработанного заказа. */
        newTask.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                PopUpWorker.dismissProgressDialog();
                if (e == null) {
                    parseFirstStepListener.resultCodes(EventCodes.TASK_SAVE_TO_PARSE_OK);
                    // After the save, the new task is looked up again as the newest one by this
                    // user, to learn its objectId. The listener therefore gets
                    // TASK_SAVE_TO_PARSE_OK first and onTaskCreated afterwards.
                    getLastCreatedTask();
                } else {
                    Log.d(LOG_TAG, "[saveTask] " + e.getMessage());
                    parseFirstStepListener.resultCodes(EventCodes.TASK_SAVE_TO_PARSE_ERROR);
                }
            }
        });
    }

    /**
     * Вытаскиeт последнюю поданную заявку. Нужно для
     * того чтобы получить объект следующего пошагового экрана
     * в активити заявки.
     */
    public static void getLastCreatedTask() {
        PopUpWorker.showProgressDialog();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Tasks");
        /** Отбор заявок за этим пользователем. */
        query.whereEqualTo("createdBy", ParseUser.getCurrentUser());
        /** Сортировка по времени создания. */
        query.addDescendingOrder("createdAt");
        /** Отбор только 1-ой заявки. */
        query.setLimit(1);
        // Sorting by createdAt descending with a limit of 1 returns the task saved most recently
        // by the current user.
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> requestList, ParseException e) {
                PopUpWorker.dismissProgressDialog();
                if (e == null) {
                    // Expects at least one result, which the save that just succeeded provides. On
                    // a query error the listener gets null instead.
                    parseFirstStepListener.onTaskCreated(requestList.get(0).getObjectId());
                } else {
                    parseFirstStepListener.onTaskCreated(null);
                }
            }
        });
    }

    /**
     * Возвращает единственную {@link Task#} заявку
     * по её {@link ParseObject#getObjectId()}
     *
     * @param objectId @{@link ParseObject#getObjectId()}
     */
    public static void getTaskById(String objectId) {
        PopUpWorker.showProgressDialog();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Tasks");
        // Fetches the task by objectId; a missing id arrives here as an exception.
        query.getInBackground(objectId, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                PopUpWorker.dismissProgressDialog();
                if (e == null) {
                    Task task = new Task();
                    // Task.toObject fills the app-side Task from the fetched Parse object.
                    task.toObject(parseObject);
                    onTaskLoadListener.loadedTask(task);
                } else {
                    // Any failure, including an unknown objectId, is reported as a null task.
                    onTaskLoadListener.loadedTask(null);
                }
            }
        });
    }

    /**
     * Вернет список {@link ParseObject#}.
     * Эти обьекты нужны для того, чтобы
     * получить значения, которые уже использовались.
     */
    public static void taskFieldsHelper() {
        PopUpWorker.showProgressDialog();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Tasks");
        // Returns all of the user's tasks, newest first, with no setSkip or setLimit applied here.
        query.addDescendingOrder("createdAt");
        query.whereEqualTo("createdBy", ParseUser.getCurrentUser());
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> helperObject, ParseException e) {
                PopUpWorker.dismissProgressDialog();
                if (e == null) {
                    // The OK code is sent before the list, so the receiver sees the code first.
                    parseFirstStepListener.resultCodes(EventCodes.TASK_HELPER_RETREIVE_OK);
                    parseFirstStepListener.helperObjects(helperObject);
                } else {
                    Log.d(LOG_TAG, "[taskFieldsHelper] " + e.getMessage());
                    parseFirstStepListener.resultCodes(EventCodes.TASK_HELPER_RETREIVE_ERROR);
                }
            }
        });
    }

    /**
     * Обновляет данные профиля курьера о сервисе.
     */
    public static void updateCourierProfile(ProfileHolder holder) {
        ParseUser user = ParseUser.getCurrentUser();
        // With no logged-in user, FETCH_USER_ERROR is reported at once and no dialog is shown.
        if (user != null) {
            PopUpWorker.showProgressDialog();
            // Values are read straight from the holder's views, so the holder must be bound to a
            // laid-out profile screen.
            user.put("userNameMain", holder.getTextView_username().getText().toString());
            user.setEmail(holder.getEditTex_email().getText().toString());
            user.put("city", holder.getEditTex_city().getText().toString());
            // Item id 0 leaves courierType unchanged; any other id is stored as the number. For
            // example, choosing the item with id 2 stores 2.
            if (holder.getSpinner_category().getSelectedItemId() != 0) {
                user.put("courierType", holder.getSpinner_category().getSelectedItemId());
            }
            // The image view must hold a BitmapDrawable; the cast fails for any other drawable
            // type.
            Bitmap bm = ((BitmapDrawable) holder.getCircleImageView().getDrawable()).getBitmap();
            if (bm != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 has no effect. The whole bitmap is
                // encoded, and a new avatar file is attached on every save, even when the image
                // did not change.
                bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                ParseFile avatar = new ParseFile("avatar.png", byteArray);
                user.put("avatar", avatar);
            }
            // A single save writes the text fields, the courier type and the new avatar together.
            user.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    PopUpWorker.dismissProgressDialog();
                    if (e == null) {
                        // The same OK and ERROR codes are used for both the text fields and the
                        // avatar, so a failure cannot be traced to either one.
                        parseCourierProfileListener.resultCodes(EventCodes.UPDATE_USER_FIELDS_OK);
                    } else {
                        parseCourierProfileListener.resultCodes(EventCodes.UPDATE_USER_FIELDS_ERROR);
                    }
                }
            });
        } else {
            parseCourierProfileListener.resultCodes(EventCodes.FETCH_USER_ERROR);
        }
    }

    /**
     * Обновляет данные профиля клиента о сервисе.
     */
    public static void updateClientProfile(ClientProfileHolder holder) {
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            PopUpWorker.showProgressDialog();
            // Same flow as updateCourierProfile, without courierType. Results also go to
            // parseCourierProfileListener, so the client screen registers there.
            user.put("userNameMain", holder.textViewUsername.getText().toString());
            user.setEmail(holder.editTextEmail.getText().toString());
            user.put("city", holder.editTextCity.getText().toString());
            // The image view must hold a BitmapDrawable for this cast to succeed.
            Bitmap bm = ((BitmapDrawable) holder.circleImageViewAvatar.getDrawable()).getBitmap();
            if (bm != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                ParseFile avatar = new ParseFile("avatar.png", byteArray);
                user.put("avatar", avatar);
            }
            user.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    PopUpWorker.dismissProgressDialog();
                    if (e == null) {
                        parseCourierProfileListener.resultCodes(EventCodes.UPDATE_USER_FIELDS_OK);
                    } else {
                        parseCourierProfileListener.resultCodes(EventCodes.UPDATE_USER_FIELDS_ERROR);
                    }
                }
            });
        } else {
            parseCourierProfileListener.resultCodes(EventCodes.FETCH_USER_ERROR);
        }
    }

    /**
     * Загружает аватар из переданного объекта.
     *
     * @param order объект @{@link ParseObject#} с полем аватара.
     */
    public static void getUserAvatar(ParseObject order) {
        PopUpWorker.showProgressDialog();
        // Reads "avatar" from whatever object is passed; it can be any object that carries that
        // field.
        final ParseFile imageFile = (ParseFile) order.get("avatar");
        // If the object has no avatar file, imageFile is null and the call below throws. The catch
        // then reports the error and dismisses the dialog, because no callback will.
        try {
            imageFile.getDataInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] data, ParseException e) {
                    PopUpWorker.dismissProgressDialog();
                    if (e == null) {
                        // The success code is sent before the bytes. Empty data, such as the
                        // initFile placeholder, is passed on unchanged, unlike in the no-argument
                        // overload.
                        parseCourierProfileListener.resultCodes(EventCodes.GET_USER_AVATAR_OK);
                        parseCourierProfileListener.userAvatar(data);
                    } else {
                        parseCourierProfileListener.resultCodes(EventCodes.GET_USER_AVATAR_ERROR);
                    }
                }
            });
        } catch (Exception e) {
            parseCourierProfileListener.resultCodes(EventCodes.GET_USER_AVATAR_ERROR);
            PopUpWorker.dismissProgressDialog();
        }
    }

    /**
     * Загрузка аватара текущего пользователя приложения.
     */
    public static void getUserAvatar() {
        // Shows no progress dialog, so it can run in the background of a screen.
        final ParseFile imageFile = (ParseFile) ParseUser.getCurrentUser().get("avatar");
        try {
            imageFile.getDataInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] data, ParseException e) {
                    // An empty file, such as the placeholder from initFile, is treated like a
                    // failure and gives null.
                    if (e == null && data.length > 0) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // decodeByteArray returns null for bytes it cannot decode, so the listener
                        // may get null even on this branch.
                        Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        onAvatarLoadListener.onAvatarLoaded(bm);
                    } else {
                        onAvatarLoadListener.onAvatarLoaded(null);
                    }
                }
            });
        } catch (Exception e) {
            // No avatar file: the listener still gets its answer
            onAvatarLoadListener.onAvatarLoaded(null);
        }
    }

    /**
     * Загрузка заказов с Parse.com.
     */
    public static void loadTasks(final int skip, final boolean showProgress, final boolean isArchived) {
        if (showProgress) {
            PopUpWorker.showProgressDialog();
        }
        final ParseQuery<ParseObject> query = ParseQuery.getQuery("Tasks");
        /** Поиск открытых заявок, созданных не текущим пользователем. */
        query.whereEqualTo("taskStatus", "open_st");
        // Excludes the current user's own tasks, so couriers see only other users' open tasks.
        query.whereNotEqualTo("createdBy", ParseUser.getCurrentUser());
        // Sorting is by createdAt descending first; the later addDescendingOrder on updatedAt only
        // breaks ties between equal creation times.
        query.orderByDescending("createdAt");
        /**  Условие выборки для пагинации. */
        query.setSkip(skip);
        // The caller pages by moving skip in steps of LOAD_ITEMS_COUNT: skip 0 for the first page,
        // skip LOAD_ITEMS_COUNT for the second, and so on.
        query.setLimit(ParseConstants.LOAD_ITEMS_COUNT);
        /** Сортировка заявок. */
        query.addDescendingOrder("updatedAt");
        /** Выборка заявок по радиусу. */
        query.whereWithinKilometers("geoStart", ParseUser.getCurrentUser().getParseGeoPoint("location"), ParseConstants.DISTANCE_FIFTY_KM);
        // The radius filter is centred on the "location" stored on the current user, which
        // uploadCurrentLocation keeps up to date. Open tasks whose geoStart lies further away than
        // DISTANCE_FIFTY_KM are left out.
        query.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> taskList, ParseException e) {
                if (showProgress) {
                    PopUpWorker.dismissProgressDialog();
                }
                if (e == null) {
                    ArrayList<Task> arrayOfTasks = new ArrayList<>();
                    for (ParseObject object : taskList) {
                        Task task = new Task();
                        task.toObject(object);
                        // Each loaded task is checked for age while it is converted, and any
                        // change to its archive flag is saved in the background. Loading a page
                        // can therefore write to several tasks.
                        checkArchive(task);
                        arrayOfTasks.add(task);
                    }
                    parseTasksLoadingListener.resultCodes(EventCodes.GET_OPEN_TASKS_LIST_OK);
                    // showProgress is passed on as the isUpdateAnapter flag, so the receiver can
                    // tell a user-started load from a quiet refresh.
                    parseTasksLoadingListener.onTaskFetched(arrayOfTasks, skip, showProgress);
                } else {
                    parseTasksLoadingListener.resultCodes(EventCodes.GET_OPEN_TASKS_LIST_ERROR);
                }
            }
        });
    }

    /**
     * Установка флага архивации заявки, если она попадала
     * в выборку и старше 10 суток.
     *
     * @param task - заявка, время жизни которой проверяется на старость.
     */
    private static void checkArchive(Task task) {
        ParseObject po = task.getParseObject();
        // 24 × 60 × 60 × 1000 = 86,400,000 milliseconds in one day.
        long DAY_IN_MILISEC = 24 * 60 * 60 * 1000L;
        long currTime = new Date().getTime();
        long createdTime = task.getCreatedAt().getTime();
        // Tasks more than 10 days old (864,000,000 ms) are marked archived and saved each time
        // they pass through here. For example, a task created 11 days ago is 950,400,000 ms old
        // and gets archive set to true.
        if ((currTime - createdTime) > (10 * DAY_IN_MILISEC)) {
            po.put("archive", true);
            po.saveInBackground();
        } else {
            // A younger task that is still flagged as archived is unflagged, so its flag follows
            // its age.
            if (task.isArchived()) {
                po.put("archive", false);
                po.saveInBackground();
            }
        }
    }

    /**
     * Включает/выключает режим курьера.
     *
     * @param isOnline TRUE  - курьер онлайн.
     *                 FALSE - курьер офлайн.
     */
    public static void setUserOnline(boolean isOnline) {
        PopUpWorker.showProgressDialog();
        // The local flag is stored before either save, so the app's state changes even if the
        // server saves fail.
        SharedPreferencesWorker.setUserOnlineStatus(isOnline);
        ParseInstallation.getCurrentInstallation().put("isOnline", isOnline);
        // Both save callbacks only dismiss the dialog; save errors are not reported to any
        // listener.
        ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                PopUpWorker.dismissProgressDialog();
            }
        });
        // The user copy matters because getOnlineUsers filters users, not installations, on
        // isOnline.
        ParseUser.getCurrentUser().put("isOnline", isOnline);
        ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                PopUpWorker.dismissProgressDialog();
            }
        });
    }

    public static void setSocialAccountUrl(final String url) {
        PopUpWorker.showProgressDialog();
        // Stored locally and on the user. The save result only dismisses the dialog.
        SharedPreferencesWorker.setUserSocialAccount(url);
        ParseUser.getCurrentUser().put("socialAccount", url);
        ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                PopUpWorker.dismissProgressDialog();
            }
        });
    }

    /**
     * Показывает список онлайн курьеров.
     */
    public static void getOnlineUsers(Task task) {
        ParseQuery<ParseUser> userQ = ParseUser.getQuery();
        // Couriers are matched when their stored "location" lies within DISTANCE_FIFTY_KM of the
        // task's start. The userRole and isOnline fields compared here are written by
        // updateInstallationId, setUserOnline and changeUserRole.
        userQ.whereWithinKilometers("location", task.getGeoStart(), ParseConstants.DISTANCE_FIFTY_KM);
        userQ.whereEqualTo("userRole", "courier");
        userQ.whereEqualTo("isOnline", true);
        userQ.findInBackground(new FindCallback<ParseUser>() {
            public void done(List<ParseUser> usersL, ParseException e) {
                // Query errors are dropped, and the listener is not called.
                if (e == null) {
                    onlineUsersListener.onCourierOnline(usersL);
                }
            }
        });
    }

    /**
     * Курьер делает запрос на выполнение заявки.
     *
     * @param task  объект заявки.
     * @param price предложенная цена.
     */
    public static void requestTask(Task task, final int price) {
        PopUpWorker.showProgressDialog();
        // The courier's location is uploaded first, in the background, so the position stored with
        // the user is recent when the client looks at the offer.
        uploadCurrentLocation();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Tasks");
        // The task is fetched again so the offer is appended to the server's current arrays, not
        // to a stale copy.
        query.getInBackground(task.getObjectId(), new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject item, ParseException e) {
                if (e == null) {
                    // whoTake and whoTakePrice grow together, so entry i of each describes the
                    // same offer. For example, courier A offering 300 and then B offering 250
                    // gives whoTake [A, B] and whoTakePrice [300, 250]. getRequestedCouriers
                    // depends on this pairing.
                    item.add("whoTake", ParseUser.getCurrentUser().getObjectId());
                    item.add("whoTakePrice", price);
                    item.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            PopUpWorker.dismissProgressDialog();
                            if (e == null) {
                                // Only a successful save notifies the listener; a failed save just
                                // dismisses the dialog.
                                onTaskRequestListener.onParseTaskRequested();
                            }
                        }
                    });
                } else {
                    // When the fetch fails, only the dialog is dismissed and no listener hears
                    // about it.
                    PopUpWorker.dismissProgressDialog();
                }
            }
        });
    }

    /**
     * Обновляет кол-во курьеров которые
     * сделали запрос вызвать его.
     *
     * @param requestobjectId об'ект Parse заявки.
     */
    public static void refreshCourierCount(String requestobjectId) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Tasks");
        query.getInBackground(requestobjectId, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (e == null) {
                    Task task = new Task();
                    task.toObject(parseObject);
                    // Refreshing a task also starts a new nearby-courier search, whose result goes
                    // to onlineUsersListener and not to parseRequestRefresh.
                    ParseApi.getOnlineUsers(task);
                    // whoTake is null while no courier has made an offer, and the listener
                    // receives it as is.
                    List<String> whoTake = (List<String>) parseObject.get("whoTake");
                    parseRequestRefresh.onRequestRefreshed(parseObject.getInt("viewedCount"), whoTake);
                } else {
                    // A failed fetch is reported as zero views and no requesters.
                    parseRequestRefresh.onRequestRefreshed(0, null);
                }
            }
        });
    }

    /**
     * Получение курьеров которые сделали запрос на вызов.
     *
     * @param taskObjectId object id заявки, которая представлена в листе.
     */
    public static void getRequestedCouriers(String taskObjectId, final boolean showProgress) {
        if (showProgress) {
            PopUpWorker.showProgressDialog();
        }
        /** Поиск спика курьеров. */
        final ParseQuery<ParseObject> query = new ParseQuery<>("Tasks");
        // A find on objectId is used instead of a get, so an unknown id gives an empty list, not
        // an exception.
        query.whereEqualTo("objectId", taskObjectId);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> taskObjectList, ParseException e) {
                if (e == null) {
                    if (taskObjectList.size() > 0) {
                        // The two parallel arrays are passed on unchanged. They are matched by
                        // index later, in the list overload of getRequestedCouriers.
                        final List<String> requestUsers = taskObjectList.get(0).getList("whoTake");
                        List<Integer> requestPrices = taskObjectList.get(0).getList("whoTakePrice");
                        // On success the dialog stays up; the list overload of
                        // getRequestedCouriers dismisses it when showProgress is true.
                        secondStepListener.onRequestedCouriers(requestUsers, requestPrices, showProgress);
                    } else {
                        secondStepListener.onRequestedCouriers(null, null, showProgress);
                    }
                } else {
                    secondStepListener.onRequestedCouriers(null, null, showProgress);
                    if (showProgress) {
                        PopUpWorker.dismissProgressDialog();
                    }
                }
            }
        });
    }

    /**
     * Удаляет заявку.
     *
     * @param taskObjectId object id заявки, которая представлена в листе.
     */
    public static void removeTask(String taskObjectId) {
        final ParseQuery<ParseObject> query = new ParseQuery<>("Tasks");
        // Deletes the task once it has been fetched. Neither the fetch nor the delete reports a
        // result.
        query.getInBackground(taskObjectId, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (e == null) {
                    parseObject.deleteInBackground();
                }
            }
        });
    }

    /**
     * Находит курьеров, запросивших заявку.
     * Запрашивает только тех курьеров, которые есть в списке "whoTake".
     *
     * @param requestedCouriers список курьеров с ID
     * @param requestedPrices   цены по запросу.
     */
    public static void getRequestedCouriers(final List<String> requestedCouriers, final List<Integer> requestedPrices, final boolean showProgress) {
        final ParseQuery<ParseUser> mainQuery = ParseUser.getQuery();
        // Only users whose objectId appears in the task's whoTake array are fetched.
        mainQuery.whereContainedIn("objectId", requestedCouriers);
        // Including userRating brings the pointed-to rating object along in the same query, so
        // PUser.toObject can read it without another fetch.
        mainQuery.include("userRating");
        mainQuery.findInBackground(new FindCallback<ParseUser>() {
            public void done(List<ParseUser> currentWorkers, ParseException e) {
                if (e == null && currentWorkers.size() > 0) {
                    ArrayList<CourierRequest> courierRequestArrayList = new ArrayList<>();
                    for (int i = 0; i < currentWorkers.size(); i++) {
                        CourierRequest courierRequest = new CourierRequest();
                        courierRequest.user = new PUser();
                        courierRequest.user.toObject(currentWorkers.get(i));
                        // The server does not return users in whoTake order, so each user's offer
                        // is found by the index of its id. For example, with requestedCouriers [A,
                        // B] and prices [300, 250], user B returned first gets index 1 and a price
                        // of 250. If an id appears twice, indexOf gives its first offer.
                        int priceId = requestedCouriers.indexOf(currentWorkers.get(i).getObjectId());
                        courierRequest.requestPrice = requestedPrices.get(priceId);
                        courierRequestArrayList.add(courierRequest);
                    }
                    if (showProgress) {
                        PopUpWorker.dismissProgressDialog();
                    }
                    secondStepListener.onUserFetch(courierRequestArrayList, showProgress);
                } else {
                    // No matching users and a failed query both lead here and are reported as a
                    // null list.
                    PopUpWorker.dismissProgressDialog();
                    secondStepListener.onUserFetch(null, showProgress);
                }
            }
        });
    }

    /**
     * Удаляет из заявки список запросивших её курьеров и их цены.
     */
    public static void removeRequestedCouriersFromTask(String taskObjectId) {
        ParseQuery<ParseObject> query = new ParseQuery<>("Tasks");
        query.whereEqualTo("objectId", taskObjectId);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> taskArray, ParseException e) {
                if (e == null && taskArray.size() > 0) {
                    // Removing both arrays together keeps them parallel; the task then has no
                    // pending offers.
                    taskArray.get(0).remove("whoTake");
                    taskArray.get(0).remove("whoTakePrice");
                    taskArray.get(0).saveInBackground();
                }
            }
        });
    }

    /**
     * Заказчик подтверждает курьера который вызвался
     * на эту задачу.
     *
     * @param taskObjectId object id задачи.
     * @param request      запрос курьера с предложенной ценой.
     */
    public static void setCourierForTask(String taskObjectId, final CourierRequest request) {
        PopUpWorker.showProgressDialog();
        final ParseQuery<ParseObject> query = new ParseQuery<>("Tasks");
        query.whereEqualTo("objectId", taskObjectId);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> taskArray, ParseException e) {
                // Assigning the courier, switching to "progress_st" and setting the price to the
                // accepted offer all go into a single save.
                if (e == null && taskArray.size() > 0) {
                    /** Назначение курьера на задачу. */
                    taskArray.get(0).put("courier", request.user.getParseObject());
                    /** Изменение статуса задачи. */
                    taskArray.get(0).put("taskStatus", "progress_st");
                    /** Внесение суммы, которая назначена заказчиком. */
                    taskArray.get(0).put("price", request.requestPrice);
                    // The debt is the accepted price times TASK_COMMISION, rounded by Utils.round
                    // to two places. payForTask and updateCourierTaskCount later deduct it from
                    // the courier's userScore.
                    float debt = Utils.round(request.requestPrice * ParseConstants.TASK_COMMISION, 2);
                    /** Внесение к оплате, в этой валюте, которая есть внутри приложения. */
                    taskArray.get(0).put("debt", debt);
                    taskArray.get(0).saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            PopUpWorker.dismissProgressDialog();
                            if (e == null) {
                                secondStepListener.onCourierAccepted(EventCodes.TASK_ASSIGN_OK);
                                // The price is sent to analytics only after the assignment has
                                // been saved.
                                DelfastApplication.getInstance().trackEvent("Payment", "task price", "" + request.requestPrice);
                            } else {
                                secondStepListener.onCourierAccepted(EventCodes.TASK_ASSIGN_ERROR);
                            }
                        }
                    });
                } else {
                    PopUpWorker.dismissProgressDialog();
                    // FETCH_TASK_ERROR covers both a failed query and a task that was not found.
                    secondStepListener.onCourierAccepted(EventCodes.FETCH_TASK_ERROR);
                }
            }
        });
    }

    /**
     * Обновляет поле просмотров заявки. Оно указывает
     * какое кол-во курьеров уже просмотрели эту заявку.
     *
     * @param taskObjectId object id заявки.
     */
    public static void updateViewCount(String taskObjectId) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Tasks");
        query.getInBackground(taskObjectId, new GetCallback<ParseObject>() {
            public void done(ParseObject task, ParseException e) {
                if (e == null) {
                    // increment sends a counter change instead of a fixed value, so views saved by
                    // different couriers add up on the server.
                    task.increment("viewedCount");
                    task.saveInBackground();
                }
            }
        });
    }

    /**
     * Меняет режим без вызова SingOut.
     */
    public static void changeUserRole(final String userRole, final boolean isOnline) {
        PopUpWorker.showProgressDialog();
        // Role and online flag are set on both the installation and the user, so push targeting
        // and the courier search in getOnlineUsers agree.
        ParseInstallation.getCurrentInstallation().put("userRole", userRole);
        ParseInstallation.getCurrentInstallation().put("isOnline", isOnline);
        ParseUser.getCurrentUser().put("userRole", userRole);
        ParseUser.getCurrentUser().put("isOnline", isOnline);
        ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                PopUpWorker.dismissProgressDialog();
                if (e == null) {
                    // The reported result comes from the installation save only.
                    onUserTypeChange.userChangeResult(ParseConstants.CHANGE_USERROLE_OK);
                } else {
                    onUserTypeChange.userChangeResult(ParseConstants.CHANGE_USERROLE_ERROR);
                }
            }
        });
        try {
            // Waited for: the navigators' exit logs out right after, and a save still running then
            // would make the user current again
            ParseUser.getCurrentUser().save();
        } catch (ParseException e) {
            // A failed user save is only logged, and the listener is never told about it.
            Log.d(LOG_TAG, "[changeUserRole] " + e.getMessage());
        }
    }

    /**
     * Обновляет статус задачи.
     *
     * @param task объект заявки, которая уже выполнена.
     */
    public static void updateTaskStatus(ParseObject task, String taskStatus) {
        PopUpWorker.showProgressDialog();
        // Changes the caller's own object in place, so the caller's copy already holds the new
        // status when the save finishes.
        task.put("taskStatus", taskStatus);
        task.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                PopUpWorker.dismissProgressDialog();
                if (e == null) {
                    onTaskStatusUpdateListener.taskStatusUpdate(EventCodes.TASK_STATUS_UPDATE_OK);
                } else {
                    onTaskStatusUpdateListener.taskStatusUpdate(EventCodes.TASK_STATUS_UPDATE_ERROR);
                }
            }
        });
    }

    /**
     * Обновляет кол-во выполненых заказов для курьера.
     *
     * @param taskParseObject объект заявки в {@link ParseObject#}.
     */
    public static void updateCourierTaskCount(final ParseObject taskParseObject) {
        PopUpWorker.showProgressDialog();
        // Loads the current user's UserRating, which holds the balance, only if it has not been
        // loaded already.
        ParseUser.getCurrentUser().getParseObject("userRating").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject parseObject, ParseException e) {
                PopUpWorker.dismissProgressDialog();
                if (e == null) {
                    // The completed-task count goes up whether or not the debt can be paid.
                    parseObject.increment("userTaskCount");
                    float userScore = parseObject.getNumber("userScore").floatValue();
                    float debt = taskParseObject.getNumber("debt").floatValue();
                    // The debt is deducted only if the balance covers it. For example, a balance
                    // of 10 with a debt of 2.5 leaves 7.5 and marks the task paid. A balance of 2
                    // with the same debt shows cash_is_over, and the task stays unpaid.
                    if (userScore >= debt) {
                        taskParseObject.put("isPayed", true);
                        parseObject.put("userScore", userScore - debt);
                        taskParseObject.saveInBackground();
                        Toast.makeText(activity, activity.getResources().getString(R.string.task_is_closed), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, activity.getResources().getString(R.string.cash_is_over), Toast.LENGTH_LONG).show();
                    }
                    // The rating object is saved on both branches, so the count increase is stored
                    // even when payment was refused.
                    parseObject.saveInBackground();
                }
            }
        });
    }

    /**
     * Оплата задачи, если она выполнена.
     *
     * @param task {@link Task#}
     */
    public static void payForTask(final Task task) {
        // Unlike updateCourierTaskCount, this leaves the task count alone and works with values
        // rounded to two decimal places.
        ParseUser.getCurrentUser().getParseObject("userRating").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject parseObject, ParseException e) {
                if (e == null) {
                    PopUpWorker.showProgressDialog();
                    // The balance is rounded to two places before the comparison, so float noise
                    // such as 4.999999 compares as 5.0 against the debt.
                    float userScore = Utils.round(parseObject.getNumber("userScore").floatValue(), 2);
                    if (userScore >= task.getDebt()) {
                        ParseObject p = task.getParseObject();
                        p.put("isPayed", true);
                        p.saveInBackground();
                        // The task and the balance are saved in the background, and the listener
                        // is notified right away with the locally updated task, before either save
                        // is confirmed.
                        parseObject.put("userScore", Utils.round((userScore - task.getDebt()), 2));
                        parseObject.saveInBackground();
                        task.setIsPayed(true);
                        onTaskPayedListener.onTaskPayed(task);
                    } else {
                        Toast.makeText(activity,
                                activity.getResources().getString(R.string.cash_is_over), Toast.LENGTH_LONG).show();
                        // With too little money, the listener still gets the unchanged task, so
                        // the screen refreshes either way.
                        onTaskPayedListener.onTaskPayed(task);
                    }
                    PopUpWorker.dismissProgressDialog();
                }
            }
        });
    }

    /**
     * Возвращает список заявок заказчика, которые нужно закрыть.
     */
    public static void getCurrentTasksForClient(final int skip) {
        PopUpWorker.showProgressDialog();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Tasks");
        query.whereEqualTo("createdBy", ParseUser.getCurrentUser());
        // Everything not closed is returned, which means both open tasks and tasks in progress.
        query.whereNotEqualTo("taskStatus", "closed_st");
        // Including courier lets the list show the assigned courier's data without extra fetches.
        query.include("courier");
        query.addDescendingOrder("createdAt");
        query.setSkip(skip);
        query.setLimit(ParseConstants.LOAD_ITEMS_COUNT);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> currentTasks, ParseException e) {
                PopUpWorker.dismissProgressDialog();
                // An empty page is reported as null, not as an empty list, just like an error.
                if (e == null && currentTasks.size() > 0) {
                    ArrayList<Task> tasksList = new ArrayList<>();
                    for (ParseObject parseObject : currentTasks) {
                        Task task = new Task();
                        task.toObject(parseObject);
                        tasksList.add(task);
                    }
                    getCurrentTasksListener.onCurrentTasksLoaded(tasksList, skip);
                } else {
                    getCurrentTasksListener.onCurrentTasksLoaded(null, skip);
                }
            }
        });
    }

    /**
     * Возвращает список заявок заказчика, которые уже закрыты.
     */
    public static void getDoneTasksForClient(final int skip) {
        PopUpWorker.showProgressDialog();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Tasks");
        query.whereEqualTo("createdBy", ParseUser.getCurrentUser());
        query.setSkip(skip);
        query.setLimit(ParseConstants.LOAD_ITEMS_COUNT);
        // Only tasks closed by saveCommentAndRating are selected, with the same null-for-empty
        // reporting as the current-task list.
        query.whereEqualTo("taskStatus", "closed_st");
        query.addDescendingOrder("createdAt");
        query.include("courier");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> currentTasks, ParseException e) {
                PopUpWorker.dismissProgressDialog();
                if (e == null && currentTasks.size() > 0) {
                    ArrayList<Task> tasksList = new ArrayList<>();
                    for (ParseObject parseObject : currentTasks) {
                        Task task = new Task();
                        task.toObject(parseObject);
                        tasksList.add(task);
                    }
                    getCurrentTasksListener.onCurrentTasksLoaded(tasksList, skip);
                } else {
                    getCurrentTasksListener.onCurrentTasksLoaded(null, skip);
                }
            }
        });
    }

    /**
     * Возвращает текущий доставки курьера, если таковые имеются.
     */
    @SuppressWarnings("unchecked")
    public static void getCurrentTasksForCourier(final int skip) {
        PopUpWorker.showProgressDialog();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Tasks");
        // Tasks assigned to this courier that are still in progress, with both the courier and the
        // creator included for display.
        query.whereEqualTo("courier", ParseUser.getCurrentUser());
        query.whereEqualTo("taskStatus", "progress_st");
        query.setSkip(skip);
        query.setLimit(ParseConstants.LOAD_ITEMS_COUNT);
        query.include("courier");
        query.include("createdBy");
        query.addDescendingOrder("updatedAt");
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> taskArray, ParseException e) {
                PopUpWorker.dismissProgressDialog();
                if (e == null && taskArray.size() > 0) {
                    ArrayList<Task> tasksList = new ArrayList<>();
                    for (ParseObject parseObject : taskArray) {
                        Task task = new Task();
                        task.toObject(parseObject);
                        tasksList.add(task);
                    }
                    getCurrentTasksListener.onCurrentTasksLoaded(tasksList, skip);
                } else {
                    getCurrentTasksListener.onCurrentTasksLoaded(null, skip);
                }
            }
        });
    }

    /**
     * Заказчик принял решение отредактировать задачу.
     *
     * @param task заявка которая уже существует.
     */
    public static void updateTask(final Task task) {
        PopUpWorker.showProgressDialog();
        // Edits the task's existing Parse object in place, so the save updates that object and
        // creates no new one.
        final ParseObject newTask = task.getParseObject();
        newTask.put("whatNeedDelivery", task.getWhat());
        newTask.put("startAddress", task.getFrom());
        newTask.put("endAddress", task.getDest());
        if (task.getWhen().getDeliveryDateBegin() != null && task.getWhen().getDeliveryDateEnd() != null) {
            newTask.put("deliveryBegin", task.getWhen().getDeliveryDateBegin());
            newTask.put("deliveryEnd", task.getWhen().getDeliveryDateEnd());
        }
        newTask.put("adrOne", task.getAdrOne() == null ? "" : task.getAdrOne());
        newTask.put("adrTwo", task.getAdrTwo() == null ? "" : task.getAdrTwo());
        newTask.put("aditionalInfo", task.getAditional());
        newTask.put("price", task.getPrice());
        newTask.put("rating", -1);
        newTask.put("debt", 0);
        // Saving an edit reopens the task: status, view count, debt and rating go back to their
        // initial values. isPayed, archive and the offer arrays are left as they were.
        newTask.put("taskStatus", "open_st");
        newTask.put("viewedCount", 0);
        newTask.put("createdBy", ParseUser.getCurrentUser());
        newTask.put("installationId", ParseInstallation.getCurrentInstallation().getInstallationId());
        newTask.put("sendPush", true);
        newTask.put("courierPushSent", false);
        newTask.put("geoStart", task.getGeoStart());
        newTask.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                PopUpWorker.dismissProgressDialog();
                if (e == null) {
                    // The objectId is already known here, so no lookup like getLastCreatedTask is
                    // needed.
                    parseFirstStepListener.onTaskCreated(task.getObjectId());
                } else {
                    parseFirstStepListener.onTaskCreated(null);
                }
            }
        });
    }

    /**
     * Сохраннение коментария и рейтинга в БД.
     *
     * @param comment - комментарий.
     * @param rating  - рейтинг.
     * @param task    - объект {@link ParseObject}.
     */
    public static void saveCommentAndRating(String comment, final int rating, final ParseObject task) {
        PopUpWorker.showProgressDialog();
        // A null comment leaves any earlier comment on the task.
        if (comment != null) {
            task.put("comment", comment);
        }
        task.put("rating", rating);
        // A rating other than -1 together with "closed_st" is what moves the task into the
        // rated-comment queries and the done lists.
        task.put("taskStatus", "closed_st");
        task.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                PopUpWorker.dismissProgressDialog();
                if (e == null) {
                    // The courier's rating update is started only after the task has been saved.
                    // The OK code is sent without waiting for that update to finish.
                    updateUserRating(task, rating);
                    onCommentRatingSaveListener.commentRatingSavingResult(EventCodes.COMMENT_SAVING_OK);
                } else {
                    onCommentRatingSaveListener.commentRatingSavingResult(EventCodes.COMMENT_SAVING_ERROR);
                }
            }
        });
    }

    /**
     * Обновляет рейтинг курьера.
     */
    private static void updateUserRating(final ParseObject task, final int rating) {
        PopUpWorker.showProgressDialog();
        // Two fetches are chained: first the courier user, then that user's UserRating object.
        task.getParseUser("courier").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                // The dialog is dismissed here because the inner fetch, which would otherwise
                // dismiss it, never starts.
                if (e != null) {
                    PopUpWorker.dismissProgressDialog();
                    return;
                }
                object.getParseObject("userRating").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject object, ParseException e) {
                        PopUpWorker.dismissProgressDialog();
                        if (e == null) {
                            float crating = object.getNumber("userRating").floatValue();
                            // The stored rating becomes the mean of the old value and the new
                            // mark, so each new mark weighs half. For example, 5 and a new 3 give
                            // 4; another 3 then gives 3.5.
                            object.put("userRating", (rating + crating) / 2.0f);
                            object.saveInBackground();
                        }
                    }
                });
            }
        });
    }

    /**
     * Возвращает отмеченые курьеры и коментарии по этим доставкам.
     *
     * @param courier объект курьера.
     */
    public static void getRatingAndComments(ParseUser courier) {
        PopUpWorker.showProgressDialog();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Tasks");
        query.whereEqualTo("courier", courier);
        // Only rated tasks count here, because unrated ones still hold -1.
        query.whereNotEqualTo("rating", -1);
        // Including createdBy lets RComments read the author of each comment from the same result.
        query.include("createdBy");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> userCommentsArray, ParseException e) {
                PopUpWorker.dismissProgressDialog();
                // No rated tasks and a failed query are both reported as null.
                if (e == null && userCommentsArray.size() > 0) {
                    ArrayList<RComments> rCommentses = new ArrayList<RComments>();
                    for (ParseObject parseObject : userCommentsArray) {
                        RComments rComments = new RComments();
                        rComments.toObject(parseObject);
                        rCommentses.add(rComments);
                    }
                    onCommentsLoadedListener.commentsLoaded(rCommentses);
                } else {
                    onCommentsLoadedListener.commentsLoaded(null);
                }

            }
        });
    }

    /**
     * Возвращает отмеченые курьеры и коментарии по этим доставкам.
     * Данный метод используется в слайдере отзывов.
     * @param courier object id курьера.
     */
    public static void getRatingAndCommentsForSwiper(final String courier) {
        final ParseQuery<ParseUser> query = ParseUser.getQuery();
        // Takes the courier's objectId rather than a ParseUser, so the user is fetched first and
        // then queried the same way as in getRatingAndComments.
        query.getInBackground(courier, new GetCallback<ParseUser>() {
            public void done(ParseUser courierUser, ParseException e) {
                // A missing user or a fetch error ends the chain with null, if a listener is
                // registered.
                if (courierUser != null && e == null)
                {
                    final ParseQuery<ParseObject> query = ParseQuery.getQuery("Tasks");
                    query.whereEqualTo("courier", courierUser);
                    query.whereNotEqualTo("rating", -1);
                    query.include("createdBy");
                    query.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> userCommentsArray, ParseException e) {
                            // No dialog is shown in this path, so it can run inside a slider
                            // without blocking the screen.
                            if (e == null && userCommentsArray.size() > 0) {
                                ArrayList<RComments> rCommentses = new ArrayList<>();
                                for (ParseObject parseObject : userCommentsArray) {
                                    RComments rComments = new RComments();
                                    rComments.toObject(parseObject);
                                    rCommentses.add(rComments);
                                }
                                if (onCommentsLoadedForSwiperListener != null) {
                                    onCommentsLoadedForSwiperListener.commentsLoadedSwiper(rCommentses);
                                }
                            } else {
                                if (onCommentsLoadedForSwiperListener != null) {
                                onCommentsLoadedForSwiperListener.commentsLoadedSwiper(null);
                                }
                            }
                        }
                    });
                } else {
                    if (onCommentsLoadedForSwiperListener != null) {
                    onCommentsLoadedForSwiperListener.commentsLoadedSwiper(null);
                    }
                }
            }
        });
    }

    /**
     * Пополнение финансового счета пользователя в приложении.
     *
     * @param mPayData данные оплаты.
     */
    public static void balancePlus(final MpayData mPayData) {
        PopUpWorker.showProgressDialog();
        // The balance lives on the current user's UserRating object, which is fetched only if it
        // has not been loaded yet.
        ParseUser.getCurrentUser().getParseObject("userRating").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject parseObject, ParseException e) {
                // If this fetch fails, neither branch below runs, and the listener is not called.
                PopUpWorker.dismissProgressDialog();
                if (e == null) {
                    float userScore = Utils.round(parseObject.getNumber("userScore").floatValue(), 2);
                    // The amount is rounded to two places before it is added. For example, 12.5
                    // plus 100.0 gives 112.5.
                    userScore += Utils.round(mPayData.getCount(), 2);
                    parseObject.put("userScore", Utils.round(userScore, 2));
                    // The sum is copied into a final local so the inner callback can read it.
                    final float finalScore = userScore;
                    parseObject.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException ee) {
                            if (ee == null) {
                                /** Вносит историю пополнений в БД. */
                                final ParseObject parseObjectBH = new ParseObject("BalanceHistory");
                                parseObjectBH.put("user", ParseUser.getCurrentUser());
                                parseObjectBH.put("balancePlus", Utils.round(mPayData.getCount(), 2));
                                // The payment id is stored with the amount, so each record can be
                                // matched to its payment.
                                parseObjectBH.put("transaction", mPayData.getId());
                                parseObjectBH.saveInBackground();

                                onBalancePlusListaner.onBalancePlus(Utils.round(finalScore, 2));
                            } else {
                                // -1 signals to the listener that the balance could not be saved.
                                onBalancePlusListaner.onBalancePlus(-1);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Возвращает закрытые заявки для курьера.
     *
     * @param skip кол-во пропускаемых заявок.
     */
    public static void getDoneTasksForCourier(final int skip) {
        PopUpWorker.showProgressDialog();
        final ParseQuery<ParseObject> query = new ParseQuery<>("Tasks");
        // The courier's closed deliveries, newest update first, with the creator included for
        // display. Empty pages come back as null.
        query.whereEqualTo("courier", ParseUser.getCurrentUser());
        query.whereEqualTo("taskStatus", "closed_st");
        query.setSkip(skip);
        query.setLimit(ParseConstants.LOAD_ITEMS_COUNT);
        query.addDescendingOrder("updatedAt");
        query.include("createdBy");
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> taskArray, ParseException e) {
                PopUpWorker.dismissProgressDialog();
                if (e == null && taskArray.size() > 0) {
                    ArrayList<Task> taskArrayList = new ArrayList<>();
                    for (ParseObject parseObject : taskArray) {
                        Task task = new Task();
                        task.toObject(parseObject);
                        taskArrayList.add(task);
                    }
                    onGettedDoneTasksCourier.onTaskLoaded(taskArrayList, skip);
                } else {
                    onGettedDoneTasksCourier.onTaskLoaded(null, skip);
                }
            }
        });
    }

    /**
     * Метод для проверки подв'язанного email.
     *
     * @param email       - строчный action.
     * @param imageAction - иконка.
     */
    public static void checkEmail(final EditText email, final ImageView imageAction) {
        // The current user is fetched fresh so that the server's emailVerified flag is read
        // instead of a stale local copy.
        ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                // On failure the object is null, and both views are left unchanged.
                if (object != null) {
                    boolean isEmailVerified = object.getBoolean("emailVerified");
                    // Once the email is verified, the field is locked and shows the checked icon;
                    // otherwise it stays editable.
                    email.setEnabled(!isEmailVerified);
                    imageAction.setImageResource(isEmailVerified ? R.mipmap.checked
                            : R.mipmap.unchecked);
                }
            }
        });
    }

    /**
     * Обновляет геопозицию текущего пользователя в Parse.com.
     */
    public static void uploadCurrentLocation() {
        ParseGeoPoint geoPoint = new ParseGeoPoint();
        // The device location from LocationService is preferred. Without one, the task coordinates
        // saved in preferences are used instead.
        if (LocationService.getCurrentLocation() != null) {
            /**
             * Парсим геолокацию из гугла для записи
             * ее в ParseGeoPoint.
             */
            geoPoint.setLatitude(LocationService.getCurrentLocation().latitude);
            geoPoint.setLongitude(LocationService.getCurrentLocation().longitude);
            // Only an authenticated current user is updated; otherwise nothing is saved.
            if (ParseUser.getCurrentUser().isAuthenticated()) {
                ParseUser.getCurrentUser().put("location", geoPoint);
                ParseUser.getCurrentUser().saveInBackground();
            }
        }
        else {
            if (ParseUser.getCurrentUser().isAuthenticated()) {
                ParseUser.getCurrentUser().put("location", new ParseGeoPoint(SharedPreferencesWorker.getTaskGeoLat().floatValue(),
                        SharedPreferencesWorker.getTaskGeoLng().floatValue()));
                ParseUser.getCurrentUser().saveInBackground();
            }
        }
    }

    /**
     * Загрузка истории баланса.
     */
    public static void getBalanceHistory(final int skip) {
        PopUpWorker.showProgressDialog();
        // BalanceHistory records are read for the current user, newest first, one LOAD_ITEMS_COUNT
        // page at a time.
        final ParseQuery<ParseObject> query = ParseQuery.getQuery("BalanceHistory");
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        query.setSkip(skip);
        query.setLimit(ParseConstants.LOAD_ITEMS_COUNT);
        query.addDescendingOrder("createdAt");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> balanceHistoryList, ParseException e) {
                PopUpWorker.dismissProgressDialog();
                // Unlike the task list loaders, an empty page here gives an empty list, and null
                // means only a failed query.
                if (e == null) {
                    ArrayList<BalanceHistory> balanceHistories = new ArrayList<>();
                    for (ParseObject parseObject : balanceHistoryList) {
                        BalanceHistory balanceHistory = new BalanceHistory();
                        balanceHistory.toObject(parseObject);
                        balanceHistories.add(balanceHistory);
                    }
                    onBalanceLoadListener.onBalanceLoaded(balanceHistories, skip);
                } else {
                    onBalanceLoadListener.onBalanceLoaded(null, skip);
                }
            }
        });
    }

    /**
     * Получение кол-ва всех заявок текущего пользователя.
     */
    public static void getTasksCount() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Tasks");
        query.whereEqualTo("createdBy", ParseUser.getCurrentUser());
        // A server-side count of every task the user created, whatever its status.
        query.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                if (e == null) {
                    onTaskCountListener.onTaskCountLoaded(count);
                }
            }
        });
    }

    /**
     * Replaces any earlier listener; getOnlineUsers calls it without a null check.
     */
    public static void setOnlineUsersListener(ParseOnlineUsersListener onlineUsersListener) {
        ParseApi.onlineUsersListener = onlineUsersListener;
    }

    /**
     * Must be set before checkUserNameAvailability or updateInstallationId, because their
     * callbacks call it directly.
     */
    public static void setAutorizationListener(ParseAutorizationListener autorizationListener) {
        ParseApi.autorizationListener = autorizationListener;
    }

    /**
     * Must be set before saveTask, getLastCreatedTask, taskFieldsHelper or updateTask.
     */
    public static void setFirstStepListener(ParseFirstStepListener parseFirstStepListener) {
        ParseApi.parseFirstStepListener = parseFirstStepListener;
    }

    /**
     * Both the courier and the client profile screens register here before saving or loading an
     * avatar.
     */
    public static void setParseCourierProfileListener(ParseCourierProfileListener parseCourierProfileListener) {
        ParseApi.parseCourierProfileListener = parseCourierProfileListener;
    }

    /**
     * Must be set before loadTasks, whose callback reports through it.
     */
    public static void setParseTasksLoadingListener(ParseTasksLoadingListener parseTasksLoadingListener) {
        ParseApi.parseTasksLoadingListener = parseTasksLoadingListener;
    }

    /**
     * Must be set before refreshCourierCount.
     */
    public static void setParseRequestRefresh(ParseRequestRefresh parseRequestRefresh) {
        ParseApi.parseRequestRefresh = parseRequestRefresh;
    }

    /**
     * Must be set before either getRequestedCouriers overload or setCourierForTask.
     */
    public static void setSecondStepListener(SecondStepListener secondStepListener) {
        ParseApi.secondStepListener = secondStepListener;
    }

    /**
     * Must be set before getTaskById.
     */
    public static void setOnTaskLoadListener(OnTaskLoadListener onTaskLoadListener) {
        ParseApi.onTaskLoadListener = onTaskLoadListener;
    }

    /**
     * Must be set before changeUserRole.
     */
    public static void setOnUserTypeChange(OnUserTypeChange onUserTypeChange) {
        ParseApi.onUserTypeChange = onUserTypeChange;
    }

    /**
     * The three task list loaders share this one slot, so a screen registering here takes over
     * from any other list screen.
     */
    public static void setGetCurrentTasksListener(GetCurrentTasksListener getCurrentTasksListener) {
        ParseApi.getCurrentTasksListener = getCurrentTasksListener;
    }

    /**
     * Must be set before updateTaskStatus.
     */
    public static void setOnTaskStatusUpdateListener(OnTaskStatusUpdateListener onTaskStatusUpdateListener) {
        ParseApi.onTaskStatusUpdateListener = onTaskStatusUpdateListener;
    }

    /**
     * Must be set before saveCommentAndRating.
     */
    public static void setOnCommentRatingSaveListener(OnCommentRatingSaveListener onCommentRatingSaveListener) {
        ParseApi.onCommentRatingSaveListener = onCommentRatingSaveListener;
    }

    /**
     * Must be set before getRatingAndComments.
     */
    public static void setOnCommentsLoadedListener(OnCommentsLoadedListener onCommentsLoadedListener) {
        ParseApi.onCommentsLoadedListener = onCommentsLoadedListener;
    }

    /**
     * Must be set before getDoneTasksForCourier.
     */
    public static void setOnGettedDoneTasksCourier(OnGettedDoneTasksCourier onGettedDoneTasksCourier) {
        ParseApi.onGettedDoneTasksCourier = onGettedDoneTasksCourier;
    }

    /**
     * Must be set before the no-argument getUserAvatar, including the case of a missing avatar
     * file.
     */
    public static void setOnAvatarLoadListener(OnAvatarLoadListener onAvatarLoadListener) {
        ParseApi.onAvatarLoadListener = onAvatarLoadListener;
    }

    /**
     * Must be set before balancePlus.
     */
    public static void setOnBalancePlusListaner(OnBalancePlusListaner onBalancePlusListaner) {
        ParseApi.onBalancePlusListaner = onBalancePlusListaner;
    }

    /**
     * Must be set before payForTask.
     */
    public static void setOnTaskPayedListener(OnTaskPayedListener onTaskPayedListener) {
        ParseApi.onTaskPayedListener = onTaskPayedListener;
    }

    /**
     * Must be set before requestTask.
     */
    public static void setOnTaskRequestListener(OnTaskRequestListener onTaskRequestListener) {
        ParseApi.onTaskRequestListener = onTaskRequestListener;
    }

    /**
     * Must be set before getBalanceHistory.
     */
    public static void setOnBalanceLoadListener(OnBalanceLoadListener onBalanceLoadListener) {
        ParseApi.onBalanceLoadListener = onBalanceLoadListener;
    }

    /**
     * Must be set before getTasksCount.
     */
    public static void setOnTaskCountListener(OnTaskCountListener onTaskCountListener) {
        ParseApi.onTaskCountListener = onTaskCountListener;
    }

    /**
     * May stay null: getRatingAndCommentsForSwiper checks for a listener before each call.
     */
    public static void setOnCommentsLoadedForSwiperListener(OnCommentsLoadedForSwiperListener onCommentsLoadedForSwiperListener) {
        ParseApi.onCommentsLoadedForSwiperListener = onCommentsLoadedForSwiperListener;
    }
}
