/*
 * Keeps the app's local SQLite store of users, questions, quizzes with their question links,
 * topics, quiz executions with their answers, topic answers, theory topics with lessons, and chat
 * messages. onCreate builds the schema, and any version change drops and rebuilds it empty. Most
 * public methods open the writable database, run one query or write, and close it again. Bulk
 * loads go through StartTransaction, then the InTransaction writers on the returned handle, then
 * SetTransactionSuccessful, then CloseTransaction. Private createXFromCursor readers turn rows
 * into model objects by column position, so they depend on SELECT * returning columns in CREATE
 * TABLE order.
 */
package it.calsavan.calsavan.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * SQLiteOpenHelper calls onCreate when the file has no schema yet and onUpgrade when the stored
 * version is below DATABASE_VERSION. Both run from inside getWritableDatabase, which the methods
 * here use for reads as well as writes.
 */
public class MyDBHandler extends SQLiteOpenHelper
{
    /**
     * Raising this number makes the next getWritableDatabase call run onUpgrade, which drops every
     * table and recreates it empty, so all local rows are lost on a version change.
     */
    private static final int DATABASE_VERSION = 3;
    /**
     * Both constructors end up opening this one file name, whatever name is passed to the
     * four-argument constructor.
     */
    private static final String DATABASE_NAME = "myDB.db";

    private static final String TABLE_QUESTIONS = "Questions";
    /**
     * Names the id column of every table except QuizQuestions. In Users, QuizExecutions,
     * QuizQuestionAnswers, TopicAnswers, Lessons and Messages it is an INTEGER PRIMARY KEY that
     * SQLite fills on insert; in Questions, Quizs, Topics and TheoryTopics it is a plain integer
     * supplied by the caller.
     */
    public static final String COLUMN_ID = "Id";
    /**
     * Used only by the Messages table, where GetChatUsers, GetLastMessage and GetMessages filter
     * or group on it.
     */
    public static final String COLUMN_USER_ID = "UserId";
    public static final String COLUMN_TOPIC_ID = "TopicId";
    /**
     * Written from getIsTrue and read back by createQuestionFromCursor as true only when the
     * stored value is 1.
     */
    public static final String COLUMN_IS_TRUE = "IsTrue";
    public static final String COLUMN_PICTURE_FILE_ID = "PictureFileId";
    public static final String COLUMN_QUESTION_GROUP = "QuestionGroup";
    public static final String COLUMN_RISPOSTA_N = "RispostaN";
    public static final String COLUMN_POSITION = "Position";
    public static final String COLUMN_TEXT = "Text";
    public static final String COLUMN_ANSWER = "Answer";

    private static final String TABLE_TOPICS = "Topics";
    public static final String COLUMN_CODE = "Code";
    /**
     * Header is shared by Topics and TheoryTopics, and Description by those two and Lessons.
     */
    public static final String COLUMN_HEADER = "Header";
    public static final String COLUMN_DESCRIPTION = "Description";

    private static final String TABLE_QUIZS = "Quizs";
    /**
     * Shared by Quizs and TheoryTopics; GetTheoryTopics sorts ascending on it.
     */
    public static final String COLUMN_NUMBER = "Number";
    /**
     * Set once by AddQuizInTransaction; GetNotExecutedQuizIds selects rows where it is 0, and no
     * method here changes it after insert.
     */
    public static final String COLUMN_EXECUTED = "Executed";

    private static final String TABLE_QUIZQUESTIONS = "QuizQuestions";
    public static final String COLUMN_QUIZ_ID = "QuizId";
    /**
     * Appears in QuizQuestions, QuizQuestionAnswers, TopicAnswers and Messages, each time holding
     * a Questions Id.
     */
    public static final String COLUMN_QUESTION_ID = "QuestionId";

    private static final String TABLE_USERS = "Users";
    public static final String COLUMN_CATEGORY = "Category";
    /**
     * Present in both Users and Messages, separate from the local Id that SQLite assigns in those
     * tables.
     */
    public static final String COLUMN_SERVER_ID = "ServerId";
    public static final String COLUMN_MAIL = "Mail";
    public static final String COLUMN_FIRSTNAME = "FirstName";
    public static final String COLUMN_LASTNAME = "LastName";
    public static final String COLUMN_LOGO = "Logo";
    public static final String COLUMN_SCHOOLNAME = "SchoolName";
    public static final String COLUMN_SCHOOLLOGO = "SchoolLogo";
    public static final String COLUMN_SCHOOL_FACEBOOK_ID = "SchoolFacebookId";
    public static final String COLUMN_FACEBOOK_ID = "FacebookId";
    public static final String COLUMN_PROVINCE = "ProvinceName";
    /**
     * Both user date columns hold whatever the ForDb getters return and are read back with getLong
     * into the matching ForDb setters.
     */
    public static final String COLUMN_EXPIRE_PASSWORD_DATE = "ExpirePasswordDate";
    public static final String COLUMN_REGISTRATION_DATE = "RegistrationDate";
    public static final String COLUMN_HAS_TUTOR = "HasTutor";
    public static final String COLUMN_HAS_DIDATTICA = "HasDidattica";
    public static final String COLUMN_GCM_TOKEN = "GcmToken";

    private static final String TABLE_QUIZ_EXECUTION = "QuizExecutions";
    /**
     * Execution dates are stored as Date.getTime() milliseconds and rebuilt with new Date(long) by
     * createQuizExecutionFromCursor.
     */
    public static final String COLUMN_START_DATE = "StartDate";
    public static final String COLUMN_END_DATE = "EndDate";
    /**
     * Success, Completed and Uploaded are 0/1 flags. ErrorCount is summed by GetCountErrors, and
     * the flags drive GetSuccessQuizs, GetExecutedQuizs, GetCountQuizUploaded and
     * GetNotUploadedExecution.
     */
    public static final String COLUMN_SUCCESS = "Success";
    public static final String COLUMN_ERROR_COUNT = "ErrorCount";
    public static final String COLUMN_COMPLETED = "Completed";
    /**
     * Also used by TopicAnswers, where SetUploadedTopicAnswers sets it to 1 on every row.
     */
    public static final String COLUMN_UPLOADED = "Uploaded";

    private static final String TABLE_QUIZ_QUESTION_ANSWER = "QuizQuestionAnswers";
    public static final String COLUMN_QUIZ_EXECUTION_ID = "QuizExecutionId";
    public static final String COLUMN_ANSWER_SELECTED = "AnswerSelected";
    public static final String COLUMN_IS_CORRECT = "IsCorrect";

    private static final String TABLE_TOPIC_ANSWERS = "TopicAnswers";
    private static final String TABLE_THEORY_TOPIC = "TheoryTopics";
    public static final String COLUMN_CUSTOM = "Custom";
    private static final String TABLE_LESSONS = "Lessons";
    /**
     * Lessons rows point at a TheoryTopics Id through this column, and GetLessons filters on it.
     */
    public static final String COLUMN_THEORY_TOPIC_ID = "TheoryTopicIc";
    public static final String COLUMN_VIMEO_ID = "VimeoId";

    private static final String TABLE_MESSAGES = "Messages";
    /**
     * Message time as a long. GetLastMessage and GetMessages sort on it descending to get the
     * newest first.
     */
    public static final String COLUMN_DATE = "Date";
    public static final String COLUMN_TO_USER = "ToUser";

    /**
     * The name and version passed here are discarded by the next constructor, and the null factory
     * selects the default cursor factory.
     */
    public MyDBHandler(Context context)
    {
        this(context, null, null, DATABASE_VERSION);
    }

