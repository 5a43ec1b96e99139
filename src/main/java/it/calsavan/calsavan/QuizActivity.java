/*
 * Runs a true/false quiz session in one of two modes: a timed exam built from one stored quiz, or
 * a practice round built from the topic ids passed in the launching intent. onCreate wires the
 * views and picks the mode, and the questions are loaded from the local database. The answer
 * buttons, previous/next buttons and seek bar all move questionIndex, and refreshView then redraws
 * the screen from the shared state: questions, the two answer maps, readOnly and quizExecution.
 * Each answer is written to the database as soon as it is given. In exam mode the chronometer
 * counts toward the category's time limit; expiry or an OK result from the summary screen switches
 * to read-only and shows the outcome.
 */
package it.calsavan.calsavan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import it.calsavan.calsavan.data.MyDBHandler;
import it.calsavan.calsavan.data.Question;
import it.calsavan.calsavan.data.QuizExecution;
import it.calsavan.calsavan.data.QuizQuestionAnswer;
import it.calsavan.calsavan.data.TopicAnswer;
import it.calsavan.calsavan.data.User;
import it.calsavan.calsavan.utils.GetData;
import it.calsavan.calsavan.utils.GetDataArray;
import it.calsavan.calsavan.utils.HelperClass;
import it.calsavan.calsavan.utils.IGetDataArrayResponse;
import it.calsavan.calsavan.utils.IGetDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class QuizActivity extends Activity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener, Chronometer.OnChronometerTickListener {

	private TextView questionTitle;
	private TextView questionText;
	private TextView questionCounter;
	private ImageView questionImage;
	private TextView answerText;
	private TextView resultText;
	private SeekBar seekBar;
	private Button trueButton;
	private Button falseButton;
	private Chronometer chrono;
	private Button confirmButton;
	private Button previousButton;
	private Button nextButton;
	private Button tutorButton;

	/**
	 * In exam mode, the id of the quiz picked at random from the database.
	 */
	private int quizId;
	private int category;
	/**
	 * Non-null exactly when the session is in topic mode, which is how isTopicMode decides the
	 * mode.
	 */
	private List<Integer> topicIds;
	private List<Question> questions;
	/**
	 * Exam-mode answers keyed by question id; saveCurrentExecution also fills it with unanswered
	 * placeholders, so its size can reach questions.size().
	 */
	private HashMap<Long, QuizQuestionAnswer> answers;
	/**
	 * Topic-mode answers keyed by question id. It is never cleared, so it outlives each new batch
	 * drawn on Confirm.
	 */
	private HashMap<Long, TopicAnswer> topicAnswers;
	/**
	 * Index into questions, kept equal to the seek bar progress by onProgressChanged and the
	 * navigation helpers.
	 */
	private int questionIndex;
	private QuizExecution quizExecution;
	/**
	 * Set by stopExecution; it blocks the answer buttons and makes refreshView show the result
	 * line and the correct answers.
	 */
	private boolean readOnly;
	/**
	 * Last elapsed time below the limit, in milliseconds, updated on each tick and passed to the
	 * summary screen.
	 */
	private long elapsedTime;
	/**
	 * Null until fetched from the server, and set back to null if parsing fails.
	 */
	private ArrayList<User> myTutors;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_quiz);

		questionTitle = (TextView) findViewById(R.id.QuestionTitle);
		questionText = (TextView) findViewById(R.id.QuestionText);
		questionCounter = (TextView) findViewById(R.id.QuestionCounter);
		questionImage = (ImageView) findViewById(R.id.QuestionImage);
		answerText = (TextView) findViewById(R.id.AnswerText);
		resultText = (TextView) findViewById(R.id.Result);
		seekBar = (SeekBar) findViewById(R.id.SeekBar);
		trueButton = (Button) findViewById(R.id.TrueButton);
		falseButton = (Button) findViewById(R.id.FalseButton);
		chrono = (Chronometer) findViewById(R.id.Chrono);
		confirmButton = (Button) findViewById(R.id.ConfirmQuiz);
		previousButton = (Button) findViewById(R.id.PreviousQuestion);
		nextButton = (Button) findViewById(R.id.NextQuestion);
		tutorButton = (Button) findViewById(R.id.Tutor);

		// The current user's category sets the exam time limit through GetCategoryTime and is
		// forwarded to the summary screen.
		MyDBHandler dbHandler = new MyDBHandler(this);
		User user = dbHandler.GetCurrentUser();
		category = user.getCategory();
		readOnly = false;
		answers = new HashMap<Long, QuizQuestionAnswer>();
		topicAnswers = new HashMap<Long, TopicAnswer>();
		questionIndex = 0;
		trueButton.setOnClickListener(this);
		falseButton.setOnClickListener(this);
		previousButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		tutorButton.setOnClickListener(this);

		// The base is set before the questions load, so elapsed time counts from screen creation.
		chrono.setBase(SystemClock.elapsedRealtime());

		checkTutorAllowed(user);

		// The mode is chosen by the presence of a "topicIds" extra, a ";"-separated list; "3;12"
		// becomes [3, 12]. Integer.decode throws NumberFormatException on any non-numeric piece.
		if (getIntent().getExtras() == null
				|| !getIntent().getExtras().containsKey("topicIds")) {
			retrieveQuestionByQuiz();
		} else {
			String[] sTopicIds = getIntent().getStringExtra("topicIds").split(
					";");
			topicIds = new ArrayList<Integer>();
			for (int i = 0; i < sTopicIds.length; i++) {
				topicIds.add(Integer.decode(sTopicIds[i]));
			}
			retrieveQuestionByTopics();
		}

		HelperClass.SetPressedEffect(confirmButton);
		confirmButton.setOnClickListener(this);
		// The listener is attached only after the first load, so the setProgress calls made while
		// loading do not trigger a refresh; the loaders call refreshView themselves.
		seekBar.setOnSeekBarChangeListener(this);
		// Ticks are acted on only in exam mode, because only retrieveQuestionByQuiz registers the
		// tick listener.
		chrono.start();
	}

	private void checkTutorAllowed(User user) {
	}

	public void RequestViewMessages(final String title, final String mail) {
		HelperClass.RequestViewMessages(this, title, mail);
	}

	private void retrieveQuestionByQuiz() {
		MyDBHandler dbHandler = new MyDBHandler(this);
		// Quizzes not yet executed are preferred, falling back to all quizzes. If both lists are
		// empty, nextInt(0) throws IllegalArgumentException.
		List<Integer> availableQuizzes = dbHandler.GetNotExecutedQuizIds();
		if (availableQuizzes.size() == 0) {
			availableQuizzes = dbHandler.GetAllQuizIds();
		}
		int maxRandom = availableQuizzes.size();
		Random rand = new Random();
		rand.nextInt(maxRandom);
		rand.nextInt(maxRandom);
		quizId = availableQuizzes.get(rand.nextInt(maxRandom));

		quizExecution = new QuizExecution();
		quizExecution.setQuizId(quizId);
		quizExecution.setStartDate(new Date());
		// The execution is stored with its start date before any answer is recorded, since each
		// answer carries quizExecution.getId().
		dbHandler.AddQuizExecution(quizExecution);

		questions = dbHandler.GetQuestions(quizId);

		// Registered only here, so the time limit applies to exam sessions and never to topic
		// sessions.
		chrono.setOnChronometerTickListener(this);
		// A max of size - 1 maps progress one-to-one onto indexes; 30 questions give progress
		// 0..29.
		seekBar.setMax(questions.size() - 1);
		seekBar.setProgress(0);

		refreshView();
	}

	private void retrieveQuestionByTopics() {
		MyDBHandler dbHandler = new MyDBHandler(this);

		List<Question> tempQuestions = new ArrayList<Question>();
		// Integer division splits 100 questions across the topics: 3 topics ask for 33 each, so at
		// most 99 questions are drawn.
		int numberOfQuestion = 100 / topicIds.size();

		for (int i = 0; i < topicIds.size(); i++) {
			tempQuestions.addAll(dbHandler.GetTopicQuestions(topicIds.get(i),
					numberOfQuestion));
		}

		questions = new ArrayList<Question>();
		Random generator = new Random();
		// Shuffles by repeatedly moving a random element out of tempQuestions, so each question
		// appears exactly once in a random order.
		while (tempQuestions.size() > 0) {
			int random = generator.nextInt(tempQuestions.size());
			questions.add(tempQuestions.get(random));
			tempQuestions.remove(random);
		}

		// An empty draw ends the session, and closeQuiz runs once the dialog is acknowledged.
		// Neither refreshView nor the seek bar, whose listener refreshes the view, may run here,
		// because questions.get(0) would throw.
		if (questions.size() == 0) {
			HelperClass.ShowSuccessMessage(this, "Complimenti. Hai risposto a tutte le domande",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							closeQuiz();
						}
					});
		} else {
			// setProgress(0) fires onProgressChanged only when the progress actually changes, so
			// the explicit index reset and refreshView cover a new batch drawn while already on
			// the first question.
			seekBar.setMax(questions.size() - 1);
			seekBar.setProgress(0);
			questionIndex = 0;
			refreshView();
		}
	}

	/**
	 * Redraws every widget for questions.get(questionIndex); it throws if questions is empty.
	 */
	private void refreshView() {

		Question question = questions.get(questionIndex);

		if (isTopicMode()) {
			questionCounter.setVisibility(View.GONE);
		} else {
			questionCounter.setVisibility(View.VISIBLE);
			// Remaining is questions minus stored answers: 30 questions with 12 answered shows
			// "Rimanenti: 18". Placeholders added by saveCurrentExecution count as answered here.
			questionCounter.setText("Rimanenti: "
					+ String.valueOf(questions.size() - answers.size()));
		}
		questionTitle.setText("Domanda n° " + String.valueOf(questionIndex + 1));
		questionText.setText(question.getText());
		answerText.setText(question.getAnswer());
		if ("".equals(question.getAnswer()))
			answerText.setText(getResources().getString(R.string.label_question_error));
		if (question.getPictureFileId() != null) {
			questionImage.setVisibility(View.VISIBLE);
			// The drawable is found by the first four characters of the picture id, lowercased.
			// getIdentifier returns 0 when no such drawable exists, getDrawable(0) then throws,
			// and the catch hides the image.
			String iname = question.getPictureFileId().substring(0, 4)
					.toLowerCase();
			int image = getApplicationContext().getResources().getIdentifier(
					iname, "drawable", getPackageName());
			try {
				Drawable drawable = getResources().getDrawable(image);
				questionImage.setImageDrawable(drawable);
			} catch (Exception e) {
				questionImage.setVisibility(View.GONE);
				Log.d("debug", "Immagine non trovata:" + iname + " ."
						+ e.getMessage());
			}
		} else {
			questionImage.setVisibility(View.GONE);
		}

		// Both buttons are reset to unflagged first, and the mode-specific method below flags only
		// the chosen one. setBackground exists only from JELLY_BEAN, hence the older call below
		// it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			trueButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.true_unflag));
			falseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.false_unflag));
		} else {
			trueButton.setBackground(getResources().getDrawable(R.drawable.true_unflag));
			falseButton.setBackground(getResources().getDrawable(R.drawable.false_unflag));
		}

		if (isTopicMode()) {
			manageViewTopicAnswer(question);
		} else {
			manageViewQuizAnswer(question);
		}

		// quizExecution here is the one reloaded or completed by stopExecution, so its success
		// flag and error count are current.
		if (readOnly == false) {
			resultText.setVisibility(View.GONE);
		} else {
			resultText.setVisibility(View.VISIBLE);
			if (quizExecution.isSuccess()) {
				resultText.setTextColor(getResources().getColor(R.color.fg_green));
				resultText.setText("Promosso." + "Errs: "
						+ String.valueOf(quizExecution.getErrorCount()));
			} else {
				resultText.setTextColor(getResources().getColor(R.color.fg_red));
				resultText.setText("Bocciato." + "Errs: "
						+ String.valueOf(quizExecution.getErrorCount()));
			}
		}
	}

	/**
	 * Answer code 1 is the true button and 2 the false button. In topic mode a wrong answer
	 * reveals the correct text at once.
	 */
	private void manageViewTopicAnswer(Question question) {
		answerText.setVisibility(View.GONE);
		if (topicAnswers.containsKey(question.getId())) {
			TopicAnswer answer = topicAnswers.get(question.getId());
			if (answer.getAnswerSelected() == 1) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					trueButton.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.true_flag));
				} else {
					trueButton.setBackground(getResources().getDrawable(R.drawable.true_flag));
				}
			} else if (answer.getAnswerSelected() == 2) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					falseButton.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.false_flag));
				} else {
					falseButton.setBackground(getResources().getDrawable(
							R.drawable.false_flag));
				}
			}
			if (!answer.isCorrect()) {
				answerText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * In exam mode the correct text appears only once read-only: for wrongly answered questions,
	 * and for questions with no stored answer.
	 */
	private void manageViewQuizAnswer(Question question) {
		answerText.setVisibility(View.GONE);
		if (answers.containsKey(question.getId())) {
			QuizQuestionAnswer answer = answers.get(question.getId());
			if (answer.getAnswerSelected() == 1) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					trueButton.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.true_flag));
				} else {
					trueButton.setBackground(getResources().getDrawable(R.drawable.true_flag));
				}
			} else if (answer.getAnswerSelected() == 2) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					falseButton.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.false_flag));
				} else {
					falseButton.setBackground(getResources().getDrawable(
							R.drawable.false_flag));
				}
			}
			if (readOnly && !answer.isCorrect()) {
				answerText.setVisibility(View.VISIBLE);
			}
		} else if (readOnly) {
			answerText.setVisibility(View.VISIBLE);
		}
	}

	private boolean isTopicMode() {
		return topicIds != null;
	}

	/**
	 * Exam answers can be changed any number of times: the same object is reused, its correctness
	 * recomputed and saved again. For a true question, pressing false (2) gives correct = false.
	 */
	private void addQuizAnswer(int answerSelected) {
		Question question = questions.get(questionIndex);
		QuizQuestionAnswer answer;
		if (!answers.containsKey(question.getId())) {
			answer = new QuizQuestionAnswer();
			answers.put(question.getId(), answer);
			answer.setQuestionId(question.getId());
			answer.setQuizExecutionId(quizExecution.getId());
		} else {
			answer = answers.get(question.getId());
		}

		answer.setAnswerSelected(answerSelected);
		boolean correct;
		if (question.getIsTrue()) {
			correct = answerSelected == 1;
		} else {
			correct = answerSelected == 2;
		}
		answer.setCorrect(correct);

		saveQuizQuestionAnswer(answer);
	}

	/**
	 * The same as addQuizAnswer, but it returns the answer so onClick can advance only after a
	 * correct reply.
	 */
	private TopicAnswer addTopicAnswer(int answerSelected) {
		Question question = questions.get(questionIndex);
		TopicAnswer answer;
		if (!topicAnswers.containsKey(question.getId())) {
			answer = new TopicAnswer();
			topicAnswers.put(question.getId(), answer);
			answer.setQuestionId(question.getId());
			answer.setTopicId(question.getTopicId());
		} else {
			answer = topicAnswers.get(question.getId());
		}
		answer.setAnswerSelected(answerSelected);
		boolean correct;
		if (question.getIsTrue()) {
			correct = answerSelected == 1;
		} else {
			correct = answerSelected == 2;
		}
		answer.setCorrect(correct);

		saveTopicAnswer(answer);
		return answer;
	}

	/**
	 * Checks the answer map of the current mode for the question on screen.
	 */
	private boolean existsCurrentAnswer() {
		Question q = questions.get(questionIndex);
		if (isTopicMode()) {
			return topicAnswers.containsKey(q.getId());
		} else {
			return answers.containsKey(q.getId());
		}
	}

	public void onClick(View view) {
		if (view.getId() == R.id.TrueButton) {
			// In exam mode every press records or overwrites the answer and moves on; on the last
			// question goToNextQuestion does nothing.
			if (!readOnly) {
				if (isTopicMode()) {
					// In topic mode only the first press on a question counts. A correct reply
					// advances, and a wrong one stays put so the revealed answer can be read.
					if (!existsCurrentAnswer()) {
						TopicAnswer answer = addTopicAnswer(1);
						if (answer.isCorrect()) {
							goToNextQuestion();
						}
						refreshView();
					}
				} else {
					addQuizAnswer(1);
					goToNextQuestion();
					refreshView();
				}
			}
		} else if (view.getId() == R.id.FalseButton) {
			if (!readOnly) {
				if (isTopicMode()) {
					if (!existsCurrentAnswer()) {
						TopicAnswer answer = addTopicAnswer(2);
						if (answer.isCorrect()) {
							goToNextQuestion();
						}
						refreshView();
					}
				} else {
					addQuizAnswer(2);
					goToNextQuestion();
					refreshView();
				}
			}
		} else if (view.getId() == R.id.ConfirmQuiz) {
			if (isTopicMode()) {
				// In topic mode Confirm draws a fresh batch instead of ending the session.
				retrieveQuestionByTopics();
			} else {
				// Unanswered questions are stored as placeholders before the summary opens. An OK
				// result from it comes back through onActivityResult and ends the session.
				saveCurrentExecution();
				Intent intent = new Intent("android.intent.action.QuizSummary");
				intent.putExtra("quizExecutionId", quizExecution.getId());
				intent.putExtra("elapsedTime", elapsedTime);
				intent.putExtra("readOnly", readOnly);
				intent.putExtra("category", category);
				startActivityForResult(intent, HelperClass.GENERIC_REQUEST);
			}
		} else if (view.getId() == R.id.NextQuestion) {
			goToNextQuestion();
			refreshView();
		} else if (view.getId() == R.id.PreviousQuestion) {
			goToPreviousQuestion();
			refreshView();
		} else if (view.getId() == R.id.Tutor) {
			selectTutor();
		}
	}

	private void selectTutor() {
		// Tutors are fetched once and cached. A parse error drops the list, so the next press
		// fetches it again.
		if (myTutors == null) {
			final Activity activity = this;
			List<NameValuePair> argNV = new ArrayList<NameValuePair>();
			// The request runs asynchronously, so Success and Error are invoked later, after
			// selectTutor has returned.
			GetDataArray task = new GetDataArray(this, HelperClass.WebSiteApi + "GetCurrentTutors", argNV,
					new IGetDataArrayResponse() {
						public void Success(JSONArray result) {
							loadTutors(result);
							if (myTutors != null)
								chooseTutor();
						}

						public void Error(String message) {
							HelperClass.ShowErrorMessage(activity, message);
						}
					});

			task.execute();
		} else {
			chooseTutor();
		}
	}

	/**
	 * Each array element must have LastName, FirstName, Mail and Id. Any missing field or wrong
	 * type drops the whole list to null, which the Success callback checks before choosing.
	 */
	private void loadTutors(JSONArray result) {
		try {
			myTutors = new ArrayList<User>();
			for (int i = 0; i < result.length(); i++) {
				JSONObject current = result.getJSONObject(i);
				User user = new User();
				user.setLastName(current.getString("LastName"));
				user.setFirstName(current.getString("FirstName"));
				user.setMail(current.getString("Mail"));
				user.setServerId(current.getInt("Id"));
				myTutors.add(user);
			}
		} catch (Exception e) {
			myTutors = null;
			HelperClass.ShowErrorMessage(this, e.getMessage());
		}
	}

	/**
	 * No tutors gives a warning, a single tutor receives the question directly, and more than one
	 * opens a picker.
	 */
	private void chooseTutor() {
		if (myTutors.size() == 0) {
			HelperClass.ShowWarningMessage(this, getResources().getString(R.string.no_tutors_found));
		} else if (myTutors.size() == 1) {
			sendQuestionToTutor(myTutors.get(0));
		} else {
			chooseTutorFromList();
		}
	}

	private void chooseTutorFromList() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Labels are built in list order, so the picker's which index maps straight back to
		// myTutors.
		CharSequence[] list = new CharSequence[myTutors.size()];
		for (int i = 0; i < myTutors.size(); i++) {
			User t = myTutors.get(i);
			list[i] = t.getFirstName() + " " + t.getLastName();
		}

		builder.setTitle(R.string.select_tutor).setItems(list,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sendQuestionToTutor(myTutors.get(which));
					}
				});

		// Create the AlertDialog object and show it
		builder.create().show();
	}

	private void saveQuizQuestionAnswer(QuizQuestionAnswer answer) {
		MyDBHandler dbHandler = new MyDBHandler(this);
		// An id of 0 is treated as not yet stored, so the answer is inserted; any other id updates
		// the stored row.
		if (answer.getId() == 0) {
			dbHandler.AddQuizQuestionAnswer(answer);
		} else {
			dbHandler.UpdateQuizQuestionAnswer(answer);
		}
	}

	private void sendQuestionToTutor(User tutor) {
		final Activity activity = this;
		// Guards against an empty question list, where index 0 is out of range.
		if (questionIndex < 0 || questionIndex > questions.size() - 1) {
			HelperClass.ShowWarningMessage(activity, getResources().getString(R.string.no_question_found));
			return;
		}

		List<NameValuePair> argNV = new ArrayList<NameValuePair>();
		argNV.add(new BasicNameValuePair("tutorMail", tutor.getMail()));
		// The question sent is the one on screen when the tutor is chosen, not when the button was
		// pressed.
		argNV.add(new BasicNameValuePair("questionId", String.valueOf(questions
				.get(questionIndex).getId())));

		GetData task = new GetData(this, HelperClass.WebSiteApi + "SendQuestionToTutor", argNV,
				new IGetDataResponse() {
					public void Success(JSONObject result) {
						Toast.makeText(activity.getApplicationContext(),
								getResources().getString(R.string.message_sent), Toast.LENGTH_LONG)
								.show();
					}

					public void Error(String message) {
						HelperClass.ShowErrorMessage(activity, message);
					}
				});

		task.execute();
	}

	private void saveTopicAnswer(TopicAnswer answer) {
		MyDBHandler dbHandler = new MyDBHandler(this);
		if (answer.getId() == 0) {
			dbHandler.AddTopicAnswer(answer);
		} else {
			dbHandler.UpdateTopicAnswer(answer);
		}
	}

	/**
	 * The execution is stored or updated first, then each unanswered question gets an answer with
	 * selection 0 inside one transaction.
	 */
	private void saveCurrentExecution() {
		MyDBHandler dbHandler = new MyDBHandler(this);
		if (quizExecution.getId() == 0) {
			dbHandler.AddQuizExecution(quizExecution);
		} else {
			dbHandler.UpdateQuizExecution(quizExecution);
		}

		SQLiteDatabase database = dbHandler.StartTransaction();
		try {
			for (int i = 0; i < questions.size(); i++) {
				Question q = questions.get(i);
				if (!answers.containsKey(q.getId())) {
					QuizQuestionAnswer pcqAnswer = new QuizQuestionAnswer();
					pcqAnswer.setAnswerSelected(0);
					pcqAnswer.setQuestionId(q.getId());
					pcqAnswer.setQuizExecutionId(quizExecution.getId());
					dbHandler.AddQuizQuestionAnswerInTransaction(database,
							pcqAnswer);
					// Adding the placeholder to answers keeps a later call from inserting it a
					// second time.
					answers.put(q.getId(), pcqAnswer);
				}
			}
			// Marked successful only after every insert has returned, while the finally block
			// closes the transaction even when an insert throws.
			dbHandler.SetTransactionSuccessful(database);
		} finally {
			dbHandler.CloseTransaction(database);
		}
	}

	/**
	 * Bounded by the seek bar max. setProgress fires onProgressChanged, which also sets the index
	 * and refreshes.
	 */
	private void goToNextQuestion() {
		if (questionIndex < seekBar.getMax()) {
			questionIndex++;
			seekBar.setProgress(questionIndex);
		}
	}

	private void goToPreviousQuestion() {
		if (questionIndex > 0) {
			questionIndex--;
			seekBar.setProgress(questionIndex);
		}
	}

	/**
	 * On expiry the unanswered questions are saved and the execution is replaced by the one
	 * CompleteQuiz returns. Otherwise the stored execution is reloaded so the result line shows
	 * its saved values.
	 */
	private void stopExecution(boolean expired) {
		chrono.stop();
		readOnly = true;
		if (expired) {
			saveCurrentExecution();
			quizExecution = HelperClass.CompleteQuiz(this, quizExecution.getId());
			HelperClass.ShowWarningMessage(this, "Tempo scaduto!");
		} else {
			MyDBHandler dbHandler = new MyDBHandler(this);
			quizExecution = dbHandler.GetQuizExecution(quizExecution.getId());
		}

		refreshView();
	}

	private void closeQuiz() {
		Intent returnIntent = new Intent();
		// Reports OK for topic sessions and completed exams, and CANCELED for an exam left
		// unfinished.
		if (isTopicMode() || quizExecution.isCompleted())
			setResult(RESULT_OK, returnIntent);
		else
			setResult(RESULT_CANCELED, returnIntent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Routes Back through closeQuiz so the caller always receives a result code.
		closeQuiz();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == HelperClass.GENERIC_REQUEST) {
			if (resultCode == RESULT_OK) {
				stopExecution(false);
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Both user drags and programmatic setProgress calls land here, which keeps questionIndex
		// and the seek bar in step.
		questionIndex = progress;
		refreshView();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onChronometerTick(Chronometer chronometer) {
		if (!readOnly) {
			long millis = SystemClock.elapsedRealtime() - chronometer.getBase();

			// The check truncates to whole minutes: with a 30-minute limit, 29m59s keeps running
			// and 30m00s stops the exam. readOnly keeps later ticks from stopping it again.
			if (TimeUnit.MILLISECONDS.toMinutes(millis) >= HelperClass.GetCategoryTime(category)) {
				stopExecution(true);
			} else {
				elapsedTime = millis;
			}
		}
	}
}
