/*
 * Drives the exam quiz screen through Robolectric against a student's question bank, checking
 * navigation, stored answers, the countdown and the round trip through the summary. Static helpers
 * read a view's text, name the drawable each answer button was built from, find the shown question
 * among bank ids 201 to 212, and click an answer; QuizTopicTest imports these helpers. The tests
 * read quiz execution 1 as the quiz they started.
 */
package it.calsavan.calsavan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;

import it.calsavan.calsavan.data.MyDBHandler;
import it.calsavan.calsavan.data.Question;
import it.calsavan.calsavan.data.QuizQuestionAnswer;

/** The exam quiz of category A e B: 6 questions, 30 minutes, at most 4 errors. */
public class QuizActivityTest extends AppCase {
    /**
     * Set before each test by student(); used to look up questions and stored answers.
     */
    private MyDBHandler db;

    @Before
    public void bank() throws Exception {
        db = student();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns, for example, "true_flag false_unflag": the True button's drawable name, then the
     * False button's. The screen marks the chosen answer this way.
     */
    static String flags(android.app.Activity activity) {
        return image(activity.findViewById(R.id.TrueButton)) + " " + image(activity.findViewById(R.id.FalseButton));
    }

    static String image(View view) {
        // Robolectric records which resource a drawable was inflated from, and the entry name
        // turns that id into readable text.
        int id = shadowOf(view.getBackground()).getCreatedFromResId();
        return view.getResources().getResourceEntryName(id);
    }

    /** The question on screen, found in the bank by its text. */
    static Question shown(android.app.Activity activity, MyDBHandler db) {
        // Only ids 201 to 212 are searched, so a shown question outside that range ends in the
        // AssertionError below.
        for (int id = 201; id <= 212; id++) {
            Question question = db.GetQuestionById(id);
            // Matching is by exact text, so two bank questions with the same text would resolve to
            // the lower id.
            if (question.getText().equals(text(activity, R.id.QuestionText)))
                return question;
        }
        throw new AssertionError("not in the bank: " + text(activity, R.id.QuestionText));
    }

    static void answer(android.app.Activity activity, boolean value) {
        activity.findViewById(value ? R.id.TrueButton : R.id.FalseButton).performClick();
    }

    @Test
    public void answersAreKeptAndCanChangeWhileMovingThroughTheQuiz() {
        // setupActivity runs create, start and resume, so the first question is already on screen.
        QuizActivity quiz = Robolectric.setupActivity(QuizActivity.class);
        assertEquals("Domanda n° 1", text(quiz, R.id.QuestionTitle));
        assertEquals("Rimanenti: 6", text(quiz, R.id.QuestionCounter));
        assertEquals("true_unflag false_unflag", flags(quiz));

        // An answer moves straight on: the title becomes question 2 and the counter drops from 6
        // to 5.
        answer(quiz, true);
        assertEquals("Domanda n° 2", text(quiz, R.id.QuestionTitle));
        assertEquals("Rimanenti: 5", text(quiz, R.id.QuestionCounter));
        quiz.findViewById(R.id.PreviousQuestion).performClick();
        // Going back shows question 1 with its True answer still flagged.
        assertEquals("true_flag false_unflag", flags(quiz));

        // Changing question 1 to False also advances; going back again shows only False flagged.
        answer(quiz, false);
        quiz.findViewById(R.id.PreviousQuestion).performClick();
        assertEquals("true_unflag false_flag", flags(quiz));
        // A single stored row for execution 1 shows that the change overwrote the first answer
        // instead of adding a second. The value 2 is the one stored for False.
        List<QuizQuestionAnswer> stored = db.GetQuizQuestionAnswers(1);
        assertEquals(1, stored.size());
        assertEquals(2, stored.get(0).getAnswerSelected());

        ((SeekBar) quiz.findViewById(R.id.SeekBar)).setProgress(5);
        // Progress is zero-based, so 5 jumps to the sixth and last question.
        assertEquals("Domanda n° 6", text(quiz, R.id.QuestionTitle));
        quiz.findViewById(R.id.NextQuestion).performClick();
        // Next on the last question stays put, and question 6 has no answer yet.
        assertEquals("Domanda n° 6", text(quiz, R.id.QuestionTitle));
        assertEquals("true_unflag false_unflag", flags(quiz));
    }

    /** Lets time pass; Robolectric's windows aren't shown, so the chronometer ticks when its base is set. */
    static void wait(Chronometer chronometer, Duration time) {
        // Advances the main looper's clock by the given time so that callbacks posted for that
        // span run.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        // Assigning the same base leaves the elapsed time unchanged and only refreshes the text.
        chronometer.setBase(chronometer.getBase());
    }

    @Test
    public void theTimerEndsTheQuizAtTheCategorysTime() {
        QuizActivity quiz = Robolectric.setupActivity(QuizActivity.class);
        Chronometer chronometer = quiz.findViewById(R.id.Chrono);
        // One second short of 30 minutes, the clock reads 29:59 and no result is shown yet.
        wait(chronometer, Duration.ofMinutes(29).plusSeconds(59));
        assertEquals("29:59", chronometer.getText().toString());
        assertEquals(View.GONE, quiz.findViewById(R.id.Result).getVisibility());

        // The last second ends the quiz: the timeout dialog appears, and all 6 unanswered
        // questions count as errors, which is a fail.
        wait(chronometer, Duration.ofSeconds(1));
        assertEquals("Tempo scaduto!", dialogText());
        assertEquals("Bocciato.Errs: 6", text(quiz, R.id.Result));
        assertEquals(true, db.GetQuizExecution(1).isCompleted());
        // After completion, clicking True changes neither flag.
        answer(quiz, true);
        assertEquals("true_unflag false_unflag", flags(quiz));
    }

    @Test
    public void theSummaryListsEveryAnswerAndItsResultComesBackReadOnly() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Starting from the main screen lets the test return to it at the end and check its
        // counters.
        main.findViewById(R.id.StartQuiz).performClick();
        QuizActivity quiz = next(main, QuizActivity.class);
        for (int i = 0; i < 6; i++)
            answer(quiz, shown(quiz, db).getIsTrue() ^ i == 0);
        quiz.findViewById(R.id.ConfirmQuiz).performClick();
        QuizSummaryActivity summary = next(quiz, QuizSummaryActivity.class);
        // Lets the summary finish loading before its views are counted.
        idle();

        LinearLayout answers = summary.findViewById(R.id.SummaryContent);
        // The first child is a button that loads the quiz's result. After it is pressed, a green
        // pass banner reporting 1 error appears, and the list holds 6 children instead of 8.
        assertEquals(8, answers.getChildCount());
        ((Button) answers.getChildAt(0)).performClick();
        idle();
        LinearLayout banner = (LinearLayout) ((LinearLayout) summary.findViewById(R.id.ResultContent)).getChildAt(0);
        // The banner's background colour distinguishes a pass from a fail, and its second child
        // holds the text.
        assertEquals(app.getColor(R.color.bg_green), ((ColorDrawable) banner.getBackground()).getColor());
        assertEquals("Promosso.\nErrori commessi: 1", ((TextView) banner.getChildAt(1)).getText().toString());
        assertEquals(6, answers.getChildCount());

        // Back on the quiz screen, the result is shown inline.
        back(summary, quiz);
        assertEquals("Promosso.Errs: 1", text(quiz, R.id.Result));
        ((SeekBar) quiz.findViewById(R.id.SeekBar)).setProgress(0);
        // A finished quiz shows each question's explanation.
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.AnswerText).getVisibility());
        String before = flags(quiz);
        answer(quiz, true);
        answer(quiz, false);
        // Clicking both buttons leaves the flags as they were, so completed answers cannot be
        // changed.
        assertEquals(before, flags(quiz));

        back(quiz, main);
        // Back on the main screen, the quiz counters have been refreshed after the finished quiz.
        assertEquals("1 / 2", text(main, R.id.Quizs));
        assertEquals("1", text(main, R.id.SuccessQuizs));
    }
}
