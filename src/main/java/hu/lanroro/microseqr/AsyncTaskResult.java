/*
 * Carries the outcome of a background task: either a result value, or an error message with an
 * optional exception. Either kind may be paired with a string resource id and format arguments for
 * a user-facing message. Fields the chosen constructor does not set stay null.
 */
package hu.lanroro.microseqr;

public class AsyncTaskResult<Result>
{
    private Result result = null;
    private Exception error = null;
    private Integer displayCode = null;
    private Object[] displayArgs = null;
    private String errorMsg = null;

    /**
     * Message-only outcome: result, error and errorMsg stay null.
     */
    public AsyncTaskResult(int displayCode, Object... displayArgs) {
        this.displayCode = displayCode;
        this.displayArgs = displayArgs;
    }

    public AsyncTaskResult(Result result) {
        this.result = result;
    }

    public AsyncTaskResult(Result result, Integer displayCode, Object... displayArgs) {
        this.result = result;
        this.displayCode = displayCode;
        this.displayArgs = displayArgs;
    }

    /**
     * No display code is given, so getDisplayCode returns null for this outcome.
     */
    public AsyncTaskResult(String errorMsg, Exception error) {
        this.errorMsg = errorMsg;
        this.error = error;
    }

    public AsyncTaskResult(String errorMsg, Exception error, int displayCode, Object... displayArgs) {
        this.errorMsg = errorMsg;
        this.error = error;
        this.displayCode = displayCode;
        this.displayArgs = displayArgs;
    }

    public AsyncTaskResult(String errorMsg, Integer displayCode, Object... displayArgs) {
        this.displayCode = displayCode;
        this.displayArgs = displayArgs;
        this.errorMsg = errorMsg;
    }

    public Result getResult() {
        return result;
    }

    public Exception getError() {
        return error;
    }

    public Integer getDisplayCode() {
        return displayCode;
    }

    public Object[] getDisplayArgs() {
        return displayArgs;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
