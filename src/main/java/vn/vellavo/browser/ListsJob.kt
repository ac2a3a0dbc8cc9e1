package vn.vellavo.browser

import android.app.job.JobParameters
import android.app.job.JobService

/** Daily background freshness check for the safety lists. */
class ListsJob : JobService() {
    /**
     * Returning true keeps the job open until jobFinished is called from the refresh thread.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        Lists.init(applicationContext)
        Lists.refreshInBackground { ok -> jobFinished(params, !ok) } // reschedule on failure
        return true
    }

    /**
     * True asks the system to reschedule the interrupted run.
     */
    override fun onStopJob(params: JobParameters): Boolean = true
}
