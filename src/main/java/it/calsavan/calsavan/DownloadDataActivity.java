/*
 * Replaces the local question bank with a fresh copy downloaded for the current user's category.
 * Four GetHugeData tasks are chained through their success callbacks: questions, then exam
 * quizzes, then quiz-question links, then topics. The last one shows the elapsed time and then
 * restarts the main screen. Each task streams its JSON array into one reader operation, which
 * deletes the old rows and inserts the new ones inside a single SQLite transaction on the shared
 * MyDBHandler. An error at any step shows a message and stops the chain, so tables later in the
 * order keep their previous contents.
 */
package it.calsavan.calsavan;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import it.calsavan.calsavan.data.MyDBHandler;
import it.calsavan.calsavan.data.Question;
import it.calsavan.calsavan.data.Quiz;
import it.calsavan.calsavan.data.QuizQuestion;
import it.calsavan.calsavan.data.Topic;
import it.calsavan.calsavan.data.User;
import it.calsavan.calsavan.utils.GetHugeData;
import it.calsavan.calsavan.utils.HelperClass;
import it.calsavan.calsavan.utils.IGetDataOperation;
import it.calsavan.calsavan.utils.IGetDataResponseValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DownloadDataActivity extends Activity implements View.OnClickListener{

	private Button startDownload;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_download_data);
		startDownload=(Button) findViewById(R.id.Download);
		
		startDownload.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Connectivity is checked before starting because the whole chain needs the network; when
		// offline, only a toast is shown.
		case R.id.Download:
			if (!HelperClass.IsConnected(this))
				Toast.makeText(getApplicationContext(), "Nessuna connessione a internet. Attivala e riprova", Toast.LENGTH_LONG).show();
			else
				downloadQuestions();
			break;
		}
	}
	
	private void downloadQuestions()
	{
		final Activity activity = this;
		// Captured before the first request so the final message covers all four downloads.
		final Date startDate=new Date();
		
		// One handler is shared by every reader operation, and each reader opens and closes its
		// own transaction on it.
		MyDBHandler dbHandler=new MyDBHandler(this,null,null,1);

		User user = dbHandler.GetCurrentUser();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The same category parameter is sent with all four requests.
		params.add(new BasicNameValuePair("category", String.valueOf(user.getCategory())));
		
		// Tasks are built in reverse run order so each success callback can refer to the task it
		// must start next; this one runs last.
		GetHugeData readTopics=new GetHugeData(this, "Caricamento lista argomenti. L'operazione richiede pochi secondi",
				HelperClass.WebSiteApi + "GetTopics", params, GetReadTopicsOperation(dbHandler),new IGetDataResponseValue(){
					@Override
					public void Error(String message) {
						HelperClass.ShowErrorMessage(activity, message);
					}

					@Override
					public void Success(int result) {
						DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								// Starts the main screen through its action string in a fresh
								// task, clearing this activity and everything beneath it.
								Intent intent = new Intent("android.intent.action.Main");
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								activity.startActivity(intent);
							}
						};
						
						Date endDate=new Date();
						long diffInMs = endDate.getTime() - startDate.getTime();
						// Truncates to whole seconds: 95,999 ms is reported as 95 seconds.
						long diffInSeconds = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
						
						HelperClass.ShowSuccessMessage(activity, "Caricamento completato in "+String.valueOf(diffInSeconds)+" secondi: ",callback);
					}});
		
		GetHugeData readQuizQuestions=new GetHugeData(this, "Caricamento associazioni quiz. L'operazione richiede circa 30 secondi",
				HelperClass.WebSiteApi + "GetQuizQuestions", params, GetReadQuizQuestionsOperation(dbHandler),new IGetDataResponseValue(){
					@Override
					public void Success(int result) {
						// Topics load only after the quiz-question links succeed.
						readTopics.execute();
					}

					@Override
					public void Error(String message) {
						HelperClass.ShowErrorMessage(activity, message);
					}

				});
		
		GetHugeData readQuizs=new GetHugeData(this, "Caricamento dei quiz esame. L'operazione richiede circa 30 secondi",
				HelperClass.WebSiteApi + "GetQuizs", params, GetReadQuizsOperation(dbHandler),new IGetDataResponseValue(){
					@Override
					public void Success(int result) {
						readQuizQuestions.execute();
					}

					@Override
					public void Error(String message) {
						HelperClass.ShowErrorMessage(activity, message);
					}

				});
		
				
        GetHugeData readQuestions=new GetHugeData(this, "Caricamento di tutte le domande ministeriali. L'operazione richiede circa 1 minuto",
				HelperClass.WebSiteApi + "GetQuestions", params, GetReadQuestionsOperation(dbHandler),new IGetDataResponseValue(){
					@Override
					public void Success(int result) {
						readQuizs.execute();
					}

					@Override
					public void Error(String message) {
						HelperClass.ShowErrorMessage(activity, message);
					}

				});
        
		// Only this first task is started directly, and nothing else runs until it reports
		// success.
		readQuestions.execute();
	}
	
	/**
	 * Builds the reader for GetTopics, turning each object of the streamed array into a Topic row.
	 */
	private IGetDataOperation GetReadTopicsOperation(final MyDBHandler dbHandler)
	{
		return new IGetDataOperation() {
			@Override
			public void Execute(JsonReader result) throws IOException {
				Topic t;
	    		SQLiteDatabase db=dbHandler.StartTransaction();
	    		try
	    		{
	    			// Inside the transaction, so a failed download rolls the old rows back.
	    			dbHandler.DeleteTopicsInTransaction(db);
	    			// The response must be one top-level array of objects. Any other shape makes
	    			// the reader throw before SetTransactionSuccessful, so the transaction ends
	    			// without committing.
	    			result.beginArray();
	    			while (result.hasNext())
	    			{
		    			t=new Topic();
	    				result.beginObject();
	    				while (result.hasNext()) 
	    				{
	    					String name = result.nextName();
	    					
	    					// A null value is skipped, which leaves that field at the new Topic's
	    					// default instead of calling nextString on a null token, which would
	    					// throw.
	    					if (result.peek()==JsonToken.NULL)
	    					{
	    						result.skipValue();
	    						continue;
	    					}
	    					
	    					if (name.equals("Id")) {
	    						t.setId(result.nextInt());
	    					} else if (name.equals("Code")) {
	    						t.setCode(result.nextString());
	    					} else if (name.equals("Header")) {
	    						t.setHeader(result.nextString());
	    					} else if (name.equals("Description")) {
	    						t.setDescription(result.nextString());
	    					} else {
	    						// Unknown keys are consumed with skipValue so the reader stays
	    						// positioned on the next name.
	    						result.skipValue();
	    					}
	    				}
	    				result.endObject();
	    			    // Each object is written as soon as it is parsed, so the whole array never
	    			    // sits in memory at once.
	    			    dbHandler.AddTopicInTransaction(db, t);
	       			}
	    			result.endArray();
	    			
		       		// Reached only after the closing bracket is read, so a partial array is never
		       		// marked successful.
		       		dbHandler.SetTransactionSuccessful(db);
		       	}finally
		       	{
		       		// Sits in finally so the transaction is closed even when parsing throws.
		       		dbHandler.CloseTransaction( db);
		       	}
			}
		};
	}
	
	/**
	 * Builds the reader for GetQuizQuestions. Each object links one quiz id to one question id,
	 * and a row is added even if either key was absent or null.
	 */
	private IGetDataOperation GetReadQuizQuestionsOperation(final MyDBHandler dbHandler)
	{
		return new IGetDataOperation() {
			@Override
			public void Execute(JsonReader result) throws IOException {
	    		QuizQuestion q;
				
	    		SQLiteDatabase db=dbHandler.StartTransaction();
	    		try
	    		{
	    			dbHandler.DeleteQuizQuestionsInTransaction(db);
	    			result.beginArray();
	    			while (result.hasNext())
	    			{
		    			q=new QuizQuestion();
	    				result.beginObject();
	    				while (result.hasNext()) 
	    				{
	    					String name = result.nextName();
	    					
	    					if (result.peek()==JsonToken.NULL)
	    					{
	    						result.skipValue();
	    						continue;
	    					}
		    			
	    					if (name.equals("QuizId")) {
	    						q.setQuizId(result.nextInt());
	    					} else if  (name.equals("QuestionId")) {
	    						q.setQuestionId(result.nextInt());
	    					} else {
	    						result.skipValue();
	    					}
	    				}
	    				
	    				result.endObject();
		       			dbHandler.AddQuizQuestionInTransaction(db, q);
	    			}
	    			result.endArray();
	    			
		       		dbHandler.SetTransactionSuccessful(db);
		       	}finally
		       	{
		       		dbHandler.CloseTransaction( db);
		       	} 
			}
		};
	}
	
	/**
	 * Builds the reader for GetQuizs, keeping only Id and Number from each quiz object and
	 * skipping every other key.
	 */
	private IGetDataOperation GetReadQuizsOperation(final MyDBHandler dbHandler)
	{
		return new IGetDataOperation() {
			@Override
			public void Execute(JsonReader result) throws IOException {
	    		Quiz q;
				
	    		SQLiteDatabase db=dbHandler.StartTransaction();
	    		try
	    		{
	    			dbHandler.DeleteQuizsInTransaction(db);
	    			result.beginArray();
	    			while (result.hasNext())
	    			{
	    				q=new Quiz();
	    	    		result.beginObject();
	    	    		while (result.hasNext()) 
	    	    		{
	    	    			String name = result.nextName();

	    					if (result.peek()==JsonToken.NULL)
	    					{
	    						result.skipValue();
	    						continue;
	    					}
	    					
	    	    			if (name.equals("Id")) {
	    	    				q.setId(result.nextInt());
	    	    			} else if  (name.equals("Number")) {
	    	    				q.setNumber(result.nextInt());
	    	    			} else {
	    	    				result.skipValue();
	    	    			}
	    	    		}
	    	    		result.endObject();
		    				
	       	    	    dbHandler.AddQuizInTransaction(db, q);
	    			}
	    			result.endArray();
	    			
		       		dbHandler.SetTransactionSuccessful(db);
		       	}finally
		       	{
		       		dbHandler.CloseTransaction( db);
		       	}
			}
		};
	}
	
	/**
	 * Builds the reader for GetQuestions, the largest download. It follows the same delete, stream
	 * and commit pattern as the other readers, with nine recognised fields.
	 */
	private IGetDataOperation GetReadQuestionsOperation(final MyDBHandler dbHandler)
	{
		return new IGetDataOperation() {
			@Override
			public void Execute(JsonReader result) throws IOException {
	    		Question q;
				
	    		SQLiteDatabase db=dbHandler.StartTransaction();
	    		try
	    		{
	    			dbHandler.DeleteQuestionsInTransaction(db);
	    			result.beginArray();
	    			while (result.hasNext())
	    			{
	    				q=new Question();
	    	    		result.beginObject();
	    	    		while (result.hasNext()) 
	    	    		{
	    	    			String name = result.nextName();

	    					if (result.peek()==JsonToken.NULL)
	    					{
	    						result.skipValue();
	    						continue;
	    					}
	    					
	    	    			if (name.equals("Id")) {
	    	    				q.setId(result.nextInt());
	    	    			} else if  (name.equals("TopicId")) {
	    	    				q.setTopicId(result.nextInt());
	    	    			} else if  (name.equals("IsTrue")) {
	    	    				// IsTrue must be a JSON boolean; a quoted string or a number here
	    	    				// makes nextBoolean throw, and the whole question download fails.
	    	    				q.setIsTrue(result.nextBoolean());
	    	    			} else if  (name.equals("PictureFileId")) {
	    	    				// PictureFileId is read as a string, and a JSON number is also
	    	    				// accepted because nextString converts numbers.
	    	    				q.setPictureFileId(result.nextString());
	    	    			} else if  (name.equals("QuestionGroup")) {
	    	    				q.setQuestionGroup(result.nextInt());
	    	    			} else if (name.equals("RispostaN")) {
	    	    				q.setRispostaN(result.nextInt());
	    	    			} else if (name.equals("Position")) {
	    	    				q.setPosition(result.nextInt());
	    	    			} else if  (name.equals("Text")) {
	    	    				q.setText(result.nextString());
	    	    			} else if (name.equals("Answer")) {
	    	    				q.setAnswer(result.nextString());
	    	    			} else {
	    	    				result.skipValue();
	    	    			}
	    	    		}
	    	    		result.endObject();
		    				
	       	    	    dbHandler.AddQuestionInTransaction(db, q);
	    			}
	    			result.endArray();
	    			
		       		dbHandler.SetTransactionSuccessful(db);
		       	}finally
		       	{
		       		dbHandler.CloseTransaction( db);
		       	}
			}
		};
	}
	
}