    /**
     * Only context and factory reach the superclass. The name and version arguments are ignored,
     * so every instance opens DATABASE_NAME at DATABASE_VERSION and all instances share one
     * on-disk file.
     */
    public MyDBHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Column order here fixes each column's index in SELECT *, and createUserFromCursor reads
        // by that index. A new column has to be appended here and read at the matching position
        // there, or later fields shift.
        String CREATE_USERS_TABLE = "CREATE TABLE " + TABLE_USERS +
                "(" +
        COLUMN_ID + " INTEGER PRIMARY KEY," + // Define a primary key
                COLUMN_CATEGORY + " INTEGER," +
                COLUMN_SERVER_ID + " INTEGER," +
                COLUMN_MAIL + " TEXT," +
                COLUMN_FIRSTNAME + " TEXT," +
                COLUMN_LASTNAME + " TEXT," +
                COLUMN_LOGO + " TEXT," +
                COLUMN_SCHOOLNAME + " TEXT," +
                COLUMN_SCHOOLLOGO + " TEXT," +
                COLUMN_SCHOOL_FACEBOOK_ID + " TEXT," +
                COLUMN_FACEBOOK_ID + " TEXT," +
                COLUMN_PROVINCE + " TEXT," +
                COLUMN_EXPIRE_PASSWORD_DATE + " INTEGER," +
                COLUMN_REGISTRATION_DATE + " INTEGER," +
                COLUMN_HAS_TUTOR + " INTEGER," +
                COLUMN_HAS_DIDATTICA + " INTEGER," +
                COLUMN_GCM_TOKEN + " TEXT" +
                ")";
        db.execSQL(CREATE_USERS_TABLE);

        // Id is a plain INTEGER here, so each question keeps the id it arrived with and SQLite
        // accepts repeated ids. GetQuestions joins on this id, and GetQuestionById and
        // GetTopicQuestions filter on it.
        String CREATE_QUESTIONS_TABLE = "CREATE TABLE "
                + TABLE_QUESTIONS + "("
                + COLUMN_ID + " INTEGER,"
                + COLUMN_TOPIC_ID + " INTEGER,"
                + COLUMN_IS_TRUE + " INTEGER,"
                + COLUMN_PICTURE_FILE_ID + " TEXT,"
                + COLUMN_QUESTION_GROUP + " INTEGER,"
                + COLUMN_RISPOSTA_N + " INTEGER,"
                + COLUMN_POSITION + " INTEGER,"
                + COLUMN_TEXT + " TEXT,"
                + COLUMN_ANSWER + " TEXT" + ")";
        db.execSQL(CREATE_QUESTIONS_TABLE);

        // Quiz ids are also caller-supplied. QuizQuestions.QuizId and the ids returned by
        // GetAllQuizIds refer to them.
        String CREATE_QUIZS_TABLE = "CREATE TABLE "
                + TABLE_QUIZS + "("
                + COLUMN_ID + " INTEGER,"
                + COLUMN_NUMBER + " INTEGER,"
                + COLUMN_EXECUTED + " INTEGER" + ")";
        db.execSQL(CREATE_QUIZS_TABLE);

        // Pure link table with no id column: each row pairs one quiz with one question, and
        // GetQuestions joins through it.
        String CREATE_QUIZQUESTIONS_TABLE = "CREATE TABLE "
                + TABLE_QUIZQUESTIONS + "("
                + COLUMN_QUIZ_ID + " INTEGER,"
                + COLUMN_QUESTION_ID + " INTEGER" + ")";
        db.execSQL(CREATE_QUIZQUESTIONS_TABLE);

        String CREATE_TOPICS_TABLE = "CREATE TABLE "
                + TABLE_TOPICS + "("
                + COLUMN_ID + " INTEGER,"
                + COLUMN_CODE + " TEXT,"
                + COLUMN_HEADER + " TEXT,"
                + COLUMN_DESCRIPTION + " TEXT" + ")";
        db.execSQL(CREATE_TOPICS_TABLE);

        // One row per quiz attempt, so a quiz run several times has several rows sharing the same
        // QuizId.
        String CREATE_QUIZ_EXECUTION_TABLE = "CREATE TABLE " + TABLE_QUIZ_EXECUTION +
                "(" +
                COLUMN_ID + " INTEGER PRIMARY KEY," + // Define a primary key
                COLUMN_QUIZ_ID + " INTEGER," +
                COLUMN_START_DATE + " INTEGER," +
                COLUMN_END_DATE + " INTEGER," +
                COLUMN_SUCCESS + " INTEGER," +
                COLUMN_ERROR_COUNT + " INTEGER," +
                COLUMN_COMPLETED + " INTEGER," +
                COLUMN_UPLOADED + " INTEGER" +
                ")";
        db.execSQL(CREATE_QUIZ_EXECUTION_TABLE);

        // Each row ties one chosen answer to an execution through QuizExecutionId.
        // GetQuizQuestionAnswers reads all answers of one execution by that key.
        String CREATE_QUIZ_QUESTION_ANSWER_TABLE = "CREATE TABLE " + TABLE_QUIZ_QUESTION_ANSWER +
                "(" +
                COLUMN_ID + " INTEGER PRIMARY KEY," + // Define a primary key
                COLUMN_QUIZ_EXECUTION_ID + " INTEGER," +
                COLUMN_QUESTION_ID + " INTEGER," +
                COLUMN_ANSWER_SELECTED + " INTEGER," +
                COLUMN_IS_CORRECT + " INTEGER" +
                ")";
        db.execSQL(CREATE_QUIZ_QUESTION_ANSWER_TABLE);

        // Any QuestionId present here, from any topic, is left out of GetTopicQuestions' results.
        String CREATE_TOPIC_ANSWER_TABLE = "CREATE TABLE " + TABLE_TOPIC_ANSWERS +
                "(" +
                COLUMN_ID + " INTEGER PRIMARY KEY," + // Define a primary key
                COLUMN_TOPIC_ID + " INTEGER," +
                COLUMN_QUESTION_ID + " INTEGER," +
                COLUMN_ANSWER_SELECTED + " INTEGER," +
                COLUMN_IS_CORRECT + " INTEGER," +
                COLUMN_UPLOADED + " INTEGER" +
                ")";
        db.execSQL(CREATE_TOPIC_ANSWER_TABLE);

        // Custom is a 0/1 flag, and createTheoryTopicFromCursor reads it as true only for 1.
        String CREATE_THEORY_TOPIC_TABLE = "CREATE TABLE " + TABLE_THEORY_TOPIC +
                "(" +
                COLUMN_ID + " INTEGER," +
                COLUMN_NUMBER + " INTEGER," +
                COLUMN_HEADER + " TEXT," +
                COLUMN_DESCRIPTION + " TEXT," +
                COLUMN_CUSTOM + " INTEGER" +
                ")";
        db.execSQL(CREATE_THEORY_TOPIC_TABLE);

        // Lessons get SQLite-assigned ids, unlike TheoryTopics; their TheoryTopicIc column carries
        // the parent topic's id.
        String CREATE_LESSON_TABLE = "CREATE TABLE " + TABLE_LESSONS +
                "(" +
                COLUMN_ID + " INTEGER PRIMARY KEY," + // Define a primary key
                COLUMN_THEORY_TOPIC_ID + " INTEGER," +
                COLUMN_DESCRIPTION + " TEXT," +
                COLUMN_VIMEO_ID + " TEXT" +
                ")";
        db.execSQL(CREATE_LESSON_TABLE);

