/*
 * Checks the statistics on the main screen's general tab, which are computed from the stored quiz
 * executions and topic answers. They show completed quizzes, passes, total errors, questions
 * answered out of the bank, the pass percentage and the uploaded items. An advice line is chosen
 * by results. Rows are written straight into the local database, then the tab is opened or
 * reloaded.
 */
package it.calsavan.calsavan;

import static it.calsavan.calsavan.QuizActivityTest.text;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;

import it.calsavan.calsavan.data.MyDBHandler;
import it.calsavan.calsavan.data.QuizExecution;
import it.calsavan.calsavan.data.TopicAnswer;
import it.calsavan.calsavan.fragment.GeneralFragment;

public class GeneralFragmentTest extends AppCase {
    private MyDBHandler db;

    @Before
    public void bank() throws Exception {
        // student() gives a stored user with the bank loaded, which supplies the 12 questions the
        // answered count is measured against.
        db = student();
    }

    /**
     * Stores one execution dated now, with only these flags and the error count set.
     */
    private void execution(boolean completed, boolean success, int errors, boolean uploaded) {
        QuizExecution execution = new QuizExecution();
        execution.setStartDate(new Date());
        execution.setCompleted(completed);
        execution.setSuccess(success);
        execution.setErrorCount(errors);
        execution.setUploaded(uploaded);
        db.AddQuizExecution(execution);
    }

    private void topicAnswer(long question, boolean uploaded) {
        TopicAnswer answer = new TopicAnswer();
        answer.setQuestionId(question);
        answer.setUploaded(uploaded);
        db.AddTopicAnswer(answer);
    }

    @Test
    public void theCountsFollowCompletedAndUploadedWork() {
        execution(true, true, 1, true);
        execution(true, true, 2, false);
        execution(true, false, 5, false);
        // An unfinished execution; three executions are completed, and the tab shows 3 as the
        // first figure.
        execution(false, false, 0, false);
        topicAnswer(201, true);
        topicAnswer(202, false);
        topicAnswer(203, false);

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals("3 / 2", text(main, R.id.Quizs));
        assertEquals("2", text(main, R.id.SuccessQuizs));
        // 8 is 1 + 2 + 5, the errors of the three completed executions.
        assertEquals("8", text(main, R.id.Errors));
        // Three topic answers against the twelve questions of the bank.
        assertEquals("3/12", text(main, R.id.Questions));
        // Two passes out of three completed quizzes is 66.7 %, shown rounded to 67.
        assertEquals("67 %", text(main, R.id.Percentual));
        // Only the first execution and the first topic answer are flagged uploaded.
        assertEquals("1", text(main, R.id.UploadedQuizs));
        assertEquals("1", text(main, R.id.UploadedTopicAnswers));
        assertEquals("Sei pronto per l'esame!", text(main, R.id.Result));
    }

    @Test
    public void theAdviceFollowsThePassRate() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        GeneralFragment general = (GeneralFragment) main.getSupportFragmentManager().findFragmentById(R.id.FragmentContent);
        // With no executions at all, the lowest advice shows.
        assertEquals("Devi studiare ancora tanto. Esercitati tutti i giorni", text(main, R.id.Result));

        execution(true, true, 0, false);
        execution(true, false, 5, false);
        execution(true, false, 5, false);
        // Reload recomputes the figures from the database without recreating the activity.
        general.Reload();
        // One pass in three completed, about 33 %.
        assertEquals("Inizi ad avere dei progressi. Continua così", text(main, R.id.Result));

        execution(true, true, 0, false);
        general.Reload();
        // Two passes in four completed, 50 %.
        assertEquals("Stai andando bene. Continua così.", text(main, R.id.Result));

        // Even i from 0 to 46 gives 24 more passes, so 26 of 51 completed, about 51 %.
        for (int i = 0; i < 47; i++)
            execution(true, i % 2 == 0, 0, false);
        general.Reload();
        assertEquals("51 / 2", text(main, R.id.Quizs));
        assertEquals("Manca poco. Un ultimo sforzo", text(main, R.id.Result));
    }
}
