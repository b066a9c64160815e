/*
 * Callback that receives a task's result together with the caller's request code.
 */
package com.dalviro.customerportalapp.task;

public interface AsyncTaskListener<T> {

    void onTaskComplete(int requestCode, T result);
}