        // Local Id and ServerId are separate columns. GetMessageByServerId looks rows up by the
        // server value, and ToUser stores a 0/1 flag.
        String CREATE_MESSAGES_TABLE = "CREATE TABLE " + TABLE_MESSAGES +
                "(" +
                COLUMN_ID + " INTEGER PRIMARY KEY," + // Define a primary key
                COLUMN_USER_ID + " INTEGER," +
                COLUMN_SERVER_ID + " INTEGER," +
                COLUMN_QUESTION_ID + " INTEGER," +
                COLUMN_DATE + " INTEGER," +
                COLUMN_TEXT + " TEXT," +
                COLUMN_TO_USER + " INTEGER" +
                ")";
        db.execSQL(CREATE_MESSAGES_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_QUESTIONS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_QUIZS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_QUIZQUESTIONS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TOPICS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_QUIZ_EXECUTION);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_QUIZ_QUESTION_ANSWER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TOPIC_ANSWERS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_THEORY_TOPIC);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LESSONS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);

        // Recreates the empty schema; without this call the upgraded database would have no tables
        // at all.
        onCreate(db);
    }

    /**
     * Id is left out of the values so SQLite assigns the next key, which is then stored on the
     * user. Android's insert returns -1 instead of throwing when the row can't be written, and
     * setId then receives that -1.
     */
    public void AddUser(User user)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CATEGORY, user.getCategory());
        values.put(COLUMN_SERVER_ID, user.getServerId());
        values.put(COLUMN_MAIL, user.getMail());
        values.put(COLUMN_FIRSTNAME, user.getFirstName());
        values.put(COLUMN_LASTNAME, user.getLastName());
        values.put(COLUMN_LOGO, user.getLogo());
        values.put(COLUMN_SCHOOLNAME, user.getSchoolName());
        values.put(COLUMN_SCHOOLLOGO, user.getSchoolLogo());
        values.put(COLUMN_SCHOOL_FACEBOOK_ID, user.getSchoolFacebookId());
        values.put(COLUMN_FACEBOOK_ID, user.getFacebookId());
        values.put(COLUMN_PROVINCE, user.getProvince());
        values.put(COLUMN_EXPIRE_PASSWORD_DATE, user.getExpirePasswordDateForDb());
        values.put(COLUMN_REGISTRATION_DATE, user.getRegistrationDateForDb());
        // Flags are written as 1 or 0 because createUserFromCursor treats only 1 as true.
        values.put(COLUMN_HAS_TUTOR, user.hasTutor() ? 1 : 0);
        values.put(COLUMN_HAS_DIDATTICA, user.hasDidattica() ? 1 : 0);
        values.put(COLUMN_GCM_TOKEN, user.getGcmToken());
        SQLiteDatabase db = getWritableDatabase();
        long id = db.insert(TABLE_USERS, null, values);
        user.setId(id);
        db.close();
    }

    /**
     * Same pattern as AddUser. SQLite assigns the local Id and it is set on the message, while
     * ServerId is stored as given.
     */
    public void AddMessage(Message message)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_USER_ID, message.getUserId());
        values.put(COLUMN_SERVER_ID, message.getServerId());
        values.put(COLUMN_QUESTION_ID, message.getQuestionId());
        values.put(COLUMN_DATE, message.getDateForDb());
        values.put(COLUMN_TEXT, message.getText());
        values.put(COLUMN_TO_USER, message.isToUser() ? 1 : 0);
        SQLiteDatabase db = getWritableDatabase();
        long id = db.insert(TABLE_MESSAGES, null, values);
        message.setId(id);
        db.close();
    }
    /**
     * mail is bound as a parameter, not spliced into the SQL. String.valueOf turns a null mail
     * into the text "null". The first matching row is returned, or null when none matches.
     */
    public User GetUserByMail(String mail)
    {
        String query = "Select * FROM " + TABLE_USERS + " WHERE " + COLUMN_MAIL + " = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        User user = null;
        Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(mail) });
        if(cursor.moveToFirst())
        {
            user = createUserFromCursor(cursor);
        }
        cursor.close();
        db.close();
        return user;
    }

    /**
     * Returns null when no user has this Id. GetChatUsers calls it once per chat partner, and each
     * call opens and closes its own database handle.
     */
    public User GetUserById(long id)
    {
        String query = "Select * FROM " + TABLE_USERS + " WHERE " + COLUMN_ID + " = " + String.valueOf(id);
        SQLiteDatabase db = this.getWritableDatabase();
        User user = null;
        Cursor cursor = db.rawQuery(query, null);
        if(cursor.moveToFirst())
        {
            user = createUserFromCursor(cursor);
        }
        cursor.close();
        db.close();
        return user;
    }

    /**
     * Takes the row with the smallest Id, so with several users stored the lowest-keyed one is
     * returned. An empty Users table gives null.
     */
    public User GetCurrentUser()
    {
        String query = "Select * FROM " + TABLE_USERS + " ORDER BY " + COLUMN_ID;
        SQLiteDatabase db = this.getWritableDatabase();
        User user = null;
        Cursor cursor = db.rawQuery(query, null);
        if(cursor.moveToFirst())
        {
            user = createUserFromCursor(cursor);
        }
        cursor.close();
        db.close();
        return user;
    }

    /**
     * Builds one User per distinct UserId found in Messages, each carrying its latest message when
     * one exists.
     */
    public List<User> GetChatUsers()
    {
        List<User> retVal = new ArrayList<>();
        String query = "SELECT DISTINCT " + COLUMN_USER_ID + " FROM " + TABLE_MESSAGES + " ORDER BY " + COLUMN_DATE + " DESC";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        // Ids are collected and the cursor and database closed before the loop, because
        // GetUserById and GetLastMessage each open and close the database themselves.
        ArrayList<Long> userIds = new ArrayList<>();
        while(cursor.moveToNext())
        {
            userIds.add(cursor.getLong(0));
        }
        cursor.close();
        db.close();
        for(int i = 0; i < userIds.size(); i++)
        {
            // Each chat partner costs two more queries. With 3 distinct user ids the method opens
            // the database 1 + 3 × 2 = 7 times.
            User user = GetUserById(userIds.get(i));
            Message message = GetLastMessage(user.getId());
            // When GetLastMessage finds nothing, the user's last message is left as it was.
            if(message != null)
                user.setLastMessage(message);
            retVal.add(user);
        }
        return retVal;
    }

    /**
     * Rewrites every column except Id on the row whose Id equals user.getId(). If no row matches,
     * update changes nothing and raises no error.
     */
    public void UpdateUser(User user)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CATEGORY, user.getCategory());
        values.put(COLUMN_SERVER_ID, user.getServerId());
        values.put(COLUMN_MAIL, user.getMail());
        values.put(COLUMN_FIRSTNAME, user.getFirstName());
        values.put(COLUMN_LASTNAME, user.getLastName());
        values.put(COLUMN_LOGO, user.getLogo());
        values.put(COLUMN_SCHOOLNAME, user.getSchoolName());
        values.put(COLUMN_SCHOOLLOGO, user.getSchoolLogo());
        values.put(COLUMN_SCHOOL_FACEBOOK_ID, user.getSchoolFacebookId());
        values.put(COLUMN_FACEBOOK_ID, user.getFacebookId());
        values.put(COLUMN_PROVINCE, user.getProvince());
        values.put(COLUMN_EXPIRE_PASSWORD_DATE, user.getExpirePasswordDateForDb());
        values.put(COLUMN_REGISTRATION_DATE, user.getRegistrationDateForDb());
        values.put(COLUMN_HAS_TUTOR, user.hasTutor() ? 1 : 0);
        values.put(COLUMN_HAS_DIDATTICA, user.hasDidattica() ? 1 : 0);
        values.put(COLUMN_GCM_TOKEN, user.getGcmToken());
        SQLiteDatabase db = getWritableDatabase();
        db.update(TABLE_USERS, values, COLUMN_ID + " = ?", new String[]{String.valueOf(user.getId())});
        db.close();
    }

    /**
     * Deleting an id that has no row affects nothing.
     */
    public void DeleteUser(int id)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_USERS, COLUMN_ID + " = ?", new String[] { String.valueOf(id) });
        db.close();
    }

    /**
     * Clears the rows of all eleven tables but keeps their schema, unlike onUpgrade, which drops
     * them. Each delete is its own statement outside any transaction, so a failure partway leaves
     * the earlier tables already empty.
     */
    public void EmptyDatabase()
    {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_USERS, "", new String[]{});
        db.delete(TABLE_QUESTIONS, "", new String[]{});
        db.delete(TABLE_QUIZS, "", new String[]{});
        db.delete(TABLE_QUIZQUESTIONS, "", new String[]{});
        db.delete(TABLE_TOPICS, "", new String[]{});
        db.delete(TABLE_QUIZ_EXECUTION, "", new String[]{});
        db.delete(TABLE_QUIZ_QUESTION_ANSWER, "", new String[]{});
        db.delete(TABLE_TOPIC_ANSWERS, "", new String[]{});
        db.delete(TABLE_THEORY_TOPIC, "", new String[]{});
        db.delete(TABLE_LESSONS, "", new String[]{});
        db.delete(TABLE_MESSAGES, "", new String[]{});
        db.close();
    }

    /**
     * Clears only Messages, leaving users and quiz data in place.
     */
    public void DeleteMessages()
    {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_MESSAGES, "", new String[]{});
        db.close();
    }

    public void DeleteQuestions()
    {
        SQLiteDatabase db = getWritableDatabase();
        DeleteQuestionsInTransaction(db);
        db.close();
    }

    public void DeleteQuizs()
    {
        SQLiteDatabase db = getWritableDatabase();
        DeleteQuizsInTransaction(db);
        db.close();
    }

    public void DeleteQuizQuestions()
    {
        SQLiteDatabase db = getWritableDatabase();
        DeleteQuizQuestionsInTransaction(db);
        db.close();
    }

    public void DeleteTopics()
    {
        SQLiteDatabase db = getWritableDatabase();
        DeleteTopicsInTransaction(db);
        db.close();
    }

    /**
     * Through DeleteTheoryTopicsInTransaction this clears every Lessons row as well as
     * TheoryTopics.
     */
    public void DeleteTheoryTopics()
    {
        SQLiteDatabase db = getWritableDatabase();
        DeleteTheoryTopicsInTransaction(db);
        db.close();
    }

    /**
     * The Delete methods above run these on their own connection. Called inside the caller's
     * transaction and without closing, they let a rollback bring the deleted rows back.
     */
    public void DeleteQuestionsInTransaction(SQLiteDatabase db)
    {
        db.delete(TABLE_QUESTIONS, "", new String[]{});
    }

    public void DeleteQuizsInTransaction(SQLiteDatabase db)
    {
        db.delete(TABLE_QUIZS, "", new String[]{});
    }

    public void DeleteQuizQuestionsInTransaction(SQLiteDatabase db)
    {
        db.delete(TABLE_QUIZQUESTIONS, "", new String[]{});
    }

    public void DeleteTopicsInTransaction(SQLiteDatabase db)
    {
        db.delete(TABLE_TOPICS, "", new String[]{});
    }

    public void DeleteTheoryTopicsInTransaction(SQLiteDatabase db)
    {
        // Lessons are cleared with their theory topics so no lesson is left carrying the id of a
        // removed TheoryTopics row.
        db.delete(TABLE_LESSONS, "", new String[]{});
        db.delete(TABLE_THEORY_TOPIC, "", new String[]{});
    }

    /**
     * SQLite assigns the Id and it is written back, so a later UpdateTopicAnswer on the same
     * object targets this row.
     */
    public void AddTopicAnswer(TopicAnswer answer)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TOPIC_ID, answer.getTopicId());
        values.put(COLUMN_QUESTION_ID, answer.getQuestionId());
        values.put(COLUMN_ANSWER_SELECTED, answer.getAnswerSelected());
        values.put(COLUMN_IS_CORRECT, answer.isCorrect() ? 1 : 0);
        values.put(COLUMN_UPLOADED, answer.isUploaded() ? 1 : 0);
        SQLiteDatabase db = getWritableDatabase();
        long id = db.insert(TABLE_TOPIC_ANSWERS, null, values);
        answer.setId(id);
        db.close();
    }

    /**
     * Matches on the id set by AddTopicAnswer or read by createTopicAnswerFromCursor. An id with
     * no row changes nothing.
     */
    public void UpdateTopicAnswer(TopicAnswer answer)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TOPIC_ID, answer.getTopicId());
        values.put(COLUMN_QUESTION_ID, answer.getQuestionId());
        values.put(COLUMN_ANSWER_SELECTED, answer.getAnswerSelected());
        values.put(COLUMN_IS_CORRECT, answer.isCorrect() ? 1 : 0);
        values.put(COLUMN_UPLOADED, answer.isUploaded() ? 1 : 0);
        SQLiteDatabase db = getWritableDatabase();
        db.update(TABLE_TOPIC_ANSWERS, values, COLUMN_ID + " = ?", new String[] { String.valueOf(answer.getId())});
        db.close();
    }

    /**
     * Stores the caller's id in the plain Id column, so adding the same question twice yields two
     * rows with that id. Its own handle is closed at the end, unlike the InTransaction variant.
     */
    public void AddQuestion(Question question)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, question.getId());
        values.put(COLUMN_TOPIC_ID, question.getTopicId());
        values.put(COLUMN_IS_TRUE, question.getIsTrue());
        values.put(COLUMN_PICTURE_FILE_ID, question.getPictureFileId());
        values.put(COLUMN_QUESTION_GROUP, question.getQuestionGroup());
        values.put(COLUMN_RISPOSTA_N, question.getRispostaN());
        values.put(COLUMN_POSITION, question.getPosition());
        values.put(COLUMN_TEXT, question.getText());
        values.put(COLUMN_ANSWER, question.getAnswer());
        SQLiteDatabase db = getWritableDatabase();
        db.insert(TABLE_QUESTIONS, null, values);
        db.close();
    }

    /**
     * Writes inside the caller's transaction and leaves closing to CloseTransaction. Like
     * AddQuestion, it doesn't write any id back to the question.
     */
    public void AddQuestionInTransaction(SQLiteDatabase db, Question question)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, question.getId());
        values.put(COLUMN_TOPIC_ID, question.getTopicId());
        values.put(COLUMN_IS_TRUE, question.getIsTrue());
        values.put(COLUMN_PICTURE_FILE_ID, question.getPictureFileId());
        values.put(COLUMN_QUESTION_GROUP, question.getQuestionGroup());
        values.put(COLUMN_RISPOSTA_N, question.getRispostaN());
        values.put(COLUMN_POSITION, question.getPosition());
        values.put(COLUMN_TEXT, question.getText());
        values.put(COLUMN_ANSWER, question.getAnswer());
        db.insert(TABLE_QUESTIONS, null, values);
    }

    /**
     * Keeps the quiz's own id, which QuizQuestions rows point at through QuizId. Quizzes and their
     * links therefore have to carry ids from the same source for GetQuestions to find anything.
     */
    public void AddQuizInTransaction(SQLiteDatabase db, Quiz quiz)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, quiz.getId());
        values.put(COLUMN_NUMBER, quiz.getNumber());
        values.put(COLUMN_EXECUTED, quiz.isExecuted() ? 1 : 0);
        db.insert(TABLE_QUIZS, null, values);
    }

    /**
     * Each call adds one link row. Nothing prevents the same pair being inserted twice, and
     * GetQuestions would then return that question twice.
     */
    public void AddQuizQuestionInTransaction(SQLiteDatabase db, QuizQuestion quizQuestion)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_QUIZ_ID, quizQuestion.getQuizId());
        values.put(COLUMN_QUESTION_ID, quizQuestion.getQuestionId());
        db.insert(TABLE_QUIZQUESTIONS, null, values);
    }

    /**
     * The topic keeps its supplied id, which Questions.TopicId refers to and GetTopicQuestions
     * filters on.
     */
    public void AddTopicInTransaction(SQLiteDatabase db, Topic topic)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, topic.getId());
        values.put(COLUMN_CODE, topic.getCode());
        values.put(COLUMN_HEADER, topic.getHeader());
        values.put(COLUMN_DESCRIPTION, topic.getDescription());
        db.insert(TABLE_TOPICS, null, values);
    }

    /**
     * The theory topic keeps its supplied id, which Lessons rows reference through TheoryTopicIc.
     */
    public void AddTheoryTopicInTransaction(SQLiteDatabase db, TheoryTopic topic)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, topic.getId());
        values.put(COLUMN_NUMBER, topic.getNumber());
        values.put(COLUMN_HEADER, topic.getHeader());
        values.put(COLUMN_DESCRIPTION, topic.getDescription());
        values.put(COLUMN_CUSTOM, topic.isCustom() ? 1 : 0);
        db.insert(TABLE_THEORY_TOPIC, null, values);
    }

    /**
     * Lessons has an INTEGER PRIMARY KEY, so SQLite picks the id and it is set on the lesson. If
     * the surrounding transaction later rolls back, the lesson object still holds an id that no
     * row has.
     */
    public void AddLessonInTransaction(SQLiteDatabase db, Lesson lesson)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_THEORY_TOPIC_ID, lesson.getTheoryTopicId());
        values.put(COLUMN_DESCRIPTION, lesson.getDescription());
        values.put(COLUMN_VIMEO_ID, lesson.getVimeoId());
        long id = db.insert(TABLE_LESSONS, null, values);
        lesson.setId(id);
    }

    /**
     * beginTransaction opens an exclusive transaction on the returned handle. Every write made
     * through the InTransaction methods with this handle belongs to it until CloseTransaction.
     */
    public SQLiteDatabase StartTransaction()
    {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        return db;
    }

    /**
     * Without this call, the endTransaction in CloseTransaction rolls back every write made on the
     * handle since StartTransaction.
     */
    public void SetTransactionSuccessful(SQLiteDatabase db)
    {
        db.setTransactionSuccessful();
    }

    /**
     * Commits only if SetTransactionSuccessful ran, otherwise rolls back, then closes the handle.
     * It must run even when a write inside the transaction throws, or the transaction and database
     * stay open.
     */
    public void CloseTransaction(SQLiteDatabase db)
    {
        db.endTransaction();
        db.close();
    }

    /**
     * Matches on the plain Id column, so every row sharing that id is rewritten. Id is not in the
     * values, so it never changes.
     */
    public void EditQuestion(Question question)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TOPIC_ID, question.getTopicId());
        values.put(COLUMN_IS_TRUE, question.getIsTrue());
        values.put(COLUMN_PICTURE_FILE_ID, question.getPictureFileId());
        values.put(COLUMN_QUESTION_GROUP, question.getQuestionGroup());
        values.put(COLUMN_RISPOSTA_N, question.getRispostaN());
        values.put(COLUMN_POSITION, question.getPosition());
        values.put(COLUMN_TEXT, question.getText());
        values.put(COLUMN_ANSWER, question.getAnswer());
        SQLiteDatabase db = getWritableDatabase();
        db.update(TABLE_QUESTIONS, values, COLUMN_ID + " = ?", new String[] { String.valueOf(question.getId())});
        db.close();
    }

    /**
     * Removes every Questions row with this id. QuizQuestions and TopicAnswers rows pointing at it
     * stay in place.
     */
    public void DeleteQuestion(int id)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_QUESTIONS, COLUMN_ID + " = ?", new String[] { String.valueOf(id) });
        db.close();
    }

    /**
     * COUNT(*) without GROUP BY yields exactly one row, so moveToFirst succeeds and an empty table
     * gives 0.
     */
    public int GetCountQuestions()
    {
        String query = "Select COUNT(*) FROM " + TABLE_QUESTIONS;
        SQLiteDatabase db = this.getWritableDatabase();
        int retVal = 0;
        Cursor cursor = db.rawQuery(query, null);
        if(cursor.moveToFirst())
        {
            retVal = cursor.getInt(0);
            cursor.close();
        }
        db.close();
        return retVal;
    }

    /**
     * Counts executions flagged Uploaded = 1, whether or not they are completed.
     */
    public int GetCountQuizUploaded()
    {
        String query = "Select COUNT(*) FROM " + TABLE_QUIZ_EXECUTION + " WHERE " + COLUMN_UPLOADED + " = 1";
        SQLiteDatabase db = this.getWritableDatabase();
        int retVal = 0;
        Cursor cursor = db.rawQuery(query, null);
        if(cursor.moveToFirst())
        {
            retVal = cursor.getInt(0);
            cursor.close();
        }
        db.close();
        return retVal;
    }

    /**
     * Counts quiz definitions in Quizs, not attempts; GetExecutedQuizs counts attempts instead.
     */
    public int GetCountQuizs()
    {
        String query = "Select COUNT(*) FROM " + TABLE_QUIZS;
        SQLiteDatabase db = this.getWritableDatabase();
        int retVal = 0;
        Cursor cursor = db.rawQuery(query, null);
        if(cursor.moveToFirst())
        {
            retVal = cursor.getInt(0);
            cursor.close();
        }
        db.close();
        return retVal;
    }

    /**
     * Counts link rows, so a question shared by two quizzes counts twice.
     */
    public int GetCountQuizQuestions()
    {
        String query = "Select COUNT(*) FROM " + TABLE_QUIZQUESTIONS;
        SQLiteDatabase db = this.getWritableDatabase();
        int retVal = 0;
        Cursor cursor = db.rawQuery(query, null);
        if(cursor.moveToFirst())
        {
            retVal = cursor.getInt(0);
            cursor.close();
        }
        db.close();
        return retVal;
    }

    /**
     * With no ORDER BY, topics come in whatever order SQLite yields them. An empty table gives an
     * empty list, never null.
     */
    public List<Topic> GetTopics()
    {
        List<Topic> retVal = new ArrayList<>();
        String query = "Select * FROM " + TABLE_TOPICS;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        while(cursor.moveToNext())
        {
            Topic topic = createTopicFromCursor(cursor);
            retVal.add(topic);
        }
        cursor.close();
        db.close();
        return retVal;
    }

    public int GetCountTopics()
    {
        String query = "Select COUNT(*) FROM " + TABLE_TOPICS;
        SQLiteDatabase db = this.getWritableDatabase();
        int retVal = 0;
        Cursor cursor = db.rawQuery(query, null);
        if(cursor.moveToFirst())
        {
            retVal = cursor.getInt(0);
            cursor.close();
        }
        db.close();
        return retVal;
    }

    /**
     * Sums ErrorCount over every execution, completed or not; executions with 2, 0 and 3 errors
     * give 5. With no executions, SUM still returns one row, holding NULL.
     */
    public int GetCountErrors()
    {
        String query = "Select SUM(" + COLUMN_ERROR_COUNT + ") FROM " + TABLE_QUIZ_EXECUTION;
        SQLiteDatabase db = this.getWritableDatabase();
        int retVal = 0;
        Cursor cursor = db.rawQuery(query, null);
        if(cursor.moveToFirst())
        {
            retVal = cursor.getInt(0);
            cursor.close();
        }
        db.close();
        return retVal;
    }

    /**
     * Counts attempts, not distinct quizzes, so a quiz passed twice adds 2.
     */
    public int GetSuccessQuizs()
    {
        String query = "Select COUNT(*) FROM " + TABLE_QUIZ_EXECUTION + " WHERE " + COLUMN_SUCCESS + " = 1";
        SQLiteDatabase db = this.getWritableDatabase();
        int retVal = 0;
        Cursor cursor = db.rawQuery(query, null);
        if(cursor.moveToFirst())
        {
            retVal = cursor.getInt(0);
            cursor.close();
        }
        db.close();
        return retVal;
    }

    /**
     * Reads Completed on QuizExecutions rather than the Executed flag on Quizs. The two can
     * disagree, since Quizs.Executed is only set at insert.
     */
    public int GetExecutedQuizs()
    {
        String query = "Select COUNT(*) FROM " + TABLE_QUIZ_EXECUTION + " WHERE " + COLUMN_COMPLETED + " = 1";
        SQLiteDatabase db = this.getWritableDatabase();
        int retVal = 0;
        Cursor cursor = db.rawQuery(query, null);
        if(cursor.moveToFirst())
        {
            retVal = cursor.getInt(0);
            cursor.close();
        }
        db.close();
        return retVal;
    }

    /**
     * Counts every topic answer regardless of its Uploaded flag.
     */
    public int GetTopicAnswerCount()
    {
        String query = "Select COUNT(*) FROM " + TABLE_TOPIC_ANSWERS;
        SQLiteDatabase db = this.getWritableDatabase();
        int retVal = 0;
        Cursor cursor = db.rawQuery(query, null);
        if(cursor.moveToFirst())
        {
            retVal = cursor.getInt(0);
            cursor.close();
        }
        db.close();
        return retVal;
    }

    /**
     * Reads rows with Uploaded = 0. Because writers store only 0 or 1, these and
     * GetUploadedTopicAnswerCount's rows together cover the table.
     */
    public List<TopicAnswer> GetNotUploadedTopicAnswers()
    {
        List<TopicAnswer> answers = new ArrayList<>();
        String query = "Select * FROM " + TABLE_TOPIC_ANSWERS + " WHERE " + COLUMN_UPLOADED + " = 0";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        while(cursor.moveToNext())
        {
            TopicAnswer answer = createTopicAnswerFromCursor(cursor);
            answers.add(answer);
        }
        cursor.close();
        db.close();
        return answers;
    }

    /**
     * With 10 topic answers of which 7 are uploaded, this returns 7, and
     * GetNotUploadedTopicAnswers returns the other 3.
     */
    public int GetUploadedTopicAnswerCount()
    {
        String query = "Select COUNT(*) FROM " + TABLE_TOPIC_ANSWERS + " WHERE " + COLUMN_UPLOADED + " = 1";
        SQLiteDatabase db = this.getWritableDatabase();
        int retVal = 0;
        Cursor cursor = db.rawQuery(query, null);
        if(cursor.moveToFirst())
        {
            retVal = cursor.getInt(0);
            cursor.close();
        }
        db.close();
        return retVal;
    }

    /**
     * Selects quizzes whose Executed flag was stored as 0 when they were inserted.
     */
    public List<Integer> GetNotExecutedQuizIds()
    {
        List<Integer> retVal = new ArrayList<>();
        String query = "SELECT Id FROM " + TABLE_QUIZS + " WHERE " + COLUMN_EXECUTED + " = 0";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        while(cursor.moveToNext())
        {
            retVal.add(cursor.getInt(0));
        }
        cursor.close();
        db.close();
        return retVal;
    }

    /**
     * Returns every quiz id in SQLite's natural row order, since there is no ORDER BY.
     */
    public List<Integer> GetAllQuizIds()
    {
        List<Integer> retVal = new ArrayList<>();
        String query = "SELECT Id FROM " + TABLE_QUIZS;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        while(cursor.moveToNext())
        {
            retVal.add(cursor.getInt(0));
        }
        cursor.close();
        db.close();
        return retVal;
    }

    /**
     * Joins Questions to QuizQuestions on question id and keeps the links of one quiz. With links
     * (7,10), (7,12), (8,10) and quizId 7, questions 10 and 12 come back. Selecting q.* keeps only
     * Questions columns, so createQuestionFromCursor's positions still line up.
     */
    public List<Question> GetQuestions(int quizId)
    {
        List<Question> retVal = new ArrayList<>();
        String query = "SELECT q.*";
        query += " FROM " + TABLE_QUESTIONS;
        query += " q INNER JOIN " + TABLE_QUIZQUESTIONS + " qq ON q." + COLUMN_ID + " = qq." + COLUMN_QUESTION_ID;
        query += " WHERE qq." + COLUMN_QUIZ_ID + " = " + String.valueOf(quizId);
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        while(cursor.moveToNext())
        {
            Question question = createQuestionFromCursor(cursor);
            retVal.add(question);
        }
        cursor.close();
        db.close();
        return retVal;
    }

    /**
     * Returns all answers stored for one execution, in insertion-driven row order, or an empty
     * list.
     */
    public List<QuizQuestionAnswer> GetQuizQuestionAnswers(long quizExecutionId)
    {
        List<QuizQuestionAnswer> retVal = new ArrayList<>();
        String query = "SELECT * FROM " + TABLE_QUIZ_QUESTION_ANSWER + " WHERE " + COLUMN_QUIZ_EXECUTION_ID + " = " + quizExecutionId;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        while(cursor.moveToNext())
        {
            QuizQuestionAnswer quizQuestionAnswer = createQuizQuestionAnswerFromCursor(cursor);
            retVal.add(quizQuestionAnswer);
        }
        cursor.close();
        db.close();
        return retVal;
    }

    /**
     * Returns the first Questions row with this id, or null when there is none.
     */
    public Question GetQuestionById(long id)
    {
        Question retVal = null;
        String query = "SELECT * FROM " + TABLE_QUESTIONS + " WHERE " + COLUMN_ID + " = " + String.valueOf(id);
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if(cursor.moveToFirst())
        {
            retVal = createQuestionFromCursor(cursor);
        }
        cursor.close();
        db.close();
        return retVal;
    }

    /**
     * When EndDate is missing it is set to StartDate on the caller's object too, so the stored
     * attempt has zero duration. StartDate must be non-null, since getTime is called on it.
     */
    public void AddQuizExecution(QuizExecution quizExecution)
    {
        if(quizExecution.getEndDate() == null)
            quizExecution.setEndDate(quizExecution.getStartDate());
        ContentValues values = new ContentValues();
        values.put(COLUMN_QUIZ_ID, quizExecution.getQuizId());
        values.put(COLUMN_START_DATE, quizExecution.getStartDate().getTime());
        values.put(COLUMN_END_DATE, quizExecution.getEndDate().getTime());
        values.put(COLUMN_SUCCESS, quizExecution.isSuccess() ? 1 : 0);
        values.put(COLUMN_ERROR_COUNT, quizExecution.getErrorCount());
        values.put(COLUMN_COMPLETED, quizExecution.isCompleted() ? 1 : 0);
        values.put(COLUMN_UPLOADED, quizExecution.isUploaded() ? 1 : 0);
        SQLiteDatabase db = getWritableDatabase();
        // insertOrThrow raises SQLException instead of returning -1, so a failed write never
        // reaches setId.
        long id = db.insertOrThrow(TABLE_QUIZ_EXECUTION, null, values);
        quizExecution.setId(id);
        db.close();
    }

    /**
     * Both dates must already be set here: EndDate gets no default, unlike in AddQuizExecution,
     * and getTime is called on both.
     */
    public void UpdateQuizExecution(QuizExecution quizExecution)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_QUIZ_ID, quizExecution.getQuizId());
        values.put(COLUMN_START_DATE, quizExecution.getStartDate().getTime());
        values.put(COLUMN_END_DATE, quizExecution.getEndDate().getTime());
        values.put(COLUMN_SUCCESS, quizExecution.isSuccess() ? 1 : 0);
        values.put(COLUMN_ERROR_COUNT, quizExecution.getErrorCount());
        values.put(COLUMN_COMPLETED, quizExecution.isCompleted() ? 1 : 0);
        values.put(COLUMN_UPLOADED, quizExecution.isUploaded() ? 1 : 0);
        SQLiteDatabase db = getWritableDatabase();
        db.update(TABLE_QUIZ_EXECUTION, values, COLUMN_ID + " = ?", new String[] { String.valueOf(quizExecution.getId())});
        db.close();
    }

    /**
     * Only completed attempts not yet uploaded. A run left with Completed = 0 never appears here,
     * however long it stays.
     */
    public List<QuizExecution> GetNotUploadedExecution()
    {
        List<QuizExecution> retVal = new ArrayList<>();
        String query = "SELECT * FROM " + TABLE_QUIZ_EXECUTION + " WHERE " + COLUMN_UPLOADED + " = 0 AND " + COLUMN_COMPLETED + " = 1";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        while(cursor.moveToNext())
        {
            QuizExecution quizExecution = createQuizExecutionFromCursor(cursor);
            retVal.add(quizExecution);
        }
        cursor.close();
        db.close();
        return retVal;
    }

    /**
     * Returns null when no stored message has this ServerId; with several matches, the first row
     * wins.
     */
    public Message GetMessageByServerId(long serverId)
    {
        Message retVal = null;
        String query = "SELECT * FROM " + TABLE_MESSAGES + " WHERE " + COLUMN_SERVER_ID + " = " + String.valueOf(serverId);
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if(cursor.moveToFirst())
        {
            retVal = createMessageFromCursor(cursor);
        }
        cursor.close();
        db.close();
        return retVal;
    }

    /**
     * Takes the single newest message for the user by Date. Messages sharing the newest Date come
     * back in no defined order.
     */
    public Message GetLastMessage(long userId)
    {
        Message retVal = null;
        String query = "SELECT * FROM " + TABLE_MESSAGES + " WHERE " + COLUMN_USER_ID + " = " + String.valueOf(userId) + " ORDER BY " + COLUMN_DATE + " DESC LIMIT 1";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if(cursor.moveToFirst())
        {
            retVal = createMessageFromCursor(cursor);
        }
        cursor.close();
        db.close();
        return retVal;
    }

    /**
     * Takes the pageIndex-th page (0 is the newest) of pageSize messages for the user, then inserts
     * each at index 0 so the list runs oldest first. Example: rows read with dates 5, 4, 3 come out
     * as 3, 4, 5.
     */
    public List<Message> GetMessages(long userId, int pageIndex, int pageSize)
    {
        List<Message> retVal = new ArrayList<>();
        // pageIndex 2 with pageSize 20 binds OFFSET 40, skipping the 40 newest messages and
        // returning the next 20, or fewer at the end of the history.
        String query = "SELECT * FROM " + TABLE_MESSAGES + " WHERE " + COLUMN_USER_ID + " = " + String.valueOf(userId) + " ORDER BY " + COLUMN_DATE + " DESC LIMIT " + String.valueOf(pageSize) + " OFFSET ?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(pageIndex * pageSize) });
        while(cursor.moveToNext())
        {
            Message message = createMessageFromCursor(cursor);
            retVal.add(0, message);
        }
        cursor.close();
        db.close();
        return retVal;
    }

    /**
     * Returns the lessons whose TheoryTopicIc equals the given id. There is no ORDER BY, so the
     * order is SQLite's.
     */
    public List<Lesson> GetLessons(long theoryTopicId)
    {
        List<Lesson> retVal = new ArrayList<>();
        String query = "SELECT * FROM " + TABLE_LESSONS + " WHERE " + COLUMN_THEORY_TOPIC_ID + " = " + theoryTopicId;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        while(cursor.moveToNext())
        {
            Lesson lesson = createLessonFromCursor(cursor);
            retVal.add(lesson);
        }
        cursor.close();
        db.close();
        return retVal;
    }

    /**
     * Picks up to limit questions of one topic whose id appears nowhere in TopicAnswers. If topic
     * 4 holds questions 10, 11 and 12 and question 11 has an answer, limit 2 returns 10 and 12;
     * with no ORDER BY, which rows fill the limit is unspecified.
     */
    public List<Question> GetTopicQuestions(int topicId, int limit)
    {
        List<Question> retVal = new ArrayList<>();
        String query = "SELECT * FROM " + TABLE_QUESTIONS + " WHERE NOT " + COLUMN_ID + " IN";
        query += " (SELECT " + COLUMN_QUESTION_ID + " FROM " + TABLE_TOPIC_ANSWERS;
        query += ") AND " + COLUMN_TOPIC_ID + " = " + String.valueOf(topicId);
        query += " LIMIT " + String.valueOf(limit);
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        while(cursor.moveToNext())
        {
            Question question = createQuestionFromCursor(cursor);
            retVal.add(question);
        }
        cursor.close();
        db.close();
        return retVal;
    }

    /**
     * Returns null when no execution has this id.
     */
    public QuizExecution GetQuizExecution(long quizExecutionId)
    {
        String query = "SELECT * FROM " + TABLE_QUIZ_EXECUTION + " WHERE " + COLUMN_ID + " = " + String.valueOf(quizExecutionId);
        SQLiteDatabase db = this.getWritableDatabase();
        QuizExecution quizExecution = null;
        Cursor cursor = db.rawQuery(query, null);
        if(cursor.moveToFirst())
        {
            quizExecution = createQuizExecutionFromCursor(cursor);
        }
        cursor.close();
        db.close();
        return quizExecution;
    }

    /**
     * SQLite assigns the Id and it is written back, so UpdateQuizQuestionAnswer can target this
     * row later.
     */
    public void AddQuizQuestionAnswer(QuizQuestionAnswer quizQuestionAnswer)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_QUIZ_EXECUTION_ID, quizQuestionAnswer.getQuizExecutionId());
        values.put(COLUMN_QUESTION_ID, quizQuestionAnswer.getQuestionId());
        values.put(COLUMN_ANSWER_SELECTED, quizQuestionAnswer.getAnswerSelected());
        values.put(COLUMN_IS_CORRECT, quizQuestionAnswer.isCorrect() ? 1 : 0);
        SQLiteDatabase db = getWritableDatabase();
        long id = db.insert(TABLE_QUIZ_QUESTION_ANSWER, null, values);
        quizQuestionAnswer.setId(id);
        db.close();
    }

    /**
     * Same row as AddQuizQuestionAnswer but on the caller's handle, so a batch of answers commits
     * or rolls back with the rest of the transaction.
     */
    public void AddQuizQuestionAnswerInTransaction(SQLiteDatabase db, QuizQuestionAnswer quizQuestionAnswer)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_QUIZ_EXECUTION_ID, quizQuestionAnswer.getQuizExecutionId());
        values.put(COLUMN_QUESTION_ID, quizQuestionAnswer.getQuestionId());
        values.put(COLUMN_ANSWER_SELECTED, quizQuestionAnswer.getAnswerSelected());
        values.put(COLUMN_IS_CORRECT, quizQuestionAnswer.isCorrect() ? 1 : 0);
        long id = db.insert(TABLE_QUIZ_QUESTION_ANSWER, null, values);
        quizQuestionAnswer.setId(id);
    }

    /**
     * Rewrites the answer row matching its id; an id without a row changes nothing.
     */
    public void UpdateQuizQuestionAnswer(QuizQuestionAnswer quizQuestionAnswer)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_QUIZ_EXECUTION_ID, quizQuestionAnswer.getQuizExecutionId());
        values.put(COLUMN_QUESTION_ID, quizQuestionAnswer.getQuestionId());
        values.put(COLUMN_ANSWER_SELECTED, quizQuestionAnswer.getAnswerSelected());
        values.put(COLUMN_IS_CORRECT, quizQuestionAnswer.isCorrect() ? 1 : 0);
        SQLiteDatabase db = getWritableDatabase();
        db.update(TABLE_QUIZ_QUESTION_ANSWER, values, COLUMN_ID + " = ?", new String[] { String.valueOf(quizQuestionAnswer.getId())});
        db.close();
    }

    /**
     * Transactional twin of UpdateQuizQuestionAnswer. It leaves the handle open for the caller's
     * CloseTransaction.
     */
    public void UpdateQuizQuestionAnswerInTransaction(SQLiteDatabase db, QuizQuestionAnswer quizQuestionAnswer)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_QUIZ_EXECUTION_ID, quizQuestionAnswer.getQuizExecutionId());
        values.put(COLUMN_QUESTION_ID, quizQuestionAnswer.getQuestionId());
        values.put(COLUMN_ANSWER_SELECTED, quizQuestionAnswer.getAnswerSelected());
        values.put(COLUMN_IS_CORRECT, quizQuestionAnswer.isCorrect() ? 1 : 0);
        db.update(TABLE_QUIZ_QUESTION_ANSWER, values, COLUMN_ID + " = ?", new String[] { String.valueOf(quizQuestionAnswer.getId())});
    }

    /**
     * Flags every TopicAnswers row as uploaded in one statement, including rows added after
     * GetNotUploadedTopicAnswers was last read.
     */
    public void SetUploadedTopicAnswers()
    {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("UPDATE " + TABLE_TOPIC_ANSWERS + " SET " + COLUMN_UPLOADED + " = 1");
        db.close();
    }

    /**
     * Ordered by Number ascending, so the list follows the stored topic numbering.
     */
    public List<TheoryTopic> GetTheoryTopics()
    {
        List<TheoryTopic> retVal = new ArrayList<>();
        String query = "SELECT * FROM " + TABLE_THEORY_TOPIC + " ORDER BY " + COLUMN_NUMBER;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        while(cursor.moveToNext())
        {
            TheoryTopic theoryTopic = createTheoryTopicFromCursor(cursor);
            retVal.add(theoryTopic);
        }
        cursor.close();
        db.close();
        return retVal;
    }

    /**
     * Reads columns by position in QuizExecutions' CREATE order. Dates are rebuilt from stored
     * milliseconds, and each flag is true only when the stored value is 1.
     */
    private QuizExecution createQuizExecutionFromCursor(Cursor cursor)
    {
        QuizExecution retVal = new QuizExecution();
        int i = 0;
        retVal.setId(cursor.getLong(i++));
        retVal.setQuizId(cursor.getLong(i++));
        retVal.setStartDate(new Date(cursor.getLong(i++)));
        retVal.setEndDate(new Date(cursor.getLong(i++)));
        retVal.setSuccess(cursor.getInt(i++) == 1);
        retVal.setErrorCount(cursor.getInt(i++));
        retVal.setCompleted(cursor.getInt(i++) == 1);
        retVal.setUploaded(cursor.getInt(i++) == 1);
        return retVal;
    }

    /**
     * Positions 0 to 8 follow the Questions CREATE order. This reader serves both plain SELECT *
     * queries and the q.* join in GetQuestions.
     */
    private Question createQuestionFromCursor(Cursor cursor)
    {
        Question retVal = new Question();
        retVal.setId(cursor.getLong(0));
        retVal.setTopicId(cursor.getLong(1));
        retVal.setIsTrue(cursor.getInt(2) == 1);
        retVal.setPictureFileId(cursor.getString(3));
        retVal.setQuestionGroup(cursor.getInt(4));
        retVal.setRispostaN(cursor.getInt(5));
        retVal.setPosition(cursor.getInt(6));
        retVal.setText(cursor.getString(7));
        retVal.setAnswer(cursor.getString(8));
        return retVal;
    }

    /**
     * Positions follow QuizQuestionAnswers: Id, QuizExecutionId, QuestionId, AnswerSelected,
     * IsCorrect.
     */
    private QuizQuestionAnswer createQuizQuestionAnswerFromCursor(Cursor cursor)
    {
        QuizQuestionAnswer retVal = new QuizQuestionAnswer();
        retVal.setId(cursor.getLong(0));
        retVal.setQuizExecutionId(cursor.getLong(1));
        retVal.setQuestionId(cursor.getLong(2));
        retVal.setAnswerSelected(cursor.getInt(3));
        retVal.setCorrect(cursor.getInt(4) == 1);
        return retVal;
    }

    /**
     * Positions follow Topics: Id, Code, Header, Description.
     */
    private Topic createTopicFromCursor(Cursor cursor)
    {
        Topic retVal = new Topic();
        retVal.setId(cursor.getLong(0));
        retVal.setCode(cursor.getString(1));
        retVal.setHeader(cursor.getString(2));
        retVal.setDescription(cursor.getString(3));
        return retVal;
    }

    /**
     * Positions follow TopicAnswers; the Uploaded flag at index 5 is what
     * GetNotUploadedTopicAnswers filters on.
     */
    private TopicAnswer createTopicAnswerFromCursor(Cursor cursor)
    {
        TopicAnswer retVal = new TopicAnswer();
        retVal.setId(cursor.getLong(0));
        retVal.setTopicId(cursor.getLong(1));
        retVal.setQuestionId(cursor.getLong(2));
        retVal.setAnswerSelected(cursor.getInt(3));
        retVal.setCorrect(cursor.getInt(4) == 1);
        retVal.setUploaded(cursor.getInt(5) == 1);
        return retVal;
    }

    /**
     * Reads the TheoryTopics columns in CREATE order, with Custom true only for 1.
     */
    private TheoryTopic createTheoryTopicFromCursor(Cursor cursor)
    {
        TheoryTopic theoryTopic = new TheoryTopic();
        int i = 0;
        theoryTopic.setId(cursor.getLong(i++));
        theoryTopic.setNumber(cursor.getInt(i++));
        theoryTopic.setHeader(cursor.getString(i++));
        theoryTopic.setDescription(cursor.getString(i++));
        theoryTopic.setCustom(cursor.getInt(i++) == 1);
        return theoryTopic;
    }

    /**
     * Reads Id, TheoryTopicIc, Description and VimeoId in Lessons' CREATE order.
     */
    private Lesson createLessonFromCursor(Cursor cursor)
    {
        Lesson lesson = new Lesson();
        int i = 0;
        lesson.setId(cursor.getLong(i++));
        lesson.setTheoryTopicId(cursor.getLong(i++));
        lesson.setDescription(cursor.getString(i++));
        lesson.setVimeoId(cursor.getString(i++));
        return lesson;
    }

    /**
     * The stored Date long is passed to setDate as is, matching what getDateForDb wrote in
     * AddMessage.
     */
    private Message createMessageFromCursor(Cursor cursor)
    {
        Message message = new Message();
        int i = 0;
        message.setId(cursor.getLong(i++));
        message.setUserId(cursor.getLong(i++));
        message.setServerId(cursor.getLong(i++));
        message.setQuestionId(cursor.getLong(i++));
        message.setDate(cursor.getLong(i++));
        message.setText(cursor.getString(i++));
        message.setToUser(cursor.getInt(i++) == 1);
        return message;
    }

    /**
     * Reads the seventeen Users columns in CREATE order. A column inserted anywhere but the end of
     * the Users schema would shift every later field.
     */
    private User createUserFromCursor(Cursor cursor)
    {
        User user = new User();
        int i = 0;
        user.setId(cursor.getInt(i++));
        user.setCategory(cursor.getInt(i++));
        user.setServerId(cursor.getInt(i++));
        user.setMail(cursor.getString(i++));
        user.setFirstName(cursor.getString(i++));
        user.setLastName(cursor.getString(i++));
        user.setLogo(cursor.getString(i++));
        user.setSchoolName(cursor.getString(i++));
        user.setSchoolLogo(cursor.getString(i++));
        user.setSchoolFacebookId(cursor.getString(i++));
        user.setFacebookId(cursor.getString(i++));
        user.setProvince(cursor.getString(i++));
        // Both dates go back through the ForDb setters, the counterparts of the getters that
        // AddUser and UpdateUser write with.
        user.setExpirePasswordDateForDb(cursor.getLong(i++));
        user.setRegistrationDateForDb(cursor.getLong(i++));
        user.setHasTutor(cursor.getInt(i++) == 1);
        user.setHasDidattica(cursor.getInt(i++) == 1);
        user.setGcmToken(cursor.getString(i++));
        return user;
    }
}
