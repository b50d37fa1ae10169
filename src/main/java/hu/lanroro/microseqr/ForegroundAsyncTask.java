/*
 * Base for Android AsyncTasks that keep a modal progress dialog on screen while running, can ask
 * the user yes/no questions from the worker thread, and report their outcome in an alert before
 * handing it to callback. onPreExecute opens the dialog, onProgressUpdate either updates its text
 * or shows a question, and onPostExecute dismisses it, logs any error, picks a message and calls
 * callback at once or after OK. A Question is the only state shared across threads: the UI thread
 * writes the answer and the worker polls it.
 */
package hu.lanroro.microseqr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @param Result   - success result type
 * @param Act      - activity context to handle this task
 */
public abstract class ForegroundAsyncTask<Act extends Activity, Params, Result>
        extends AsyncTask<Params, Object/*String or Question*/, AsyncTaskResult<Result>> {

    /**
     * Per-instance logger named after the concrete subclass, so log lines show which task wrote
     * them.
     */
    private final Logger LOGGER;

    private static final int RETRY_DELAY_MS = 1000;

    protected final Act activity;
    private ProgressDialog progressDialog;

    public ForegroundAsyncTask(Act activity) {
        LOGGER = LoggerFactory.getLogger(getClass());
        this.activity = activity;
    }

    /**
     * Progress ids are resolved to strings here, on the worker thread, because onProgressUpdate
     * treats String values as dialog text.
     */
    protected void publishProgressMsg(int msgid) {
        publishProgress(activity.getString(msgid));
    }

    protected void publishProgressMsg(int msgid, Object... args) {
        publishProgress(activity.getString(msgid, args));
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);

        // Only the first value is read; publishProgressMsg and getAnswer each publish a single
        // value, either a String or a Question.
        Object update = values[0];

        if (update instanceof String) {
            LOGGER.debug("PROGRESS: {}", values[0]);
            progressDialog.setMessage((String) update);
        }
        if (update instanceof ForegroundAsyncTask.Question) {
            final Question q = (Question) update;
            LOGGER.debug("QUESTION: {}", q.message);
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Not cancelable, so the user must press OK or Cancel; otherwise the answer would stay
            // null and getAnswer would keep polling.
            builder.setCancelable(false);
            builder.setTitle(activity.getTitle());
            builder.setMessage(q.message);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    q.setAnswer(true);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    q.setAnswer(false);
                }
            });
            AlertDialog dlg = builder.create();
            dlg.show();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        // AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so the
        // progress dialog is closed here.
        progressDialog.cancel();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Indeterminate and not cancelable: the dialog stays until onPostExecute or onCancelled
        // removes it.
        progressDialog = ProgressDialog.show(activity, activity.getTitle(), activity.getString(R.string.msg_please_wait), true, false);
    }

    /**
     * Hook for subclasses, called on the UI thread with the same wrapper onPostExecute received;
     * the default does nothing.
     */
    protected void callback(AsyncTaskResult<Result> resultWrapper) {
    }

    @Override
    protected void onPostExecute(final AsyncTaskResult<Result> resultWrapper) {
        super.onPostExecute(resultWrapper);

        progressDialog.dismiss();

        String message = null;

        // An exception selects error_unknown, a display code overrides it, and a null wrapper also
        // gives error_unknown; an error message without an exception is only logged. For example,
        // an exception plus display code error_ssl_failed shows the SSL text, not the generic one.
        if (resultWrapper != null) {
            Exception error = resultWrapper.getError();
            if (error != null) {
                String errorMsg = resultWrapper.getErrorMsg();
                if (errorMsg == null) {
                    LOGGER.error("Task terminated.", error);
                } else {
                    LOGGER.error(errorMsg, error);
                }
                message = activity.getString(R.string.error_unknown);
            } else {
                String errorMsg = resultWrapper.getErrorMsg();
                if (errorMsg != null) {
                    LOGGER.error(errorMsg);
                }
            }
            Integer msgid = resultWrapper.getDisplayCode();
            if (msgid != null) {
                final Object[] args = resultWrapper.getDisplayArgs();
                if (args == null) {
                    message = activity.getString(msgid);
                } else {
                    message = activity.getString(msgid, args);
                }
            }
        } else {
            message = activity.getString(R.string.error_unknown);
        }
        // With a message, callback waits for OK so the user reads it first; without one it runs at
        // once.
        if (message != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setTitle(activity.getTitle());
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    callback(resultWrapper);
                }
            });
            builder.setMessage(message);
            builder.create().show();
        } else {
            callback(resultWrapper);
        }
    }


    /**
     * Must run on the worker thread: it publishes the question, then sleeps in one-second steps
     * until the UI thread stores an answer. Interrupts are ignored, so the loop ends only once the
     * user presses a button.
     */
    protected Boolean getAnswer(final String message) {
        final Question question = new Question(message);
        Boolean answer;
        publishProgress(question);
        do {
            try {
                Thread.sleep(RETRY_DELAY_MS);
            } catch (InterruptedException e) {
            }
            answer = question.getAnswer();
        } while (answer == null);
        LOGGER.debug("QUESTION: {}, ANSWER: {}", question.message, answer);
        return answer;
    }

    /**
     * A null answer means not yet answered; the synchronized accessors make the UI thread's write
     * visible to the polling worker.
     */
    protected class Question {
        public Question(final String message) {
            this.message = message;
        }

        public synchronized Boolean getAnswer() {
            return answer;
        }

        public synchronized void setAnswer(final Boolean answer) {
            this.answer = answer;
        }

        private final String message;
        private Boolean answer = null;
    }

}
