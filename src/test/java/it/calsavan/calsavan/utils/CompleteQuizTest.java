/*
 * Tests HelperClass.CompleteQuiz, which scores a stored quiz execution against the bank, stores
 * the result and returns it. The setup adds a category-1 user and six questions in one
 * transaction. complete() stores an execution with the given selections and scores it. Selection 1
 * means True, 2 means False and 0 means unanswered, as the expected error counts show.
 */
package it.calsavan.calsavan.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import it.calsavan.calsavan.data.MyDBHandler;
import it.calsavan.calsavan.data.Question;
import it.calsavan.calsavan.data.QuizExecution;
import it.calsavan.calsavan.data.QuizQuestionAnswer;
import it.calsavan.calsavan.data.User;

@RunWith(RobolectricTestRunner.class)
public class CompleteQuizTest {
    /**
     * A plain resumed Activity serves as the context for both the database and CompleteQuiz.
     */
    private Activity activity;
    private MyDBHandler db;

    /** A user of category 1 (at most 4 errors) and questions 1 to 6: odd ones true, even ones false. */
    @Before
    public void bank() {
        activity = Robolectric.setupActivity(Activity.class);
        db = new MyDBHandler(activity);
        User user = new User();
        // Category 1 allows at most 4 errors, as the pass/fail test checks.
        user.setCategory(1);
        db.AddUser(user);
        // The questions are inserted in one transaction. It is marked successful before it is
        // closed so that SQLite keeps the inserts.
        SQLiteDatabase transaction = db.StartTransaction();
        for (int id = 1; id <= 6; id++) {
            Question question = new Question();
            question.setId(id);
            // Odd ids are true, so questions 1, 3 and 5 are true and 2, 4 and 6 are false.
            question.setIsTrue(id % 2 == 1);
            db.AddQuestionInTransaction(transaction, question);
        }
        db.SetTransactionSuccessful(transaction);
        db.CloseTransaction(transaction);
    }

    /** Completes an execution whose answers select these values for questions 1, 2, 3... */
    private QuizExecution complete(int... selected) {
        QuizExecution execution = new QuizExecution();
        // Starting at epoch zero ensures the end date set on completion is later.
        execution.setStartDate(new Date(0));
        // Storing the execution gives it the id read below, which ties each answer to it.
        db.AddQuizExecution(execution);
        for (int i = 0; i < selected.length; i++) {
            QuizQuestionAnswer answer = new QuizQuestionAnswer();
            answer.setQuizExecutionId(execution.getId());
            // Selection i answers question i + 1; questions beyond the array's length get no
            // stored row.
            answer.setQuestionId(i + 1);
            answer.setAnswerSelected(selected[i]);
            db.AddQuizQuestionAnswer(answer);
        }
        return HelperClass.CompleteQuiz(activity, execution.getId());
    }

    @Test
    public void unansweredAndWrongAnswersCountAsErrors() {
        // Right: true on 1, false on 2. Wrong: false on 3, true on 4, nothing on 5.
        QuizExecution execution = complete(1, 2, 2, 1, 0);
        // Three errors: questions 3 and 4 are wrong and question 5 is unanswered. Question 6 has
        // no row and is not counted.
        assertEquals(3, execution.getErrorCount());
        assertTrue(execution.isCompleted());
        // The end date is set when the quiz is completed, so it falls after the epoch start.
        assertTrue(execution.getEndDate().after(execution.getStartDate()));

        QuizExecution stored = db.GetQuizExecution(execution.getId());
        assertEquals(3, stored.getErrorCount());
        assertTrue(stored.isCompleted());
        // Three errors are within category 1's limit, so the quiz passes.
        assertTrue(stored.isSuccess());
    }

    @Test
    public void theCategorysErrorLimitStillPassesAndOneMoreFails() {
        // Here questions 1 to 4 are wrong and 5 and 6 are right: 4 errors, which passes. Changing
        // question 5 to 2 makes 5 errors, which fails.
        assertTrue(complete(2, 1, 2, 1, 1, 2).isSuccess());
        QuizExecution failed = complete(2, 1, 2, 1, 2, 2);
        assertEquals(5, failed.getErrorCount());
        assertFalse(failed.isSuccess());
    }
}
