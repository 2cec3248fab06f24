/*
 * Runs a RequestAsyncTask as a JobScheduler job and reports its outcome so the system either ends
 * the job or retries it.
 */
package com.drabeza.faster.sdk.services.request

import android.annotation.TargetApi
import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Build

import com.drabeza.faster.sdk.analytics.worker.request.ExecutionState
import com.drabeza.faster.sdk.analytics.worker.request.RequestAsyncTask
import com.drabeza.faster.sdk.util.Log

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
internal class RequestJobService : JobService() {

    private var requestAsyncTask: RequestAsyncTask? = null

    override fun onStartJob(params: JobParameters?): Boolean {
        requestAsyncTask = RequestAsyncTask(this).apply {
            onFinish {
                when (it) {
                    ExecutionState.SUCCESS -> {
                        Log.debug("Job Scheduler: Unscheduled job")
                        jobFinished(params, false)
                    }
                    // true asks JobScheduler to reschedule with backoff, while SUCCESS passes
                    // false.
                    ExecutionState.FAILURE -> jobFinished(params, true)
                }
            }
            execute()
        }
        // true keeps the job alive while the task works, until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        requestAsyncTask?.stop()
        // false means a job stopped by the system is not rescheduled.
        return false
    }

}
