/*
 * Tests the topic drill, where QuizActivity receives a "topicIds" extra and draws only questions
 * from the chosen topics. The tests reuse QuizActivityTest's static helpers to identify the shown
 * question and click answers, and read the number of drawn questions from the seek bar. They cover
 * choosing topics, the feedback on each answer, and how Confirm redraws unanswered questions until
 * none remain.
 */
package it.calsavan.calsavan;

import static it.calsavan.calsavan.QuizActivityTest.answer;
import static it.calsavan.calsavan.QuizActivityTest.flags;
import static it.calsavan.calsavan.QuizActivityTest.shown;
import static it.calsavan.calsavan.QuizActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashSet;
import java.util.Set;

import it.calsavan.calsavan.data.MyDBHandler;
import it.calsavan.calsavan.data.Question;

/** The topic drill on Segnali di divieto (topic 4): questions 201, 202 and 204 true, 203 false. */
public class QuizTopicTest extends AppCase {
    /**
     * Set before each test by student().
     */
    private MyDBHandler db;

    @Before
    public void bank() throws Exception {
        db = student();
    }

    /**
     * Opens the drill directly on topic id 4, skipping the topic chooser; setup() brings the
     * activity to the resumed state.
     */
    private QuizActivity drill() {
        return Robolectric.buildActivity(QuizActivity.class,
                new Intent(app, QuizActivity.class).putExtra("topicIds", "4")).setup().get();
    }

    /**
     * The seek bar spans positions 0 to max, so max + 1 questions were drawn; for example, a max
     * of 3 means 4 questions.
     */
    private int drawn(QuizActivity quiz) {
        return ((SeekBar) quiz.findViewById(R.id.SeekBar)).getMax() + 1;
    }

    @Test
    public void theCheckedTopicsStartTheDrillAndNoneIsRefused() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.StartTopicQuiz).performClick();
        ChooseTopicActivity choose = next(main, ChooseTopicActivity.class);
        // With nothing checked, Start is refused with a dialog and no quiz opens.
        choose.findViewById(R.id.StartTopicQuiz).performClick();
        assertEquals("Selezionare almeno un argomento", dialogText());

        LinearLayout topics = choose.findViewById(R.id.Content);
        assertEquals("1 - Segnali di divieto", ((CheckBox) topics.getChildAt(0)).getText().toString());
        // Clicking a CheckBox toggles it; here the first and third topics get checked.
        topics.getChildAt(0).performClick();
        topics.getChildAt(2).performClick();
        choose.findViewById(R.id.StartTopicQuiz).performClick();
        QuizActivity quiz = next(choose, QuizActivity.class);
        // Eight questions come from the two topics together, and a drill shows no remaining-count
        // label.
        assertEquals(8, drawn(quiz));
        assertEquals(View.GONE, quiz.findViewById(R.id.QuestionCounter).getVisibility());
    }

    @Test
    public void eachQuestionTakesOneAnswerAndAWrongOneShowsTheExplanation() {
        QuizActivity quiz = drill();
        Question first = shown(quiz, db);
        // A wrong answer keeps the drill on question 1 and shows the explanation, whereas the exam
        // would advance.
        answer(quiz, !first.getIsTrue());
        assertEquals("Domanda n° 1", text(quiz, R.id.QuestionTitle));
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.AnswerText).getVisibility());
        assertEquals(first.getAnswer(), text(quiz, R.id.AnswerText));
        String flagged = flags(quiz);
        // A second answer to the same question is ignored: the flags stay the same, and only one
        // topic answer is stored.
        answer(quiz, first.getIsTrue());
        assertEquals(flagged, flags(quiz));
        assertEquals(1, db.GetTopicAnswerCount());

        quiz.findViewById(R.id.NextQuestion).performClick();
        // A right answer advances at once to question 3 and hides the explanation.
        answer(quiz, shown(quiz, db).getIsTrue());
        assertEquals("Domanda n° 3", text(quiz, R.id.QuestionTitle));
        assertEquals(View.GONE, quiz.findViewById(R.id.AnswerText).getVisibility());
        assertEquals(2, db.GetTopicAnswerCount());
    }

    @Test
    public void confirmDrawsOnlyUnansweredQuestionsUntilNoneIsLeft() {
        QuizActivity quiz = drill();
        // Topic 4 has four questions, and the first draw takes all of them.
        assertEquals(4, drawn(quiz));
        Set<String> answered = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            answered.add(shown(quiz, db).getText());
            answer(quiz, shown(quiz, db).getIsTrue());
        }

        // Confirm draws again from questions with no stored answer, so 2 answered out of 4 leaves
        // 2.
        quiz.findViewById(R.id.ConfirmQuiz).performClick();
        assertEquals(2, drawn(quiz));
        for (int i = 0; i < 2; i++) {
            // Neither redrawn question was answered before. Each gets a wrong answer, which does
            // not advance, so Next is clicked.
            assertFalse(answered.contains(shown(quiz, db).getText()));
            answer(quiz, !shown(quiz, db).getIsTrue());
            quiz.findViewById(R.id.NextQuestion).performClick();
        }

        // Wrong answers also count as answered, so nothing is left to draw. A completion dialog
        // appears, and confirming it finishes the activity with RESULT_OK.
        quiz.findViewById(R.id.ConfirmQuiz).performClick();
        assertEquals("Complimenti. Hai risposto a tutte le domande", dialogText());
        confirm();
        assertTrue(quiz.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(quiz).getResultCode());
    }
}
