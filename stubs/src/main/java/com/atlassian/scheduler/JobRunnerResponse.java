// Stand-in for the host's API (Atlassian Scheduler): only the members this plug-in calls.
package com.atlassian.scheduler;

public final class JobRunnerResponse {
    public enum RunOutcome {
        SUCCESS, ABORTED, FAILED
    }

    private final RunOutcome runOutcome;
    private final String message;

    private JobRunnerResponse(RunOutcome runOutcome, String message) {
        this.runOutcome = runOutcome;
        this.message = message;
    }

    public static JobRunnerResponse success() {
        return new JobRunnerResponse(RunOutcome.SUCCESS, null);
    }

    public static JobRunnerResponse aborted(String message) {
        return new JobRunnerResponse(RunOutcome.ABORTED, message);
    }

    public static JobRunnerResponse failed(Throwable cause) {
        return new JobRunnerResponse(RunOutcome.FAILED, cause.toString());
    }

    public RunOutcome getRunOutcome() {
        return runOutcome;
    }

    @Override
    public String toString() {
        return message == null ? runOutcome.name() : runOutcome + ": " + message;
    }
}
